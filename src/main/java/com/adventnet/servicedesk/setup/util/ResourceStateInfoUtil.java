/*
 * Looks up one ResourceState row by id through ResourcesUtil and turns its display name and
 * description into a small JSON object; the singleton holds no state.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import org.json.JSONObject;

/**
 * The states an asset can be in (ResourceState table).
 */
public class ResourceStateInfoUtil {

    private static final ResourceStateInfoUtil INSTANCE = new ResourceStateInfoUtil();

    public static ResourceStateInfoUtil getInstance() {
        return INSTANCE;
    }

    /** {"id", "name", "description"} of the state; an unknown id throws. */
    public JSONObject getResourceStateDetails(Long resourceStateId) throws Exception {
        Row row = ResourcesUtil.getInstance().get("ResourceState",
                new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), resourceStateId, QueryConstants.EQUAL)).getFirstRow("ResourceState");
        // A missing row becomes IllegalArgumentException, so a caller never gets a JSON object
        // built from an empty result.
        if (row == null) {
            throw new IllegalArgumentException("No resource state with id " + resourceStateId);
        }
        // org.json drops a key whose value is null, so a state with no DESCRIPTION yields an
        // object without a description key.
        return new JSONObject().put("id", resourceStateId).put("name", row.get("DISPLAYSTATE")).put("description", row.get("DESCRIPTION"));
    }
}
