// Stand-in for the list-view framework's view model: the view's name.
package com.adventnet.client.view.web;

public class ViewModel {
    private final String viewName;

    public ViewModel(String viewName) {
        this.viewName = viewName;
    }

    public String getViewName() {
        return viewName;
    }
}
