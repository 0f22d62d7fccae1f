/*
 * Stores each user account as one encoded JSON file located through
 * FileSystemPersistenceDirectoryStructure, and keeps binary data as "<key>.binary" entries in the
 * same account directory. Every field value is serialized to its own JSON string, and the account
 * is written as a single UserPersistenceUnit. Each update method passes a rebuild function to
 * updateUnit, which reads the unit, applies the function and writes the result back. Loading turns
 * the stored strings back into typed values for all fields known to UserManager. While
 * FileSystemPersistenceHelper reports maintenance mode, the saving and updating paths skip writing
 * to storage but still return the resulting account; delete and deleteAll do not check that mode.
 */
package com.inet.usersandgroups.api.user.persistence;

import com.inet.error.PersistenceException;
import com.inet.id.GUID;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.permissions.Permission;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FileSystemPersistenceDirectoryStructure;
import com.inet.usersandgroups.api.FileSystemPersistenceHelper;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.persistence.UserPersistenceUnit;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * User persistence based on files and directories.
 */
public class FileSystemUserPersistence implements UserPersistence
{

    /**
     * Maps an account ID to its directory and JSON data file; every read and write path goes
     * through it, so they agree on file locations.
     */
    private final FileSystemPersistenceDirectoryStructure directoryStructure;

    /**
     * Root of all user data, kept so deleteAll can remove the whole tree in one call.
     */
    private final PersistenceEntry usersDirectory;

    /**
     *
     * @param persistence the persistence in which the user files are stored
     */
    public FileSystemUserPersistence( @Nonnull Persistence persistence )
    {
        // User files live under the fixed path usersandgroups/users of the given persistence.
        this( persistence.resolve( "usersandgroups/users" ) );
    }

    /**
     *
     * @param usersDirectory Folder used to store user files
     */
    public FileSystemUserPersistence( @Nonnull PersistenceEntry usersDirectory )
    {
        this.usersDirectory = usersDirectory;
        directoryStructure = new FileSystemPersistenceDirectoryStructure( usersDirectory );
    }

    /**
     * Does nothing; all state is set up in the constructor.
     */
    @Override
    public void init()
    {
    }

    @Override
    public UserAccount saveNew( GUID accountID,
                                UserAccountType accountType,
                                long lastModified,
                                long lastAccess,
                                boolean active,
                                MutableUserData userData )
    {
        // A new account starts with no login settings and no permissions, and the same empty
        // collections are passed to UserAccount.create so the returned account matches what is
        // written.
        byte[] bytes = serializeUnit( accountType, lastModified, lastAccess, active, userData, Collections.emptyList(),
                                      Collections.emptySet() );

        PersistenceEntry file = directoryStructure.getJsonDataFile( accountID );
        try
        {
            // In maintenance mode nothing is written, but the account object is still built and
            // returned, so the result does not show whether it was stored.
            if( !FileSystemPersistenceHelper.isMaintenanceMode() )
            {
                file.setBytes( bytes );
            }
            return UserAccount.create( accountID, accountType, lastModified, lastAccess, userData,
                                       Collections.emptyList(), Collections.emptySet(), active );
        }
        catch( Exception ex )
        {
            throw new PersistenceException( ex );
        }
    }

    private static byte[] serializeUnit( UserAccountType accountType,
                                         long lastModified,
                                         long lastAccess,
                                         boolean active,
                                         MutableUserData userData,
                                         List<LoginSettings> loginSettings,
                                         Set<String> permissions )
    {
        try
        {
            // Only the fields included in userData are written, each value serialized on its own
            // and stored under the field key, so the unit holds a map from key to JSON text.
            Set<UserField<?>> fields = userData.getIncludedFields();
            HashMap<String, String> fieldsMap = new HashMap<>( fields.size() );
            fields.forEach( field -> {
                    Object value = userData.get( field );
                    String valueString = new Json().toJson( value );
                    fieldsMap.put( field.getKey(), valueString );
                } );

            UserPersistenceUnit persistenceUnit = new UserPersistenceUnit( accountType, lastModified, lastAccess,
                                                                           active, fieldsMap, loginSettings,
                                                                           permissions );
            // Any failure during serialization, including a field value that cannot be converted,
            // is rethrown as PersistenceException.
            return FileSystemPersistenceHelper.toEncodedJsonized( persistenceUnit );
        }
        catch( Exception ex )
        {
            throw new PersistenceException( ex );
        }
    }

