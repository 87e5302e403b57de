/*
 * Plain data holder for one activity summary: a vehicle name, a driver name, a total time kept as
 * text, and a total distance as a boxed Double.
 */
package com.selritia.fleetservices;

/// <summary>
/// Activity info model
/// </summary>

public class ActivityInfo
{

    private String vehicleName;
    public String getVehicleName() {
        return vehicleName;
    }

    public void setVehicleName(String value) {
        this.vehicleName = value;
    }

    private String driverName;
    public  String getDriverName() {
        return driverName;
    }

    public void setDriverName(String value) {
        this.driverName = value;
    }

    private String totalTime;
    public String getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(String value) {
        this.totalTime = value;
    }

    /**
     * Boxed Double, so it stays null until set, and unboxing it into a double while null throws
     * NullPointerException.
     */
    private Double totalKm;
    public Double getTotalKm() {
        return totalKm;
    }

    public void setTotalKm(Double value) {
        this.totalKm = value;
    }

    /**
     * Leaves every field null until the setters run.
     */
    public ActivityInfo(){}

    public ActivityInfo(String vehicleName, String driverName, String totalTime, Double totalKm)
    {
        this.vehicleName = vehicleName;
        this.driverName = driverName;
        this.totalTime = totalTime;
        this.totalKm = totalKm;
    }
}
