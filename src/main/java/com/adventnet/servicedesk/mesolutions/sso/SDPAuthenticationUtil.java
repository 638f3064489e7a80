/*
 * Keeps single-sign-on tickets for web sessions in two maps mirrored to an external cache: one
 * maps a ticket string to a Ticket (user, domain, client IP), the other maps a session id to its
 * ticket. createAuthendicationTicket looks up the logged-in user and domain and calls
 * checkAndCreateTicket, which makes at most one ticket per session id and records it in both maps.
 * validateTicket and isValidTicket answer lookups by ticket, appendTicketToPluginURL adds the
 * session's ticket and a product code to a URL, and removeSession drops both entries. Every read
 * goes through a getter that swaps in the cached map when the cache has one, and every change is
 * written back through the matching setter.
 */
package com.adventnet.servicedesk.mesolutions.sso;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.DCPluginUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SDPAuthenticationUtil {

  /**
   * Local fallback maps, used while the external cache has no entry; the getters overwrite these
   * fields with the cached map whenever one is found.
   */
  public static Map ticketCacheMap = Collections.synchronizedMap(new HashMap());
  public static Map sessionToTicketMap = Collections.synchronizedMap(new HashMap());
  public static final String SDP_TICKET = "SDPTICKET";
  private static SDPAuthenticationUtil sdpAuthUtil = null;
  private static final Logger LOGGER =
      Logger.getLogger(SDPAuthenticationUtil.class.getName());
  public static final String PRODOUCT_CODE = "SDPEE";
  public static final String PRODOUCT_PARAME_NAME = "pname";
  /**
   * Each cache key is the upper-cased simple name of UEMMetaDataUtil plus a suffix, which gives
   * each map its own fixed key.
   */
  public static final String SDPAUTHENTICATIONUTIL_TICKECTCACHEMAP =
      UEMMetaDataUtil.class.getSimpleName().toUpperCase() + "_TICKECTCACHEMAP";
  public static final String SDPAUTHENTICATIONUTIL_SESSIONTOTICKETMAP =
      UEMMetaDataUtil.class.getSimpleName().toUpperCase() + "_SESSIONTOTICKETMAP";

  /**
   * Lazy singleton, synchronized so that concurrent first calls build one instance; the instance
   * methods that change the maps lock on this instance.
   */
  public static synchronized SDPAuthenticationUtil getInstance() {
    if (sdpAuthUtil == null) {
     sdpAuthUtil = new SDPAuthenticationUtil();
  }
    return sdpAuthUtil;
  }

  /**
   * Returns the cached map and stores it in the static field when the external cache has an entry;
   * otherwise it returns the field unchanged, so a call before anything is cached gets the empty
   * local map.
   */
  public static Map getTicketCacheMap() {
  Object map =
      ExternalCacheRepositoryImpl.getInstance().getFromCache(SDPAUTHENTICATIONUTIL_TICKECTCACHEMAP);
  if (map != null) {
    ticketCacheMap = (Map) map;
  }
    return ticketCacheMap;
}

/**
 * Sets the field and stores the same map under its cache key; the mutating methods call this after
 * each change so that the next getter does not return an older cached entry.
 */
public static void setTicketCacheMap(Map ticketCacheMap) {
  SDPAuthenticationUtil.ticketCacheMap = ticketCacheMap;
  ExternalCacheRepositoryImpl.getInstance().addToCache(SDPAUTHENTICATIONUTIL_TICKECTCACHEMAP,
      ticketCacheMap);
}

public static Map getSessionToTicketMap() {
  Object map = ExternalCacheRepositoryImpl.getInstance()
      .getFromCache(SDPAUTHENTICATIONUTIL_SESSIONTOTICKETMAP);
  if (map != null) {
    sessionToTicketMap = (Map) map;
  }
    return sessionToTicketMap;
}

public static void setSessionToTicketMap(Map sessionToTicketMap) {
  SDPAuthenticationUtil.sessionToTicketMap = sessionToTicketMap;
  ExternalCacheRepositoryImpl.getInstance()
      .addToCache(SDPAUTHENTICATIONUTIL_SESSIONTOTICKETMAP, sessionToTicketMap);
}

  /**
   * Keeps one ticket per session: the Ticket entry is stored first through addTicket, then the
   * session-to-ticket mapping, and each map is written back to the cache.
   */
  public synchronized void checkAndCreateTicket(HttpServletRequest request,HttpServletResponse response,String userName, String domainName) {
    String sessionId = request.getSession().getId();
    Map sessionToTicketMap = getSessionToTicketMap();
    // A session that is already mapped returns early, so repeated calls within one session keep
    // the first ticket.
    if ((sessionId != null) && (sessionToTicketMap.size()>0) && (sessionToTicketMap.containsKey(sessionId))) {
      LOGGER.log(Level.SEVERE,"Already ticket exists for the current session hence no need to creart a new ticket. ");
      return;
  }
    long currentTime = System.currentTimeMillis();
    // The ticket is the encrypted form of the current millisecond count as decimal text and a
    // random UUID, for example "1234567890123:<uuid>", so that logins in the same millisecond
    // get different tickets.
    String newTicket = getEncrypted(currentTime + ":" + UUID.randomUUID());
    LOGGER.log(Level.SEVERE,"Created New Ticket");
    String ipAddress = request.getRemoteAddr();
    // The ticket map is updated before the session mapping, so a ticket that getTicket can return
    // is already known to validateTicket.
    addTicket(newTicket, ipAddress, request,userName,domainName);
    sessionToTicketMap.put(request.getSession().getId(), newTicket);
    setSessionToTicketMap(sessionToTicketMap);
  }

  /**
   * Stores a Ticket keyed by its id, replacing any entry with the same id; its properties field is
   * left null.
   */
  public synchronized void addTicket(String ticketId, String ipAddress, HttpServletRequest request,String userName, String domainName) {
    Ticket tick = new Ticket();
    tick.ticketId = ticketId;
    tick.principal = userName;
    tick.ipaddress = ipAddress;
    tick.domainName = domainName;
    Map ticketCacheMap = getTicketCacheMap();
    ticketCacheMap.put(ticketId, tick);
    setTicketCacheMap(ticketCacheMap);
  }

  /**
   * An unknown id leaves the map unchanged, but the map is still written back to the cache.
   */
  public synchronized void removeTicket(String ticketID) {
    Map ticketCacheMap = getTicketCacheMap();
    ticketCacheMap.remove(ticketID);
    setTicketCacheMap(ticketCacheMap);
  }

  /**
   * For an unknown ticket the result holds only RESULT=false. For a known ticket it holds
   * RESULT=true, loginUser, domainName when set, and the release and build numbers from
   * SDDataManager.
   */
  public Properties validateTicket(String ticket) {
    Properties prop = new Properties();
    Ticket tick = (Ticket) getTicketCacheMap().get(ticket);
    if (tick == null) {
      prop.setProperty("RESULT", "false");
    } else {
      prop.setProperty("RESULT", "true");
      prop.setProperty("loginUser",tick.principal);
      // Properties is a Hashtable and rejects null values, so domainName is added only when
      // present.
      if(tick.domainName!=null){
      prop.setProperty("domainName", tick.domainName);
      }
      SDDataManager sdm = SDDataManager.getInstance();
      String productVersion = sdm.getReleaseNumber();
      String buildNumber= sdm.getBuildNumber();
      prop.setProperty("SDP_VERSION",productVersion);
      prop.setProperty("SDP_BUILD_NUMBER",buildNumber);
    }
    return prop;
  }

  /**
   * Returns null when the session has no ticket.
   */
  public String getTicket(String sessID) {
    return (String) getSessionToTicketMap().get(sessID);
  }

  public boolean isValidTicket(String s) {
    Ticket ticket = (Ticket) getTicketCacheMap().get(s);
   return ticket!=null;
  }

  /**
   * Drops the session mapping and its ticket and returns the ticket id; when the session had none
   * it returns null and writes nothing to the cache.
   */
  public synchronized String removeSession(String sessID) {
    Map sessionToTicketMap = getSessionToTicketMap();
    String ticketID = (String) sessionToTicketMap.get(sessID);
    if (ticketID != null) {
      sessionToTicketMap.remove(sessID);
      // removeTicket synchronizes on this same instance, so this nested call re-enters the lock
      // already held.
      removeTicket(ticketID);
      setSessionToTicketMap(sessionToTicketMap);
    }
    return ticketID;
  }

  /**
   * Delegates to CryptoUtil.encrypt; the resulting text becomes both the ticket id and its map
   * key.
   */
  public String getEncrypted(String input) {
  return CryptoUtil.encrypt(input);
}

  /**
   * Any exception from the user or domain lookups is logged and swallowed, so no ticket is created
   * and the caller gets no signal.
   */
  public void createAuthendicationTicket(HttpServletRequest request,
      HttpServletResponse response) {
    try {
      String sdpUserName = ServiceDeskUtil.getInstance().getLoginName();
      Long loginID =  ServiceDeskUtil.getInstance().getLoginId();
      ServiceDeskUtil.getInstance().getDomainNameForUserId(loginID);
      String doaminNameUUID = DCPluginUtil.getInstance().getLoginUserDomainName(loginID);
      SDPAuthenticationUtil sdpAuthenticationUtil = SDPAuthenticationUtil.getInstance();
      sdpAuthenticationUtil.checkAndCreateTicket(request, response, sdpUserName, doaminNameUUID);
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE,"Exception in createAuthendicationTicket() : ",e);
    }
  }

  /**
   * Appends "&ticket=<ticket>" only when the session has one, then "&pname=" with AE for an asset
   * build or SDPEE otherwise. For example, "/x?a=1" becomes "/x?a=1&ticket=T&pname=SDPEE". Both
   * parameters start with '&', so finalURL should already have a query part. If isAssetBuild
   * throws, the URL ends with an empty pname.
   */
  public String appendTicketToPluginURL(String finalURL,String sessionID) {

    String ticket = getTicket(sessionID);
    StringBuffer stf = new StringBuffer(finalURL);
    if(ticket != null){
      stf.append("&ticket=").append(ticket);
    }
    try {
      stf.append("&pname=");
      stf.append(ServiceDeskUtil.getInstance().isAssetBuild()?"AE":"SDPEE");
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE," Problem while Setting PRODOUCT_PARAME_NAME param");
      e.printStackTrace();
    }
    return stf.toString();
  }

}
