/*
 * Describes one segment between a start and a stop LocationInfo: its distance, a time difference
 * kept as text and an on-route flag. It implements Serializable and offers an empty constructor
 * plus one that sets every field.
 */
package com.selritia.fleetservices;

import java.io.Serializable;

public class SegmentInfo implements Serializable{

	/**
	 * Boxed types, so any field may be null while unset.
	 */
	private Double km;
	private String timeDiff;
	private Boolean onRoute; 
	private LocationInfo startLoc;
	private LocationInfo stopLoc;

	public Double getKm() {
		return km;
	}
	public void setKm(Double km) {
		this.km = km;
	}
	public String getTimeDiff() {
		return timeDiff;
	}
	public void setTimeDiff(String timeDiff) {
		this.timeDiff = timeDiff;
	}
	public LocationInfo getStartLoc() {
		return startLoc;
	}
	public void setStartLoc(LocationInfo startLoc) {
		this.startLoc = startLoc;
	}
	public LocationInfo getStopLoc() {
		return stopLoc;
	}
	public void setStopLoc(LocationInfo stopLoc) {
		this.stopLoc = stopLoc;
	}
	public Boolean getOnRoute() {
		return onRoute;
	}
	public void setOnRoute(Boolean onRoute) {
		this.onRoute = onRoute;
	}

	public SegmentInfo() {}


	public SegmentInfo(Double km, String timeDiff,
			Boolean onRoute, LocationInfo startLoc, LocationInfo stopLoc) {
		this.km = km;
		this.timeDiff = timeDiff;
		this.onRoute = onRoute;
		this.startLoc = startLoc;
		this.stopLoc = stopLoc;
	}



}
