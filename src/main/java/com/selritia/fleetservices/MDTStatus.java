/*
 * Models a closed set of status strings as a class-based enumeration. Each constant registers
 * itself in a static map under its string, and fromValue maps a string back to that same instance,
 * so comparing by identity works.
 */
package com.selritia.fleetservices;

import java.io.ObjectStreamException;
import java.util.HashMap;

public class MDTStatus {

	public static final String _Unknown = "Unknown";
	public static final String _OutOfService = "OutOfService";
	public static final String _OnDuty = "OnDuty";
	public static final String _PendingServices = "PendingServices";
    public static final String _OngoingServices = "OngoingServices";

	/**
	 * Declared before the constants because static fields initialize in textual order; placed
	 * after them, the constructors would put into a null map.
	 */
	private static HashMap _table_ = new HashMap();

	public MDTStatus(String value) {
		_value_ = value;
		_table_.put(_value_,this);
	}

	public static final MDTStatus Unknown = new MDTStatus(_Unknown); 
	public static final MDTStatus OutOfService = new MDTStatus(_OutOfService); 
	public static final MDTStatus OnDuty = new MDTStatus(_OnDuty); 
	public static final MDTStatus PendingServices = new MDTStatus(_PendingServices); 
    public static final MDTStatus OngoingServices = new MDTStatus(_OngoingServices);

	public String getValue() { return _value_;}
	public static MDTStatus fromValue(String value) throws IllegalArgumentException {
		MDTStatus enumeration = (MDTStatus)
		_table_.get(value);
		// Lookup is exact and case-sensitive, so "onduty" or null throws.
		if (enumeration==null) throw new IllegalArgumentException();
		return enumeration;
	}
	public static MDTStatus fromString(String value) throws java.lang.IllegalArgumentException {
		return fromValue(value);
	}
	public boolean equals(Object obj) {return (obj == this);}
	public int hashCode() { return toString().hashCode();}
	public String toString() { return _value_;}
	public Object readResolve() throws ObjectStreamException { return fromValue(_value_);}
	private String _value_;
}
