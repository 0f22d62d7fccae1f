/*
 * Turns a request carrying a Basic Authorization header into a login processor, and describes this
 * provider as supporting Basic only. createLoginProcessor returns null unless a header is present,
 * the description allows Basic, and the header starts with "Basic ". Otherwise it builds a
 * processor through create and has it read the credentials from the request at once.
 */
package com.inet.authentication.base;

import com.inet.annotations.InternalApi;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.RemoteLoginProcessor;
import com.inet.http.servlet.NopHttpServletResponse;

import java.util.Map;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * Simplifies the implementation of basic authentication.
 */
@InternalApi
public abstract class BasicAuthenticationProvider implements AuthenticationProvider {

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public LoginProcessor createLoginProcessor( AuthenticationDescription description, @Nullable String authorization,
                                                HttpServletRequest request, boolean isApplication )
    {
        if( authorization != null && description.getBasicSupport() != AuthenticationDescription.BasicSupport.No )
        {
            if( authorization.startsWith( "Basic " ) )
            {
                // The cast requires create to return a RemoteLoginProcessor; any other type throws
                // ClassCastException here.
                RemoteLoginProcessor loginProcessor = (RemoteLoginProcessor)create( description );
                // No real response is available in this method, so the credentials are read with a
                // NopHttpServletResponse instead.
                loginProcessor.transferClientLoginData( request, new NopHttpServletResponse() );
                return loginProcessor;
            }
            // Headers using any other scheme, for example "Bearer xyz", get no processor from this
            // provider.
            return null;
        }
        return null;
    }
    
    /**
     * @inheritDoc
     */
    @Nullable
    @Override
    public AuthenticationDescription getAuthenticationDescription( Map<String, String> settings,
                                                                   boolean isApplication, boolean isProxy )
    {
        // BasicSupport.Only is reported regardless of the isApplication and isProxy flags.
        return new AuthenticationDescription( this, settings, name(),
                                              AuthenticationDescription.BasicSupport.Only );
    }
}
