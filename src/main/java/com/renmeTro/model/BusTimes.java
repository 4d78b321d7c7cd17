package com.renmeTro.model;

/**
 * The next buses of a route at a stop.
 */
public class BusTimes {
    private String busStop;
    private String busRoute;
    private String bus1;
    private String bus2;

    public BusTimes(String busStop, String busRoute, String bus1, String bus2)
    {
        this.busStop = busStop;
        this.busRoute = busRoute;
        this.bus1 = bus1;
        this.bus2 = bus2;
    }

    public String getBusRoute()
    {
        return busRoute;
    }
}
