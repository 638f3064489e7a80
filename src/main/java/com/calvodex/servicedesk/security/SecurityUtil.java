/*
 * Provides a per-request CSP nonce cached as a request attribute, so every inline script of one
 * response carries the same value, and masks text for logging by hiding its middle characters.
 */
package com.calvodex.servicedesk.security;

import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

/**
 * Content-security nonces for inline scripts, and masking of personal text in logs.
 */
public class SecurityUtil {

    private static final String NONCE_ATTRIBUTE = "SDP_CSP_NONCE";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final SecurityUtil INSTANCE = new SecurityUtil();

    public static SecurityUtil getInstance() {
        return INSTANCE;
    }

    /** One nonce per request, kept as a request attribute; a fresh one when there is no request. */
    public String getCSPNonce(HttpServletRequest request) {
        if (request == null) {
            // Without a request nothing can be cached, so each such call yields a different nonce.
            return newNonce();
        }
        String nonce = (String) request.getAttribute(NONCE_ATTRIBUTE);
        if (nonce == null) {
            nonce = newNonce();
            request.setAttribute(NONCE_ATTRIBUTE, nonce);
        }
        return nonce;
    }

    /** Keeps the first and last character, e.g. "jdoe" gives "j**e". */
    public String getMaskedContent(String text) {
        if (text == null || text.length() < 3) {
            return text;
        }
        // Strings of 0 to 2 characters come back unchanged; e.g. a 3-character "abc" gives "a*c".
        return text.charAt(0) + "*".repeat(text.length() - 2) + text.charAt(text.length() - 1);
    }

    private static String newNonce() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        // 16 random bytes encode to 24 Base64 characters ending in "==".
        return Base64.getEncoder().encodeToString(bytes);
    }
}
