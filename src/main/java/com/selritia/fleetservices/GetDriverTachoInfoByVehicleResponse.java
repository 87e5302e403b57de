/*
 * Reply of the driver tachograph query: a ResponseSummary and one DriverTachoInfoByVehicle with
 * the driver's current state, driving times, rests and availability.
 */
package com.selritia.fleetservices;

// Clase respuesta de GetDriverTachoInfoByVehicle
public class GetDriverTachoInfoByVehicleResponse {
    //ResponseSummary del servidor
    public ResponseSummary getResponseSummary() {
        return responseSummary;
    }
    public void setResponseSummary(ResponseSummary responseSummary) {
        this.responseSummary = responseSummary;
    }
    private ResponseSummary responseSummary;


    //Getters y setters para el atributo datos_del_tacografo
    public DriverTachoInfoByVehicle getDatos_del_tacografo()
    {
        return datos_del_tacografo;
    }
    public void setDatos_del_tacografo(DriverTachoInfoByVehicle datos_del_tacografo) {
        this.datos_del_tacografo = datos_del_tacografo;
    }
    private DriverTachoInfoByVehicle datos_del_tacografo;

    //Constructor
    public GetDriverTachoInfoByVehicleResponse(ResponseSummary resp, DriverTachoInfoByVehicle value) {
        // Goes through the setters, which only assign, so the result is the same as writing the
        // fields directly; either argument may be null.
        this.setResponseSummary(resp);
        this.setDatos_del_tacografo(value);
    }
}
