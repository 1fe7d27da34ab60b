/*
 * Holds the package's custom C2D_MESSAGE permission name as a constant.
 */
package com.weldalor.viajesdeakpay;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.weldalor.viajesdeakpay.permission.C2D_MESSAGE";
    }
}
