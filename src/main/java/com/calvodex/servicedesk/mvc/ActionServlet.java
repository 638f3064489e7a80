/*
 * At init, creates one action object by reflection and builds an ActionMapping from the forward.*
 * init parameters; each request then invokes the action's execute reflectively and forwards to the
 * returned view. The single action object serves all requests concurrently, so it must keep no
 * per-request state.
 */
package com.calvodex.servicedesk.mvc;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dispatches a .do URL to its action. Init parameters: "action" (the action class, which has
 * execute(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse)) and one
 * "forward.NAME" per forward, whose value is the view path.
 */
public class ActionServlet extends HttpServlet {

    private Object action;
    private Method execute;
    private final ActionMapping mapping = new ActionMapping();

    @Override
    public void init() throws ServletException {
        try {
            // The class needs a public no-argument constructor, and getMethod finds only a public
            // execute with exactly these four parameter types; either lookup failing stops init
            // with a ServletException.
            action = Class.forName(getInitParameter("action")).getDeclaredConstructor().newInstance();
            execute = action.getClass().getMethod("execute", ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class);
        } catch (ReflectiveOperationException e) {
            throw new ServletException(e);
        }
        for (String name : Collections.list(getInitParameterNames())) {
            if (name.startsWith("forward.")) {
                // E.g. forward.success=/jsp/ok.jsp registers the name success for that path.
                mapping.addForward(name.substring("forward.".length()), new ActionForward(getInitParameter(name)));
            }
        }
    }

    /** Runs the action and forwards to its view, unless it gave none. */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ActionForward forward;
        try {
            // Overriding service treats every HTTP method alike, and the form argument is always
            // null; an action's own exception is unwrapped from InvocationTargetException so its
            // cause reaches the container.
            forward = (ActionForward) execute.invoke(action, mapping, null, request, response);
        } catch (InvocationTargetException e) {
            throw new ServletException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new ServletException(e);
        }
        if (forward != null) {
            request.getRequestDispatcher(forward.getPath()).forward(request, response);
        }
    }
}
