/*
 * Wraps a fleet-tracking SOAP service as static methods, each of which builds a request, sends it
 * over HTTP with ksoap2 and maps the reply into typed response objects. Nearly every call follows
 * the same path: a SoapObject named after the operation receives an AppCredentials object built
 * from the fixed application name and the caller's key, then its own parameters. A .NET-style SOAP
 * 1.1 envelope carries it to URL_WS, with an action made of namespace plus operation name. Replies
 * are read by position: the leading part carries status and fault reason, and later properties
 * carry the data lists. The first three methods read fields by name and mostly turn failures into
 * null, while the rest read fields by index and let any parse error reach the caller. Apart from
 * its constants the class keeps no state, and each public method performs a blocking HTTP round
 * trip.
 */
package com.selritia.fleetservices;

import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.kobjects.isodate.IsoDate;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Groups the static client methods; apart from the constants below it keeps nothing between calls,
 * so one call's result never depends on an earlier one.
 */
public class Call {

	private static String TAG = "Call";
	/**
	 * Endpoint every transport posts to, read once when the class loads: a value in the
	 * fleetservices.url system property wins, otherwise the built-in default is used, so changing
	 * the property afterwards has no effect.
	 */
	private static final String URL_WS = System.getProperty("fleetservices.url", "https://msp.fleet-services.example/v4/FleetServices.asmx");
	/**
	 * Target namespace for the operation elements and the AppCredentials mapping, and the prefix
	 * of every SOAPAction header.
	 */
	private static final String NAMESPACE =  "http://www.selritia.es";
	/**
	 * Application name placed inside every AppCredentials object and sent as AppName by
	 * getCredentials, so login and later calls carry the same identifier.
	 */
	private static final String appName = "speedFLEET_Android";


