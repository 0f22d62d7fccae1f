package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Handle a password for a document.
 */
@JsonData
public class SetPasswordRequest {

    private GUID guid;

    /**
     * True targets the first document.
     */
    private boolean first;

    /**
     * Given as plain text by the client.
     */
    private String password;

    /**
     * @return the guid
     */
    public GUID getGuid() {
        return guid;
    }

    /**
     * @return the first
     */
    public boolean isFirst() {
        return first;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

}
