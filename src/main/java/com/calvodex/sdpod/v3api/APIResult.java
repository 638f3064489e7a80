/*
 * Presents a response to the caller: the JSON body comes straight from the response, and the HTTP
 * status is worked out from its message groups.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONObject;

/**
 * The result of a v3 API call: its JSON and HTTP status.
 */
public class APIResult {

    private final EntityOrRelationshipResponse er;

    public APIResult(EntityOrRelationshipResponse er) {
        this.er = er;
    }

    public JSONObject getResultJSON(EntityOperation operation) {
        return er.getResultJSON(operation);
    }

    /** The first failure's status, else 200. */
    public int getFinalHttpStatusCode(EntityOperation operation) {
        // Groups are scanned in the order they were added, and the first group with any failure
        // decides, using that group's first failure; e.g. a clean group followed by one failing
        // with 404 gives 404.
        for (EntityMessages entityMessages : er.getMessages()) {
            if (!entityMessages.getFailures().isEmpty()) {
                return entityMessages.getFailures().get(0).getHttpStatus();
            }
        }
        return 200;
    }
}
