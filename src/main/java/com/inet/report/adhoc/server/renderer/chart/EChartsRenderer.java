/*
 * Turns a chart options map into an HTML fragment that draws an ECharts chart, and can also stream
 * the ECharts library itself inside a script tag. The Writer variant writes a sized div whose id
 * comes from the chart id, then a script that initializes the chart in that div with the SVG
 * renderer, assigns the options as JSON, runs the optional custom script, and finally applies the
 * options. isEmpty decides whether anything is written at all.
 */
package com.inet.report.adhoc.server.renderer.chart;

import com.inet.id.GUID;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.RemoteGuiServerPlugin;
import com.inet.report.ReportException;
import com.inet.report.adhoc.server.api.renderer.RenderResult;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *  Render result of an ECharts chart. Writes the chart container with its script, or the ECharts library as a
 *  stand-alone script by copying a resource file to the response.
 *
 */
class EChartsRenderer implements RenderResult {

    @Nonnull
    private final GUID chartId;

    @Nonnull
    private ChartType chartType;

    @Nonnull
    private Map<@Nonnull String, @Nonnull Object> options;

    @Nullable
    private String customScript;

    EChartsRenderer( @Nonnull GUID chartId, @Nonnull ChartType chartType, @Nonnull Map<@Nonnull String, @Nonnull Object> options, @Nullable String customScript ) {
        this.chartId = chartId;
        this.chartType = chartType;
        this.options = options;
        this.customScript = customScript;
    }

    @Override
    public boolean hasWarnings() {
        return false;
    }

    @Override
    @Nonnull
    public String getExtensionName() {
        return "chart";
    }

    @Override
    public boolean isEmpty() {
        // A map with no "series" key, or one mapped to null, counts as empty, so writeTo(Writer)
        // writes nothing.
        return options.get("series") == null;
    }

    @Override
    public void writeTo( @Nonnull OutputStream outputStream ) throws IOException {
        UTF8StreamWriter writer = new UTF8StreamWriter( outputStream );
        writer.write( "<script>" );
        // The flush matters because copyData writes straight to outputStream; without it the
        // buffered "<script>" could land after the library bytes.
        writer.flush();
        IOFunctions.copyData(RemoteGuiServerPlugin.class.getResourceAsStream( "/META-INF/resources/webjars/echarts/6.1.0/dist/echarts.min.js" ), outputStream );
        writer.write( "</script>" );
        writer.flush();
    }

    @Override
    public void writeTo( @Nonnull Writer writer ) throws IOException {
        if( isEmpty() ) {
            return;
        }
        // The script looks up this same id with getElementById, so the div and the script stay
        // paired; chartuid is a fresh GUID on every call.
        String chartContainerId = "chart" + chartId.toString();
        // square aspect ratio for some types
        int aspectRatio = 2;
        // The CSS aspect-ratio is width over height: pie, doughnut and radar get 1 (square), and
        // every other type gets 2, twice as wide as high.
        switch( chartType ) {
            case pie:
            case doughnut:
            case radar:
                aspectRatio = 1;
                break;
            default:
                break;
        }
        writer.append( "<div class=\"chartwrapper\" style=\"max-width: 100%; " +
            "max-height: 100%; " +
            "margin: auto; " +
            "position: relative; " +
            "aspect-ratio: " ).append( String.valueOf( aspectRatio ) ).append( "\" ")
            .append( "id='" ).append( chartContainerId ).append( "'" ).append(" chartuid='" ).append( GUID.generateNew().toString() ).append("'")
            .append( "></div>" );
        writer.append( "<script>" );
        writer.append( "var chartDom = document.getElementById('").append( chartContainerId ).append("');" );
        writer.append( "var myChart = echarts.init(chartDom, null, {renderer: 'svg'});" );
        // Slashes in the JSON are escaped, so a string value holding "</script>" is written as
        // "<\/script>".
        writer.append( "var option = ").append(toJsonString(options)).append(";" );
        if( !StringFunctions.isEmpty( customScript ) ) {
            // The custom script runs after option is defined and before setOption, so it can
            // modify the option; only "</" is escaped so that it cannot close the script tag early.
            writer.append( customScript.replace( "</", "<\\/" ) );
        }
        // "option &&" skips setOption when the custom script has set option to a falsy value such
        // as null.
        writer.append( "option && myChart.setOption(option);" );
        writer.append( "</script>" );
        writer.flush();
    }

    @Override
    public Object asText() throws IOException, ReportException {
        // This returns the options map itself rather than rendered text.
        return options;
    }

    private static String toJsonString(Object obj) {
        StringBuilder writer = new StringBuilder();
        Json json = new Json();
        json.toJson(obj, writer);
        return escapeSlashes(writer.toString() );
    }

    /**
     * For example "a/b" becomes "a\/b"; JSON and JavaScript read "\/" as "/", so the parsed value
     * is unchanged.
     */
    static String escapeSlashes(@Nonnull String value) {
        return value.replace("/", "\\/");
    }

}
