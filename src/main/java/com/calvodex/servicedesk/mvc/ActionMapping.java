/*
 * Name-to-forward lookup that ActionServlet fills once from init parameters and passes to every
 * action call.
 */
package com.calvodex.servicedesk.mvc;

import java.util.HashMap;
import java.util.Map;

/**
 * The named forwards of one action.
 */
public class ActionMapping {

    private final Map<String, ActionForward> forwards = new HashMap<>();

    public void addForward(String name, ActionForward forward) {
        // A repeated name replaces the earlier forward.
        forwards.put(name, forward);
    }

    /** The forward of that name, null when the action has none. */
    public ActionForward findForward(String name) {
        return forwards.get(name);
    }
}
