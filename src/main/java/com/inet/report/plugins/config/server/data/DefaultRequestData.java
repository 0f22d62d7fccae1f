package com.inet.report.plugins.config.server.data;

import com.inet.annotations.JsonData;

/**
 * Request data of a service method that needs nothing but the configuration and the view of it.
 */
@JsonData
public class DefaultRequestData extends AbstractPostRequestData
{
}
