/*
 * Immutable holder of the view path that ActionServlet forwards to when an action returns it.
 */
package com.calvodex.servicedesk.mvc;

/**
 * Where a request goes after its action: the path of a view in the web application.
 */
public class ActionForward {

    private final String path;

    public ActionForward(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
