// Stand-in for the persistence framework's comparator constants.
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
}
