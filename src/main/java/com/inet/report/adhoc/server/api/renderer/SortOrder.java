package com.inet.report.adhoc.server.api.renderer;

import com.inet.annotations.JsonData;

/**
 * Sort the result by order.
 *
 */
@JsonData
public enum SortOrder {
    /**
     * Sort the order by ascending order.
     */
    ASCENDING,
    /**
     * Sort the order by descending order.
     */
    DESCENDING
}