	/**
	 * Fetches positions and stop activities for a vehicle between two instants. Returns null when
	 * the reply is empty; otherwise a response with the summary from property 0, positions from
	 * property 1 and stops from property 2, each list left null when its property is absent or has
	 * no children. Most fields that fail to parse become null instead of aborting the call; the
	 * few read without a guard are noted below.
	 */
	public static GetVehicleRouteBetweenDatesResponse getVehicleRouteBetweenDates(String pAppKey,
                                                                                 String pVehicle,
                                                                                 Date pDateStart,
                                                                                 Date pDateEnd
	) throws IOException, XmlPullParserException, Exception {
		// The element name must match the operation name used in SOAP_ACTION further down; both
		// are spelled out separately in every method, so renaming an operation means changing
		// both.
		SoapObject request = new SoapObject(NAMESPACE,"getVehicleRouteBetweenDates");
		// Credentials go in as a PropertyInfo rather than a plain value so that the name and the
		// AppCredentials type travel with the object, which the serializer needs in order to write
		// it as a complex element.
		PropertyInfo propertyCredentials = new PropertyInfo();
		AppCredentials ac = new AppCredentials(appName, pAppKey);
		propertyCredentials.name = "Credentials";
		propertyCredentials.setValue(ac);
		propertyCredentials.type = ac.getClass();
		request.addProperty(propertyCredentials);
		request.addProperty("Vehicle", pVehicle);
		// Dates are sent as local wall-clock text in the device's default time zone with no zone
		// marker, unlike the ZZZZZ pattern used by the later methods; a start of 09:30 local time
		// goes out as the day followed by T09:30:00.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
		request.addProperty("startDate", sdf.format(pDateStart));
		request.addProperty("endDate", sdf.format(pDateEnd));
		// SOAP 1.1 envelope; the mapping registers AppCredentials under NAMESPACE so the
		// serializer knows how to write the credentials object, and dotNet switches ksoap2 to the
		// encoding style that ASP.NET services expect.
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping (NAMESPACE, "AppCredentials", ac.getClass ());
		sse.dotNet = true;
		sse.setOutputSoapObject(request);
		HttpTransportSE ht = new HttpTransportSE (URL_WS);

		// The SOAPAction is the namespace, a slash and the operation name, the convention an .asmx
		// service uses to route the call.
		String SOAP_ACTION=NAMESPACE+"/"+"getVehicleRouteBetweenDates";
		ht.call(SOAP_ACTION, sse);
		// Network, HTTP and XML errors from call propagate to the caller; the cast assumes the
		// result element comes back as a structured object whose children are the response parts.
		KvmSerializable ks = (KvmSerializable) sse.getResponse ();
		
		
		// Stays null when the reply has no properties, so callers have to handle a null return as
		// well as null lists inside a returned response.
		GetVehicleRouteBetweenDatesResponse kr = null;


		// A null result, or one with no properties, skips all parsing and the method returns null.
		if(ks !=null && ks.getPropertyCount () > 0)
		{
			// Property 0 is the summary; status and fault reason are looked up by name, and any
			// exception from the lookup or from ResponseStatusCode.fromString sets that value to
			// null, so a partial summary still yields a ResponseSummary.
			SoapObject so = (SoapObject)ks.getProperty(0);
			ResponseStatusCode rsc;
			try{ rsc = ResponseStatusCode.fromString(so.getProperty("StatusCode").toString());} catch (Exception ex) {rsc=null;}

			String pFaultReason;
			try{ pFaultReason = so.getProperty("FaultReason").toString(); } catch (Exception ex){ pFaultReason=null;}

			ResponseSummary rs = new ResponseSummary(rsc, pFaultReason);

			SoapObject soPositions;
			VehiclePosition[] lvp=null;
			VehiclePosition vp;
			
			
			SoapObject soStops;
			VehicleStopActivity[] lvsa=null;
			VehicleStopActivity vsa;

			// Exactly one property means only the summary came back, so the response carries the
			// status but no position or stop lists.
			if(ks.getPropertyCount () == 1)
			{
				Log.w(TAG, "No hay datos en el body");
				kr = new GetVehicleRouteBetweenDatesResponse(rs, null, null);
			}
			else if (ks.getPropertyCount () >= 2)
			{
				// Property 1 is the position list; if it is null or has no children, lvp stays
				// null instead of becoming a zero-length array.
				soPositions = (SoapObject)ks.getProperty(1);
				if(soPositions != null && soPositions.getPropertyCount() > 0){
					// The array is sized to the list and filled by index, so positions keep the
					// server's order, and elements that were empty stay as null slots rather than
					// shifting later entries.
					lvp = new VehiclePosition[soPositions.getPropertyCount()];
					// Parses the same local pattern the request used; it is created per call, so
					// no other thread shares this parser.
					SimpleDateFormat sdfPositions = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

					for(int x=0; x<soPositions.getPropertyCount(); x++){
						SoapObject soPosition = (SoapObject)soPositions.getProperty(x);
						
						if(soPosition != null && soPosition.getPropertyCount()>0){
						
							Date posDate;
							// formateador_propio turns null or the empty-element text into an
							// empty string, which fails to parse and leaves posDate null; the
							// exception goes to standard output, not to the Android log.
							try{posDate = sdfPositions.parse(formateador_propio(soPosition.getProperty("posDate").toString()));}catch(Exception ex){System.out.println(ex);posDate=null;}
				            
							Double Latitude;
							// Numeric fields share one pattern: an empty or malformed value makes
							// Double.valueOf throw and the field becomes null, so a Speed of
							// anyType{} yields null while 42.5 yields 42.5.
							try{Latitude=Double.valueOf(formateador_propio(soPosition.getProperty("Latitude").toString()));}catch(Exception ex){Latitude=null;}
				            
				            Double Longitude;
				            try{Longitude=Double.valueOf(formateador_propio(soPosition.getProperty("Longitude").toString()));}catch(Exception ex){Longitude=null;}
				            
				            Double Speed;
				            try{Speed=Double.valueOf(formateador_propio(soPosition.getProperty("Speed").toString()));}catch(Exception ex){Speed=null;} 
				            
				            Double Course;
				            try{Course=Double.valueOf(formateador_propio(soPosition.getProperty("Course").toString()));}catch(Exception ex){Course=null;}
				                        		    
				    		MDTStatus Status;
				            // MDTStatus is built from the raw text without formateador_propio, so
				            // an empty element reaches its constructor unnormalized; any exception
				            // from it leaves Status null.
				            try{Status=new MDTStatus(soPosition.getProperty("MDTStatus").toString());}catch(Exception ex){System.out.println(ex);Status=null;}
				    		
				            Double Km;
				            try{Km=Double.valueOf(formateador_propio(soPosition.getProperty("Km").toString()));}catch(Exception ex){Km=null;}
				    		
				            // These three reads sit outside any try: a missing Ignition, ValidGPS
				            // or Accuracy element, or an Accuracy that is empty or not an integer,
				            // throws out of the whole method. Boolean.valueOf itself never throws
				            // and maps anything other than true, ignoring case, to false.
				            Boolean Ignition=Boolean.valueOf(soPosition.getProperty("Ignition").toString());
				            Boolean ValidGPS=Boolean.valueOf(soPosition.getProperty("ValidGPS").toString());
				            Integer Accuracy=Integer.valueOf(formateador_propio(soPosition.getProperty("Accuracy").toString()));
				            
				            
				            // Only non-empty position elements get a VehiclePosition; among the
				            // boxed values passed in, everything except the last three may be
				            // null.
				            vp=new VehiclePosition(posDate, Latitude, Longitude, Speed, Course, Status, Km, Ignition, ValidGPS, Accuracy);
						    lvp[x] = vp;
						     
						}else{
				            lvp[x] = null;
						}
					}
				}
				
				// Stops are optional: with only two properties lvsa stays null, while the
				// positions are still returned.
				if(ks.getPropertyCount () >= 3)
				{
					soStops=(SoapObject)ks.getProperty(2);
					if(soStops != null && soStops.getPropertyCount() > 0){
						lvsa = new VehicleStopActivity[soStops.getPropertyCount()];
						SimpleDateFormat sdfSA = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
						
						for(int x=0; x<soStops.getPropertyCount(); x++){
							
							SoapObject soStop = (SoapObject)soStops.getProperty(x);
							
							
							if(soStop != null && soStop.getPropertyCount() > 0){
							
								Date stopInitDate;
								// Stop dates use the same guarded, local-pattern parse as posDate,
								// so an empty or malformed date becomes null and the stop is still
								// recorded.
								try{ stopInitDate = sdfSA.parse(formateador_propio(soStop.getProperty("stopInitDate").toString())); }catch(Exception ex){System.out.println(ex);stopInitDate=null;}
								
								
								Date stopEndDate;
								try{ stopEndDate = sdfSA.parse(formateador_propio(soStop.getProperty("stopEndDate").toString())); }catch(Exception ex){System.out.println(ex);stopEndDate=null;}
								
								// The coordinates are unboxed to double without a guard, so an
								// empty or missing Latitude or Longitude throws out of the method,
								// even though the stop dates tolerate failure as null.
								double Latitude=Double.valueOf(formateador_propio(soStop.getProperty("Latitude").toString()));
								double Longitude=Double.valueOf(formateador_propio(soStop.getProperty("Longitude").toString()));
								
								vsa=new VehicleStopActivity(stopInitDate, stopEndDate, Latitude, Longitude);
								lvsa[x] = vsa;
								
							}else{
								
								lvsa[x] = null;
								
							}
							
						}
						
					}	
					
				}
				
				// Reached for any count of two or more; properties beyond index 2 are ignored.
				kr = new GetVehicleRouteBetweenDatesResponse(rs, lvp, lvsa);
			}
			else
			{
				Log.w(TAG, "No hay el número de valores esperados devueltos.");
			}
		}

		return kr;
	}
	
	
	/**
	 * Fetches one day's activity totals and route segments for a vehicle. Returns null for an
	 * empty reply. A reply with exactly three properties fills in activity info and segments, with
	 * failed fields set to null. Any other count returns a response that carries only the summary.
	 */
	public static GetVehicleRouteStartStopActivityResponse getVehicleRouteStartStopActivity(
			String pAppKey,
			String pVehicle,
			Date routeDate
			) throws IOException, XmlPullParserException, Exception {
				
				SoapObject request = new SoapObject(NAMESPACE, "getVehicleRouteStartStopActivity");
				
				PropertyInfo propertyCredentials = new PropertyInfo();
				AppCredentials ac = new AppCredentials(appName, pAppKey);
				propertyCredentials.name = "Credentials";
				propertyCredentials.setValue(ac);
				propertyCredentials.type = ac.getClass();
				request.addProperty(propertyCredentials);
				
				request.addProperty("Vehicle", pVehicle);
				// Only the calendar day is sent, formatted in the default time zone, so a Date
				// close to midnight can name a different day than it would in UTC.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				String stringDate = sdf.format(routeDate);
				request.addProperty("RouteDate", stringDate);
				
				SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				sse.addMapping(NAMESPACE, "AppCredentials", ac.getClass() );
				sse.dotNet = true;
				sse.setOutputSoapObject(request);
				HttpTransportSE ht = new HttpTransportSE (URL_WS);
				
				String SOAP_ACTION=NAMESPACE+"/"+"getVehicleRouteStartStopActivity";
				ht.call(SOAP_ACTION, sse);
				KvmSerializable ks = (KvmSerializable) sse.getResponse ();
				
				GetVehicleRouteStartStopActivityResponse gvrss = null;
				
				
				
				if(ks !=null && ks.getPropertyCount () > 0)
				{
					
					SoapObject so = (SoapObject)ks.getProperty(0);
					
					
					ResponseStatusCode rsc;
					try{ rsc = ResponseStatusCode.fromString(so.getProperty("StatusCode").toString());} catch (Exception ex) {rsc=null;}
					
					String pFaultReason;
					try{ pFaultReason = so.getProperty("FaultReason").toString(); } catch (Exception ex){ pFaultReason=null;}
					
					ResponseSummary rs = new ResponseSummary(rsc, pFaultReason);
					
					SoapObject soActivityInfo;
					ActivityInfo lai=null;
					ActivityInfo ai;
					
					SoapObject soSegmentsInfo;
					SegmentInfo[] lsi=null;
					SegmentInfo rgs;
					
					// Declared outside the loop but reassigned for every segment, either to a new
					// object or to null, so no location carries over from one segment to the next.
					LocationInfo startLoc = null;
					
					LocationInfo stopLoc = null;
					
					// Shared by both locations of every segment; the pattern has no zone, so
					// parsed dates are read as device-local time.
					SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
					
					
					// Worked cases: 1 property gives a summary only, 3 gives activity plus
					// segments, and 2 or 4 and more fall through to the final branch, which logs a
					// warning and also returns only the summary.
					if(ks.getPropertyCount () <= 1)
					{
						
						Log.w(TAG, "No hay datos en el body");
						gvrss = new GetVehicleRouteStartStopActivityResponse(rs, null, null);
						
					}else if(ks.getPropertyCount () == 3){
						
						// Property 1 holds the activity totals. Each field is guarded: an empty
						// VehicleName becomes an empty string through formateador_propio, while an
						// empty TotalKm fails Double.valueOf and becomes null.
						soActivityInfo = (SoapObject)ks.getProperty(1); 
						ai = new ActivityInfo();
						
						try{ai.setVehicleName(formateador_propio(soActivityInfo.getPropertyAsString("VehicleName"))); }catch (Exception ex){ai.setVehicleName(null);}
						try{ai.setDriverName(formateador_propio(soActivityInfo.getPropertyAsString("DriverName"))); }catch (Exception ex){ai.setDriverName(null);}
						try{ai.setTotalKm(Double.valueOf(formateador_propio(soActivityInfo.getProperty("TotalKm").toString()))); }catch (Exception ex){ai.setTotalKm(null);}
						try{ai.setTotalTime(formateador_propio(soActivityInfo.getPropertyAsString("TotalTime"))); }catch (Exception ex){ai.setTotalTime(null);}
						
						lai=ai;
						soSegmentsInfo = (SoapObject)ks.getProperty(2); 
						// Property 2 holds the segments; a list with no children leaves lsi null
						// rather than an empty array.
						int PropertyCount=soSegmentsInfo.getPropertyCount();
						
						
						if (PropertyCount >= 1){
							
							lsi = new SegmentInfo[PropertyCount];
							
							for(int x=0; x<PropertyCount; x++){
								
								// Each child is one segment, and its slot is filled even when
								// every field inside failed and came out as null or false.
								SoapObject soSegments = (SoapObject)soSegmentsInfo.getProperty(x);
								
								rgs = new SegmentInfo();
								
								try{ rgs.setKm(Double.valueOf(formateador_propio(soSegments.getProperty("Km").toString()))); }catch (Exception ex){rgs.setKm(null);}
								try{ rgs.setTimeDiff(formateador_propio(soSegments.getPropertyAsString("TimeDifference"))); }catch (Exception ex){rgs.setTimeDiff(null);}
								// OnRoute falls back to false when the lookup fails, and
								// Boolean.valueOf also gives false for any text other than true,
								// including the empty-element text.
								try{ rgs.setOnRoute(Boolean.valueOf(soSegments.getProperty("OnRoute").toString())); }catch (Exception ex){rgs.setOnRoute(false);}
								
								// A null StartLocation gives the segment a null start location; a
								// present one has each coordinate, text and date guarded
								// separately.
								SoapObject soStartLoc=(SoapObject)soSegments.getProperty("StartLocation");
								
								if (soStartLoc != null) {

									startLoc = new LocationInfo();
									try{ startLoc.setLatitude(Double.valueOf(formateador_propio(soStartLoc.getProperty("Latitude").toString()))); }catch (Exception ex){startLoc.setLatitude(null);}
									try{ startLoc.setLongitude(Double.valueOf(formateador_propio(soStartLoc.getProperty("Longitude").toString()))); }catch (Exception ex){startLoc.setLongitude(null);}
									try{ startLoc.setAddress(formateador_propio(soStartLoc.getPropertyAsString("Address"))); }catch (Exception ex){startLoc.setAddress(null);}
									try{ startLoc.setPoi(formateador_propio(soStartLoc.getPropertyAsString("Poi"))); }catch (Exception ex){startLoc.setPoi(null);}
									// DateFormat.parse(String) stops after the pattern, so
									// trailing text after the seconds, such as fractional seconds,
									// is ignored instead of failing the parse.
									try{ startLoc.setDate(sdfDate.parse(formateador_propio(soStartLoc.getProperty("Date").toString()))); }catch (Exception ex){System.out.println(ex);startLoc.setDate(null);}
									
								} else {
									startLoc = null;
								}
								rgs.setStartLoc(startLoc);
								
								
								
								// Handled exactly like StartLocation, except that coordinate
								// failures are also printed to standard output.
								SoapObject soStopLoc=(SoapObject)soSegments.getProperty("StopLocation");
								
								if (soStopLoc != null) {
									
									stopLoc = new LocationInfo();
									try{ stopLoc.setLatitude(Double.valueOf(formateador_propio(soStopLoc.getProperty("Latitude").toString()))); }catch (Exception ex){System.out.println(ex);stopLoc.setLatitude(null);}
									try{ stopLoc.setLongitude(Double.valueOf(formateador_propio(soStopLoc.getProperty("Longitude").toString()))); }catch (Exception ex){System.out.println(ex);stopLoc.setLongitude(null);}
									try{ stopLoc.setAddress(formateador_propio(soStopLoc.getPropertyAsString("Address"))); }catch (Exception ex){stopLoc.setAddress(null);}
									try{ stopLoc.setPoi(formateador_propio(soStopLoc.getPropertyAsString("Poi"))); }catch (Exception ex){stopLoc.setPoi(null);}
									try{ stopLoc.setDate(sdfDate.parse(formateador_propio(soStopLoc.getProperty("Date").toString()))); }catch (Exception ex){System.out.println(ex);stopLoc.setDate(null);}
									
								} else {
									stopLoc = null;
								}
								rgs.setStopLoc(stopLoc);
								
								lsi[x]=rgs;
							}
							
						}
						
						// lsi is null when the segment list had no children, so callers see null
						// rather than an empty array.
						gvrss = new GetVehicleRouteStartStopActivityResponse(rs, lai, lsi);
						
						
					}else{
						
						Log.w(TAG, "No hay el número de valores esperados devueltos.");
						
						// Unlike getVehicleRouteBetweenDates, an unexpected count still yields a
						// non-null response that carries the summary.
						gvrss = new GetVehicleRouteStartStopActivityResponse(rs, null, null);
						
					}
					
				}
				
				
				// Null only when the reply had no properties at all.
				return gvrss;
				
			}
	
	
	
	
	
