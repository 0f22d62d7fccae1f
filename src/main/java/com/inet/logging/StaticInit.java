package com.inet.logging;

import com.inet.http.security.CombinedProvider;

public class StaticInit
{

    static
    {
        // enable transparent authentication by NTLM
        System.setProperty( "jdk.http.ntlm.transparentAuth", "allHosts" );

        // Called only for its side effects during class initialization.
        CombinedProvider.getKeystoreType();

        // initialize the LogManager
        LogManager.getConfigLogger();
    }

}