    @Override
    public UserAccount updateData( GUID accountID, long lastModified, MutableUserData userData )
    {
        // Included fields overwrite stored values with the same key, while stored keys absent from
        // userData are kept, so updateData never drops a field; removeData does that.
        Function<UserPersistenceUnit, UserPersistenceUnit> updateAccount = unit -> {
            HashMap<String, String> fieldsMap = unit.getFields();
            userData.getIncludedFields().forEach( field -> {
                Object value = userData.get( field );
                String valueString = new Json().toJson( value );
                fieldsMap.put( field.getKey(), valueString );
            } );
            // Besides the fields, only lastModified changes; the type, last access, active flag,
            // login settings and permissions are carried over from the stored unit.
            return new UserPersistenceUnit( unit.getAccountType(), lastModified, unit.getLastAccess(),
                                            unit.isActive(), fieldsMap,
                                            unit.getLoginSettings(), unit.getPermissions() );
        };
        return updateUnit( accountID, updateAccount );
    }

    @Override
    public void removeData( GUID accountID, List<UserField<?>> removedFields )
    {
        PersistenceEntry file = directoryStructure.getJsonDataFile( accountID );

        try
        {
            // Unlike updateUnit, this reads with readUnit, so an unreadable file is logged and
            // handled through the replacement unit instead of failing.
            UserPersistenceUnit unit = readUnit( file );
            HashMap<String, String> fieldsMap = unit.getFields();
            // Comparing sizes tells whether any of the keys was stored. For example, removing two
            // fields of which only one is present takes the size from 5 to 4 and the file is
            // rewritten; if neither is present, no write happens.
            int countBefore = fieldsMap.size();
            removedFields.forEach( userField -> fieldsMap.remove( userField.getKey() ) );

            if( countBefore == fieldsMap.size() )
            {
                // nothing removed
                return;
            }
            // The lastModified value is kept as stored; removing fields does not update it.
            unit = new UserPersistenceUnit( unit.getAccountType(), unit.getLastModified(), unit.getLastAccess(),
                                            unit.isActive(), fieldsMap,
                                            unit.getLoginSettings(), unit.getPermissions() );
            if( !FileSystemPersistenceHelper.isMaintenanceMode() )
            {
                file.setBytes( FileSystemPersistenceHelper.toEncodedJsonized( unit ) );
            }
        }
        catch( JsonException | IOException ex )
        {
            throw new PersistenceException( ex );
        }
    }

    @Override
    public UserAccount updatePermissions( GUID accountID,
                                          long lastModified,
                                          Set<String> permissionsToAdd,
                                          Set<String> permissionsToRemove )
    {
        Function<UserPersistenceUnit, UserPersistenceUnit> updateAccount = unit -> {
            // Copied into a new set so the stored set is not modified. Additions are applied
            // before removals, so a key in both sets ends up removed.
            Set<String> permissions = new HashSet<>( unit.getPermissions() );
            permissions.addAll( permissionsToAdd );
            permissions.removeAll( permissionsToRemove );
            return new UserPersistenceUnit( unit.getAccountType(), lastModified, unit.getLastAccess(),
                                            unit.isActive(), unit.getFields(),
                                            unit.getLoginSettings(), permissions );
        };
        return updateUnit( accountID, updateAccount );
    }

    @Override
    public UserAccount updateLoginSettings( GUID accountID,
                                            long lastModified,
                                            List<LoginSettings> settingsToAdd,
                                            List<LoginSettings> settingsToRemove )
    {
        Function<UserPersistenceUnit, UserPersistenceUnit> updateAccount = unit -> {
            // Merging the lists is delegated to UserPersistenceUnit; only the login settings and
            // lastModified change here.
            List<LoginSettings> loginSettings = UserPersistenceUnit.updateLoginSettings( unit.getLoginSettings(),
                                                                                         settingsToAdd,
                                                                                         settingsToRemove );
            return new UserPersistenceUnit( unit.getAccountType(), lastModified, unit.getLastAccess(),
                                            unit.isActive(), unit.getFields(),
                                            loginSettings, unit.getPermissions() );
        };
        return updateUnit( accountID, updateAccount );
    }

    @Override
    public UserAccount setAccountActive( GUID accountID, long lastModified, boolean active )
    {
        Function<UserPersistenceUnit, UserPersistenceUnit> updateAccount = unit -> {
            // Only the active flag and lastModified change; everything else is copied from the
            // stored unit.
            return new UserPersistenceUnit( unit.getAccountType(), lastModified, unit.getLastAccess(), active,
                                            unit.getFields(), unit.getLoginSettings(), unit.getPermissions() );
        };
        return updateUnit( accountID, updateAccount );
    }

    @Override
    public UserAccount setLastModified( GUID accountID, long lastModified )
    {
        Function<UserPersistenceUnit, UserPersistenceUnit> updateAccount = unit -> {
            return new UserPersistenceUnit( unit.getAccountType(), lastModified, unit.getLastAccess(), unit.isActive(),
                                            unit.getFields(), unit.getLoginSettings(), unit.getPermissions() );
        };
        return updateUnit( accountID, updateAccount );
    }

