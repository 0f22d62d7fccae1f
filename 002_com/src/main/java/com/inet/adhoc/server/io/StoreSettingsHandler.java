/*
 * Saves the session's page list as a user layout under a name taken from the request properties,
 * overwriting an existing entry only when asked to.
 */
package com.inet.adhoc.server.io;

import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Response;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.ISessionData;
import com.inet.adhoc.server.cache.LayoutCache.SessionLayouts;
import com.inet.adhoc.server.cache.impl.userstore.UserStoreException;

import java.util.HashMap;

/**
 * Stores the pages of the session under a name in the layout cache.
 */
public class StoreSettingsHandler implements RequestHandler {

    private final SessionLayouts layoutCache;
    private final ISessionData session;

    /**
     * Creates a new handler.
     * @param layoutCache the cache for the layouts
     * @param session the session data of the client
     */
    public StoreSettingsHandler(SessionLayouts layoutCache, ISessionData session) {
        this.layoutCache = layoutCache;
        this.session = session;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IResponse handleRequest(IRequest request) throws ResponseException {
        HashMap<String, XMLSerializable> properties = request.getProperties();
        // A missing property map, a missing name key or a null name value all end in the
        // missing-name error at the bottom.
        if (properties != null && properties.containsKey("KEY_STORE_NAME")) { //$NON-NLS-1$
            // The name value must be a string property; any other type fails the cast.
            String name = ((XMLSerializableString)properties.get("KEY_STORE_NAME")).getValue(); //$NON-NLS-1$
            if (name != null) {
                // Overwrite stays false unless the request carries a boolean under the overwrite
                // key; a value of any other type is ignored.
                boolean overwrite = false;
                Object obj = properties.get("KEY_STORE_OVERWRITE"); //$NON-NLS-1$
                if (obj instanceof XMLSerializableBoolean) {
                    overwrite = ((XMLSerializableBoolean)obj).getValue();
                }

                try {
                    layoutCache.saveUserLayout(name, session.getPagesList(), overwrite);
                    return new Response(null, null, null, new HashMap<String, XMLSerializable>());
                } catch (UserStoreException e) {
                    // A store failure becomes a localised error built from the exception's code,
                    // parameters and cause, using the session locale.
                    return new ErrorResponse(request, e.getCause(), e.getErrorCode(), session.getUserLocale(), e.getParams());
                }
            }
        }
        return new ErrorResponse(request, "Missing store name");
    }

}
