package com.inet.gwt.common.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * The EnvironmentalData contains all necessary environmental data for any resource provider
 */
public class EnvironmentalData implements IsSerializable {

    /**
     * Both fields stay null until they are set; they are filled on the server and sent over RPC.
     */
    private String loginUserName;
    private String serverVersion;
 
    /**
     * Get the login name of the current user from the server module
     * @return the login name of the current user as String
     */
    public String getLoginUserName() {
        return loginUserName;
    }

    /**
     * Set the login name of the current user from the server module
     * @param loginUserName - the login name of the current user as String
     */
    public void setLoginUserName( String loginUserName ) {
        this.loginUserName = loginUserName;
    }

    /**
     * Get the version of server system
     * @return the version of the server system as String
     */
    public String getServerVersion() {
        return serverVersion;
    }

    /**
     * Set the version of the server system
     * @param serverVersion - the version of server system as String
     */
    public void setServerVersion( String serverVersion ) {
        this.serverVersion = serverVersion;
    }

}
