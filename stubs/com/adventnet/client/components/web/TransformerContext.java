// Stand-in for the list-view framework's transformer context: what a column transformer sees of
// its column and of the current row.
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public interface TransformerContext {
    /** VALUE, LINK, CSSCLASS, ... of the current header or cell. */
    HashMap getRenderedAttributes();

    String getPropertyName();

    Object getPropertyValue();

    Object getAssociatedPropertyValue(String columnName);

    String getDisplayName();

    ViewContext getViewContext();

    HttpServletRequest getRequest();

    Row getColumnConfigRow();

    DataObject getColumnConfiguration();

    HashMap getRendererConfigProps();
}
