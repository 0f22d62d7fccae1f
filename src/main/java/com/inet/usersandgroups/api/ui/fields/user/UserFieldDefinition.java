package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.field.ConfigurableField;
import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Abstract Base class for all fields of type 'User'.
 *
 * @param <T> the type of value that this field represents.
 */
public abstract class UserFieldDefinition<T> extends FieldDefinition implements ConfigurableField
{

    /**
     * This is null when the definition was created with a plain field key. Default values and
     * labels then fall back to their null or generic forms.
     */
    @Nullable
    private final UserField<T> userField;

    /**
     * These defaults apply until they are changed through setEditability or setVisibility.
     */
    private UF_Editability editability = UF_Editability.USERS_CAN_CHANGE;

    private UF_Visibility visibility = UF_Visibility.VISIBLE_FOR_ALL;

    /**
     * @param groupKey the key of the group this definition belongs to.
     * @param fieldKey the key of the field under which the user account stores the value.
     * @param displayType the type of display (e.g. string, select,...)
     * @param prio the priority.
     */
    public UserFieldDefinition( String groupKey, String fieldKey, String displayType, int prio )
    {
        // No UserField is bound here, so getDefaultValue returns null and setDefaultValue does
        // nothing.
        super( groupKey, Type.user, fieldKey, displayType, prio );
        userField = null;
    }

    /**
     * @param groupKey the key of the group this definition belongs to.
     * @param displayType the type of display (e.g. string, select,...)
     * @param prio the priority.
     * @param relatedUserField The field that is responsible for this definition.
     */
    public UserFieldDefinition( String groupKey, String displayType, int prio,
                                   UserField<T> relatedUserField )
    {
        // relatedUserField must not be null, because its key is read here.
        super( groupKey, Type.user, relatedUserField.getKey(), displayType, prio );
        userField = relatedUserField;
    }

    /**
     * Defines the Value for this field.
     *
     * @param account the account holding the value.
     * @return the current value of the field.
     */
    public abstract FieldValue getFieldValue( @Nullable UserAccount account );

    /**
     * Converts a string to the field value type.
     *
     * @param value the string to convert.
     * @return the converted value.
     */
    public abstract T convertFromString( String value );

    /**
     * Checks if the current value is valid for this field.
     *
     * @param value the value to validate
     * @throws ClientMessageException if the validation fails.
     */
    public void validate( final Object value ) throws ClientMessageException
    {
        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        // If the user manager does not know this key, no validation takes place and any value is
        // accepted.
        UserField field = userManager.getField( getFieldKey() );
        if( field != null )
        {
            try
            {
                // Any failure, including errors, is turned into a ClientMessageException whose
                // message starts with the field label.
                field.validate( value );
            }
            catch( Throwable e )
            {
                throw new ClientMessageException( getLabel() + ": " + e.getMessage() );
            }
        }
    }

    /**
     * Stores the value into the {@link UserUpdateData}. Subclasses have the ability to override this method in order to
     * propagate the value into other user account updates.
     *
     * @see UserUpdateData#addUserData(String, Object)
     * @param account the account to save the value to.
     * @param updateData the account data that will be given to the user manager when the user account is saved to the
     *            persistence storage.
     * @param value the value to store.
     */
    public void save( UserAccount account, UserUpdateData updateData, Object value )
    {
        // Only queues the value. The account itself is changed when the update data is applied.
        updateData.addUserData( getFieldKey(), value );
    }

    /**
     * Availability depends only on the visibility setting for the given account.
     */
    public boolean isAvailable( UserAccount account )
    {
        return visibility.isVisibleFor( account );
    }

    public boolean isBatchEditable()
    {
        return false;
    }

    /**
     * Returns the default value of this {@link UserFieldDefinition} if any.
     * 
     * <p>
     * This is the {@link UserField#getDefaultValue() default value} of the {@link UserField} that backs this
     * {@link UserFieldDefinition}.
     * </p>
     * 
     * @return the default value, or <code>null</code> if none is configured or if there is no backing
     *         {@link UserField}
     */
    @Nullable
    public T getDefaultValue()
    {
        if( userField != null )
        {
            return userField.getDefaultValue();
        }
        return null;
    }

    /**
     * The string is first converted to T by the subclass. Without a backing UserField the call
     * does nothing.
     */
    public void setDefaultValue( String value )
    {

        if( userField != null )
        {
            // Conversion errors from convertFromString are passed on to the caller unchanged.
            userField.setDefaultValue( convertFromString( value ) );
        }
    }

    /**
     * Returns the assigned {@link UserField}. In case that this {@link UserFieldDefinition} is responsible for multiple
     * {@link UserField UserFields} then the value will be {@code null}.
     *
     * @return the assigned {@link UserField}
     */
    @Nullable
    public UserField<T> getUserField()
    {
        return userField;
    }

    @Override
    public void setSortPrio( int prio )
    {
        super.setSortPrio( prio );
    }

    /**
     * Returns if this {@link UserFieldDefinition} is enabled, as given by its {@link UF_Editability}.
     * 
     * @return if the {@link UserFieldDefinition} is enabled
     */
    protected boolean isEnabled()
    {
        // The enabled state follows the editability, which may depend on the current user's
        // permissions.
        return editability.isEditable();
    }

    /**
     * Returns this {@link UserFieldDefinition UserFieldDefinitions} {@link UF_Editability}. Will never be
     * <code>null</code>. The default editability should be {@link UF_Editability#USERS_CAN_CHANGE}.
     *
     * @return This {@link UserFieldDefinition UserFieldDefinitions} {@link UF_Editability}.
     */
    @Nonnull
    public UF_Editability getEditability()
    {
        return editability;
    }

    /**
     * Sets this {@link UserFieldDefinition UserFieldDefinitions} {@link UF_Editability}. Don't accepts
     * <code>null</code>.
     *
     * @param editability This {@link UserFieldDefinition UserFieldDefinitions} new {@link UF_Editability}.
     */
    public void setEditability( @Nonnull UF_Editability editability )
    {
        if( editability == null )
            throw new IllegalArgumentException( "null!" );
        this.editability = editability;
    }

    /**
     * Returns this {@link UserFieldDefinition UserFieldDefinitions} {@link UF_Visibility}. Will never be
     * <code>null</code>. The default visibility should be {@link UF_Visibility#VISIBLE_FOR_ALL}.
     *
     * @return This {@link UserFieldDefinition UserFieldDefinitions} {@link UF_Visibility}.
     */
    @Nonnull
    public UF_Visibility getVisibility()
    {
        return visibility;
    }

    /**
     * Sets this {@link UserFieldDefinition UserFieldDefinitions} {@link UF_Visibility}. Don't accepts
     * <code>null</code>.
     *
     * @param visibility This {@link UserFieldDefinition UserFieldDefinitions} new {@link UF_Visibility}.
     */
    public void setVisibility( @Nonnull UF_Visibility visibility )
    {
        if( visibility == null )
            throw new IllegalArgumentException( "null!" );
        this.visibility = visibility;
    }

    @Override
    public String getLabel()
    {
        if( userField != null )
        {
            return userField.getLabel();
        }
        // Definitions without a backing UserField get a generic label built from their field key,
        // unless a subclass overrides this method.
        return "No label for: " + getFieldKey();
    }

    @Override
    public String getFieldKind()
    {
        return "User";
    }
}
