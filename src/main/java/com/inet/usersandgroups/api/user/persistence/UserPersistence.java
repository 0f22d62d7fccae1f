package com.inet.usersandgroups.api.user.persistence;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@InternalApi
public interface UserPersistence
{

    /**
     * Called before use; the file system implementation needs no setup.
     */
    void init();

    /**
     * Saves a new account.
     *
     * @param accountID the account id
     * @param accountType the account type
     * @param lastModified timestamp
     * @param lastAccess timestamp
     * @param active true if the account should be active, false if not
     * @param userData all user data
     * @return the saved account containing the data
     */
    UserAccount saveNew( GUID accountID,
                         UserAccountType accountType,
                         long lastModified,
                         long lastAccess,
                         boolean active,
                         MutableUserData userData );

    /**
     * Only the fields included in the given data are written; all other stored fields are kept.
     */
    UserAccount updateData( GUID accountID,
                            long lastModified,
                            MutableUserData userData );

    /**
     * Removes the stored values of the given fields; nothing is written if none of them were
     * stored.
     */
    void removeData( GUID accountID,
                     List<UserField<?>> removedFields );

    /**
     * Adds are applied before removes, so a permission in both sets is removed.
     */
    UserAccount updatePermissions( GUID accountID,
                                   long lastModified,
                                   Set<String> permissionsToAdd,
                                   Set<String> permissionsToRemove );

    UserAccount updateLoginSettings( GUID accountID,
                                     long lastModified,
                                     List<LoginSettings> settingsToAdd,
                                     List<LoginSettings> settingsToRemove );

    UserAccount setAccountActive( GUID accountID,
                                  long lastModified,
                                  boolean active );

    UserAccount setLastModified( GUID accountID,
                                 long lastModified );

    UserAccount setLastAccess( GUID accountID,
                               long lastAccess );

    void delete( GUID accountID );

    void deleteAll();

    /**
     * Returns null when no data exists for the account.
     */
    UserAccount load( GUID accountID );

    /**
     * Same as the limited load with no limit; unknown IDs are left out.
     */
    List<UserAccount> load( List<GUID> ids );

    /**
     * Same as {@link #load(List) load(List)} but can be used to impose a limit on the returned list.
     *
     * @param accountIDs list of GUIDs for which the data is requested
     * @param limit maximal size of the returned list. Negative numbers mean no limit.
     * @return List of {@link UserAccount UserAccounts} with the supplied IDs.<br>
     *         The number of elements is at most {@code limit} and at most
     *         {@link List#size() List.size} of the input list. Duplicates are preserved.
     */
    List<UserAccount> load( List<GUID> accountIDs, int limit );

    /**
     * @return all account ids
     */
    default Iterator<GUID> getUserAccountIdIterator()
    {
        // A null key means no filter by binary data.
        return getUserAccountIdIterator( null );
    }

    /**
     * @param binaryDataID the key of the binary data
     * @return Iterator for account IDs with a binary data with the given key
     */
    Iterator<GUID> getUserAccountIdIterator( @Nullable String binaryDataID );

    /**
     *
     * @param accountID the account id
     * @return the iterator with all binary entries for the account.
     */
    Iterator<Map.Entry<String, InputStream>> getBinaryDataIterator( @Nonnull GUID accountID );

    /**
     * True when the account's JSON data file exists.
     */
    boolean hasUserDataFor( GUID accountID );

    /**
     * Loads the binary data for the given account ID
     * 
     * @param accountID the account id
     * @param binaryID the data id
     * @return the input stream with the binary data or null if not found
     */
    InputStream loadBinaryData( GUID accountID, String binaryID );

    /**
     * Whether the length is used depends on the implementation; the file system implementation
     * ignores it.
     */
    void saveBinaryData( GUID accountID, String binaryID, InputStream data, int length );

    void deleteBinaryData( GUID accountID, String binaryID );

    /**
     *
     * @param accountId the account id
     * @return the size (in bytes) of the user folder
     */
    long getAccountFileSize( GUID accountId );

}
