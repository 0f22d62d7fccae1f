package com.inet.plugin.website;

import com.inet.annotations.InternalApi;

/**
 * Addresses of the vendor websites that the products link to.
 */
@InternalApi
public class WellKnownWebsites {

    /**
     * The page of the license tool where a user gets or checks a license key. Callers append the query, e.g.
     * {@code ?product=...&uid=...}.
     */
    public static final String LICENSE_TOOL_BASE_URL = "https://licensing.example/licensetool";

    private WellKnownWebsites() {
        // constants only
    }
}
