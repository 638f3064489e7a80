// Stand-in for the list-view framework's transformer context: filled by the host for one column,
// then given each row's values in turn.
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class DefaultTransformerContext implements TransformerContext {
    private static final String[] CONFIG_COLUMNS = "VIEWNAME COLUMNINDEX COLUMNNAME COLUMNALIAS DISPLAYNAME ISHEADERVISIBLE TRANSFORMER ACTIONNAME".split(" ");

    private final ViewContext viewContext;
    private final Row columnConfigRow;
    private final DataObject columnConfiguration = new DataObject();
    private final HashMap rendererConfigProps;
    private HashMap renderedAttributes = new HashMap();
    private Map<String, Object> rowValues = new HashMap<>();
    private String displayName;

    public DefaultTransformerContext(ViewContext viewContext, Row columnConfigRow, HashMap rendererConfigProps) {
        this.viewContext = viewContext;
        this.columnConfigRow = columnConfigRow;
        this.rendererConfigProps = rendererConfigProps;
        columnConfiguration.addRow(columnConfigRow);
        displayName = (String) columnConfigRow.get("DISPLAYNAME");
    }

    /** An ACColumnConfiguration row from its eight values in CONFIG_COLUMNS order. */
    public static Row columnConfigRow(Object... values) {
        Row row = new Row("ACColumnConfiguration");
        for (int i = 0; i < CONFIG_COLUMNS.length; i++) {
            row.set(CONFIG_COLUMNS[i], values[i]);
        }
        return row;
    }

    /** Starts a cell: the row's values by column name, fresh rendered attributes. */
    public void setRowValues(Map<String, Object> values) {
        rowValues = values;
        renderedAttributes = new HashMap();
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public HashMap getRenderedAttributes() {
        return renderedAttributes;
    }

    public String getPropertyName() {
        return (String) columnConfigRow.get("COLUMNNAME");
    }

    public Object getPropertyValue() {
        String name = getPropertyName();
        return rowValues.get(name != null ? name : (String) columnConfigRow.get("COLUMNALIAS"));
    }

    public Object getAssociatedPropertyValue(String columnName) {
        return rowValues.get(columnName);
    }

    public String getDisplayName() {
        return displayName;
    }

    public ViewContext getViewContext() {
        return viewContext;
    }

    public HttpServletRequest getRequest() {
        return viewContext.getRequest();
    }

    public Row getColumnConfigRow() {
        return columnConfigRow;
    }

    public DataObject getColumnConfiguration() {
        return columnConfiguration;
    }

    public HashMap getRendererConfigProps() {
        return rendererConfigProps;
    }
}
