/*
 * Holds one agency record as plain strings. The record is filled field by field through
 * package-private setters, and only some fields can be read back through getters. Nothing is
 * parsed or checked: lat, lon and distance stay text exactly as set, and any field never set stays
 * null.
 */
package com.weldalor.viajesdeakpay.Contact;

/**
 * Una agencia de la lista de agencias, tal como la devuelve la API.
 */
class ShopModel {

    private String idbf;
    private String email;
    private String nombrea;
    private String localidad;
    private String direccion;
    private String cp;
    private String provincia;
    private String provinciaid;
    private String tlf;
    private String lat;
    private String lon;
    private String distance;
    private String facebook;
    private String twitter;

    void setIdbf(String idbf) { this.idbf = idbf; }

    void setEmail(String email) { this.email = email; }

    String getNombrea() { return nombrea; }

    void setNombrea(String nombrea) { this.nombrea = nombrea; }

    String getLocalidad() { return localidad; }

    void setLocalidad(String localidad) { this.localidad = localidad; }

    String getDireccion() { return direccion; }

    void setDireccion(String direccion) { this.direccion = direccion; }

    String getCp() { return cp; }

    void setCp(String cp) { this.cp = cp; }

    String getProvincia() { return provincia; }

    void setProvincia(String provincia) { this.provincia = provincia; }

    void setProvinciaid(String provinciaid) { this.provinciaid = provinciaid; }

    void setTlf(String tlf) { this.tlf = tlf; }

    void setLat(String lat) { this.lat = lat; }

    void setLon(String lon) { this.lon = lon; }

    /**
     * Returned exactly as stored, with no unit or formatting added; it is null until setDistance
     * runs.
     */
    String getDistance() { return distance; }

    void setDistance(String distance) { this.distance = distance; }

    void setFacebook(String facebook) { this.facebook = facebook; }

    void setTwitter(String twitter) { this.twitter = twitter; }
}
