// Plain stand-in for Google Play services' ConnectionResult: the Play services app that answers
// it exists only on a device. Only the member the app reads.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
