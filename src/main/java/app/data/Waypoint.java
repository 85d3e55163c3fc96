/*
 * Plain mutable record of one saved place, with its position, altitude, creation time and address
 * text.
 */
package app.data;

/**
 * A saved place: one row of the WAYPOINTS table.
 */
public class Waypoint {
    public String name;
    public double latitude;
    public double longitude;
    public double altitude;
    /** Creation time in epoch milliseconds. */
    public long timestamp;
    /**
     * CreateLocationFragment stores the text "noaddress" here when it saves a new place.
     */
    public String address;

    public Waypoint(String name, double latitude, double longitude, double altitude, long timestamp, String address) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.timestamp = timestamp;
        this.address = address;
    }

    @Override
    public String toString() {
        // Lists and adapters that show the object as text display just the name.
        return name;
    }
}