    @Override
    public UserAccount setLastAccess( GUID accountID, long lastAccess )
    {
        Function<UserPersistenceUnit, UserPersistenceUnit> updateAccount = unit -> {
            // Only the last access time changes; lastModified is kept as stored, unlike the other
            // update methods.
            return new UserPersistenceUnit( unit.getAccountType(), unit.getLastModified(), lastAccess, unit.isActive(),
                                            unit.getFields(), unit.getLoginSettings(), unit.getPermissions() );
        };
        return updateUnit( accountID, updateAccount );
    }

    /**
     * The read-modify-write step shared by all update methods: it reads the current unit strictly,
     * applies the function, writes the result unless in maintenance mode, and builds the account
     * from the new unit.
     */
    private UserAccount updateUnit( GUID accountID, Function<UserPersistenceUnit, UserPersistenceUnit> updateFunction )
    {
        PersistenceEntry file = directoryStructure.getJsonDataFile( accountID );

        try
        {
            UserPersistenceUnit unit = readUnitOrThrow( file );
            // Unreadable or missing data fails here, so it is never overwritten by an update.
            unit = updateFunction.apply( unit );

            if( !FileSystemPersistenceHelper.isMaintenanceMode() )
            {
                file.setBytes( FileSystemPersistenceHelper.toEncodedJsonized( unit ) );
            }
            // The account is built from the updated unit even when the write was skipped, and
            // always with every field known to UserManager.
            return createAccount( accountID, UserManager.getAllFields(), unit );
        }
        catch( JsonException | IOException ex )
        {
            throw new PersistenceException( ex );
        }
    }

    /**
     * The reader is closed by try-with-resources. IOException and the unchecked JsonException both
     * propagate to the caller.
     */
    private UserPersistenceUnit readUnitOrThrow( PersistenceEntry file ) throws IOException
    {
        try (Reader reader = new EncodedReader( file.getInputStream() ))
        {
            return new Json().fromJson( reader, UserPersistenceUnit.class, new HashMap<>() );
        }
    }

    /**
     * The tolerant read used by load and removeData; it never throws for bad content and hands
     * back the replacement unit instead.
     */
    private UserPersistenceUnit readUnit( PersistenceEntry file ) throws IOException
    {
        try
        {
            return readUnitOrThrow( file );
        }
        catch( JsonException | IOException ex )
        {
            // unreadable data is logged and replaced so that reading other users does not fail
            UsersAndGroups.LOGGER.error( "Could not read persisted user data: " + file );
            UsersAndGroups.LOGGER.error( ex );
            return UserPersistenceUnit.createReplacementForCorruptedData();
        }
    }

    @Override
    public void delete( GUID accountID )
    {
        // Removes the whole account directory, JSON data and binary entries alike, without
        // wrapping exceptions and without a maintenance mode check.
        directoryStructure.getNodeDirectory( accountID ).deleteTree();
    }

    @Override
    public void deleteAll()
    {
        try
        {
            // Deletes every stored account at once; failures are wrapped in PersistenceException.
            usersDirectory.deleteTree();
        }
        catch( Exception ex )
        {
            throw new PersistenceException( ex );
        }
    }

    @Override
    public UserAccount load( GUID accountID )
    {
        PersistenceEntry userFile = directoryStructure.getJsonDataFile( accountID );
        // A missing file gives null rather than an exception, whereas an existing but unreadable
        // file yields an account built from the replacement unit.
        if( !userFile.exists() )
        {
            return null;
        }

        try
        {
            UserPersistenceUnit unit = readUnit( userFile );
            return createAccount( accountID, UserManager.getAllFields(), unit );
        }
        catch( Exception ex )
        {
            throw new PersistenceException( ex );
        }
    }

    @Override
    public List<UserAccount> load( List<GUID> accountIDs )
    {
        // -1 never equals a list size, so no limit applies.
        return load( accountIDs, -1 );
    }

    @Override
    public List<UserAccount> load( List<GUID> accountIDs, int limit )
    {
        List<UserAccount> accounts = new ArrayList<UserAccount>();
        for( GUID accountId : accountIDs )
        {
            // The check runs before loading, so a limit of 0 returns an empty list without reading
            // anything. IDs without a data file are skipped and do not count toward the limit; for
            // example, IDs [a, missing, b] with limit 2 give [a, b].
            if( limit == accounts.size() )
            {
                break;
            }
            UserAccount acc = load( accountId );
            if( acc != null )
            {
                accounts.add( acc );
            }
        }
        return accounts;
    }

    @Override
    public Iterator<GUID> getUserAccountIdIterator( @Nullable String key )
    {
        // A key limits the iteration to accounts that have that binary entry; for example, key
        // "photo" becomes the mask "photo.binary". Null iterates all accounts.
        String mask = key == null ? null : (key + ".binary");
        return directoryStructure.getNodeIdIterator( mask );
    }

