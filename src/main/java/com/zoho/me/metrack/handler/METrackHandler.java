/*
 * Implements ZCDataHandler with one method that does real work: getInstallationDetails reports
 * four deployment flags. uploadData returns an empty ApplicationData, getRecentResponse returns
 * null, and the response and OD-data callbacks do nothing.
 */
package com.zoho.me.metrack.handler;

import com.adventnet.tools.update.installer.UpdateManager;
import com.calvodex.au.SDAutoUpgradeUtil;
import com.calvodex.servicedesk.utils.FIPSUtil;
import com.me.tools.upload.Response;
import com.me.tools.zcutil.ApplicationData;
import com.me.tools.zcutil.ZCDataHandler;
import com.zoho.mickey.ha.HAUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class METrackHandler implements ZCDataHandler{

	private static final Logger LOGGER = Logger.getLogger(METrackHandler.class.getName());

	@Override
	public ApplicationData uploadData() {

		ApplicationData data = new ApplicationData();
		return data;
	}

	@Override
	public Response getRecentResponse() {
		return null;
	}

	@Override
	public void setResponse(Response response) {
		
	}

	@Override
	public void uploadODData(long value) {
		
	}

	@Override
	public Properties getInstallationDetails() {
		Properties prop = new Properties();
		JSONObject json = new JSONObject();
		// The flags are packed as a single JSON string under one property key, for example
		// {"HighAvailability":false,"AutoUpdate":true,...}, rather than as separate properties.
		json.put("HighAvailability", HAUtil.isHAEnabled());
		json.put("AutoUpdate", SDAutoUpgradeUtil.getInstance().isAUEnabled());
		json.put("FIPSMode", FIPSUtil.isFIPSModeEnabled());
		json.put("BuildGeneratedRegion", UpdateManager.getRegion());
		prop.put("Application_Specific_Details", json.toString());
		LOGGER.log(Level.INFO, "properties returned is {0}", prop);
		return prop;
	}

}
