/*
 * Application name and key pair that ksoap2 can serialize: the KvmSerializable methods expose the
 * two fields by index, 0 for the name and 1 for the key, under the property names AppName and
 * AppKey.
 */
package com.selritia.fleetservices;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class AppCredentials implements KvmSerializable {
    //Crendeciales
    private String appName;
    public String getAppName() {
        return this.appName;
    }
    public void setAppName(String value) {
        this.appName = value;
    }

    private String appKey;
    public String getAppKey() {
        return this.appKey;
    }
    public void setAppKey(String value) {
        this.appKey = value;
    }

    //Constructores
    public AppCredentials(){
    }

    public AppCredentials(String appN,String appK) {
        this.appName=appN;
        this.appKey=appK;
    }

    /**
     * Any index other than 0 or 1 returns null.
     */
    @Override
    public Object getProperty(int indice) {
        switch(indice)
        {
            case 0:
                return appName;
            case 1:
                return appKey;
        }

        return null;
    }

    /**
     * Fills only the type and name of the caller's PropertyInfo; an index outside 0 and 1 leaves
     * it unchanged.
     */
    @Override
    public void getPropertyInfo(int indice, Hashtable hashtable, PropertyInfo propertyInfo) {
        switch(indice)
        {
            case 0:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "AppName";
                break;
            case 1:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "AppKey";
                break;
        }
    }

    /**
     * Stores value.toString(), so a null value throws NullPointerException; other indexes are
     * ignored.
     */
    @Override
    public void setProperty(int indice, Object value) {
        switch(indice)
        {
            case 0:
                appName = value.toString();
                break;
            case 1:
                appKey = value.toString();
                break;
        }
    }

    /**
     * Must match the indexes handled in the three switches above, since ksoap2 walks indexes 0 to
     * count minus one.
     */
    @Override
    public int getPropertyCount() {
        return 2;
    }
}
