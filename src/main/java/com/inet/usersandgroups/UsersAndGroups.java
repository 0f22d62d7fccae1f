package com.inet.usersandgroups;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.classloader.translations.TranslationKey;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.notification.search.SearchTagExternalDispatcher;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.InetcoreServerPlugin;
import com.inet.usersandgroups.api.Field;
import com.inet.usersandgroups.api.FieldDisplayNameProvider;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.PredefinedUserGroup;
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.CoreStringUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.EmailUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.StringUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UF_Visibility;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.fields.FieldEmail;
import com.inet.usersandgroups.api.user.fields.FieldFirstName;
import com.inet.usersandgroups.api.user.fields.FieldLastName;
import com.inet.usersandgroups.api.user.fields.FieldNote;
import com.inet.usersandgroups.api.user.fields.FieldTelephone;
import com.inet.usersandgroups.api.user.fields.FieldUserBlockingNotice;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * A collection of constants to be used with the core API
 */
@InternalApi
public class UsersAndGroups
{

    /** The rights needed for user administration only. */
    public static final Permission PERMISSION_USERS_AND_GROUPS_MANAGER = SystemPermissionManager.add( "userManager", "administration", null, 0x1900, false, InetcoreServerPlugin.class );

    /** The logger of this plugin. */
    public static final Logger LOGGER = LogManager.getLogger( "Users And Groups" );

    /** The internationalization with the default translations of this plugin */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.usersandgroups.i18n.ConfigStructure", UsersAndGroups.class );

    /** The grouptype of the default group "All registered users" or "Alle Nutzer". */
    public static final GroupType GROUPTYPE_ALLUSERS = GroupType.of( "*" );

    /** The grouptype of the default group "Administrators" or "Administratoren". */
    public static final GroupType GROUPTYPE_ADMIN = GroupType.of( "administration" );

    /** The grouptype of authentication groups. */
    public static final GroupType GROUPTYPE_AUTH = GroupType.of( "authentication" );

    /** The standard grouptype definitions */
    public static final GroupType GROUPTYPE_STANDARD = GroupType.of( "standard" );

    /** The unique id of the default group "All registered users" or "Alle Nutzer". */
    public static final GUID GROUPID_ALLUSERS = GUID.valueOf( "sys00paaukvarqba17x9hxc09" );

    /** The unique id of the default group "Administrators" or "Administratoren". */
    public static final GUID GROUPID_ADMIN = GUID.valueOf( "sys01og8a626ajrepb47rblh0" );

    /** The type of the default group "All registered users" or "Alle Nutzer". This group contains every registered user and can be used for permissions. */
    public static final GroupTypeDef GROUPTYPEDEF_ALLUSERS = new GroupTypeDef( 10, GROUPTYPE_ALLUSERS, GroupTypeDef.GroupTypeRestrictions.PreventCreation,
                                                                               GroupTypeDef.GroupTypeRestrictions.PreventMembershipEditing, GroupTypeDef.GroupTypeRestrictions.PreventRenaming,
                                                                               GroupTypeDef.GroupTypeRestrictions.PreventRemoval )
    {

        @Override
        public String getDisplayName()
        {
            // The translation key is built from the group type name. A renamed type needs a
            // matching bundle entry.
            return MSG.getMsg( "grouptype." + getGroupType().getName() );
        }

        @Override
        public String getDescription()
        {
            return MSG.getMsg( "grouptype." + getGroupType().getName() + ".description" );
        }

        @Override
        public URL getIconURL( int size )
        {
            // Any size up to 32, including zero or negative, gets the 32 px image. Every larger
            // size, such as 48, gets the 96 px image.
            if( size <= 32 )
            {
                return getClass().getResource( "/com/inet/usersandgroups/images/allusers_32.png" );
            }
            return getClass().getResource( "/com/inet/usersandgroups/images/allusers_96.png" );
        }

        @Override
        public boolean isSystemGroup()
        {
            // Marked as a system group, as is the admin type. The auth and standard types do not
            // override this.
            return true;
        }
    };

    /** The type of the default group "Administrators" or "Administratoren". */
    public static final GroupTypeDef GROUPTYPEDEF_ADMIN = new GroupTypeDef( 20, GROUPTYPE_ADMIN, GroupTypeDef.GroupTypeRestrictions.PreventCreation,
                                                                            GroupTypeDef.GroupTypeRestrictions.PreventPermissionEditing, GroupTypeDef.GroupTypeRestrictions.PreventRenaming,
                                                                            GroupTypeDef.GroupTypeRestrictions.PreventRemoval, GroupTypeDef.GroupTypeRestrictions.PreventDeactivation )
    {

        @Override
        public String getDisplayName()
        {
            return MSG.getMsg( "grouptype." + getGroupType().getName() );
        }

        @Override
        public String getDescription()
        {
            return MSG.getMsg( "grouptype." + getGroupType().getName() + ".description" );
        }

        @Override
        public URL getIconURL( int size )
        {
            if( size <= 32 )
            {
                return getClass().getResource( "/com/inet/usersandgroups/images/admingroups_32.png" );
            }
            return getClass().getResource( "/com/inet/usersandgroups/images/admingroups_96.png" );
        }

        @Override
        public boolean isSystemGroup()
        {
            return true;
        }
    };

