/*
 * Plain holder for one reminder zone: id, name, centre, radius, active and network flags and
 * distance fields, filled column by column from the database or through the six-argument
 * constructor.
 */
package com.telvafen.georeminder;

public class Reminder {

    int _id, dist, isActive, isNetwork;
    double Lat, Lon;
    String Name;

    float calcDist;
    int resInt;
    String resString;

    String stringDist;

    public Reminder(int id, String name, int active, double lat, double lon, int network) {

        this._id = id;
        this.Name = name;
        this.isActive = active;
        this.Lat = lat;
        this.Lon = lon;
        this.isNetwork = network;
    }

    public Reminder() {

    }
}
