package com.inet.usersandgroups.api;

import com.inet.annotations.InternalApi;
import com.inet.cache.MemorySize;
import com.inet.field.FieldUtils;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeBoolean;
import com.inet.field.fieldtypes.FieldTypeCurrency;
import com.inet.field.fieldtypes.FieldTypeDate;
import com.inet.field.fieldtypes.FieldTypeDouble;
import com.inet.field.fieldtypes.FieldTypeGUID;
import com.inet.field.fieldtypes.FieldTypeInteger;
import com.inet.field.fieldtypes.FieldTypeSelect_Int;
import com.inet.field.fieldtypes.FieldTypeSelect_String;
import com.inet.field.fieldtypes.FieldTypeString;
import com.inet.field.fieldtypes.FieldTypeTime;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.util.Scope;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.CurrencyGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.SelectGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.CurrencyUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.DateUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.TimeUserFieldDefinition;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class to implement custom fields in UsersAndGroups - API.
 *
 * @param <VALUE> The value the field will store
 */
@InternalApi
public abstract class Field<VALUE> implements MemorySize {

    private final String key;
    private final Class<VALUE> valueType;
    private final Type genericType;
    private VALUE defaultValue;
    private SearchTag searchTag;

    /**
     * Private constructor for fields.
     *
     * @param key the internal key of the field. The default field search tags will use columns with this key.
     * @param searchTag the search tag to use. If this is given its tag is used as key.
     * @param defaultValue the default value of the field
     */
    private Field( String key, SearchTag searchTag, VALUE defaultValue )
    {
        // A given search tag overrides the key, so the stored key always equals the tag.
        if( searchTag != null )
        {
            key = searchTag.getTag();
        }
        this.key = throwIfInvalidKey( key );
        this.defaultValue = defaultValue;
        this.searchTag = searchTag;
        @SuppressWarnings( "unchecked" )
        Class<VALUE> clazz = (Class<VALUE>)FieldUtils.getValueTypeViaReflection( getClass() );
        this.valueType = clazz;
        this.genericType = FieldUtils.getGenericTypeViaReflection( getClass() );
    }

    /**
     * Create a field for one key with an default value.
     *
     * @param key the internal key of the field. The default field search tags will use columns with this key.
     * @param defaultValue the default value of the field
     */
    public Field( String key, VALUE defaultValue )
    {
        this( key, null, defaultValue );
    }

    /**
     * Create a field for one searchTag with an default value. The key will be the searchTag.
     *
     * @param searchTag the search tag to use. The key and default search tag will get this.
     * @param defaultValue the default value of the field
     */
    public Field( SearchTag searchTag, VALUE defaultValue )
    {
        // The null check runs after delegation, so a null tag first reaches throwIfInvalidKey with
        // a null key and fails there, with the message for null.
        this( null, searchTag, defaultValue );
        if( searchTag == null )
        {
            throw new IllegalArgumentException( "search tag must not be null" );
        }
    }

    /**
     * Base constructor.
     *
     * @param key the internal key of the field. The default field search tags will use columns with this key.
     * @param searchTag the search tag to use
     * @param defaultValue the default value of the field
     * @param valueType the class of the value
     */
    public Field( @Nonnull String key, @Nullable SearchTag searchTag, @Nullable VALUE defaultValue,
                  @Nonnull Class<VALUE> valueType )
    {
        // This constructor takes the value type explicitly instead of resolving it by reflection,
        // and keeps key and search tag independent.
        this.key = throwIfInvalidKey( key );
        this.defaultValue = defaultValue;
        this.searchTag = searchTag;
        this.valueType = Objects.requireNonNull( valueType );
        this.genericType = valueType;
    }

    /**
     * Check if key is valid for user- or groupfields.
     *
     * @param key to check
     * @return the key if valid or throws an exception
     */
    public static String throwIfInvalidKey( final String key )
    {
        String message = null;

        if( key == null )
        {
            message = UsersAndGroups.MSG.getMsg( "fieldvalidation.null" );
        }
        else if( key.contains( " " ) )
        {
            message = UsersAndGroups.MSG.getMsg( "fieldvalidation.noSpace" );
        }
        else if( key.trim().isEmpty() )
        {
            message = UsersAndGroups.MSG.getMsg( "fieldvalidation.notEmpty" );
        }
        else if( !key.equals( key.toLowerCase() ) )
        {
            message = UsersAndGroups.MSG.getMsg( "fieldvalidation.lowercased" );
        }
        if( message != null )
        {
            throw new IllegalArgumentException( message );
        }
        return key;
    }

    public final String getKey()
    {
        return key;
    }

    public final SearchTag getSearchTag()
    {
        return searchTag;
    }

    public Class<VALUE> getValueType()
    {
        return valueType;
    }

    public Type getGenericType()
    {
        return genericType;
    }

