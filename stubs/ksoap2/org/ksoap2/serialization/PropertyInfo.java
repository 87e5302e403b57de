// Stand-in for ksoap2-android's PropertyInfo (not served by the registry): the name, type and
// value of one property. Own code, written from its callers.
package org.ksoap2.serialization;

public class PropertyInfo {

    public static final Class STRING_CLASS = String.class;

    public String name;
    public Object type;
    public Object value;

    public void setValue(Object value) {
        this.value = value;
    }
}
