package com.inet.report.adhoc.server.renderer.chart;

import com.inet.id.GUID;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.report.adhoc.server.api.renderer.RenderResult;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Render result that writes an ECharts chart using the SVG renderer.
 *
 * @see RenderResult
 */
class EChartsRenderer implements RenderResult {

	private final @Nonnull GUID componentId;
	private @Nonnull ChartType chartType;
	private @Nonnull Map<@Nonnull String, @Nonnull Object> options;
	private @Nullable String extraScript;


	/**
	 * @param chartId      Component Id
	 * @param chartType    Chart Type
	 * @param options      Chart Options
	 * @param extraScript  extra script to add to the options
	 */
	EChartsRenderer(@Nonnull GUID chartId,
				    @Nonnull ChartType chartType,
				    @Nonnull Map<@Nonnull String, @Nonnull Object> options,
	                @Nullable String extraScript) {
		this.componentId = chartId;
		this.chartType = chartType;
		this.options = options;
		this.extraScript = extraScript;
	}

	@Override
	public boolean isReady() {
		// This always returns false.
		return false;
	}

	@Override
	public @Nonnull String getExtensionName() {
		return "chart";
	}

	@Override
	public boolean isEmpty() {
		// An options map without a "series" entry counts as empty, and writeReportTo then writes
		// nothing.
		return options.get( "series" ) == null;
	}

	@Override
	public void writeTo(@Nonnull OutputStream out ) throws IOException {
		UTF8StreamWriter headers = new UTF8StreamWriter( out );
		headers.write( "<script>" ); // load the echarts library
		headers.flush();
		// The ECharts library is inlined into a script tag from the classpath resource. The writer
		// is flushed before and after this so its buffered text stays in order with the raw bytes
		// written to out.
		IOFunctions.copyData(ChartRendererFactory.class.getResourceAsStream("/META-INF/resources/webjars/echarts/6.0.0/dist/echarts.min.js"), out);
		headers.write( "</script>" );
		headers.flush();
	}

	@Override
	public void writeReportTo(@Nonnull OutputStream report ) throws IOException {
		if (isEmpty()) {
			return;
		}

		UTF8StreamWriter w = new UTF8StreamWriter( report );
		String chartId = "chart" + componentId.toString();
		// Pie-like charts get a square box. All other chart types use a 2:1 width-to-height box.
		final int w2h =  switch (chartType) {
			case doughnut, pie, radar -> 1;
			default -> 2; // 2:1 fill the height.
		};

		w.append( "<div class=\"chartwrapper\" style=\"max-width: 100%; max-height: 100%; margin: auto; position: relative; aspect-ratio: " )
		 .append(String.valueOf( w2h ))
		 .append( "\" id='" )
		 .append( chartId )
		 .append( "' chartuid='" )
		 .append( GUID.generateNew().toString() )
		 .append( "'></div>" );

		w.append( "<script>" );
		w.append( "var chartDom = document.getElementById('" ).append( chartId ).append( "');" );
		// The chart id includes the component GUID, so several charts on one page find their own
		// div.
		w.append( "var myChart = echarts.init(chartDom, null, {renderer: 'svg'});" );
		String optionsAsString = toJsonString( options );
		w.append( "var option = " ).append( optionsAsString ).append( ";" );
		if (!StringFunctions.isEmpty( extraScript )) {
			// must be sanitized, since the script can contain "</script>"...
			// then the browser consider the script tag as closed even when the next JS script could be on the same tag depending on the dom script parser.
			w.append( extraScript.replace( "</", "<\\/" ) );
		}
		w.append( "option && myChart.setOption(option);" );
		w.append("</script>");
		w.flush();
	}

	private static String toJsonString(Object obj) {
		StringBuilder sb = new StringBuilder();
		new Json().toJson(obj, sb);
		// The options JSON is embedded inside a script element. Escaping "/" stops a string
		// containing "</script>" from closing the tag early. In JSON and JS strings, "\/" still
		// reads as "/".
		return escapeSlashes(sb.toString());
	}

	/**
	 * Ensure that "</script>" will be escaped.
	 *
	 * @param script the script that should be escaped
	 * @return the script with all "/" escaped. Be aware it also modifies any content that should not be modified.
	 */
	static String escapeSlashes( @Nonnull String script ) {
		// This replaces every slash, including those in regex literals or comments, which can
		// change what such script code means.
		return script.replace( "/", "\\/" );
	}
}
