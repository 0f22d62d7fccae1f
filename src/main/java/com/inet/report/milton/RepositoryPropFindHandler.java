package com.inet.report.milton;

import com.bradmcevoy.http.CustomProperty;
import com.bradmcevoy.http.CustomPropertyResource;
import com.bradmcevoy.http.HttpManager;
import com.bradmcevoy.http.PropFindHandler;
import com.bradmcevoy.http.Resource;

/**
 * The PROPFIND handling of the repository servlet. Besides the standard WebDAV properties it answers the properties of
 * the repository's own namespace (for example the tags of a report) that a client names in its request.
 */
public class RepositoryPropFindHandler extends PropFindHandler {

    /**
     * Creates the handler for the manager of the repository servlet.
     * @param manager the manager whose resources are listed
     */
    public RepositoryPropFindHandler( HttpManager manager ) {
        super( manager );
    }

    /**
     * Reads a property of the repository namespace from a resource that has such properties.
     * @param resource the resource
     * @param namespace the namespace of the requested property
     * @param name the local name of the requested property
     * @return the formatted value, or null if the resource has no such property
     */
    @Override
    protected String getCustomProperty( Resource resource, String namespace, String name ) {
        if( !(resource instanceof CustomPropertyResource) ) {
            return null;
        }
        CustomPropertyResource custom = (CustomPropertyResource)resource;
        if( !namespace.equals( custom.getNameSpaceURI() ) ) {
            return null;
        }
        CustomProperty property = custom.getProperty( name );
        return property == null ? null : property.getFormattedValue();
    }
}