	/**
	 * Reads tachograph state and driving-time counters for a vehicle. Returns null for an empty
	 * reply, a summary-only response when only property 0 is present, and otherwise a
	 * DriverTachoInfoByVehicle built from property 1, with each field guarded.
	 */
	public static GetDriverTachoInfoByVehicleResponse getDriverTachoInfoByVehicle(
			String pAppKey,
			String pVehicle
	) throws IOException, XmlPullParserException, Exception {
		
		SoapObject request = new SoapObject(NAMESPACE,"getDriverTachoInfoByVehicle");
		PropertyInfo propertyCredentials = new PropertyInfo();
		AppCredentials ac = new AppCredentials(appName, pAppKey);
		propertyCredentials.name = "Credentials";
		propertyCredentials.setValue(ac);
		propertyCredentials.type = ac.getClass();
		request.addProperty(propertyCredentials);
		request.addProperty("Vehicle", pVehicle);

		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping (NAMESPACE, "AppCredentials", ac.getClass ());
		sse.dotNet = true;
		sse.setOutputSoapObject(request);
		HttpTransportSE ht = new HttpTransportSE (URL_WS);

		String SOAP_ACTION=NAMESPACE+"/"+"getDriverTachoInfoByVehicle";
		ht.call(SOAP_ACTION, sse);
		KvmSerializable ks = (KvmSerializable) sse.getResponse();

		GetDriverTachoInfoByVehicleResponse gd = null;

		if(ks !=null && ks.getPropertyCount () > 0)
		{
			SoapObject so = (SoapObject)ks.getProperty(0);

			ResponseStatusCode rsc;
			try{ rsc = ResponseStatusCode.fromString(so.getProperty("StatusCode").toString());} catch (Exception ex) {rsc=null;}

			String pFaultReason;
			try{ pFaultReason = so.getProperty("FaultReason").toString(); } catch (Exception ex){ pFaultReason=null;}

			ResponseSummary rs = new ResponseSummary(rsc, pFaultReason);
			DriverTachoInfoByVehicle DriverTachoInfo;
			
			if(ks.getPropertyCount () <= 1)
			{
				Log.w(TAG, "No hay datos en el body");
				gd = new GetDriverTachoInfoByVehicleResponse(rs, null);
			}
			else
			{
			    	// Any count above one is accepted, and only property 1 is read.
			    	SoapObject DriverTacho = (SoapObject)ks.getProperty(1);
		    		DriverTachoInfo = new DriverTachoInfoByVehicle();
				
		    		// Any exception from TachoStatus.valueOf, including one caused by empty text,
		    		// leaves the current state null.
		    		try{DriverTachoInfo.setCurrentState(TachoStatus.valueOf(DriverTacho.getProperty("CurrentState").toString()));} catch(Exception ex) {DriverTachoInfo.setCurrentState(null);}
		    		// Duration and counter fields are kept as text. formateador_propio turns an
		    		// empty element into an empty string, so null here means the lookup itself
		    		// failed.
		    		try{DriverTachoInfo.setCurrentStateDuration(formateador_propio(DriverTacho.getPropertyAsString("CurrentStateDuration")));} catch(Exception ex) {DriverTachoInfo.setCurrentStateDuration(null);}
		    		try{DriverTachoInfo.setDriverName(formateador_propio(DriverTacho.getPropertyAsString("DriverName")));} catch(Exception ex) {DriverTachoInfo.setDriverName(null);}
		    		try{DriverTachoInfo.setVehicleName(formateador_propio(DriverTacho.getPropertyAsString("VehicleName")));} catch(Exception ex) {DriverTachoInfo.setVehicleName(null);}
		    		try{DriverTachoInfo.setDayDrivingTime(formateador_propio(DriverTacho.getPropertyAsString("DayDrivingTime")));} catch(Exception ex) {DriverTachoInfo.setDayDrivingTime(null);}
		    		try{DriverTachoInfo.setWeekDrivingTime(formateador_propio(DriverTacho.getPropertyAsString("WeekDrivingTime")));} catch(Exception ex) {DriverTachoInfo.setWeekDrivingTime(null);}
		    		try{DriverTachoInfo.setFortnightDrivingTime(formateador_propio(DriverTacho.getPropertyAsString("FortnightDrivingTime")));} catch(Exception ex) {DriverTachoInfo.setFortnightDrivingTime(null);}
		    		try{DriverTachoInfo.setReducedDailyRest(formateador_propio(DriverTacho.getPropertyAsString("ReducedDailyRest")));} catch(Exception ex) {DriverTachoInfo.setReducedDailyRest(null);}
		    		try{DriverTachoInfo.setReducedPendingHoursRest(formateador_propio(DriverTacho.getPropertyAsString("ReducedPendingHoursRest")));} catch(Exception ex) {DriverTachoInfo.setReducedPendingHoursRest(null);}
		    		try{DriverTachoInfo.setReducedPendingWeeksRest(formateador_propio(DriverTacho.getPropertyAsString("ReducedPendingWeeksRest")));} catch(Exception ex) {DriverTachoInfo.setReducedPendingWeeksRest(null);}
		    		try{DriverTachoInfo.setDaylyAvailability(formateador_propio(DriverTacho.getPropertyAsString("DaylyAvailability")));} catch(Exception ex) {DriverTachoInfo.setDaylyAvailability(null);}
		    		try{DriverTachoInfo.setWeeklyAvailability(formateador_propio(DriverTacho.getPropertyAsString("WeeklyAvailability")));} catch(Exception ex) {DriverTachoInfo.setWeeklyAvailability(null);}
		    		// The flags default to false both when the lookup fails and when the text is
		    		// anything other than true.
		    		try{DriverTachoInfo.setStateSimulated(Boolean.parseBoolean(DriverTacho.getProperty("StateSimulated").toString()));} catch(Exception ex) {DriverTachoInfo.setStateSimulated(false);}
		    		try{DriverTachoInfo.setReducedPendingRest(Boolean.parseBoolean(DriverTacho.getProperty("ReducedPendingRest").toString()));} catch(Exception ex) {DriverTachoInfo.setReducedPendingRest(false);}

				gd = new GetDriverTachoInfoByVehicleResponse(rs, DriverTachoInfo);
			}
			
		}
		
		return gd;

	}




	
	/**
	 * Normalizes a value read from a reply: null and anyType{}, the text ksoap2 produces for an
	 * empty element, both become an empty string, and anything else is returned unchanged. Numeric
	 * and date parsers then throw on that empty string, and the callers' guards turn the failure
	 * into null, while text fields end up empty rather than null.
	 */
	private static String formateador_propio(String parametro_propio)
	{
		if (parametro_propio != null){
			// The comparison is exact, so a value with surrounding whitespace passes through
			// unchanged.
			if (parametro_propio.equals("anyType{}")){
				parametro_propio="";
			}
		} else {
			parametro_propio="";
		}
		return parametro_propio;
	}
	
