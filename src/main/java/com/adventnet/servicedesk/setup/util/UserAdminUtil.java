/*
 * Appends icon markup to a user's name in list views when a Boolean flag on the user's Users row
 * is true. Both public methods use isSet, which reads the row through ResourcesUtil.
 * getAccMgrNameWithIcon returns a new string, while setVIPIconWithName rewrites the VALUE entry of
 * the cell's rendered attributes in place.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Decorations of user names in lists.
 */
public class UserAdminUtil {

    private static final UserAdminUtil INSTANCE = new UserAdminUtil();

    public static UserAdminUtil getInstance() {
        return INSTANCE;
    }

    /** The name followed by the account-manager icon when the user is an account manager. */
    public String getAccMgrNameWithIcon(String name, Long userId) throws Exception {
        return isSet(userId, "ISACCOUNTMANAGER") ? name + "<img src=\"/images/accountmanager.gif\" class=\"accmgricon\">" : name;
    }

    /** Adds the VIP icon after the cell's VALUE when the cell's USER_ID is a VIP user. */
    public void setVIPIconWithName(TransformerContext ctx) throws Exception {
        if (isSet((Long) ctx.getAssociatedPropertyValue("USER_ID"), "ISVIP")) {
            // The VALUE entry is replaced by the old value with the icon markup appended; users
            // without the flag leave it untouched.
            ctx.getRenderedAttributes().put("VALUE", ctx.getRenderedAttributes().get("VALUE") + "<img src=\"/images/vipuser.gif\" class=\"vipicon\">");
        }
    }

    /**
     * Only a stored Boolean TRUE counts: no row, a null column or a non-Boolean value all give
     * false.
     */
    private boolean isSet(Long userId, String flag) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Users", "USER_ID"), userId, QueryConstants.EQUAL);
        return Boolean.TRUE.equals(ResourcesUtil.getInstance().get("Users", criteria).getFirstValue("Users", flag));
    }
}
