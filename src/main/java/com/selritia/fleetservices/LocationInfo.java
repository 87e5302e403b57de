package com.selritia.fleetservices;

import java.io.Serializable;
import java.util.Date;

/**
 * Start or stop location of a route segment. Serializable because it travels inside SegmentInfo
 * as an Intent extra.
 */
public class LocationInfo implements Serializable {

	private Double latitude;
	private Double longitude;
	private String address;
	private String poi;
	private Date date;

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
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getPoi() {
		return poi;
	}
	public void setPoi(String poi) {
		this.poi = poi;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
}
