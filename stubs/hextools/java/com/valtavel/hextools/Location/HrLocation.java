// Stand-in for the maker's hextools library (com.valtavel.hextools), written from the app's callers: the outcome of one location request (error code, coordinates, place name).
package com.valtavel.hextools.Location;

public class HrLocation {

    public static final int OK = 0, GPS_OFF = 2, NO_FIX = 3, MOCK_LOCATION = 5;

    private final int errorCode;
    private final double latitude, longitude;
    private final String locationName;

    public HrLocation(int errorCode, double latitude, double longitude, String locationName) {
        this.errorCode = errorCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.locationName = locationName;
    }

    static HrLocation error(int errorCode) {
        return new HrLocation(errorCode, 0, 0, "");
    }

    /** 0 OK, 2 location services off, 3 no fix in time, 5 mock location. */
    public int getErrorCode() {
        return errorCode;
    }

    /** {latitude, longitude}. */
    public double[] getLatLng() {
        return new double[]{latitude, longitude};
    }

    /** "latitude,longitude". */
    public String getCoordinates() {
        return latitude + "," + longitude;
    }

    /** The address found for the place, or the coordinates when none was found. */
    public String getLocationName() {
        return locationName;
    }
}
