/*
 * Reply of the vehicle notifications query: a ResponseSummary and an array of VehicleNotification
 * results.
 */
package com.selritia.fleetservices;

// Clase respuesta de GetVehicleNotifications

public class GetVehicleNotificationsResponse {
    //ResponseSummary del servidor
    public ResponseSummary getResponseSummary() {
        return responseSummary;
    }
    public void setResponseSummary(ResponseSummary responseSummary) {
        this.responseSummary = responseSummary;
    }
    private ResponseSummary responseSummary;



    /**
     * Returns the stored array itself, not a copy, so callers share it with this object.
     */
    public VehicleNotification[] getResults() { return results;    }
    public void setResults(VehicleNotification[] value)
    {
        this.results = value;
    }
    private VehicleNotification[] results;



    //Constructor


    public GetVehicleNotificationsResponse(ResponseSummary responseSummary, VehicleNotification[] results)
    {
        // Assigns both fields as given, with no null checks.
        this.responseSummary = responseSummary;
        this.results = results;

    }
}
