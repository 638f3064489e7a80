package com.calvodex.servicedesk.mvc;

/**
 * The base of the form beans that carry a request's input to an action.
 */
public abstract class ActionForm {
}
