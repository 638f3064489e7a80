/*
 * Checked exception carrying a v3 API error code; EntityMessages turns its code and text into
 * response messages, and its status chooses between 400 and 500.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.Locale;

/**
 * A v3 API error code, with its text (resource key sdp.api.error.&lt;code&gt;) and HTTP status.
 */
public class SDPAPIException extends Exception {

    private final int errorCode;

    public SDPAPIException(int errorCode) {
        // The message text is resolved once, in the JVM default locale, when the exception is
        // built.
        super(new SDResourceBundle(Locale.getDefault()).getString("sdp.api.error." + errorCode));
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** 4004 (internal error) is 500, the other errors are 400. */
    public int getHttpStatus() {
        // E.g. 4008 gives 400.
        return errorCode == 4004 ? 500 : 400;
    }
}
