/*
 * Checks the asset API in three ways. The servlet answers a left-nav request with a failed JSON
 * status and code 7001, sent as a JSON attachment. AssetLeftNavApiUtil lists the seeded product
 * types both grouped by category and as a flat search list. ResourceStateInfoUtil looks up a
 * resource state by id.
 */
package com.calvodex.servicedesk.asset.apiServlet;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.AssetLeftNavApiUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class AssetApiServletTest {

    @Test
    void refusedLicenceAnswers7001() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteUser("administrator");
        request.addUserRole("SDAdmin");
        request.setParameter("module", "asset_left_nav");
        MockHttpServletResponse response = new MockHttpServletResponse();
        // doGet runs inside the security filter chain as an administrator holding the SDAdmin
        // role.
        new SecurityUtil().doFilter(request, response, (rq, rs) -> new AssetApiServlet().doGet(request, response));
        assertEquals("attachment; filename=assetApiResponse.json", response.getHeader("Content-disposition"));
        assertEquals("application/json;charset=UTF-8", response.getContentType());
        JSONObject status = new JSONObject(response.getContentAsString()).getJSONObject("response_status");
        assertEquals("failed", status.getString("status"));
        // The refusal is carried in the first message's status_code, while the HTTP-level status
        // text is "failed".
        assertEquals(7001, status.getJSONArray("messages").getJSONObject(0).getInt("status_code"));
    }

    @Test
    void leftNavGroupsSeededProductTypesAndSearchListsThemFlat() throws Exception {
        APIResult nav = AssetLeftNavApiUtil.newInstance().getAssetLeftNav();
        assertEquals(200, nav.getFinalHttpStatusCode(EntityOperation.GET));
        // Categories come in a fixed order, IT before Non-IT, and Workstation is the first product
        // type under IT.
        JSONArray categories = nav.getResultJSON(EntityOperation.GET).getJSONObject("asset_left_nav").getJSONArray("categories");
        assertEquals("IT", categories.getJSONObject(0).getString("name"));
        assertEquals("Workstation", categories.getJSONObject(0).getJSONArray("product_types").getJSONObject(0).getString("name"));
        assertEquals("Non-IT", categories.getJSONObject(1).getString("name"));

        JSONArray flat = AssetLeftNavApiUtil.newInstance().getAssetLeftNavSearch().getResultJSON(EntityOperation.GET)
                .getJSONObject("asset_left_nav_search").getJSONArray("product_types");
        // The flat list must hold exactly as many entries as all categories together, so each type
        // appears once.
        int total = 0;
        for (int i = 0; i < categories.length(); i++) {
            total += categories.getJSONObject(i).getJSONArray("product_types").length();
        }
        assertEquals(total, flat.length());
        // The flat list is ordered differently from the grouped one: its first entry is Furniture,
        // labelled with its Non-IT category.
        assertEquals("Furniture", flat.getJSONObject(0).getString("name"));
        assertEquals("Non-IT", flat.getJSONObject(0).getString("category"));
    }

    @Test
    void resourceStateById() throws Exception {
        // Id 2 resolves to the "In Store" state, and an id with no row throws rather than
        // returning null.
        JSONObject state = ResourceStateInfoUtil.getInstance().getResourceStateDetails(2L);
        assertEquals(2L, state.getLong("id"));
        assertEquals("In Store", state.getString("name"));
        assertThrows(Exception.class, () -> ResourceStateInfoUtil.getInstance().getResourceStateDetails(987654L));
    }
}
