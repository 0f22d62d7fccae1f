package com.inet.pdfc.model.controls;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;

import java.awt.geom.Rectangle2D;

/**
 * Representation of a PDF checkbox
 *
 */
@InternalApi
public class ControlCheckBox
    extends ControlElement
{
    /** value is not checked */
    public static final int STATE_UNCHECKED = 1;
    /** value is checked */
    public static final int STATE_CHECKED   = 2;

    /**
     * Creates a representation of a PDF checkbox
     * 
     * @param fieldName name of the checkbox field
     * @param fieldValue description of the checkbox
     * @param pageIdx index of the page
     * @param bounds position and dimension of the element
     * @param ref unique id of the control
     */
    public ControlCheckBox( String fieldName, String fieldValue, int pageIdx, Rectangle2D bounds, ElementID ref )
    {
        super( fieldName, fieldValue, pageIdx, bounds, ref );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCompareHash()
    {
        // Checkboxes and list boxes return the same compare hash, so a hash match alone does not
        // mean the types match.
        return 4713;
    }

    /**
     * Get the current state. An {@link IllegalStateException} is thrown when the checkbox state is not initialized.
     * 
     * @return true when the checkbox is checked
     */
    public boolean isChecked() throws IllegalStateException
    {
        // Reading the state before it is set throws rather than reporting unchecked, because state
        // 0 means neither checked nor unchecked.
        if( isStateUndefined() )
        {
            throw new IllegalStateException( "The checkbox is not initialized" );
        }
        // Only STATE_CHECKED counts as checked; any other defined state, STATE_UNCHECKED included,
        // gives false.
        return getStateID() == STATE_CHECKED;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ElementType getType()
    {
        return ElementType.ControlCheckBox;
    }
}
