// Stand-in for the job scheduler's job input: the job's parameters as JSON.
package com.calvodex.jobscheduler;

import org.json.JSONObject;

public class JobInput {
    private final JSONObject json;

    public JobInput(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJSONObject() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
