// Stand-in for ksoap2-android's SoapPrimitive (not served by the registry): a reply element that
// holds text; toString() is that text. Own code, written from its callers.
package org.ksoap2.serialization;

public class SoapPrimitive {

    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
