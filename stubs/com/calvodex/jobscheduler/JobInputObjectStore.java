// Stand-in for the job scheduler's object store: objects handed to a job by name.
package com.calvodex.jobscheduler;

import java.util.HashMap;
import java.util.Map;

public class JobInputObjectStore {
    private final Map<String, Object> objects = new HashMap<>();

    public void putObject(String name, Object object) {
        objects.put(name, object);
    }

    public Object getObject(String name) {
        return objects.get(name);
    }

    @Override
    public String toString() {
        return objects.keySet().toString();
    }
}
