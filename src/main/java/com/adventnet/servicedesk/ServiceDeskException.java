/*
 * Checked exception whose message is the error name and whose numeric code is looked up once, at
 * construction.
 */
package com.adventnet.servicedesk;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * An error known by its name (e.g. ER_AD_AUTH_FAILED), which is also the message; the numeric
 * code comes from ServiceDeskUtil's error table.
 */
public class ServiceDeskException extends Exception {

    /**
     * Copied at construction, so the exception keeps the code it was given then.
     */
    private final int errorCode;

    public ServiceDeskException(String errorName) {
        super(errorName);
        this.errorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode(errorName);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