    /**
     * Simple validation. Value is fine if it can be assigned to the value type.
     *
     * @param value an entry for the field to
     *
     * @throws FieldValidationException if the value can not be assigned to the value type
     */
    public void validate( VALUE value )
    {
        // Null is always accepted; subclasses override this to add stricter rules.
        if( value != null && !getValueType().isAssignableFrom( value.getClass() ) )
        {
            throw new FieldValidationException( UsersAndGroups.MSG.getMsg( "fieldvalidation.invalidvaluetype", value.getClass() ) );
        }
    }
    /**
     * Returns the default value for this field.
     *
     * @return The default value
     */
    public VALUE getDefaultValue()
    {
        // Callers get a copy so that changing it cannot alter the shared default.
        return copyValue( defaultValue );
    }
    /**
     * Returns the default value for this field. This default value will be used instead of a possible normal default value in case
     * that the superuser wants to see / edit the value of the field. Subclasses can override this method to hide some details of the value from
     * the superuser.
     *
     * @return The default value
     */
    public VALUE getValueForPrivilegedUser()
    {
        return copyValue( defaultValue );
    }

    /**
     * Sets the default value for this field.
     *
     * @param value the default value of this field
     */
    public void setDefaultValue( VALUE value )
    {
        this.defaultValue = value;
    }

    /**
     * Invalid values are replaced by a copy of the default instead of failing. This is logged at
     * debug level for null and at warn level otherwise.
     */
    public VALUE getValidOrDefaultValue( VALUE value, @Nullable GUID entryID )
    {
        try
        {
            validate( value );
            return value;
        }
        catch( FieldValidationException ex )
        {
            String message;
            if( entryID != null )
            {
                message = String.format(
                        "Value of the field \"%s\" defined for entry with ID \"%s\" is invalid. Default value will be used instead. Reason: %s",
                        getKey(), entryID, ex.getMessage() );
            }
            else
            {
                message = String.format(
                        "Value of the field \"%s\" is invalid. Default value will be used instead. Reason: %s",
                        getKey(), ex.getMessage() );
            }
            if( value == null )
            {
                UsersAndGroups.LOGGER.debug( message );
            }
            else
            {
                UsersAndGroups.LOGGER.warn( message );
            }
            return getDefaultValue();
        }
    }

    /**
     * Only immutable strings, numbers, booleans and null are returned as they are; any other value
     * type makes getDefaultValue throw unless a subclass overrides this.
     */
    public VALUE copyValue( VALUE value )
    {
        if( value == null || value instanceof String || value instanceof Number || value instanceof Boolean )
        {
            return value;
        }
        else
        {
            throw new IllegalArgumentException( "You need to implement copyValue in class: " + getClass().getName() );
        }
    }

    @Override
    public String toString()
    {
        return getKey();
    }

    /**
     * Log value changes of this field.
     * @return value change log records are only created if this method returns <code>true</code>
     */
    public boolean isValueChangeLoggable()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSizeInMemory()
    {
        return 0;
    }

    /**
     * @return the label of this filed.
     */
    public abstract String getLabel();

    /**
     * @param locale the requested locale
     * @return the label of this filed.
     */
    public final String getLabel( Locale locale )
    {
        // The locale is bound to the thread only while getLabel runs, and is restored when the
        // scope closes.
        try( Scope scope = ClientLocale.scope( locale ) )
        {
            return getLabel();
        }
    }

    /**
     * The kind of the values of this field (e.g. a date or a selection): from the definition of the field in the users
     * and groups manager if there is one, else from the value type.
     *
     * @return the field type
     */
    public FieldType<?> getFieldType()
    {
        FieldDefinition definition = this instanceof UserGroupField ? UsersAndGroups.getUserGroupFieldDefinitionByKey( key )
                        : UsersAndGroups.getUserFieldDefinitionByKey( key );
        if( definition instanceof DateUserFieldDefinition )
        {
            return new FieldTypeDate( "fieldtype_date_time".equals( definition.getDisplayType() ) );
        }
        if( definition instanceof TimeUserFieldDefinition )
        {
            return new FieldTypeTime();
        }
        if( definition instanceof CurrencyUserFieldDefinition || definition instanceof CurrencyGroupFieldDefinition )
        {
            return new FieldTypeCurrency();
        }
        if( definition instanceof SelectUserFieldDefinition || definition instanceof SelectGroupFieldDefinition )
        {
            return valueType == Integer.class ? new FieldTypeSelect_Int() : new FieldTypeSelect_String();
        }
        if( valueType == Boolean.class )
        {
            return new FieldTypeBoolean();
        }
        if( valueType == Integer.class )
        {
            return new FieldTypeInteger();
        }
        if( valueType == Double.class )
        {
            return new FieldTypeDouble();
        }
        if( valueType == GUID.class )
        {
            return new FieldTypeGUID();
        }
        return new FieldTypeString();
    }

    /**
     * Whether reports show the display value of this field instead of the stored value whatever its type is.
     *
     * @return false: the field type decides
     */
    public boolean renderDisplayValueInReporting()
    {
        return false;
    }

    /**
     * Sets the search tag of this field.
     *
     * @param searchTag of the Field
     */
    protected void setSearchTag( SearchTag searchTag )
    {
        this.searchTag = searchTag;
    }
}
