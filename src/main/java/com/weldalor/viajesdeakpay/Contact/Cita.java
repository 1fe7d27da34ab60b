package com.weldalor.viajesdeakpay.Contact;

/**
 * Una cita libre de la agencia: su valor para la API y la fecha que se muestra.
 */
public class Cita {

    /**
     * toString returns fecha as it is, so an unset date gives null.
     */
    private String value;
    private String fecha;

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }

    public String getFecha() { return fecha; }

    public void setFecha(String fecha) { this.fecha = fecha; }

    // El spinner de fechas muestra el texto de la fecha
    @Override
    public String toString() { return fecha; }
}
