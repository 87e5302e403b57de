// Stand-in for ksoap2-android's KvmSerializable (not served by the registry): an object written
// and read as indexed, named properties. Own code, written from its callers.
package org.ksoap2.serialization;

import java.util.Hashtable;

public interface KvmSerializable {

    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
