package com.selritia.fleetservices;

import java.util.Date;

/**
 * One service of a vehicle, in the reply's field order: place, reference, time and status.
 */
public class VehicleService {

	private String Place;
	private String Reference;
	private Date Time;
	private ServiceStatus Status;

	public VehicleService(String place, String reference, Date time, ServiceStatus serviceStatus){
		this.Place = place;
		this.Reference = reference;
		this.Time = time;
		this.Status = serviceStatus;
	}

	public String getPlace() {
		return Place;
	}
	public String getReference() {
		return Reference;
	}
	public Date getTime() {
		return Time;
	}
	public ServiceStatus getServiceStatus() {
		return Status;
	}
}
