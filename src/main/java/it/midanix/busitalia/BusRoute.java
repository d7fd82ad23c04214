package it.midanix.busitalia;

/**
 * One row of the routes table; weekday is 1 for weekday service and 2 for holiday service.
 */
public class BusRoute {
    /**
     * route_group is what route_stops uses to tie a route to its stops.
     */
    public String route_short_name;
    public String route_group;
    public String headsign;
    public int weekday;
}
