/*
 * A plain Java enum with four constants, unlike the map-backed status classes beside it.
 */
package com.selritia.fleetservices;

public enum TachoStatus {
    Rest,
    Available,
    Work,
    Drive
}
