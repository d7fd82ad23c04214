package it.midanix.busitalia;

/**
 * One row of the stops table; distance is set by the nearby search, in metres.
 */
public class BusStop {
    public String stop_id;
    public String stop_code;
    public String stop_name;
    public double stop_lat;
    public double stop_lon;
    /**
     * Not a table column; it stays 0 until the nearby search sets it.
     */
    public double distance;
}
