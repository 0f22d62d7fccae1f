package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Description for the users login information for the editor.
 *
 */
@JsonData
public class LoginSettingsDescription {

    private List<LoginDescription> logins;

    /**
     * Only serialized to the client; it is null when the current user lacks the users-and-groups
     * manager permission.
     */
    @SuppressWarnings("unused")
    private String systemAuthDisplayName;

    /**
     * For serialization
     */
    private LoginSettingsDescription() {
        // for serialization
    }

    /**
     * Creates new instance
     *
     * @param logins the login descriptions
     * @param systemAuthenticationDisplayname the display name of the system authentication, may be null
     */
    public LoginSettingsDescription(List<LoginDescription> logins, String systemAuthenticationDisplayname) {
        // The list is kept as given, not copied.
        this.logins = logins;
        this.systemAuthDisplayName = systemAuthenticationDisplayname;
    }

    /**
     * @return the logins
     */
    public List<LoginDescription> getLogins() {
        return logins;
    }

}
