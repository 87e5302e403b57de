/*
 * Defines the outcome codes a response can carry as registered instances. The static map links
 * each code string to its object, fromValue turns a received string back into it, and getValue and
 * toString give the string again.
 */
package com.selritia.fleetservices;

import java.io.ObjectStreamException;
import java.util.HashMap;

public class ResponseStatusCode {

	public static final String _Success = "Success";
	public static final String _AuthenticationError = "AuthenticationError";
	public static final String _BadRequest = "BadRequest";
	public static final String _ServerError = "ServerError";

	/**
	 * Created before the four constants so the constructor calls they trigger have a map to
	 * register into.
	 */
	private static HashMap _table_ = new HashMap();

	/**
	 * Protected, so only this package and subclasses can add codes; a new instance replaces any
	 * earlier map entry with the same string.
	 */
	protected ResponseStatusCode(String value) {
		_value_ = value;
		_table_.put(_value_,this);
	}

	public static final ResponseStatusCode Success = new ResponseStatusCode(_Success); 
	public static final ResponseStatusCode AuthenticationError = new ResponseStatusCode(_AuthenticationError); 
	public static final ResponseStatusCode BadRequest = new ResponseStatusCode(_BadRequest); 
	public static final ResponseStatusCode ServerError = new ResponseStatusCode(_ServerError); 

	public String getValue() { return _value_;}
	public static ResponseStatusCode fromValue(String value) throws IllegalArgumentException {
		ResponseStatusCode enumeration = (ResponseStatusCode)
		_table_.get(value);
		if (enumeration==null) throw new IllegalArgumentException();
		return enumeration;
	}
	public static ResponseStatusCode fromString(String value) throws java.lang.IllegalArgumentException {
		return fromValue(value);
	}
	public boolean equals(Object obj) {return (obj == this);}
	public int hashCode() { return toString().hashCode();}
	public String toString() { return _value_;}
	public Object readResolve() throws ObjectStreamException { return fromValue(_value_);}
	private String _value_;
}
