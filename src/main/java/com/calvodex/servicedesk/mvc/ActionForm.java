package com.calvodex.servicedesk.mvc;

import java.io.Serializable;

/**
 * The base of the form beans that carry a request's input to an action.
 */
public abstract class ActionForm implements Serializable {
}