	/**
	 * Logs in with a user name and password and returns the summary plus the second top-level
	 * property as text. This request sends no AppCredentials, which is why no mapping is
	 * registered on its envelope.
	 */
	public static GetCredentialsResponse getCredentials(String pUsername, String pPassword) throws IOException, XmlPullParserException, Exception {

		SoapObject request = new SoapObject(NAMESPACE,"getCredentials");
		request.addProperty("UserLogin", pUsername);
		request.addProperty("UserPassword", pPassword);
		request.addProperty("AppName", appName);
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.dotNet = true;
		sse.setOutputSoapObject(request);
		HttpTransportSE ht = new HttpTransportSE (URL_WS);

		String SOAP_ACTION=NAMESPACE+"/"+"getCredentials";
		ht.call (SOAP_ACTION, sse);
		KvmSerializable ks = (KvmSerializable) sse.getResponse ();

		// The summary is read by index, status first and fault reason second. There is no null or
		// count check, so an empty reply or a missing field throws out of the method.
		SoapObject so = (SoapObject)ks.getProperty(0);
		ResponseSummary rs = new ResponseSummary(ResponseStatusCode.fromString(so.getProperty(0).toString()), 
				so.getProperty(1).toString());
		String ancillary;
		// Worked case: a reply of [summary, X] yields the text of X, while a reply holding only
		// the summary yields an empty string.
		if (ks.getPropertyCount () > 1)
			ancillary = ks.getProperty(1).toString();
		else
			ancillary = "";
		return new GetCredentialsResponse(rs, ancillary);
	}

