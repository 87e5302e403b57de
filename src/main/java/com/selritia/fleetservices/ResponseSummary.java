/*
 * Carries the status of a service response: a ResponseStatusCode plus a fault reason text. The
 * no-argument constructor leaves both null for the setters to fill.
 */
package com.selritia.fleetservices;

public class ResponseSummary {

	private ResponseStatusCode statusCode; 
	private String faultReason;

	public ResponseSummary() {

	}

	public ResponseSummary(ResponseStatusCode statusCode, String faultReason) {
		this.statusCode = statusCode;
		this.faultReason = faultReason;
	}

	public ResponseStatusCode getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(ResponseStatusCode statusCode) {
		this.statusCode = statusCode;
	}

	public String getFaultReason() {
		return faultReason;
	}

	public void setFaultReason(String faultReason) {
		this.faultReason = faultReason;
	}
}
