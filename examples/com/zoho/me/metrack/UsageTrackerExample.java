/*
 * Calls a METrackHandler once through its ZCDataHandler type. It primes the handler with its own
 * most recent response and runs uploadODData with the current time. It then prints the class of
 * uploadData's result and the installation details.
 */
package com.zoho.me.metrack;

import com.me.tools.zcutil.ZCDataHandler;
import com.zoho.me.metrack.handler.METrackHandler;

/**
 * Plays the usage tracker: asks the handler for its data and prints the installation details.
 */
public class UsageTrackerExample {

    public static void main(String[] args) {
        ZCDataHandler handler = new METrackHandler();
        handler.setResponse(handler.getRecentResponse());
        handler.uploadODData(System.currentTimeMillis());
        System.out.println("upload data: " + handler.uploadData().getClass().getSimpleName());
        System.out.println("installation details: " + handler.getInstallationDetails());
    }
}