	/**
	 * Registers or unregisters a push-messaging registration id and returns only the server's
	 * summary.
	 */
	public static ResponseSummary setFCMRegistration
	(	String registrationId, 
			boolean isUnsubscription, 
			String pAppKey) throws IOException, XmlPullParserException, Exception {
		
		// Fixed application identifier sent as the App element, separate from appName, which goes
		// inside the credentials.
		String app="com.selritia.speedfleet.asgfleet";

		SoapObject request = new SoapObject(NAMESPACE,"setFCMRegistration");
		PropertyInfo propertyCredentials = new PropertyInfo();
		AppCredentials ac = new AppCredentials(appName, pAppKey);
		propertyCredentials.name = "Credentials";
		propertyCredentials.setValue(ac);
		propertyCredentials.type = ac.getClass();
		request.addProperty(propertyCredentials);
		request.addProperty("RegistrationId", registrationId);
		request.addProperty("Unsubscribe", isUnsubscription);
		request.addProperty("App", app);
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping (NAMESPACE, "AppCredentials", ac.getClass ());
		sse.dotNet = true;
		sse.setOutputSoapObject (request);
		HttpTransportSE ht = new HttpTransportSE (URL_WS);

		String SOAP_ACTION=NAMESPACE+"/"+"setFCMRegistration";
		ht.call (SOAP_ACTION, sse);
		KvmSerializable ks = (KvmSerializable) sse.getResponse ();

		// Here status and fault reason are the first two top-level properties themselves, not
		// fields of a nested summary object as in most other calls.
		ResponseSummary rs = new ResponseSummary(ResponseStatusCode.fromString(ks.getProperty(0).toString()), ks.getProperty(1).toString());

		return rs;
	}

	/**
	 * Lists vehicles for the app key: the summary comes from property 0, then one VehicleInfo per
	 * child of property 1, or a null list when the reply holds only the summary.
	 */
	public static GetVehiclesResponse getVehicles(String pAppKey) throws IOException, XmlPullParserException, Exception {

		SoapObject request = new SoapObject(NAMESPACE,"getVehicles");

		PropertyInfo propertyCredentials = new PropertyInfo();
		AppCredentials ac = new AppCredentials(appName, pAppKey);
		propertyCredentials.name = "Credentials";
		propertyCredentials.setValue(ac);
		propertyCredentials.type = ac.getClass();
		request.addProperty(propertyCredentials);

		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping (NAMESPACE, "AppCredentials", ac.getClass ());
		sse.dotNet = true;
		sse.setOutputSoapObject(request);
		HttpTransportSE ht = new HttpTransportSE (URL_WS);

		String SOAP_ACTION=NAMESPACE+"/" + "getVehicles";
		ht.call(SOAP_ACTION,sse);
		KvmSerializable ks = (KvmSerializable) sse.getResponse ();
		SoapObject so = (SoapObject) ks.getProperty(0);
		ResponseSummary rs = new ResponseSummary(ResponseStatusCode.fromString(so.getProperty(0).toString()),so.getProperty(1).toString());

		if(ks.getPropertyCount() <= 1)
		{
			Log.w(TAG, "No hay datos en el body");
			return new GetVehiclesResponse(rs, null);
		}

		SoapObject so2=(SoapObject)ks.getProperty(1);
		// A list with no children yields a zero-length array, not null, unlike the route methods
		// above.
		VehicleInfo[] viList = new VehicleInfo[so2.getPropertyCount()];

		for(int i=0;i<so2.getPropertyCount();i++)
		{
			SoapObject so3 = (SoapObject)so2.getProperty(i);
			// VehicleInfo takes the first three child values in order as text, so the server's
			// element order decides which argument each one fills; nothing here normalizes empty
			// elements.
			VehicleInfo vi=new VehicleInfo(so3.getProperty(0).toString(),
					so3.getProperty(1).toString(),
					so3.getProperty(2).toString() );
			viList[i]=vi;   	
		}

		return new GetVehiclesResponse(rs, viList);
	}
	
	
	
