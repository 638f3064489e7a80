/*
 * Names the kind of v3 API call, GET or ADD, that is passed to the result-building methods.
 */
package com.calvodex.sdpod.v3api;

/**
 * The operation of a v3 API call.
 */
public enum EntityOperation {
    GET,
    ADD
}
