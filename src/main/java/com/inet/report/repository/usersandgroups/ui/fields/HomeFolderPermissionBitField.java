/*
 * Exposes one bit of a group's home folder permission integer as a boolean field on the repository
 * panel. Reading goes through HomeFolderPermissionField.getHomeFolderPermissions, which falls back
 * to read plus write for the all-users group and to 0 otherwise. Saving sets or clears only this
 * field's bit in the pending update data, so several bit fields can save into the same integer one
 * after another.
 */
package com.inet.report.repository.usersandgroups.ui.fields;

import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.usersandgroups.ui.fieldgroups.RepositoryFieldPanelDefinition;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.group.SingleBitFromBitMaskGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.BooleanFieldValue;

/**
 * A group field for a single bit of the home folder permissions
 */
public class HomeFolderPermissionBitField extends SingleBitFromBitMaskGroupFieldDefinition
{

    /**
     * Same field as given to the superclass; the integer holding all the bits.
     */
    private final UserGroupField<Integer> permissionField;

    /**
     * Selects the label key; the bit actually tested is the inherited bitValue.
     */
    private int bitIndex;

    /**
     * @param bitIndex the index of the permission bit
     */
    public HomeFolderPermissionBitField( int bitIndex )
    {
        // The order value falls by 100 per index: index 0 gives 1000, index 1 gives 900, index 2
        // gives 800.
        super( RepositoryFieldPanelDefinition.panelId, 1000 - (bitIndex * 100), RepositoryServerPlugin.GROUP_FIELD_REPO_HOME_PERMISSION, bitIndex );
        this.permissionField = RepositoryServerPlugin.GROUP_FIELD_REPO_HOME_PERMISSION;
        this.bitIndex = bitIndex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel()
    {
        // For example bit index 2 reads the key repository.homefolder.permission.2.
        return RepositoryServerPlugin.USERSANDGROUPS_MSG.getMsg( "repository.homefolder.permission." + bitIndex ); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BooleanFieldValue getFieldValue( UserGroupInfo group )
    {
        int permissions = HomeFolderPermissionField.getHomeFolderPermissions( group );

        boolean isSet = hasBit( permissions, bitValue );
        return new BooleanFieldValue( Boolean.toString( isSet ), getLabel() );
    }

    /**
     * Check if a bit is set
     *
     * @param value the value to check
     * @param bit the bit to check
     * @return true if the bit is set
     */
    private boolean hasBit( int value, int bit )
    {
        // Every bit of bit must be set: value 6 with bit 2 gives true, with bit 1 false.
        return ( value & bit ) == bit;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save( UserGroupInfo oldUserGroup, UserGroupUpdateData data, Object fieldValue )
    {
        // fieldValue must be a non-null Boolean, otherwise the cast or the unboxing throws.
        boolean changedValue = ( (Boolean)fieldValue ).booleanValue();
        MutableUserGroupData groupData = data.getUserGroupData();
        // A value already staged in this update is read first, so bits saved earlier by sibling
        // fields are kept instead of overwritten.
        Integer oldDataValue = groupData.get( permissionField );
        // The fallback runs through the stored group value, the field default and then the
        // computed default, which is 0 when there is no old group.
        if( oldDataValue == null && oldUserGroup != null )
        {
            oldDataValue = oldUserGroup.getValue( permissionField );
        }
        if( oldDataValue == null )
        {
            oldDataValue = permissionField.getDefaultValue();
        }
        if( oldDataValue == null )
        {
            oldDataValue = HomeFolderPermissionField.getHomeFolderPermissions( oldUserGroup );
        }
        boolean oldValue = hasBit( oldDataValue, bitValue );

        // Something is written only when the bit really changes, which keeps plain addition and
        // subtraction from touching other bits: old 4 with bit 2 checked becomes 6, and old 6
        // unchecked becomes 4.
        boolean add = changedValue && !oldValue;
        boolean remove = !changedValue && oldValue;

        if( add )
        {
            groupData.put( permissionField, oldDataValue + bitValue );
        }
        else if( remove )
        {
            groupData.put( permissionField, oldDataValue - bitValue );
        }
    }
}
