/*
 * Holds the reply to a vehicle listing request: a ResponseSummary with the status code and fault
 * reason, paired with an array of VehicleInfo results. The constructor and setters keep both
 * references exactly as given.
 */
package com.selritia.fleetservices;

public class GetVehiclesResponse {

    private ResponseSummary responseSummary;
    private VehicleInfo[] results;

    public GetVehiclesResponse(ResponseSummary responseSummary, VehicleInfo[] results) {
        this.responseSummary = responseSummary;
        this.results = results;
    }

    public ResponseSummary getResponseSummary() {
        return responseSummary;
    }

    public void setResponseSummary(ResponseSummary responseSummary) {
        this.responseSummary = responseSummary;
    }

    public VehicleInfo[] getResults() {
        return results;
    }

    public void setResults(VehicleInfo[] results) {
        this.results = results;
    }

}
