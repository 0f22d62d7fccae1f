package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;
import com.inet.cache.MemorySize;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldValidationException;
import com.inet.usersandgroups.api.UserField;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A map of user account fields with optional lazy validation of default values.
 */
@InternalApi
public class MutableUserData implements MemorySize {
    /**
     * Every key in this map is a field that was put or filled in; a key may map to null, so
     * containsField is the test for presence, not get.
     */
    private Map<UserField<?>, Object> userValues;
    /**
     * Fields whose stored value is still unchecked. Always a subset of the keys of userValues,
     * kept so by put, get and remove.
     */
    private Set<UserField<?>> lazyValidatedFields;

    /**
     * Creates a new user account data object that contains the given user field data.
     * Values that contain field validation problems are not inserted and the default is used.
     * Fields that are not in the userData get their default value.
     *
     * @param accountID [nullable] the user account id that can be set to the {@link UserField} validation methods.
     *                             The <code>null</code> value means that the account id is not known.
     * @param userFields all user fields that should be included in the returned {@link MutableUserData} object
     * @param userData the user data everything to set
     * @return a new user account data map that contains all given user fields
     */
    public static MutableUserData createAndFillWithValidValues( @Nullable GUID accountID, List<UserField<Object>> userFields, Map<UserField<Object>, Object> userData ) {
        // Every field of userFields gets an entry, so the result holds exactly the listed fields,
        // even when userData is empty.
        MutableUserData newData = new MutableUserData();
        for( UserField field : userFields ) {
            // The email field is checked lazily on first read. Every other field is checked here,
            // with the accountID passed through.
            if( UsersAndGroups.FIELD_EMAIL.equals( field ) ) {
                if( userData.containsKey( field ) ) {
                    newData.putValidOrDefaultValueLazily( field, userData.get( field ) );
                } else {
                    // A default value is already valid, so it is not marked for lazy checking.
                    newData.userValues.put( field, field.getDefaultValue() );
                }
            } else {
                // An invalid value falls back to the default here instead of throwing, unlike put.
                Object value = userData.containsKey( field ) ? field.getValidOrDefaultValue( userData.get( field ), accountID ) : field.getDefaultValue();
                newData.userValues.put( field, value );
            }
        }
        return newData;
    }

    public MutableUserData() {
        userValues = new HashMap<>();
        lazyValidatedFields = new HashSet<>();
    }

    /**
     * Sets the value of a field in the data object.
     *
     * @param field the field
     * @param value the value
     * @param <VALUE> the value type of the field
     */
    public <VALUE> void put( UserField<VALUE> field, VALUE value ) {
        try {
            field.validate( value );
        } catch( FieldValidationException e ) {
            // The message is prefixed with the field key so the failing field can be told apart
            // when many fields are set.
            throw new FieldValidationException( field.getKey() + ": " + e.getMessage(), e );
        }
        userValues.put( field, value );
    }

    /**
     * Puts a field with the value lazily in. The value is validated at the first call of {@link #get(UserField)}.
     * @param field the field
     * @param value the value
     * @param <VALUE> the value type of the field
     */
    public <VALUE> void putValidOrDefaultValueLazily( UserField<VALUE> field, VALUE value ) {
        // No validation happens here. The value is checked and possibly replaced on the first get,
        // which always passes null as the account id.
        lazyValidatedFields.add( field );
        userValues.put( field, value );
    }

    /**
     * Gets the value of a field in the data object.
     *
     * @param field the field
     * @param <VALUE> the value type of the field
     * @return the stored value or null
     */
    public <VALUE> VALUE get( UserField<VALUE> field ) {
        VALUE value = (VALUE)userValues.get( field );
        if( lazyValidatedFields.contains( field ) ) {
            // The checked value is written back and the mark is removed, so validation runs once
            // per put. A later read returns the stored result without checking again.
            value = field.getValidOrDefaultValue( value, null );
            userValues.put( field, value );
            lazyValidatedFields.remove( field );
        }
        return value;
    }

    /**
     * Remove field and value.
     * @param field to remove
     */
    public void remove( UserField<?> field ) {
        userValues.remove( field );
        // The lazy mark is dropped too; otherwise a later lazy put of the same field would not
        // matter, but a plain put would still be revalidated on get.
        lazyValidatedFields.remove( field );
    }

    /**
     * Check if a field is registered.
     *
     * @param field the field
     * @return true if set, false if not
     */
    public boolean containsField( UserField<?> field ) {
        return userValues.containsKey( field );
    }

    public Set<UserField<?>> getIncludedFields() {
        // A fresh set, so callers may change it without touching this object.
        return new HashSet<>( userValues.keySet() );
    }

    public boolean isEmpty() {
        return userValues.isEmpty();
    }

    /**
     * @return a new copy of the instance
     */
    public MutableUserData copy() {
        MutableUserData ut = new MutableUserData();
        for( Map.Entry<UserField<?>, Object> entry : userValues.entrySet() ) {
            UserField<Object> field = (UserField<Object>)entry.getKey();
            // Values are copied per field through copyValue, so changing a copy does not reach the
            // original.
            ut.userValues.put( field, field.copyValue( entry.getValue() ) );
        }
        // Pending lazy checks carry over, so the copy still validates them on its first read.
        ut.lazyValidatedFields.addAll( lazyValidatedFields );
        return ut;
    }

    /**
     * @param fieldsToInclude the fields that should be included in the copy
     * @param insertDefaultValuesForMissingFields if true, the fields that have no value will get the default value.
     * @return a new copy of the instance
     */
    public MutableUserData copyWithSpecifiedFieldsOnly( Collection<UserField<Object>> fieldsToInclude, boolean insertDefaultValuesForMissingFields ) {
        MutableUserData ut = new MutableUserData();
        for( UserField<Object> field : fieldsToInclude ) {
            // containsField is used because a stored null still counts as present and is copied as
            // null instead of taking the default.
            if( containsField( field ) ) {
                Object value = userValues.get( field );
                ut.userValues.put( field, field.copyValue( value ) );
                // A field still pending validation stays pending in the copy. A default inserted
                // for a missing field is not marked.
                if( lazyValidatedFields.contains( field ) ) {
                    ut.lazyValidatedFields.add( field );
                }
            } else if( insertDefaultValuesForMissingFields ) {
                ut.userValues.put( field, field.getDefaultValue() );
            }
        }
        return ut;
    }

    @Override
    public long getSizeInMemory() {
        // A fixed overhead for the object and its two fields plus the map size. The lazy set is
        // not counted.
        return 16 + 16 + MemorySize.getSizeOfMap( userValues );
    }

}
