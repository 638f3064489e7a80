/*
 * Collects the message groups and optional data for one entity, then builds the JSON reply.
 * getFinalStatus reports FAILED as soon as any group has failed. getResultJSON lets each group
 * write its messages into one shared response_status object, then adds the data under the entity
 * name only on success.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The response of a v3 API call on one entity: its messages and, on success, its data.
 */
public class EntityOrRelationshipResponse {

    private final String entityName;
    private final List<EntityMessages> messages = new ArrayList<EntityMessages>();
    private JSONObject data;

    /** isList is false at every call here: the data is always one object under the entity name. */
    public EntityOrRelationshipResponse(String entityName, boolean isList) {
        this.entityName = entityName;
    }

    public void addMessages(EntityMessages entityMessages) {
        messages.add(entityMessages);
    }

    public List<EntityMessages> getMessages() {
        return messages;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public MessageType getFinalStatus() {
        for (EntityMessages entityMessages : messages) {
            if (entityMessages.getFinalStatus() == MessageType.FAILED) {
                return MessageType.FAILED;
            }
        }
        return MessageType.SUCCESS;
    }

    /** A response_status object (2000/success or 4000/failed with messages) and, on success, the data. */
    public JSONObject getResultJSON(EntityOperation operation) {
        // Every group writes into this one status object in turn, so a later group sees what the
        // earlier ones wrote.
        JSONObject status = new JSONObject().put("status_code", 2000).put("status", "success");
        for (EntityMessages entityMessages : messages) {
            entityMessages.getMessagesJSON(status, true);
        }
        JSONObject result = new JSONObject().put("response_status", status);
        // Data set on a failed response is kept but left out of the JSON, and a successful
        // response with no data carries only response_status.
        if (getFinalStatus() == MessageType.SUCCESS && data != null) {
            result.put(entityName, data);
        }
        return result;
    }
}
