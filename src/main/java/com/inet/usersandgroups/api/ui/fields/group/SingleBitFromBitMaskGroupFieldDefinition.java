package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.BooleanFieldValue;

/**
 * {@link GroupFieldDefinition} for a field that handles a single bit in a bitmask stored in an integer
 * {@link UserGroupField}.
 */
public abstract class SingleBitFromBitMaskGroupFieldDefinition extends BooleanGroupFieldDefinition
{
    private final UserGroupField<Integer> maskField;

    /**
     * The value of the bit this field is representing.
     */
    protected final int                   bitValue;

    /**
     * Create new {@link SingleBitFromBitMaskGroupFieldDefinition}.
     *
     * @param groupKey the group category the field is located in
     * @param priority The order of the field in the group. Fields with a higher priority will be sorted higher in the
     *            group.
     * @param maskField the full bitmask field
     * @param bitValue the change value of this field. A value change to true adds the bit value to the bitmask. A
     *            value change to false removes the value from the bitmask.
     */
    public SingleBitFromBitMaskGroupFieldDefinition( String groupKey, int priority, UserGroupField<Integer> maskField,
            int bitValue )
    {
        // The field key joins the mask key and the bit value, so each bit of one mask gets its own
        // key.
        super( groupKey, maskField.getKey() + bitValue, "fieldtype_boolean", priority );
        this.maskField = maskField;
        this.bitValue = bitValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BooleanFieldValue getFieldValue( UserGroupInfo userGroup )
    {
        Integer maskValue = null;
        if( userGroup != null )
        {
            // Falls back from the group's value to the field default and then to 0, so a missing
            // mask reads as "no bits set".
            maskValue = userGroup.getValue( maskField );
        }
        if( maskValue == null )
        {
            maskValue = maskField.getDefaultValue();
        }
        if( maskValue == null )
        {
            maskValue = 0;
        }
        boolean value = isBitSet( maskValue, bitValue );
        return new BooleanFieldValue( Boolean.toString( value ), getLabel() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save( UserGroupInfo userGroup, UserGroupUpdateData userGroupData, Object value )
    {
    	boolean enable= (boolean) value;
    	
        MutableUserGroupData changes = userGroupData.getUserGroupData();
        
        // An earlier bit field in this same save may already have changed the mask, so the pending
        // value is read first to avoid losing that change.
        Integer maskValue = changes.get( maskField );

        // value was not set to be changed, need the current value
        if( maskValue == null )
        {
            if( userGroup != null )
            {
            	maskValue = userGroup.getValue( maskField );	
            }
        }
        
        if( maskValue == null )
        {
            maskValue = maskField.getDefaultValue();
        }
        
        if( maskValue == null )
        {
            maskValue = 0;
        }

        // Adding or subtracting bitValue works only because the bit's current state is checked
        // first; for example, mask 5 with bit 4 set gives 1 when cleared.
        boolean changeToTrue = enable && !isBitSet( maskValue, bitValue );
        boolean changeToFalse = !enable && isBitSet( maskValue, bitValue );
        if( changeToTrue )
        {
            changes.put( maskField, maskValue + bitValue );
        }
        else if( changeToFalse )
        {
            changes.put( maskField, maskValue - bitValue );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( Object value ) throws ClientMessageException
    {
        try
        {
            // Validates the mask field using only this bit, or 0 when the bit is off, not the full
            // combined mask.
            maskField.validate( (boolean)value ? bitValue : 0 );
        }
        catch( Throwable e )
        {
            throw new ClientMessageException( e.getMessage() );
        }
    }

    /**
     * Checks if a bit is set in a bit mask.
     * 
     * @param maskValue the full bit mask
     * @param bitvalue the bit to check in the bit mask
     * @return {@code true} if the bit is set in the bit mask
     */
    private boolean isBitSet( int maskValue, int bitvalue )
    {
        // Requires every bit in bitvalue to be set, so a value made of several bits counts as set
        // only when all of them are present.
        return ( maskValue & bitvalue ) == bitvalue;
    }
}
