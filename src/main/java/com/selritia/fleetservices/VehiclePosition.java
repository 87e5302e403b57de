/*
 * Captures one position report of a vehicle: time, coordinates, speed, course, status, distance,
 * ignition and GPS flags and an accuracy figure. The constructor sets all ten fields, and each
 * field has a getter and a setter.
 */
package com.selritia.fleetservices;

import java.util.Date;

public class VehiclePosition {
	

	private Date posDate; //Date 
	private Double latitude;
	private Double longitude;
	/**
	 * These boxed Double fields may hold null, unlike the boolean and int fields below.
	 */
	private Double speed;
	private Double course;
	private MDTStatus mdtStatus; //MDTStatus Enumeration
	private Double km;
	private boolean ignition;//Whether ignition is on (true) or off (false)
	private boolean validGPS;//Whether GPS signal is valid (true) or not (false)
	private int accuracy;
	
	/**
	 * km arrives as a primitive double and is autoboxed into the Double field, so this constructor
	 * never stores a null distance, though setKm can.
	 */
	public VehiclePosition(Date posDate, Double latitude, Double longitude, Double speed, 
			Double course, MDTStatus mdtStatus, double km, boolean ignition, boolean validGPS, int accuracy){
		this.posDate = posDate;
		this.latitude = latitude;
		this.longitude = longitude;
		this.speed = speed;
		this.course = course;
		this.mdtStatus = mdtStatus;
		this.km = km;
		this.ignition = ignition;
		this.validGPS = validGPS;
		this.accuracy = accuracy;		
	}


	/**
	 * Exposes posDate under the name time, so getTime and setTime read and write the report date.
	 */
	public Date getTime() {
		return posDate;
	}
	public void setTime(Date posDate) {
		this.posDate = posDate;
	}
	public Double getLatitude() {
		return latitude;
	}
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	public Double getLongitude() {
		return longitude;
	}
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	public Double getSpeed() {
		return speed;
	}
	public void setSpeed(Double speed) {
		this.speed = speed;
	}
	public Double getCourse() {
		return course;
	}
	public void setCourse(Double course) {
		this.course = course;
	}
	public MDTStatus getMDTStatus() {
		return mdtStatus;
	}
	public void setMDTStatus(MDTStatus mdtStatus) {
		this.mdtStatus = mdtStatus;
	}
	public Double getKm() {
		return km;
	}
	public void setKm(Double km) {
		this.km = km;
	}
	public boolean getIgnition() {
		return ignition;
	}
	public void setIgnition(boolean ignition) {
		this.ignition = ignition;
	}
	public boolean getValidGPS() {
		return validGPS;
	}
	public void setValidGPS(boolean validGPS) {
		this.validGPS = validGPS;
	}
	public int getAccuracy() {
		return accuracy;
	}
	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}


}
