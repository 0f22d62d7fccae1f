/*
 * Returns the UI properties to preset when the user picks a data source. A source of the form
 * "template:<id>" is looked up by extension name in the template data view manager. When a
 * template is found and a renderer type is given, the renderer factory registered under that type
 * converts the template's defaults into UI properties. The defaults reach the factory through
 * TemplateDefaultsMap, and the results go into the supplied map. In all other cases the supplied
 * properties, or a new empty map, come back unchanged.
 */
package com.inet.report.adhoc.webgui.handler;

import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.dataview.template.TemplateDataViewManager;
import com.inet.report.adhoc.webgui.handler.data.GetInitialPropertiesForSourceRequest;
import com.inet.report.adhoc.webgui.handler.data.GetInitialPropertiesForSourceResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * This server method is called by the frontend to get the initial properties for a specific source.
 */
public class GetInitialPropertiesForSourceHandler extends ServiceMethod<GetInitialPropertiesForSourceRequest, GetInitialPropertiesForSourceResponse>
{

    @Override
    public GetInitialPropertiesForSourceResponse invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, GetInitialPropertiesForSourceRequest getInitialPropertiesRequest )
                    throws IOException
    {
        String source = getInitialPropertiesRequest.getSource();
        String type = getInitialPropertiesRequest.getType();
        Map<RendererPropertyKey<?>, String> properties = getInitialPropertiesRequest.getProperties();
        if( properties == null )
        {
            // A missing map is replaced by an empty mutable one, so the converter always has a
            // target and the response never carries null.
            properties = new HashMap<>();
        }
        if( source != null )
        {
            if( source.startsWith( "template:" ) )
            {
                // Example: "template:sales" yields the template ID "sales".
                String templateId = source.substring( "template:".length() );
                TemplateDataViewDefaults templateDataViewDefaults = TemplateDataViewManager.getInstance().findByExtensionName( templateId );
                if( templateDataViewDefaults != null )
                {
                    if( type != null )
                    {
                        // The factory is chosen by the renderer type name sent from the frontend.
                        AdHocRendererFactory rendererFactory = ServerPluginManager.getInstance().getSingleInstanceByName( AdHocRendererFactory.class, type, false );
                        // The converter reads defaults through the map adapter and writes the UI
                        // values into the properties map that is returned.
                        rendererFactory.convertServerModeltoUiModel( new TemplateDefaultsMap( templateDataViewDefaults ), properties );
                    }
                }
            }
        }
        return new GetInitialPropertiesForSourceResponse( properties );
    }

    @Override
    public String getMethodName()
    {
        return "adhoc.getinitialpropertiesforsource";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * A read-only Map view over template defaults that answers only get. Its entry set is empty,
     * so AbstractMap's size, iteration and containsKey all behave as if the map were empty.
     */
    private static class TemplateDefaultsMap extends AbstractMap<RendererPropertyKey<?>, String>
    {
        private final TemplateDataViewDefaults templateDefaults;

        public TemplateDefaultsMap( @Nonnull TemplateDataViewDefaults templateDefaults )
        {
            this.templateDefaults = templateDefaults;
        }

        /**
         * @param key the RendererPropertyKey
         * @return the value as a string or null if it is not set
         */
        public String lookupString( Object key )
        {
            //noinspection unchecked
            return templateDefaults.getString( (RendererPropertyKey<?>)key );
        }

        @Override
        public Set<Entry<RendererPropertyKey<?>, String>> entrySet()
        {
            // Nothing is enumerated, because the template defaults are fetched one key at a time.
            return Collections.emptySet();
        }

        @Override
        public String get( Object key )
        {
            // The key is cast to RendererPropertyKey, so a key of any other type causes a
            // ClassCastException instead of returning null.
            return lookupString( key );
        }
    }
}
