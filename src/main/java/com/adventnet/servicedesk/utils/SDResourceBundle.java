/*
 * Resolves ApplicationResources once, at construction, from one of three sources: the request's
 * locale, the user's Users.LANGUAGE through ResourcesUtil.getLocale, or a given locale. After
 * that, every lookup uses that fixed bundle.
 */
package com.adventnet.servicedesk.utils;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The application's texts in the locale of a request, a user or a given locale. A missing key
 * throws MissingResourceException.
 */
public class SDResourceBundle {

    private final ResourceBundle bundle;

    public SDResourceBundle(HttpServletRequest request) {
        this.bundle = ResourcesUtil.getInstance().getResourceBundle(request);
    }

    /**
     * A null or unknown user gets the server's default locale.
     */
    public SDResourceBundle(Long userId) throws Exception {
        this.bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
    }

    public SDResourceBundle(Locale locale) {
        this.bundle = ResourcesUtil.getInstance().getResourceBundle(locale);
    }

    public String getString(String key) {
        return bundle.getString(key);
    }
}