    /**
     * The type of authentication groups. Their membership cannot be edited and they cannot be deactivated.
     */
    public static final GroupTypeDef GROUPTYPEDEF_AUTH = new GroupTypeDef( 200, GROUPTYPE_AUTH, GroupTypeDef.GroupTypeRestrictions.PreventMembershipEditing,
                                                                           GroupTypeDef.GroupTypeRestrictions.PreventDeactivation )
    {
        @Override
        public String getDisplayName()
        {
            return MSG.getMsg( "grouptype." + getGroupType().getName() );
        }

        @Override
        public String getDescription()
        {
            return MSG.getMsg( "grouptype." + getGroupType().getName() + ".description" );
        }

        @Override
        public String getCreateLabel()
        {
            // Only the auth and standard types define a create label. The all-users and admin
            // types prevent creation.
            return MSG.getMsg( "grouptype." + getGroupType().getName() + ".createlabel" );
        }

        @Override
        public URL getIconURL( int size )
        {
            if( size <= 32 )
            {
                return getClass().getResource( "/com/inet/usersandgroups/images/authgroups_32.png" );
            }
            return getClass().getResource( "/com/inet/usersandgroups/images/authgroups_96.png" );
        }

    };

    /**
     * The group for simple authorisation for users of this server. It is the default grouptype for groups.
     */
    public static final GroupTypeDef GROUPTYPEDEF_STANDARD = new GroupTypeDef( 100, GROUPTYPE_STANDARD, GroupTypeDef.GroupTypeRestrictions.PreventDeactivation )
    {
        @Override
        public String getDisplayName()
        {
            // The product title is read on every call and passed as a message argument, so the
            // name follows the running application.
            String product = ApplicationDescription.get().getRemoteGuiInformation().getProductTitle();
            return MSG.getMsg( "grouptype." + getGroupType().getName(), product );
        }

        @Override
        public String getDescription()
        {
            // The standard type has no description, so callers receive null.
            return null;
        }

        @Override
        public String getCreateLabel()
        {
            String product = ApplicationDescription.get().getRemoteGuiInformation().getProductTitle();
            return MSG.getMsg( "grouptype." + getGroupType().getName() + ".createlabel", product );
        }

        @Override
        public URL getIconURL( int size )
        {
            if( size <= 32 )
            {
                return getClass().getResource( "/com/inet/usersandgroups/images/usergroups_32.png" );
            }
            return getClass().getResource( "/com/inet/usersandgroups/images/usergroups_96.png" );
        }
    };

    /** The default group "All registered users" or "Alle Nutzer". This group contains every registered user and can be used for permissions. */
    public static final UserGroupKey GROUP_ALLUSERS = UserGroupKey.of( "*", GROUPTYPE_ALLUSERS );

    /**
     * The default group "Administrators" or "Administratoren". This group contains admin users and can be used for permissions.
     */
    public static final UserGroupKey GROUP_ADMINISTRATORS = UserGroupKey.of( "Administrators", GROUPTYPE_ADMIN );

    /** The field for the first name of a user. */
    public static final FieldFirstName FIELD_FIRSTNAME = new FieldFirstName();

    /** The field for the last name of a user. */
    public static final FieldLastName FIELD_LASTNAME = new FieldLastName();

    /** The field for the email of a user. */
    public static final FieldEmail FIELD_EMAIL = new FieldEmail();

    /** The field for a note for a user. */
    public static final FieldNote FIELD_NOTE = new FieldNote();

    /** The field for the telephone number of a user. */
    public static final FieldTelephone FIELD_TELEPHONE = new FieldTelephone();

    /** The field for a locking message of a locked user. */
    public static final FieldUserBlockingNotice FIELD_USER_LOCKED = new FieldUserBlockingNotice();

    /** The field with the key "config_viewconfig". */
    public static final UserField<String> USERFIELD_CONFIG_VIEWCONFIG = new UserField<String>( "config_viewconfig" )
    {
    };

    /** This field stores the notification settings. */
    public static final UserField<String> FIELD_NOTIFICATIONSETTINGS = new UserField<String>( new SearchTagExternalDispatcher() )
    {
    };

    /** The basic field definition of the firstname. */
    public static final StringUserFieldDefinition FIELD_DEF_FIRSTNAME = new CoreStringUserFieldDefinition( "user.masterdata", 100, FIELD_FIRSTNAME );

