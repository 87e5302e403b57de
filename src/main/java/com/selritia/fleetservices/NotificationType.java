/*
 * Enumerates notification kinds as shared instances, each kept in a static map under its string
 * value by the constructor. fromValue and fromString turn a string back into the registered
 * instance and throw IllegalArgumentException for anything unregistered.
 */
package com.selritia.fleetservices;

import java.io.ObjectStreamException;
import java.util.HashMap;

public class NotificationType {

	public static final String _Alarm = "Alarm";
	public static final String _POIEvent = "POIEvent";
	public static final String _InfoEvent = "InfoEvent";
	public static final String _ServiceEvent = "ServiceEvent";

	/**
	 * Comes before the constant fields because each constant's constructor writes into it while
	 * the class initializes.
	 */
	private static HashMap _table_ = new HashMap();

	public NotificationType(String value) {
		_value_ = value;
		_table_.put(_value_,this);
	}

	public static final NotificationType Alarm = new NotificationType(_Alarm); 
	public static final NotificationType POIEvent = new NotificationType(_POIEvent); 
	public static final NotificationType ServiceEvent = new NotificationType(_ServiceEvent); 
	public static final NotificationType InfoEvent = new NotificationType(_InfoEvent); 

	public String getValue() { return _value_;}
	public static NotificationType fromValue(String value) throws IllegalArgumentException {
		NotificationType enumeration = (NotificationType)
		_table_.get(value);
		if (enumeration==null) throw new IllegalArgumentException();
		return enumeration;
	}
	public static NotificationType fromString(String value) throws java.lang.IllegalArgumentException {
		return fromValue(value);
	}
	public boolean equals(Object obj) {return (obj == this);}
	public int hashCode() { return toString().hashCode();}
	public String toString() { return _value_;}
	/**
	 * Returns the registered instance for this object's value, or throws if none is registered
	 * under it.
	 */
	public Object readResolve() throws ObjectStreamException { return fromValue(_value_);}
	private String _value_;
}
