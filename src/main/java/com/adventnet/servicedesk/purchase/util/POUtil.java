/*
 * Number formatting for purchase orders.
 */
package com.adventnet.servicedesk.purchase.util;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Purchase-order helpers.
 */
public class POUtil {

    /** The number with grouping and the given fraction digits, e.g. 1234.5 with 2, 2 gives "1,234.50". */
    public String format(Double value, int minFractionDigits, int maxFractionDigits) {
        // The English locale fixes a comma for grouping and a dot for decimals whatever the
        // default locale. Extra digits are rounded half-even, the NumberFormat default.
        NumberFormat format = NumberFormat.getNumberInstance(Locale.ENGLISH);
        format.setMinimumFractionDigits(minFractionDigits);
        format.setMaximumFractionDigits(maxFractionDigits);
        return format.format(value);
    }
}
