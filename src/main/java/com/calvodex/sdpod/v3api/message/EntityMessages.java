/*
 * Collects the failures of one call, derives SUCCESS or FAILED from whether any were added, and
 * renders them into a response JSON object.
 */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The failure messages of a v3 API call.
 */
public class EntityMessages {

    private final List<SDPAPIException> failures = new ArrayList<SDPAPIException>();

    public void addFailure(SDPAPIException failure) {
        failures.add(failure);
    }

    /**
     * Returns the live list, so adding to it changes getFinalStatus and later JSON output.
     */
    public List<SDPAPIException> getFailures() {
        return failures;
    }

    public MessageType getFinalStatus() {
        return failures.isEmpty() ? MessageType.SUCCESS : MessageType.FAILED;
    }

    /**
     * Appends the messages to the "messages" array of into (a new object when null). With
     * withStatus, a failure also sets into's "status" to failed and its "status_code" to 4000.
     */
    public JSONObject getMessagesJSON(JSONObject into, boolean withStatus) {
        JSONObject json = into != null ? into : new JSONObject();
        for (SDPAPIException failure : failures) {
            // append creates the array on first use and adds to one already in into; e.g. failures
            // 4008 and 4012 give two entries, each with its own status_code, type failed and
            // resource text.
            json.append("messages", new JSONObject().put("status_code", failure.getErrorCode())
                    .put("type", "failed").put("message", failure.getMessage()));
        }
        if (withStatus && getFinalStatus() == MessageType.FAILED) {
            json.put("status_code", 4000).put("status", "failed");
        }
        return json;
    }
}
