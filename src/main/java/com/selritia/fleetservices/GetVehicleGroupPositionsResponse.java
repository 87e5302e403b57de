/*
 * Reply for a vehicle group: a ResponseSummary, an array of VehiclePosition and an array of
 * VehicleInfo.
 */
package com.selritia.fleetservices;

public class GetVehicleGroupPositionsResponse {
    //ResponseSummary del servidor
    public ResponseSummary getResponseSummary() {
        return responseSummary;
    }
    public void setResponseSummary(ResponseSummary responseSummary) {
        this.responseSummary = responseSummary;
    }
    private ResponseSummary responseSummary;


    //Posiciones de los vehiculos del grupo
    public VehiclePosition[] getGroupVehiclePosition() {
        return groupVehiclePosition;
    }
    public void setGroupVehiclePosition(VehiclePosition[] groupVehiclePosition) {
        this.groupVehiclePosition = groupVehiclePosition;
    }
    /**
     * The array is stored by reference, not copied, so the caller's later changes show through the
     * getter.
     */
    private VehiclePosition[] groupVehiclePosition;


    //Informacion de los vehiculos del grupo
    public VehicleInfo[] getGroupVehicleInfo() {
        return groupVehicleInfo;
    }
    public void setGroupVehicleInfo(VehicleInfo[] groupVehicleInfo) {
        this.groupVehicleInfo = groupVehicleInfo;
    }
    /**
     * The class does not check that this array matches groupVehiclePosition in length or order.
     */
    private VehicleInfo[] groupVehicleInfo;


    //Constructor
    public GetVehicleGroupPositionsResponse(ResponseSummary responseSummary, VehiclePosition[] groupVehiclePosition, VehicleInfo[] groupVehicleInfo)
    {
        // No null or length checks, so either array may be null.
        this.responseSummary = responseSummary;
        this.groupVehiclePosition = groupVehiclePosition;
        this.groupVehicleInfo = groupVehicleInfo;
    }
}
