package com.inet.report.ajax;

import com.inet.report.CacheRenderData;
import com.inet.report.PropertiesChecker;
import com.inet.viewer.RenderData;
import com.inet.viewer.archive.search.SearchHandler;

import java.util.Properties;

/**
 * Search handler over render data; the second constructor builds a CacheRenderData from the given
 * properties, checker and connection id.
 */
public final class CacheSearchHandler extends SearchHandler {

	public CacheSearchHandler(RenderData render) {
		super(render);
	}

	public CacheSearchHandler(Properties properties, PropertiesChecker checker, Object connectionId) {
		super(new CacheRenderData(properties, checker, connectionId));
	}

}
