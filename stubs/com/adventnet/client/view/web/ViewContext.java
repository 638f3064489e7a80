// Stand-in for the list-view framework's view context: the view being rendered, its request and
// its state parameters.
package com.adventnet.client.view.web;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ViewContext {
    private final ViewModel model;
    private final HttpServletRequest request;
    private final Map<String, Object> state = new HashMap<>();

    public ViewContext(String viewName, HttpServletRequest request) {
        this.model = new ViewModel(viewName);
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public ViewModel getModel() {
        return model;
    }

    public Object getStateParameter(String name) {
        return state.get(name);
    }

    public void setStateParameter(String name, Object value) {
        state.put(name, value);
    }
}
