/*
 * Reads every ProductType row as {id, name, category} and serves it two ways: grouped into
 * categories for the navigation tree, or as a flat name-ordered list for search. Both methods
 * share readProductTypes and wrap their object in an APIResult under their own entity name.
 * Instances hold no state.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The asset left navigation: the asset categories with their product types (ProductType table).
 */
public class AssetLeftNavApiUtil {

    public static AssetLeftNavApiUtil newInstance() {
        return new AssetLeftNavApiUtil();
    }

    /** asset_left_nav: {"categories": [{"name", "product_types": [{"id", "name"}]}]}, in seed order. */
    public APIResult getAssetLeftNav() throws Exception {
        // LinkedHashMap keeps categories in first-seen order; since rows arrive by PRODUCTTYPEID,
        // a category sits where its lowest-id type falls. E.g. (1,Laptop,Computers),
        // (2,Router,Network), (3,Desktop,Computers) give Computers [Laptop, Desktop], then Network
        // [Router].
        Map<String, JSONArray> categories = new LinkedHashMap<String, JSONArray>();
        for (Object item : readProductTypes("PRODUCTTYPEID")) {
            JSONObject productType = (JSONObject) item;
            // Removing category leaves only id and name in the nested entries, since the group
            // already carries it.
            String category = (String) productType.remove("category");
            if (!categories.containsKey(category)) {
                categories.put(category, new JSONArray());
            }
            categories.get(category).put(productType);
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, JSONArray> category : categories.entrySet()) {
            list.put(new JSONObject().put("name", category.getKey()).put("product_types", category.getValue()));
        }
        return result("asset_left_nav", new JSONObject().put("categories", list));
    }

    /** asset_left_nav_search: {"product_types": [{"id", "name", "category"}]}, by name. */
    public APIResult getAssetLeftNavSearch() throws Exception {
        return result("asset_left_nav_search", new JSONObject().put("product_types", readProductTypes("NAME")));
    }

    private JSONArray readProductTypes(String orderColumn) throws Exception {
        JSONArray productTypes = new JSONArray();
        try (Connection conn = DataAccess.getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT PRODUCTTYPEID, NAME, CATEGORY FROM ProductType ORDER BY " + orderColumn);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                productTypes.put(new JSONObject().put("id", rs.getLong(1)).put("name", rs.getString(2)).put("category", rs.getString(3)));
            }
        }
        return productTypes;
    }

    private APIResult result(String entityName, JSONObject data) {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entityName, false);
        er.setData(data);
        return new APIResult(er);
    }
}