	/**
	 * Fetches the latest position of one vehicle. Property 1 must be present and all ten of its
	 * fields must parse, otherwise an exception reaches the caller.
	 */
	public static GetVehiclePositionResponse getVehiclePosition(String pVehicle, String pAppKey) throws IOException, XmlPullParserException, Exception {

		SoapObject request = new SoapObject(NAMESPACE,"getVehiclePosition");
		

		PropertyInfo propertyCredentials = new PropertyInfo();
		AppCredentials ac = new AppCredentials(appName, pAppKey);
		propertyCredentials.name = "Credentials";
		propertyCredentials.setValue(ac);
		propertyCredentials.type = ac.getClass();

		request.addProperty(propertyCredentials);

		request.addProperty("Vehicle", pVehicle);

		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping (NAMESPACE, "AppCredentials", ac.getClass ());
		sse.dotNet = true;
		sse.setOutputSoapObject(request);
		HttpTransportSE ht = new HttpTransportSE (URL_WS);

		String SOAP_ACTION=NAMESPACE+"/"+"getVehiclePosition";
		ht.call (SOAP_ACTION, sse);
		KvmSerializable ks = (KvmSerializable) sse.getResponse ();
		SoapObject so = (SoapObject)ks.getProperty(0);
		ResponseSummary rs = new ResponseSummary(ResponseStatusCode.fromString(so.getProperty(0).toString()), 
				so.getProperty(1).toString());
		SoapObject so2 = (SoapObject)ks.getProperty(1);

		// Fields are taken by index 0 to 9: a date, four doubles, the MDT status, a double, two
		// booleans and an integer. IsoDate reads the date as ISO 8601 date-time text.
		VehiclePosition vp=new VehiclePosition(
				IsoDate.stringToDate(so2.getProperty(0).toString(), IsoDate.DATE_TIME),
				Double.parseDouble(so2.getProperty(1).toString()),
				Double.parseDouble(so2.getProperty(2).toString()),
				Double.parseDouble(so2.getProperty(3).toString()),
				Double.parseDouble(so2.getProperty(4).toString()),
				MDTStatus.fromString(so2.getProperty(5).toString()),
				Double.parseDouble(so2.getProperty(6).toString()),
				Boolean.parseBoolean(so2.getProperty(7).toString()),
				Boolean.parseBoolean(so2.getProperty(8).toString()),
				Integer.parseInt(so2.getProperty(9).toString())
				);

		return new GetVehiclePositionResponse(rs, vp);
	}

	
	
	
	/**
	 * Fetches a route for a vehicle at a given time: positions from property 1 and, when present,
	 * stop activities from property 2, all parsed strictly by index.
	 */
	public static GetVehicleRouteResponse getVehicleRoute(
			String pVehicle, 
			Date pDateTime, 
			String pAppKey) throws IOException, XmlPullParserException, Exception {

		SoapObject request = new SoapObject(NAMESPACE,"getVehicleRoute");

		// Proceso en la variable DateTime el formato en el que la función iso requiere para almacenar la fecha
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault() );
		// Unlike the between-dates call, this date is sent with a time-zone offset appended by the
		// ZZZZZ pattern, so the text identifies an absolute instant.
		String stringDate = sdf.format(pDateTime);


		// AppCredentials en SOAP
		PropertyInfo propertyCredentials = new PropertyInfo();
		AppCredentials ac = new AppCredentials(appName, pAppKey);
		propertyCredentials.name = "Credentials";
		propertyCredentials.setValue(ac);
		propertyCredentials.type = ac.getClass();
		request.addProperty(propertyCredentials);

		request.addProperty("Vehicle", pVehicle);
		request.addProperty("RouteDate", stringDate);

		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping (NAMESPACE, "AppCredentials", ac.getClass ());
		sse.dotNet = true;
		sse.setOutputSoapObject(request);

		HttpTransportSE ht = new HttpTransportSE (URL_WS);

		String SOAP_ACTION=NAMESPACE+"/"+"getVehicleRoute";
		ht.call (SOAP_ACTION, sse);
		KvmSerializable ks = (KvmSerializable) sse.getResponse ();
		SoapObject so = (SoapObject)ks.getProperty(0);
		ResponseSummary rs = new ResponseSummary(ResponseStatusCode.fromString(so.getProperty(0).toString()), so.getProperty(1).toString());

		// ks < 2 significa que solo responde con cabecera y en el cuerpo no hay datos
		if(ks.getPropertyCount () < 2)
		{
			Log.w(TAG, "No hay datos en el body");

			return new GetVehicleRouteResponse(rs, null, null);
		}

		SoapObject so2 = (SoapObject)ks.getProperty(1);
		
		VehiclePosition vp;
		// Sized to the child count, so an empty list yields a zero-length array; every slot is
		// filled, or the method throws.
		VehiclePosition[] lvp= new VehiclePosition[so2.getPropertyCount()];
		
		for(int i=0;i<so2.getPropertyCount();i++)
		{
			SoapObject so4 = (SoapObject)so2.getProperty(i);
			vp=new VehiclePosition(
					IsoDate.stringToDate(so4.getProperty(0).toString(), IsoDate.DATE_TIME),
					Double.parseDouble(so4.getProperty(1).toString()),
					Double.parseDouble(so4.getProperty(2).toString()),
					Double.parseDouble(so4.getProperty(3).toString()),
					Double.parseDouble(so4.getProperty(4).toString()),
					MDTStatus.fromString(so4.getProperty(5).toString()),
					Double.parseDouble(so4.getProperty(6).toString()),
					Boolean.parseBoolean(so4.getProperty(7).toString()),
					Boolean.parseBoolean(so4.getProperty(8).toString()),
					Integer.parseInt(so4.getProperty(9).toString())
					);
			lvp[i]=vp;
		}

		// Two properties mean positions without stops, and the stop list is returned as null.
		if(ks.getPropertyCount () < 3)
		{
			return new GetVehicleRouteResponse(rs, lvp, null);
		}
		
		SoapObject so3 = (SoapObject)ks.getProperty(2);
		VehicleStopActivity vsa;
		VehicleStopActivity[] lvsa= new VehicleStopActivity[so3.getPropertyCount()];

		for(int i=0;i<so3.getPropertyCount();i++)
		{
			SoapObject so5 = (SoapObject)so3.getProperty(i);
			// Stop children are read by index, start and end dates first and then the two
			// coordinates.
			vsa=new VehicleStopActivity(
					IsoDate.stringToDate(so5.getProperty(0).toString(), IsoDate.DATE_TIME),
					IsoDate.stringToDate(so5.getProperty(1).toString(), IsoDate.DATE_TIME),
					Double.parseDouble(so5.getProperty(2).toString()),
					Double.parseDouble(so5.getProperty(3).toString())
					);
			lvsa[i]=vsa;
		}


