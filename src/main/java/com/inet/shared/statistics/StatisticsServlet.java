/*
 * Serves the statistics page and two service methods that read from the registered plugin
 * extensions on every call. statistics.entries builds one map per registered StatisticsEntry with
 * its name, title, filters and containers, and looks up each container's title among the
 * registered DataContainers. statistics.data hands the container name and filter values from the
 * request to StatisticsServerPlugin.getData. handleGet serves the page template bundled next to
 * this class.
 */
package com.inet.shared.statistics;

import com.inet.annotations.JsonData;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.statistics.api.DataContainer;
import com.inet.shared.statistics.api.StatisticsEntry;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The page of the statistics and its service methods: <code>statistics.entries</code> lists the registered entries with
 * their filters and data containers, <code>statistics.data</code> answers the data of a container for filter values.
 */
public class StatisticsServlet extends AngularApplicationServlet
{
    /**
     * The request of <code>statistics.data</code>: the name of the container and the filter values by filter key.
     */
    @JsonData
    static class DataRequest
    {
        /**
         * Must equal a registered container's extension name, otherwise getData throws
         * IllegalArgumentException.
         */
        private String                  container;

        /**
         * Handed to the container unchanged; DataContainer allows null here.
         */
        private HashMap<String, String> filter;
    }

    /**
     * @param path the path of the module
     */
    public StatisticsServlet( String path )
    {
        super( path );
        addServiceMethod( new ServiceMethod<Void, List<Map<String, Object>>>()
        {
            @Override
            public String getMethodName()
            {
                return "statistics.entries";
            }

            @Override
            public short getMethodType()
            {
                // The flags are combined bitwise, so the method answers both GET and POST.
                return TYPE_GET | TYPE_POST;
            }

            @Override
            public List<Map<String, Object>> invoke( HttpServletRequest request, HttpServletResponse response, Void data )
            {
                // Titles are collected once before the entries loop so each container id is a map
                // lookup; if two containers share a name, the later one's title wins.
                Map<String, String> titles = new HashMap<>();
                for( DataContainer<?> container : ServerPluginManager.getInstance().get( DataContainer.class ) )
                {
                    titles.put( container.getExtensionName(), container.getTitle() );
                }
                List<Map<String, Object>> entries = new ArrayList<>();
                for( StatisticsEntry entry : ServerPluginManager.getInstance().get( StatisticsEntry.class ) )
                {
                    List<Map<String, String>> containers = new ArrayList<>();
                    for( String name : entry.getDataContainerIds() )
                    {
                        // Map.of rejects null values, so String.valueOf turns a missing title into
                        // the text "null"; an id with no registered container, say "x", gives
                        // title "null" instead of an exception.
                        containers.add( Map.of( "name", name, "title", String.valueOf( titles.get( name ) ) ) );
                    }
                    // A HashMap rather than Map.of, because getFilters may return null and Map.of
                    // would throw on it.
                    Map<String, Object> map = new HashMap<>();
                    map.put( "name", entry.getExtensionName() );
                    map.put( "title", entry.getName() );
                    map.put( "filters", entry.getFilters() );
                    map.put( "containers", containers );
                    entries.add( map );
                }
                return entries;
            }
        } );
        addServiceMethod( new ServiceMethod<DataRequest, Object>()
        {
            @Override
            public String getMethodName()
            {
                return "statistics.data";
            }

            @Override
            public short getMethodType()
            {
                return TYPE_POST;
            }

            @Override
            public Object invoke( HttpServletRequest request, HttpServletResponse response, DataRequest data )
            {
                return StatisticsServerPlugin.getData( data.container, data.filter );
            }
        } );
    }

    @Override
    public void handleGet( HttpServletRequest request, HttpServletResponse response, String subPath, HashMap<String, String> replacements )
        throws IOException
    {
        // The template is resolved relative to this class's package; the module path ties the page
        // to the /statistics module.
        ModuleMetaData metaData = new ModuleMetaData( getPath(), getClass().getResource( "client/statistics.html" ) );
        metaData.setName( "Statistics" );
        AngularContentService.serveTemplate( request, response, replacements, metaData );
    }
}
