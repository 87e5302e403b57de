/*
 * Route of a vehicle over a date range: a ResponseSummary, the VehiclePosition points, and the
 * VehicleStopActivity stops.
 */
package com.selritia.fleetservices;

public class GetVehicleRouteBetweenDatesResponse {
    //ResponseSummary del servidor
    public ResponseSummary getResponseSummary() {
        return responseSummary;
    }
    public void setResponseSummary(ResponseSummary responseSummary) {
        this.responseSummary = responseSummary;
    }
    private ResponseSummary responseSummary;


    //VehiclePosition
    public VehiclePosition[] getPositions() {
        return positions;
    }
    public void setPositions(VehiclePosition[] positions) {
        this.positions = positions;
    }
    /**
     * The class does not link stops to positions; the two arrays are independent.
     */
    private VehiclePosition[] positions;


    //VehicleStopActivity
    public VehicleStopActivity[] getStops() {
        return stops;
    }
    public void setStops(VehicleStopActivity[] stops) {
        this.stops = stops;
    }
    private VehicleStopActivity[] stops;



    //Constructor
    public GetVehicleRouteBetweenDatesResponse() {
    }

    /**
     * Unlike the empty constructor, which leaves all three fields null, this one sets them from
     * its arguments without copying the arrays.
     */
    public GetVehicleRouteBetweenDatesResponse(ResponseSummary responseSummary, VehiclePosition[] _positions, VehicleStopActivity[] _stops) {
        this.responseSummary = responseSummary;
        this.positions = _positions;
        this.stops = _stops;
    }

}
