/*
 * Lists the states a service can pass through as shared instances, stored in a static map under
 * their string values. fromValue returns the stored instance for a string, and equality is object
 * identity, so only instances from the constants or fromValue compare equal to them.
 */
package com.selritia.fleetservices;

import java.io.ObjectStreamException;
import java.util.HashMap;

public class ServiceStatus {

	public static final String _Sent = "Sent";
	public static final String _Received = "Received";
	public static final String _Read = "Read";
	public static final String _Started = "Started";
	public static final String _Completed = "Completed";

	/**
	 * Placed above the constants since static initializers run top to bottom and each constructor
	 * adds to this map.
	 */
	private static HashMap _table_ = new HashMap();

	public ServiceStatus(String value) {
		_value_ = value;
		_table_.put(_value_,this);
	}

	public static final ServiceStatus Sent = new ServiceStatus(_Sent); 
	public static final ServiceStatus Received = new ServiceStatus(_Received); 
	public static final ServiceStatus Read = new ServiceStatus(_Read); 
	public static final ServiceStatus Started = new ServiceStatus(_Started); 
	public static final ServiceStatus Completed = new ServiceStatus(_Completed); 

	public String getValue() { return _value_;}
	public static ServiceStatus fromValue(String value) throws IllegalArgumentException {
		ServiceStatus enumeration = (ServiceStatus)
		_table_.get(value);
		// Null or unknown strings, such as "sent" in lower case, end here.
		if (enumeration==null) throw new IllegalArgumentException();
		return enumeration;
	}
	public static ServiceStatus fromString(String value) throws java.lang.IllegalArgumentException {
		return fromValue(value);
	}
	public boolean equals(Object obj) {return (obj == this);}
	public int hashCode() { return toString().hashCode();}
	public String toString() { return _value_;}
	public Object readResolve() throws ObjectStreamException { return fromValue(_value_);}
	private String _value_;
}
