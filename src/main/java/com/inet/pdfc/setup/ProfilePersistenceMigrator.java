package com.inet.pdfc.setup;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManagerImpl;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Migrates a profile JSON document to a new user.
 */
@InternalApi
public class ProfilePersistenceMigrator {

    /**
     * Migrates the owner field in profiles for a new user account.
     *
     * @param binaryDataOfExistingUserAccount the profiles JSON document of the old account
     * @param userAccountId the new user account id
     * @param mutableUserData MutableUserData for the user
     * @throws IOException
     */
    public void migrate( byte[] binaryDataOfExistingUserAccount, GUID userAccountId, MutableUserData mutableUserData ) throws IOException {
        // This operates on the raw JSON text; it is not parsed.
        String json = new String( binaryDataOfExistingUserAccount, "UTF-8" );
        // Each non-empty string value of an "owner" key becomes "ownerID" with the GUID written
        // as a JSON string. This only matches a colon with no surrounding whitespace.
        json = json.replaceAll( "\"owner\"\\:\"[^\"]+\"", "\"ownerID\":\"" + userAccountId + "\"" );
        byte[] data = json.getBytes( "UTF-8" );

        ByteArrayInputStream inputStream = new ByteArrayInputStream( data );
        // Stores the rewritten profiles under the new account's id; the mutableUserData argument
        // is not used.
        UserManager.getInstance().storeBinaryData( userAccountId, ProfilePersistenceManagerImpl.PROFILES_KEY, inputStream, data.length );
    }

}
