/*
 * Extends BusTimes with live data for one stop and route: a live flag, vehicle id and label, the
 * stop's sequence number, and a sorted set of Long times. The constructor passes the stop and
 * route up with null for the other two arguments, so bus1 and bus2 are never stored. It seeds the
 * set with the single time value it receives.
 */
package com.renmeTro.model;

import java.util.TreeSet;

public class RealTimeBusTimes extends BusTimes{

    private boolean liveStatus;
    private String vehicleId;
    private String vehicleLabel;
    private int stopSequence;
    /**
     * A TreeSet keeps the times in ascending order and drops duplicates; because it uses natural
     * ordering, a null time passed to the constructor makes add throw NullPointerException.
     */
    private TreeSet<Long> realTimeBus = new TreeSet<Long>();



    public RealTimeBusTimes(String busStop,String busRoute,String bus1, String bus2, boolean liveStatus, String vehicleId,String vehicleLabel, int stopSequence, Long realTimeBus)
    {
        super(busStop,busRoute,null,null);
        this.liveStatus = liveStatus;
        this.vehicleId = vehicleId;
        this.vehicleLabel = vehicleLabel;
        this.stopSequence = stopSequence;
        this.realTimeBus.add(realTimeBus);

    }

    public boolean isLiveStatus()
    {
        return liveStatus;
    }

    public void setLiveStatus(boolean liveStatus)
    {
        this.liveStatus = liveStatus;
    }

    public String getVehicleId()
    {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId)
    {
        this.vehicleId = vehicleId;
    }

    public String getVehicleLabel()
    {
        return vehicleLabel;
    }

    public void setVehicleLabel(String vehicleLabel)
    {
        this.vehicleLabel = vehicleLabel;
    }

    public int getStopSequence()
    {
        return stopSequence;
    }

    public void setStopSequence(int stopSequence)
    {
        this.stopSequence = stopSequence;
    }

    /**
     * Returns the set itself, so changes made by a caller change this object.
     */
    public TreeSet<Long> getRealTimeBus()
    {
        return realTimeBus;
    }

    public void setRealTimeBus(TreeSet<Long> realTimeBus)
    {
        this.realTimeBus = realTimeBus;
    }
}