    /** The basic field definition of the lastname. */
    public static final StringUserFieldDefinition FIELD_DEF_LASTNAME = new CoreStringUserFieldDefinition( "user.masterdata", 110, FIELD_LASTNAME );

    /** The basic field definition of the email. */
    public static final EmailUserFieldDefinition FIELD_DEF_EMAIL = new EmailUserFieldDefinition( "user.masterdata", FIELD_EMAIL.getKey(), 160 );

    /**
     * The basic field definition of the notes. It is batch editable and only visible for user managers.
     */
    public static final StringUserFieldDefinition FIELD_DEF_NOTE = new CoreStringUserFieldDefinition( "user.masterdata", 300, FIELD_NOTE )
    {
        {
            // An instance initializer of the anonymous subclass runs after the superclass
            // constructor. This visibility therefore replaces any set there.
            setVisibility( UF_Visibility.VISIBLE_ONLY_FOR_USER_MANAGER );
        }

        @Override
        public boolean isBatchEditable()
        {
            return true;
        }

        @Override
        public String getDisplayType()
        {
            // The only master data field here with the multiline display type.
            return "fieldtype_multiline";
        }
    };

    /**
     * The basic field definition of the telephone number. It is batch editable.
     */
    public static final StringUserFieldDefinition FIELD_DEF_TELEPHONE = new CoreStringUserFieldDefinition( "user.masterdata", 130, FIELD_TELEPHONE )
    {
        @Override
        public boolean isBatchEditable()
        {
            return true;
        }
    };

    @Nonnull
    public static List<UserField<?>> getFieldsForRegistration()
    {
        // A new mutable list on every call. Entries are added in this fixed order.
        List<UserField<?>> list = new ArrayList<>();
        list.add( FIELD_FIRSTNAME );
        list.add( FIELD_LASTNAME );
        list.add( FIELD_EMAIL );
        list.add( FIELD_NOTE );
        list.add( FIELD_TELEPHONE );
        list.add( FIELD_USER_LOCKED );
        list.add( USERFIELD_CONFIG_VIEWCONFIG );
        list.add( FIELD_NOTIFICATIONSETTINGS );
        return list;
    }

    public static Set<GroupTypeDef> getGroupTypeDefinitionsForRegistration()
    {
        // A new set on every call. HashSet gives no iteration order, so the order of the types is
        // not defined.
        Set<GroupTypeDef> defs = new HashSet<>();
        defs.add( GROUPTYPEDEF_ALLUSERS );
        defs.add( GROUPTYPEDEF_ADMIN );
        defs.add( GROUPTYPEDEF_AUTH );
        defs.add( GROUPTYPEDEF_STANDARD );
        return defs;
    }

    public static Set<PredefinedUserGroup> getPredefinedUserGroupsForRegistration()
    {
        // Each call builds new groups with fresh, empty MutableUserGroupData. Changes to one
        // result do not reach the next call.
        Set<PredefinedUserGroup> predefinedUserGroups = new HashSet<>();
        predefinedUserGroups.add( new PredefinedUserGroup( GROUP_ALLUSERS, GROUPID_ALLUSERS, new MutableUserGroupData() )
        {
            @Override
            public String getDisplayName()
            {
                return MSG.getMsg( "group.allusers" );
            }
        } );

        predefinedUserGroups.add( new PredefinedUserGroup( GROUP_ADMINISTRATORS, GROUPID_ADMIN, new MutableUserGroupData() )
        {
            @Override
            public String getDisplayName()
            {
                return MSG.getMsg( "group.administrators" );
            }
        } );

        return predefinedUserGroups;
    }


    /**
     * Provides the display name for user fields by lookup in the translation bundle ConfigStructure.
     */
    public static String getFieldDisplayName( String fieldNameKey )
    {
        return FieldDisplayNameProvider.getDisplayNameFor( UsersAndGroups.MSG, fieldNameKey );
    }

    public static TranslationKey getFieldDisplayNameKey( String fieldNameKey )
    {
        // The language is taken from the thread's client locale when called. The key carries the
        // language of the current request. The "field." prefix matches the keys used by
        // getFieldDisplayDescription.
        return new TranslationKey( "inetcore",
                                   UsersAndGroups.MSG.getBundle().getBaseBundleName(),
                                   ClientLocale.getThreadLocale().getLanguage(),
                                   "field." + fieldNameKey );
    }

    public static String getFieldDisplayDescription( String fieldNameKey )
    {
        // Looks up "field.<key>.description" in the current thread locale.
        return UsersAndGroups.MSG.getMsg_( ClientLocale.getThreadLocale(), "field." + fieldNameKey + ".description", true );
    }

