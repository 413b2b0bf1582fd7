package com.syviNia.locationtracker.domain;

/**
 * Stores the status of a location entry
 */
public enum LocationResolutionStatus {

    /**
     * These codes are stored in the Status column, so renumbering them makes existing rows read
     * wrongly.
     */
    RESOLVED(0),NOT_RESOLVED_GEOCODE(1),NOT_RESOLVED_WIFI(2);

   private final int statusCode;
   LocationResolutionStatus(int resolveStatus) {
        statusCode = resolveStatus;
   }

    /**
     * returns the value assigned internally to each enum
     * @return
     */
    public int getValue() {
        return statusCode;
    }
}
