package net.bravonex.rest.model;

import java.text.SimpleDateFormat;

public class LocationObject {

    private double      latitude;
    private double      longitude;
    private int         accuracy;
    private String      date;

    /**
     * The two objects created here are discarded at once and have no effect on the fields.
     */
    public LocationObject(double latitude, double longitude, int accuracy, String date) {
        new SimpleDateFormat("");
        new StringBuffer();
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.date = date;
    }
}
