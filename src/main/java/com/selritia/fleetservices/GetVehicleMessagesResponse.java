/*
 * Reply of the vehicle messages query: a ResponseSummary and an array of VehicleMessage results.
 */
package com.selritia.fleetservices;

// Clase respuesta de GetVehicleMessages

public class GetVehicleMessagesResponse {
    //ResponseSummary del servidor
    public ResponseSummary getResponseSummary() {
        return responseSummary;
    }
    public void setResponseSummary(ResponseSummary responseSummary) {
        this.responseSummary = responseSummary;
    }
    private ResponseSummary responseSummary;



    /**
     * Returns the stored array itself, so callers share it with this object.
     */
    public VehicleMessage[] getResults() { return results;    }
    public void setResults(VehicleMessage[] value)
    {
        this.results = value;
    }
    private VehicleMessage[] results;



    //Constructor


    public GetVehicleMessagesResponse(ResponseSummary responseSummary, VehicleMessage[] results)
    {
        // Assigns both fields as given, with no null checks.
        this.responseSummary = responseSummary;
        this.results = results;

    }
}
