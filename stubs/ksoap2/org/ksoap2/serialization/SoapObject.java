// Stand-in for ksoap2-android's SoapObject (not served by the registry): an element with named
// children in order, used both for requests and for parsed replies. Own code, written from its
// callers.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SoapObject implements KvmSerializable {

    private final String namespace;
    private final String name;
    private final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.name = name;
        info.type = value == null ? PropertyInfo.STRING_CLASS : value.getClass();
        info.value = value;
        return addProperty(info);
    }

    public SoapObject addProperty(PropertyInfo info) {
        properties.add(info);
        return this;
    }

    @Override
    public Object getProperty(int index) {
        return properties.get(index).value;
    }

    /** Throws when no child has that name, as ksoap2 does. */
    public Object getProperty(String name) {
        for (PropertyInfo info : properties) {
            if (name.equals(info.name)) {
                return info.value;
            }
        }
        throw new RuntimeException("illegal property: " + name);
    }

    public String getPropertyAsString(String name) {
        return String.valueOf(getProperty(name));
    }

    @Override
    public int getPropertyCount() {
        return properties.size();
    }

    @Override
    public void setProperty(int index, Object value) {
        properties.get(index).value = value;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable table, PropertyInfo info) {
        PropertyInfo own = properties.get(index);
        info.name = own.name;
        info.type = own.type;
        info.value = own.value;
    }

    /** "anyType{}" for an empty element, as ksoap2 prints it; otherwise its children too. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("anyType{");
        for (PropertyInfo info : properties) {
            text.append(info.name).append('=').append(info.value).append("; ");
        }
        return text.append('}').toString();
    }
}
