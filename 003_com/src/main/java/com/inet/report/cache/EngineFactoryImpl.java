/*
 * Turns request properties into a report Engine and into the ReportCacheKey under which that
 * engine's output is cached; both read the export format from export_fmt.
 */
package com.inet.report.cache;

import com.inet.lib.core.OS;
import com.inet.report.Engine;
import com.inet.report.EngineUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportKeyFactory;

import java.util.Properties;

public class EngineFactoryImpl implements EngineFactory {

	public Engine createEngine( Properties properties ) throws ReportException {
		String format= properties.getProperty( "export_fmt" );
		// An html export requested with init=html is created with format htm instead.
		if( "html".equalsIgnoreCase( format ) && "html".equalsIgnoreCase( properties.getProperty( "init" ) ) ) {
			format= "htm";
		}
		Engine e= null;
		if( format == null ) {
			e= new Engine();
		} else {
			// Any format that begins with "csv (data" is passed to the engine as data.
			if( format.startsWith( "csv (data" ) ) {
				format= "data";
			}
			e= new Engine( format );
		}
		EngineUtils.initEngine( null, e, properties, null, null, false );
		return e;
	}

	public ReportCacheKey getKey( Properties properties ) throws ReportException {
		String format= properties.getProperty( "export_fmt" );
		// Working on a clone leaves the caller's properties intact. Removing export_fmt and
		// getscheduleinprocessreport keeps them out of the report id; format and the schedule flag
		// go into the key directly.
		properties= (Properties)properties.clone();
		properties.remove( "export_fmt" );
		boolean scheduleInProcessReport= properties.getProperty( "getscheduleinprocessreport",
				"false" ).equals( "true" );
		properties.remove( "getscheduleinprocessreport" );
		// vgen counts only when ReportKeyFactory allows that parameter and defaults to 0; a
		// non-numeric value raises NumberFormatException.
		long vgen= ReportKeyFactory.isAllowedParameter( "vgen" ) ? Long.valueOf(
				properties.getProperty( "vgen", "0" ) ).longValue() : 0;
		String reportname= properties.getProperty( "report" );
		// On Windows the report name is lowercased both in the key and in the properties that form
		// the report id.
		if( reportname != null && OS.isWindows() ) {
			reportname= reportname.toLowerCase();
			properties.setProperty( "report", reportname );
		}
		return new ReportCacheKey( reportname, new ReportKeyFactory( properties ).getReportId(), format, vgen,
				scheduleInProcessReport );
	}
}
