/*
 * Wraps the response of a call that has already run in a public final field, so code handling the
 * request can read it.
 */
package com.calvodex.sdpod.v3api;

/**
 * A v3 API call that has been run; er holds its response.
 */
public class APIRequest {

    public final EntityOrRelationshipResponse er;

    public APIRequest(EntityOrRelationshipResponse er) {
        this.er = er;
    }
}
