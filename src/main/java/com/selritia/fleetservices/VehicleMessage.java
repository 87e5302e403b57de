/*
 * Represents a text message with its time and a flag telling whether it came from the vehicle. The
 * Date is stored and returned as the same reference, so a caller's changes to it show through.
 */
package com.selritia.fleetservices;

import java.util.Date;

public class VehicleMessage {
	
	private String Text;
	private Date Time;
	private boolean FromVehicle;
	
	public VehicleMessage(String text, Date time, boolean fromVehicle){
		this.Text = text;
		this.Time = time;
		this.FromVehicle = fromVehicle;
	}
	
	
	public String getText() {
		return Text;
	}
	public void setText(String text) {
		this.Text = text;
	}
	public Date getTime() {
		return Time;
	}
	public void setTime(Date time) {
		this.Time = time;
	}
	public boolean getFromVehicle() {
		return FromVehicle;
	}
	public void setFromVehicle(boolean fromVehicle) {
		this.FromVehicle = fromVehicle;
	}

}
