package com.adventnet.servicedesk.setup.util;

import com.adventnet.persistence.DataAccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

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
        try (Connection conn = DataAccess.getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT DISPLAYSTATE, DESCRIPTION FROM ResourceState WHERE RESOURCESTATEID = ?")) {
            ps.setLong(1, resourceStateId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new IllegalArgumentException("No resource state with id " + resourceStateId);
                }
                return new JSONObject().put("id", resourceStateId).put("name", rs.getString(1)).put("description", rs.getString(2));
            }
        }
    }
}
