package com.inet.usersandgroups.api.user;

import com.inet.annotations.PublicApi;
import com.inet.plugin.ApplicationDescription;
import com.inet.usersandgroups.UsersAndGroups;

/**
 * Represents the type of a user.
 *
 */
@PublicApi
public enum UserAccountType {

    /**
     * An administrator account
     */
    Administrator,
    /**
     * A guest account
     */
    Guest,
    /**
     * A standard user account
     */
    Standard;

    /**
     * @return the nice name of the type, localized to this language.
     */
    public String getDisplayName() {
        String name = UsersAndGroups.MSG.getMsg( "useraccounttype." + name() );
        // Only Standard is prefixed with the product title.
        if( this == Standard ) {
            name = ApplicationDescription.get().getRemoteGuiInformation().getProductTitle() + " " + name;
        }
        return name;
    }

    /**
     * @return the short nice name used in creation boxes, localized to this
     *         language.
     */
    public String getCreateLabel() {
        if( this == Standard ) {
            // Standard uses its own short label because its display name carries the product
            // title.
            return UsersAndGroups.MSG.getMsg( "useraccounttype." + name() + ".createlabel" );
        }
        return getDisplayName();
    }

    /**
     * @return the description of this user account type
     */
    public String getDescription() {
        if( this == Administrator || this == Guest ) {
            return UsersAndGroups.MSG.getMsg( "useraccounttype." + name() + ".description" );
        }
        // Standard has no description; callers must handle null.
        return null;
    }
}
