/*
 * Serves two things from one singleton: the ApplicationResources bundle for a locale, and generic
 * single-table reads and updates through DataAccess. getLocale reads Users.LANGUAGE through this
 * class's own get, which lets SDResourceBundle go from a user id straight to that user's bundle.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The application's texts (ApplicationResources) and plain table reads and updates.
 */
public class ResourcesUtil {

    private static final String BUNDLE_NAME = "ApplicationResources";
    private static final ResourcesUtil INSTANCE = new ResourcesUtil();

    public static ResourcesUtil getInstance() {
        return INSTANCE;
    }

    public ResourceBundle getResourceBundle(HttpServletRequest request) {
        return getResourceBundle(request.getLocale());
    }

    public ResourceBundle getResourceBundle(Locale locale) {
        // ResourceBundle.getBundle falls back along the locale chain, then to the default locale,
        // and caches the bundles it loads.
        return ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }

    /** The user's language from Users.LANGUAGE (e.g. "fr" or "en_US"), else the server default. */
    public Locale getLocale(Long userId) throws Exception {
        // A null userId skips the query, so the result is the server default.
        String language = userId == null ? null
                : (String) get("Users", new Criteria(Column.getColumn("Users", "USER_ID"), userId, QueryConstants.EQUAL)).getFirstValue("Users", "LANGUAGE");
        if (language == null) {
            return Locale.getDefault();
        }
        // "en_US" splits into [en, US] and gives Locale(en, US); "fr" gives Locale(fr); any parts
        // after the second are dropped.
        String[] parts = language.split("_");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    public DataObject get(String tableName, Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        // Selecting tableName.* fetches every column, so callers can read any value from the rows
        // returned.
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        // A null criteria leaves the query unfiltered, so the whole table is read.
        query.setCriteria(criteria);
        return DataAccess.get(query);
    }

    public int update(UpdateQuery query) throws Exception {
        return DataAccess.update(query);
    }
}
