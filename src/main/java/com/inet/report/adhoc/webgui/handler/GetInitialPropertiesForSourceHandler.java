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
 * Creates UI defaults for a source model e.g. {@code template:<template name>}.
 */
public class GetInitialPropertiesForSourceHandler extends ServiceMethod<GetInitialPropertiesForSourceRequest, GetInitialPropertiesForSourceResponse>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "adhoc.getinitialpropertiesforsource";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GetInitialPropertiesForSourceResponse invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                                         GetInitialPropertiesForSourceRequest data )
        throws IOException
    {
        return getInitialProperties( request, response, data );
    }

    /**
     * Get defaults for the source model e.g. defaults from template.
     *
     * @param request the http request
     * @param response the http response
     * @param data request data
     * @return response containing settings for the ui suitable for the source model
     * @throws IOException if an I/O error occurs
     * @see TemplateDataViewDefaults
     */
    public GetInitialPropertiesForSourceResponse getInitialProperties( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                                                       GetInitialPropertiesForSourceRequest data )
        throws IOException
    {
        String source = data.getSource();
        String type = data.getType();
        Map<String, String> properties = data.getProperties();
        // A missing property map becomes an empty mutable map, so the converter always has a
        // target to write into and the response never carries null.
        if( properties == null )
        {
            properties = new HashMap<>();
        }
        if( source != null )
        {
            if( source.startsWith( "template:" ) )
            {
                // Only the text after the prefix is the template name, e.g. "template:Sales" gives
                // "Sales".
                String name = source.substring( "template:".length() );
                TemplateDataViewDefaults byExtensionName = TemplateDataViewManager.getInstance().getByExtensionName( name );
                // Without both a known template and a renderer type, the caller's properties are
                // returned unchanged.
                if( byExtensionName != null && type != null )
                {
                    // template: apply the template defaults to the UI properties
                    AdHocRendererFactory single = ServerPluginManager.getInstance().getSingleInstanceByName( AdHocRendererFactory.class, type, false );
                    // The converter reads template defaults through the map view and writes UI
                    // values into properties, which is then returned.
                    single.convertServerModeltoUiModel( new TemplateDefaultsMap( byExtensionName ), properties );
                }
            }
        }
        return new GetInitialPropertiesForSourceResponse( properties );
    }

    /**
     * Simple wrapper to make {@link TemplateDataViewDefaults} accessible as map.
     */
    private static class TemplateDefaultsMap extends AbstractMap<RendererPropertyKey<?>, String>
    {

        private final TemplateDataViewDefaults defaults;

        /**
         * Creates new instance with the provided data
         * @param defaults the defaults to make accessible
         */
        public TemplateDefaultsMap( @Nonnull TemplateDataViewDefaults defaults )
        {
            this.defaults = defaults;
        }

        /**
         * Returns the default value for the given key.
         * @param key the renderer property key
         * @return the default value
         */
        public String getString( Object key )
        {
            // Raw cast, so a key that is not a RendererPropertyKey throws ClassCastException
            // instead of returning null.
            return defaults.getString( (RendererPropertyKey)key );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Set<Entry<RendererPropertyKey<?>, String>> entrySet()
        {
            // Always empty, so AbstractMap's size, isEmpty, containsKey and iteration see no
            // entries. Only get returns values, so consumers must look keys up directly.
            return Collections.emptySet();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String get( Object key )
        {
            return getString( key );
        }
    }
}
