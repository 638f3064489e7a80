/*
 * Singleton wrapper around the OWASP encoder for HTML content and JavaScript string contexts.
 */
package com.calvodex.servicedesk.security;

import org.owasp.encoder.Encode;

/**
 * Encodes text for HTML and JavaScript contexts.
 */
public class XSSEncoder {

    private static final XSSEncoder INSTANCE = new XSSEncoder();

    public static XSSEncoder getInstance() {
        return INSTANCE;
    }

    /** Null stays null, so that an empty value is not shown as the text "null". */
    public String encodeHTML(String text) {
        return text == null ? null : Encode.forHtml(text);
    }

    public String encodeJS(String text) {
        // The output is meant for inside a quoted JavaScript string; no quotes are added.
        return Encode.forJavaScript(text);
    }
}
