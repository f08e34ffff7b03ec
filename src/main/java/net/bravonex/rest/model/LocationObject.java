/*
 * Holds one position fix (latitude, longitude, integer accuracy and a date string), set once in
 * the constructor; no getters are declared.
 */
package net.bravonex.rest.model;

public class LocationObject {

    private double      latitude;
    private double      longitude;
    private int         accuracy;
    private String      date;

    public LocationObject(double latitude, double longitude, int accuracy, String date) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.date = date;
    }
}
