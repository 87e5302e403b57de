// Stand-in for ksoap2-android's SoapEnvelope (not served by the registry): a SOAP 1.1 envelope
// that holds the outgoing body and the parsed reply body. Own code, written from its callers.
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;
    /** The SoapObject to send. */
    public Object bodyOut;
    /** The first element of the reply body, as a SoapObject tree. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
