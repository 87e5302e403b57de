/*
 * Records a stop with its start and end dates and its coordinates.
 */
package com.selritia.fleetservices;

import java.util.Date;

public class VehicleStopActivity {

	private Date stopInitDate; 
	private Date stopEndDate; 
	/**
	 * Stored as primitive doubles while the constructor, getters and setters use Double, so each
	 * value is unboxed on the way in and boxed on the way out.
	 */
	private double latitude;
	private double longitude;

	public VehicleStopActivity(Date stopInitDate, Date stopEndDate,
			Double latitude, Double longitude) {
		super();
		this.stopInitDate = stopInitDate;
		this.stopEndDate = stopEndDate;
		// A null latitude or longitude fails here with a NullPointerException during unboxing.
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public Date getStopInitDate() {
		return stopInitDate;
	}
	public void setStopInitDate(Date stopInitDate) {
		this.stopInitDate = stopInitDate;
	}
	public Date getStopEndDate() {
		return stopEndDate;
	}
	public void setStopEndDate(Date stopEndDate) {
		this.stopEndDate = stopEndDate;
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

}
