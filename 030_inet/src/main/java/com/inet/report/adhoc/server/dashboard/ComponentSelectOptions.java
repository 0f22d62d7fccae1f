package com.inet.report.adhoc.server.dashboard;

import com.inet.annotations.JsonData;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.model.AdHocReportPage;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.renderer.RendererMessages;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Service for creating a list of possible components in the selected adhoc file.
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

    /**
     * Lists the components of all pages in the requested file.
     *
     * @param req the request
     * @param res the response
     * @param requestData the request data with the file URL
     * @return the select options of the components; empty if the file could not be read
     * @throws IOException never thrown here
     */
    @Nonnull
    public SelectOptionResult getSelectOptions( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res,
                                                ComponentSelectOptionsRequest requestData )
        throws IOException
    {
        String reportFile = requestData.file;
        List<SelectOption> list = new ArrayList<>();
        try
        {
            for( AdHocReportPage adHocPage : AdHocDashboardWidget.load( new URL( reportFile ) ).getPages() )
            {
                for( AdHocDefinition definition : adHocPage.getDefinitions() )
                {
                    String key = definition.getComponentId().toString();
                    String label = RendererMessages.mr.getMsg( definition.getExtensionName() );
                    String icon = "?method=adhoc.icon&type=component&key=" + definition.getExtensionName();
                    list.add( new SelectOption( key, label, icon ) );
                }
            }
        }
        catch( Throwable e )
        {
            AdHocServerPlugin.LOGGER.debug( e );
        }
        return new SelectOptionResult( list.size(), list );
    }

    @Override
    @Nonnull
    public SelectOptionResult invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res, ComponentSelectOptions.ComponentSelectOptionsRequest requestData )
        throws IOException
    {
        return getSelectOptions( req, res, (ComponentSelectOptionsRequest)requestData );
    }

    /**
     * Request object of this service
     */
    @JsonData
    public static class ComponentSelectOptionsRequest
    {

        private String file;
    }

}
