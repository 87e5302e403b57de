/*
 * Reply of a single-vehicle position query: a ResponseSummary and one VehiclePosition.
 */
package com.selritia.fleetservices;

public class GetVehiclePositionResponse {
    //ResponseSummary del servidor
    public ResponseSummary getResponseSummary() {
        return responseSummary;
    }
    public void setResponseSummary(ResponseSummary responseSummary) {
        this.responseSummary = responseSummary;
    }
    private ResponseSummary responseSummary;


    //Getters y setters para el atributo result de tipo VehiclePosition
    public VehiclePosition getVehiclePosition() {
        // The getter and setter named for VehiclePosition read and write the field called result.
        return result;
    }
    public void setVehiclePosition(VehiclePosition value) {
        this.result = value;
    }
    private VehiclePosition result;


    //Constructor
    public GetVehiclePositionResponse(ResponseSummary responseSummary, VehiclePosition value)
    {
        // Stores both arguments directly, and there is no no-argument constructor.
        this.responseSummary = responseSummary;
        this.result = value;
    }
}
