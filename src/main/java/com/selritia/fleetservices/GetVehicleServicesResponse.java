/*
 * Reply of the vehicle services query: a ResponseSummary and an array of VehicleService results.
 */
package com.selritia.fleetservices;

public class GetVehicleServicesResponse {
    //ResponseSummary del servidor
    public ResponseSummary getResponseSummary() {
        return responseSummary;
    }
    public void setResponseSummary(ResponseSummary responseSummary) {
        this.responseSummary = responseSummary;
    }
    private ResponseSummary responseSummary;



    /**
     * Returns the stored array, not a copy.
     */
    public VehicleService[] getResults() { return results;    }
    public void setResults(VehicleService[] value)
    {
        this.results = value;
    }
    private VehicleService[] results;



    //Constructor


    public GetVehicleServicesResponse(ResponseSummary responseSummary, VehicleService[] results)
    {
        // Both arguments are stored as given, and null is accepted.
        this.responseSummary = responseSummary;
        this.results = results;

    }
}
