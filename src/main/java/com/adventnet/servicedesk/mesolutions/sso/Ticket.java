/*
 * Serializable holder for one ticket's id, user, domain, client IP and extra properties, stored as
 * the values of the ticket cache map.
 */
package com.adventnet.servicedesk.mesolutions.sso;

import java.io.Serializable;
import java.util.Properties;

public class Ticket implements Serializable
{
  public String principal = null;
  public String domainName = null;
  public String ticketId;
  public String ipaddress;
  public Properties properties;   
  @Override
  public String toString()
  {
    return "Principal = " + this.principal + "\n\tticket = " + this.ticketId+"IPaddress:"+this.ipaddress+" Properties : "+ this.properties;
  }
}