		return new GetVehicleRouteResponse(rs, lvp, lvsa);
	}

	
	
	/**
	 * Sends a text message to a vehicle and returns the server's summary, read from the first two
	 * top-level properties as in setFCMRegistration.
	 */
	public static ResponseSummary sendMessage(String pVehicle, String pMessage, String pAppKey) throws IOException, XmlPullParserException, Exception {
		SoapObject request = new SoapObject(NAMESPACE,"sendMessage");

		// AppCredentials en SOAP
		PropertyInfo propertyCredentials = new PropertyInfo();
		AppCredentials ac = new AppCredentials(appName, pAppKey);
		propertyCredentials.name = "Credentials";
		propertyCredentials.setValue(ac);
		propertyCredentials.type = ac.getClass();
		request.addProperty(propertyCredentials);

		// Vehicle en SOAP
		request.addProperty("Vehicle", pVehicle);

		// Message en SOAP
		request.addProperty("Message", pMessage);

		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping (NAMESPACE, "AppCredentials", ac.getClass ());
		sse.dotNet = true;
		sse.setOutputSoapObject(request);

		HttpTransportSE ht = new HttpTransportSE (URL_WS);

		String SOAP_ACTION=NAMESPACE+"/"+"sendMessage";
		ht.call (SOAP_ACTION, sse);
		KvmSerializable ks = (KvmSerializable) sse.getResponse ();
		ResponseSummary rs = new ResponseSummary(ResponseStatusCode.fromString(ks.getProperty(0).toString()), ks.getProperty(1).toString());
		return rs;
	}

	
	
	
	/**
	 * Fetches notifications for a vehicle within a time window; each child of property 1 becomes a
	 * VehicleNotification built by index from text, a timestamp and a type.
	 */
	public static GetVehicleNotificationsResponse getVehicleNotifications(
			String pVehicle, 
			Date pTimeFrom, 
			Date pTimeTo, 
			String pAppKey) throws IOException, XmlPullParserException, Exception {
		SoapObject request = new SoapObject(NAMESPACE,"getVehicleNotifications");

		// One formatter serves both bounds, and each bound gets the default zone's offset at its
		// own instant, so a window that crosses a daylight-saving change carries two different
		// offsets.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault() );


		// AppCredentials en SOAP
		PropertyInfo propertyCredentials = new PropertyInfo();
		AppCredentials ac = new AppCredentials(appName, pAppKey);
		propertyCredentials.name = "Credentials";
		propertyCredentials.setValue(ac);
		propertyCredentials.type = ac.getClass();
		request.addProperty(propertyCredentials);

		// Vehicle en SOAP
		request.addProperty("Vehicle", pVehicle);

		// TimeFrom en SOAP
		request.addProperty("TimeFrom", sdf.format(pTimeFrom));

		// TimeTo en SOAP
		request.addProperty("TimeTo", sdf.format(pTimeTo));

		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping (NAMESPACE, "AppCredentials", ac.getClass ());
		sse.dotNet = true;
		sse.setOutputSoapObject(request);

		HttpTransportSE ht = new HttpTransportSE (URL_WS);

		String SOAP_ACTION=NAMESPACE+"/"+"getVehicleNotifications";
		ht.call (SOAP_ACTION, sse);
		KvmSerializable ks = (KvmSerializable) sse.getResponse ();
		SoapObject so = (SoapObject)ks.getProperty(0);
		ResponseSummary rs = new ResponseSummary(ResponseStatusCode.fromString(so.getProperty(0).toString()), so.getProperty(1).toString());

		// ks < 2 significa que solo responde con cabecera y en el cuerpo no hay datos
		if(ks.getPropertyCount () <= 1)
		{
			Log.w(TAG, "No hay datos en el body");

			return new GetVehicleNotificationsResponse(rs, null);
		}

		SoapObject so2 = (SoapObject)ks.getProperty(1);
		VehicleNotification vn;
		// When property 1 is present but has no children, a zero-length array is returned rather
		// than null.
		VehicleNotification[] lvn= new VehicleNotification[so2.getPropertyCount()];


		for(int i=0;i<so2.getPropertyCount();i++)
		{
			SoapObject so3 = (SoapObject)so2.getProperty(i);
			vn=new VehicleNotification(
					so3.getProperty(0).toString(),
					IsoDate.stringToDate(so3.getProperty(1).toString(), IsoDate.DATE_TIME),
					NotificationType.fromString( so3.getProperty(2).toString() )
					);
			lvn[i]=vn;
		}
		return new GetVehicleNotificationsResponse(rs, lvn);
	}

	
	
	/**
	 * Same request shape and time window as getVehicleNotifications, but each child becomes a
	 * VehicleMessage built from text, a timestamp and a boolean flag.
	 */
	public static GetVehicleMessagesResponse getVehicleMessages(
			String pVehicle, 
			Date pTimeFrom, 
			Date pTimeTo, 
			String pAppKey) throws IOException, XmlPullParserException, Exception {
		SoapObject request = new SoapObject(NAMESPACE,"getVehicleMessages");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault() );


		// AppCredentials en SOAP
		PropertyInfo propertyCredentials = new PropertyInfo();
		AppCredentials ac = new AppCredentials(appName, pAppKey);
		propertyCredentials.name = "Credentials";
		propertyCredentials.setValue(ac);
		propertyCredentials.type = ac.getClass();
		request.addProperty(propertyCredentials);

		// Vehicle en SOAP
		request.addProperty("Vehicle", pVehicle);

		// TimeFrom en SOAP
		request.addProperty("TimeFrom", sdf.format(pTimeFrom));

		// TimeTo en SOAP
		request.addProperty("TimeTo", sdf.format(pTimeTo));

		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping (NAMESPACE, "AppCredentials", ac.getClass ());
		sse.dotNet = true;
		sse.setOutputSoapObject(request);

		HttpTransportSE ht = new HttpTransportSE (URL_WS);

		String SOAP_ACTION=NAMESPACE+"/"+"getVehicleMessages";
		ht.call (SOAP_ACTION, sse);
		KvmSerializable ks = (KvmSerializable) sse.getResponse ();
		SoapObject so = (SoapObject)ks.getProperty(0);
		ResponseSummary rs = new ResponseSummary(ResponseStatusCode.fromString(so.getProperty(0).toString()), so.getProperty(1).toString());

		// ks < 2 significa que solo responde con cabecera y en el cuerpo no hay datos
		if(ks.getPropertyCount() <= 1)
		{
			Log.w(TAG, "No hay datos en el body");

			return new GetVehicleMessagesResponse(rs, null);
		}

		SoapObject so2 = (SoapObject)ks.getProperty(1);
		VehicleMessage vm;
		VehicleMessage[] lvm = new VehicleMessage[so2.getPropertyCount()];


		for(int i=0;i<so2.getPropertyCount();i++)
		{
			SoapObject so3 = (SoapObject)so2.getProperty(i);
			vm = new VehicleMessage(
					so3.getProperty(0).toString(),
					IsoDate.stringToDate(so3.getProperty(1).toString(), IsoDate.DATE_TIME),
					Boolean.parseBoolean(so3.getProperty(2).toString())
					);
			lvm[i] = vm;
		}
		return new GetVehicleMessagesResponse(rs, lvm);
	}

	
	
	/**
	 * Fetches services for a vehicle on a date sent with its zone offset; each child of property 1
	 * becomes a VehicleService read by index.
	 */
	public static GetVehicleServicesResponse getVehicleServices(
			String pVehicle, 
			Date pServicesDate, 
			String pAppKey) throws IOException, XmlPullParserException, Exception {

		SoapObject request = new SoapObject(NAMESPACE,"getVehicleServices");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ",Locale.getDefault() );


		// AppCredentials en SOAP
		PropertyInfo propertyCredentials = new PropertyInfo();
		AppCredentials ac = new AppCredentials(appName, pAppKey);
		propertyCredentials.name = "Credentials";
		propertyCredentials.setValue(ac);
		propertyCredentials.type = ac.getClass();
		request.addProperty(propertyCredentials);

		// Vehicle en SOAP
		request.addProperty("Vehicle", pVehicle);

		// ServicesDate en SOAP
		request.addProperty("ServicesDate", sdf.format(pServicesDate));

		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping (NAMESPACE, "AppCredentials", ac.getClass ());
		sse.dotNet = true;
		sse.setOutputSoapObject(request);

		HttpTransportSE ht = new HttpTransportSE (URL_WS);

		String SOAP_ACTION=NAMESPACE+"/"+"getVehicleServices";
		ht.call (SOAP_ACTION, sse);
		KvmSerializable ks = (KvmSerializable) sse.getResponse ();
		SoapObject so = (SoapObject)ks.getProperty(0);
		ResponseSummary rs = new ResponseSummary(ResponseStatusCode.fromString(so.getProperty(0).toString()), so.getProperty(1).toString());

		// ks < 2 significa que solo responde con cabecera y en el cuerpo no hay datos
		if(ks.getPropertyCount () <= 1)
		{
			Log.w(TAG, "No hay datos en el body");

			return new GetVehicleServicesResponse(rs, null);
		}

		SoapObject so2 = (SoapObject)ks.getProperty(1);
		VehicleService vs;
		VehicleService[] lvs=new VehicleService[so2.getPropertyCount()];

		for(int i=0;i<so2.getPropertyCount();i++)
		{
			SoapObject so3 = (SoapObject)so2.getProperty(i);
			// Only the first field maps anyType{} to an empty string, the same rule
			// formateador_propio applies. The others are passed on as read, and the date and
			// status must parse or the method throws.
			vs=new VehicleService(
					(so3.getProperty(0).toString()).equals("anyType{}") ? "" : so3.getProperty(0).toString(),
							so3.getProperty(1).toString(),
							IsoDate.stringToDate(so3.getProperty(2).toString(),IsoDate.DATE_TIME),
							ServiceStatus.fromString(so3.getProperty(3).toString() 
									)
							);
			lvs[i]=vs;
		}

		return new GetVehicleServicesResponse(rs, lvs);
	}

	
	/**
	 * Fetches positions for a group together with its vehicles: property 1 holds positions in the
	 * same ten-field layout as getVehiclePosition, and property 2 holds VehicleInfo entries.
	 */
	public static GetVehicleGroupPositionsResponse getVehicleGroupPositions(
			String Group, 
			String pAppKey) throws IOException, XmlPullParserException, Exception {

		SoapObject request = new SoapObject(NAMESPACE,"getVehicleGroupPositions");

		// AppCredentials en SOAP
		PropertyInfo propertyCredentials = new PropertyInfo();
		AppCredentials ac = new AppCredentials(appName, pAppKey);
		propertyCredentials.name = "Credentials";
		propertyCredentials.setValue(ac);
		propertyCredentials.type = ac.getClass();
		request.addProperty(propertyCredentials);

		// Group en SOAP
		request.addProperty("Group", Group);

		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping (NAMESPACE, "AppCredentials", ac.getClass ());
		sse.dotNet = true;
		sse.setOutputSoapObject(request);

		HttpTransportSE ht = new HttpTransportSE (URL_WS);

		String SOAP_ACTION=NAMESPACE+"/"+"getVehicleGroupPositions";
		ht.call (SOAP_ACTION, sse);
		KvmSerializable ks = (KvmSerializable) sse.getResponse ();
		SoapObject so = (SoapObject)ks.getProperty(0);
		ResponseSummary rs = new ResponseSummary(ResponseStatusCode.fromString(so.getProperty(0).toString()), so.getProperty(1).toString());

		// ks < 2 significa que solo responde con cabecera y en el cuerpo no hay datos
		if(ks.getPropertyCount () < 2)
		{
			Log.w(TAG, "No hay datos en el body");

			return new GetVehicleGroupPositionsResponse(rs, null, null);
		}

		VehiclePosition vp;
		SoapObject so2 = (SoapObject)ks.getProperty(1);
		VehiclePosition[] lvp = new VehiclePosition[so2.getPropertyCount()];

		for(int i=0;i<so2.getPropertyCount();i++)
		{
			SoapObject so4 = (SoapObject)so2.getProperty(i);
			vp = new VehiclePosition(
					IsoDate.stringToDate(so4.getProperty(0).toString(), IsoDate.DATE_TIME),
					Double.parseDouble(so4.getProperty(1).toString()),
					Double.parseDouble(so4.getProperty(2).toString()),
					Double.parseDouble(so4.getProperty(3).toString()),
					Double.parseDouble(so4.getProperty(4).toString()),
					MDTStatus.fromString(so4.getProperty(5).toString()),
					Double.parseDouble(so4.getProperty(6).toString()),
					Boolean.parseBoolean(so4.getProperty(7).toString()),
					Boolean.parseBoolean(so4.getProperty(8).toString()),
					Integer.parseInt(so4.getProperty(9).toString())
					);
			lvp[i]=vp;
		}

		VehicleInfo vi;
		// With only two properties the vehicle list is null, while the positions are still
		// returned.
		if(ks.getPropertyCount() < 3)
		{
			return new GetVehicleGroupPositionsResponse(rs, lvp, null);
		}

		SoapObject so3 = (SoapObject)ks.getProperty(2);
		VehicleInfo[] lvi=new VehicleInfo[so3.getPropertyCount()];

		for(int i=0;i<so3.getPropertyCount();i++)
		{
			SoapObject so5 = (SoapObject)so3.getProperty(i);
			// Same three-field layout as in getVehicles.
			vi=new VehicleInfo(
					so5.getProperty(0).toString(),
					so5.getProperty(1).toString(),
					so5.getProperty(2).toString()
					);
			lvi[i]=vi;
		}


		// The two arrays are built independently, so nothing here ties the position at index i to
		// the vehicle at index i.
		return new GetVehicleGroupPositionsResponse(rs, lvp, lvi);
	}
}