    @Override
    public InputStream loadBinaryData( GUID accountID, String key )
    {
        PersistenceEntry file = getBinaryEntry( accountID, key );
        // A missing entry gives null. Otherwise the open stream is returned and the caller is
        // responsible for closing it.
        if( !file.exists() )
        {
            return null;
        }

        try
        {
            return file.getInputStream();
        }
        catch( Exception ex )
        {
            throw new PersistenceException( ex );
        }
    }

    @Override
    public void saveBinaryData( GUID accountID, String key, InputStream inputStream, int length )
    {
        PersistenceEntry file = getBinaryEntry( accountID, key );

        try
        {
            if( !FileSystemPersistenceHelper.isMaintenanceMode() )
            {
                // The stream is handed to the entry as it is; in maintenance mode it is neither
                // written nor read here.
                file.setInputStream( inputStream );
            }
        }
        catch( Exception ex )
        {
            throw new PersistenceException( ex );
        }
    }

    @Override
    public void deleteBinaryData( GUID accountID, String key )
    {
        PersistenceEntry entry = getBinaryEntry( accountID, key );

        try
        {
            if( !FileSystemPersistenceHelper.isMaintenanceMode() )
            {
                // Deletes only this one binary entry; the account's JSON data and other entries
                // stay in place.
                entry.deleteValue();
            }
        }
        catch( Exception ex )
        {
            throw new PersistenceException( ex );
        }
    }

    @Override
    public boolean hasUserDataFor( GUID accountID )
    {
        return directoryStructure.getJsonDataFile( accountID ).exists();
    }

    private PersistenceEntry getBinaryEntry( GUID accountID, String key )
    {
        PersistenceEntry nodeDir = directoryStructure.getNodeDirectory( accountID );
        // Keys are lower-cased, so "Photo" and "photo" address the same entry "photo.binary".
        return nodeDir.resolve( key.toLowerCase() + ".binary" );
    }

    /**
     * Rebuilds a UserAccount from a unit by converting each stored JSON string to the field's
     * generic type, then mapping permission keys to Permission objects. A value that cannot be
     * read is logged and left out of the data map.
     */
    private UserAccount createAccount( GUID accountID, List<UserField<Object>> fieldsToLoad,
                                       UserPersistenceUnit unit )
    {
        HashMap<String, String> fields = unit.getFields();
        Map<UserField<Object>, Object> data = new HashMap<>();
        for( UserField<Object> field : fieldsToLoad )
        {
            String key = field.getKey();
            if( !fields.containsKey( key ) )
            {
                // the field is missing, default value will be used
                continue;
            }
            String valueString = fields.get( key );
            try
            {
                // Each value is parsed with the field's own generic type, so a stored string is
                // turned back into the type the field declares.
                Object value = new Json().fromJson( valueString, field.getGenericType() );
                data.put( field, value );
            }
            catch( JsonException ex )
            {
                String warning = String.format(
                                                "Could not deserialize value of field \"%s\" defined for user account "
                                                         + "with ID \"%s\". Default value will be used instead.",
                                                key, accountID );
                // Logs a warning instead of failing, so one broken field value does not prevent
                // the account from loading.
                UsersAndGroups.LOGGER.warn( warning );
                UsersAndGroups.LOGGER.warn( ex );
            }
            // value and default value will be handled by the account data
        }
        MutableUserData userData = MutableUserData.createAndFillWithValidValues( accountID, fieldsToLoad, data );
        Set<Permission> permissions = new HashSet<>();
        for( String permissionKey : unit.getPermissions() )
        {
            // Each stored key string becomes a Permission through valueOfExistingOrCreate.
            permissions.add( Permission.valueOfExistingOrCreate( permissionKey ) );
        }

        return UserAccount.create( accountID, unit.getAccountType(), unit.getLastModified(), unit.getLastAccess(),
                                   userData, unit.getLoginSettings(), permissions, unit.isActive() );
    }

    @Override
    public long getAccountFileSize( GUID accountId )
    {
        PersistenceEntry directory = directoryStructure.getNodeDirectory( accountId );

        if( !directory.exists() )
        {
            return 0;
        }
        // Sums the sizes of the entries that search("*") returns in the account directory; a
        // missing directory counts as 0 bytes.
        int bytes = 0;
        Iterable<PersistenceEntry> files = directory.search( "*" );
        for( PersistenceEntry file : files )
        {
            bytes += file.size();
        }
        return bytes;
    }

    @Override
    public Iterator<Map.Entry<String, InputStream>> getBinaryDataIterator( @Nonnull GUID accountID )
    {
        // Iteration over binary entries is delegated entirely to the directory structure.
        return directoryStructure.getBinaryDataIterator( accountID );
    }
}
