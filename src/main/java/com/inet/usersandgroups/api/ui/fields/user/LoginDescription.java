package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.annotations.JsonData;

/**
 * Description for the users login information for the editor.
 *
 */
@JsonData
public final class LoginDescription {

    /**
     * The field names make up the JSON sent to the editor and read back in save, so renaming them
     * changes that format.
     */
    private String logintype;

    private String displayName;

    private String provider;

    private String loginID;

    private String color;

    private String loginDisplayName;

    /**
     * Only serialized to the client; nothing in Java reads it.
     */
    @SuppressWarnings("unused")
    private boolean deletable;

    /** Only needed for added logins */
    private String uid;

    /**
     * For serialization
     */
    private LoginDescription() {
        // for serialization
    }

    /**
     * @param provider the provider name
     * @param logintype the logintype name
     * @param displayName the display name
     * @param color the color
     * @param loginID the login id
     * @param loginDisplayName the login display name
     * @param deletable if the login can be deleted
     */
    public LoginDescription(String provider, String logintype, String displayName, String color, String loginID,
                            String loginDisplayName, boolean deletable) {
        this.provider = provider;
        this.logintype = logintype;
        this.displayName = displayName;
        this.color = color;
        this.loginID = loginID;
        this.loginDisplayName = loginDisplayName;
        this.deletable = deletable;
    }

    /**
     * @param uid uid of this description
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * @return uid of this description
     */
    public String getUid() {
        return uid;
    }

    /**
     * @return the color
     */
    public String getColor() {
        return color;
    }

    /**
     * @return display name of the login type
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return login id
     */
    public String getLoginID() {
        return loginID;
    }

    /**
     * @return login type
     */
    public String getLogintype() {
        return logintype;
    }

    /**
     * @return display name of the login
     */
    public String getLoginDisplayName() {
        return loginDisplayName;
    }

    /**
     * @return the provider
     */
    public String getProvider() {
        return provider;
    }
}
