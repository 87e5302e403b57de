/*
 * Holds a vehicle's name, license plate and group as strings, set together by the constructor and
 * changeable through setters. The capitalized fields are private, so only the getters expose them.
 */
package com.selritia.fleetservices;

public class VehicleInfo {
	

	private String Name;
	private String LicensePlate;
	private String Group;
	
	public VehicleInfo(String name, String licensePlate, String group){
		this.Name = name;
		this.LicensePlate = licensePlate;
		this.Group = group;
	}


	public String getName() {
		return Name;
	}
	public void setName(String name) {
		this.Name = name;
	}
	
	public String getLicensePlate() {
		return LicensePlate;
	}
	public void setLicensePlate(String licensePlate) {
		this.LicensePlate = licensePlate;
	}
	
	public String getGroup() {
		return Group;
	}
	public void setGroup(String group) {
		this.Group = group;
	}
	
}