    public static <T extends Field> void throwIfRegisteredFieldsHaveNonUniqueKeys( List<T> registeredFields, Class<T> type )
    {
        // Keys are compared exactly with equals. ["email", "Email"] passes, while ["note", "note"]
        // throws.
        List<String> fieldNames = registeredFields.stream().map( Field::getKey ).collect( Collectors.toList() );
        // The sizes differ only when at least one key occurs more than once.
        if( fieldNames.size() != fieldNames.stream().distinct().count() )
        {
            throw new IllegalArgumentException(
                    String.format( "Fields registered for type %s must have unique keys: %s", type.getSimpleName(), fieldNames ) );
        }
    }

    public static <T extends Field> void throwIfKeysOfRegisteredFieldsCollideWithReservedKeys( List<String> reservedFieldKeys,
                                                                                        List<String> fieldKeys,
                                                                                        Class<T> type )
    {
        List<String> collisions = new ArrayList<>();
        for( String r : reservedFieldKeys )
        {
            // the reserved key is compared in lower case
            if( fieldKeys.contains( r.toLowerCase() ) )
            {
                // Only the reserved key is lower-cased. Reserved "Email" collides with field key
                // "email", but field key "Email" never collides. The reserved key is reported as
                // written.
                collisions.add( r );
            }
        }

        // All collisions are gathered before throwing, so the message lists every one at once.
        if( !collisions.isEmpty() )
        {
            String msg = String.format( "Fields registered for type %s may not have keys that are reserved: %s",
                                        type.getSimpleName(), collisions );
            throw new IllegalArgumentException( msg );
        }
    }

    /**
     * Throws an IllegalArgumentException if the named collection either null or contains null.
     */
    public static <T> void throwIfNullOrContainsNull( Collection<T> col, String name )
    {
        // Checked first, because contains on a null collection would throw a NullPointerException
        // that the catch below would swallow.
        if( col == null )
        {
            throw new IllegalArgumentException( String.format( "%s must not be null", name ) );
        }

        // Collections that reject null lookups, such as those from List.of, throw
        // NullPointerException from contains(null). Such a collection cannot hold null, so it
        // passes.
        try
        {
            if( col.contains( null ) )
            {
                throw new IllegalArgumentException( String.format( "%s must not contain null", name ) );
            }
        }
        catch( NullPointerException npe )
        {
            // it's considered okay if the collection doesn't allow nulls
        }
    }
    
    
    /**
     * Searches all contribution point extension for an user field and return null if no contribution point is found.
     * 
     * @param key the key for which to get the contribution point-based user field
     * @return the contribution point-based user field or null if no such field is found
     */
    @SuppressWarnings( "unchecked" )
    public static <T> UserField<T> getFieldByKey( String key )
    {
        // The first registered field whose key equals the given key wins. A null key matches
        // nothing and yields null.
        for( UserField<?> field : DynamicExtensionManager.getInstance().get( UserField.class  ) )
        {
            if (field.getKey().equals(key)) {
                // Unchecked: T is not verified. A wrong T shows up later as a ClassCastException
                // where the value is used.
                return (UserField<T>) field;
            }
        }
        return null;
    }

    /**
     * Searches all contribution point extension for an user field definition and return null if no contribution point is found.
     * 
     * @param key the key for which to get the contribution point-based user field definition
     * @return the contribution point-based user field definition or null if no such field is found
     */
    @SuppressWarnings( "unchecked" )
    public static <T> UserFieldDefinition<T> getUserFieldDefinitionByKey( String key )
    {
        for( FieldDefinition field : DynamicExtensionManager.getInstance().get( FieldDefinition.class  ) )
        {
            // Only definitions grouped under Type.user are searched. The same key under another
            // type is ignored.
            if (field.getGroupingType() == Type.user) {
                // key.equals is called here, so a null key throws NullPointerException once any
                // user definition exists.
                if (key.equals(field.getFieldKey())) {
                    return (UserFieldDefinition<T>) field;
                }
            }
        }
        return null;
    }

    /**
     * Searches all contribution point extension for a user group field definition and return null if no contribution point is found.
     * 
     * @param key the key for which to get the contribution point-based group field definition
     * @return the contribution point-based group field definition or null if no such field is found
     */
    @SuppressWarnings( "unchecked" )
    public static <T> GroupFieldDefinition<T> getUserGroupFieldDefinitionByKey( String key )
    {
        for( FieldDefinition field : DynamicExtensionManager.getInstance().get( FieldDefinition.class  ) )
        {
            if( field.getGroupingType() == Type.group && key.equals( field.getFieldKey() ) )
            {
                return (GroupFieldDefinition<T>) field;
            }
        }
        return null;
    }

    /**
     * Gets a user group field from its key.
     * 
     * @param key the key of the group field
     * @return the group field or null if no such field is found
     */
    public static <T> UserGroupField<T> getGroupFieldByKey( String key )
    {
        return UserGroupManager.getInstance().getField( key );
    }
}
