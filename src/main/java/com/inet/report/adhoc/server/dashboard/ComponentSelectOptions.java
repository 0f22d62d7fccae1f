/*
 * Serves the adhoc.getComponents service method, which lists every component of the AdHoc file
 * named in the request as select options. It reads the report through
 * AdHocDashboardWidget.readReport, so the same data and drive protocol limit applies.
 */
package com.inet.report.adhoc.server.dashboard;

import com.inet.annotations.JsonData;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.model.AdHocReport;
import com.inet.report.adhoc.server.api.model.AdHocReportPage;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.renderer.RendererHelper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Builds the select options to select the available components inside the selected adhoc file.
 */
public class ComponentSelectOptions extends ServiceMethod<ComponentSelectOptions.ComponentSelectOptionsRequest, SelectOptionResult>
{

    @Override
    public String getMethodName()
    {
        return "adhoc.getComponents";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public @Nonnull SelectOptionResult invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                               ComponentSelectOptionsRequest request ) throws IOException
    {
        // Any failure, such as a missing or malformed URL, an unsupported protocol or an
        // unreadable file, is logged at debug level and yields an empty option list rather than an
        // error.
        String file = request.file;
        List<SelectOption> all = new ArrayList<>();
        try
        {
            AdHocReport adHocReport = AdHocDashboardWidget.readReport( new URL( file ) );
            for( AdHocReportPage page : adHocReport.getPages() )
            {
                for( AdHocDefinition def : page.getDefinitions() )
                {
                    // The value is the component id as a string, the form findComponent parses
                    // back with GUID.valueOf. The title is the localized name of the extension,
                    // and the icon URL asks the adhoc.icon method for that extension.
                    String id = def.getComponentId().toString();
                    String title = RendererHelper.messages.getMsg( def.getExtensionName() );
                    all.add(
                        new SelectOption( id, title, "?method=adhoc.icon&type=component&key=" + def.getExtensionName() ) );
                }
            }
        }
        catch( Throwable e )
        {
            AdHocServerPlugin.LOGGER.debug( e );
        }
        return new SelectOptionResult( all.size(), all );
    }

    /**
     * The request object containing the file name.
     */
    @JsonData
    public static class ComponentSelectOptionsRequest
    {

        /**
         * Filled from the request JSON; readReport only accepts it as a data or drive URL.
         */
        private String file;
    }

}
