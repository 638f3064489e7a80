/*
 * Gives callers an instance they can call to run a SelectQuery; it passes the query unchanged to
 * the static DataAccess.get and returns the DataObject.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class DataAccessUtil {

    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }

    public DataObject get(SelectQuery query) throws Exception {
        return DataAccess.get(query);
    }
}
