/*
 * Two-valued outcome; EntityMessages reports FAILED once any failure exists.
 */
package com.calvodex.sdpod.v3api.message;

/**
 * The outcome of a v3 API call or of one of its messages.
 */
public enum MessageType {
    SUCCESS,
    FAILED
}
