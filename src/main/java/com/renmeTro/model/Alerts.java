/*
 * Holds one alert as plain strings (stop, bus, wait time, direction, final time, status) plus an
 * identifying tag of any type. All values are set together in the constructor and can each be read
 * and replaced through a getter and setter; nothing is parsed or checked.
 */
package com.renmeTro.model;

public class Alerts {
   String stop;
   String bus;
   String waitTime;
   String direction;
   String finalTime;
   String status;
   /**
    * Typed Object, so callers must cast the value from getIdTag back to the type they stored.
    */
   Object idTag;

   public Alerts(String stop, String bus, String waitTime, String direction, String finalTime, String status, Object idTag)
   {
      super();
      this.stop = stop;
      this.bus = bus;
      this.waitTime = waitTime;
      this.direction=direction;
      this.finalTime=finalTime;
      this.status = status;
      this.idTag = idTag;
   }

   public String getStop()
   {
      return stop;
   }
   public void setStop(String stop)
   {
      this.stop = stop;
   }
   public String getBus()
   {
      return bus;
   }
   public void setBus(String bus)
   {
      this.bus = bus;
   }
   public String getWaitTime()
   {
      return waitTime;
   }
   public void setWaitTime(String waitTime)
   {
      this.waitTime = waitTime;
   }

   public String getStatus()
   {
      return status;
   }
   public void setStatus(String status)
   {
      this.status = status;
   }
   public Object getIdTag()
   {
      return idTag;
   }

   public void setIdTag(Object idTag)
   {
      this.idTag = idTag;
   }

   public String getDirection()
   {
      return direction;
   }

   public void setDirection(String direction)
   {
      this.direction = direction;
   }

   public String getFinalTime()
   {
      return finalTime;
   }

   public void setFinalTime(String finalTime)
   {
      this.finalTime = finalTime;
   }


}
