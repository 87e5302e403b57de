/*
 * Pairs a notification text and its Date with a NotificationType. The type matches that class's
 * registered constants only when taken from them or from fromValue.
 */
package com.selritia.fleetservices;

import java.util.Date;

public class  VehicleNotification {
	
	private String Text;
	private Date Time;
	private NotificationType Type;
	
	public VehicleNotification(String text, Date time, NotificationType type){
		this.Text = text;
		this.Time = time;
		this.Type = type;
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
	public NotificationType getType() {
		return Type;
	}
	public void setType(NotificationType type) {
		this.Type = type;
	}

}
