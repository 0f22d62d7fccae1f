package com.inet.report.plugins.config.server.data;

import com.inet.annotations.JsonData;

/**
 * Request data to download a configuration as properties file.
 */
@JsonData
public class ExportConfigurationRequestData extends AbstractPostRequestData
{
}
