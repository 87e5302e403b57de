/*
 * Reply describing one route activity: a ResponseSummary, an ActivityInfo with vehicle, driver,
 * total time and distance, and an array of SegmentInfo for the route.
 */
package com.selritia.fleetservices;

public class GetVehicleRouteStartStopActivityResponse {
    //ResponseSummary del servidor
    public ResponseSummary getResponseSummary() {
        return responseSummary;
    }
    public void setResponseSummary(ResponseSummary responseSummary) {
        this.responseSummary = responseSummary;
    }
    private ResponseSummary responseSummary;


    //ActivityInfo
    public ActivityInfo getRouteInfo() {
        return routeInfo;
    }
    public void setRouteInfo(ActivityInfo routeInfo) {
        this.routeInfo = routeInfo;
    }
    private ActivityInfo routeInfo;


    //SegmentInfo
    public SegmentInfo[] getRoute() {
        return route;
    }
    public void setRoute(SegmentInfo[] route) {
        this.route = route;
    }
    /**
     * Stored by reference, in whatever order the caller passes.
     */
    private SegmentInfo[] route;



    //Constructor
    public GetVehicleRouteStartStopActivityResponse(ResponseSummary responseSummary, ActivityInfo _routeInfo, SegmentInfo[] _route)
    {
        // Sets all three fields from the arguments without checks or copies.
        this.responseSummary = responseSummary;
        this.routeInfo =  _routeInfo;
        this.route =_route;
    }
}
