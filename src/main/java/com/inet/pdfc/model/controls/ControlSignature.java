package com.inet.pdfc.model.controls;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;

import java.awt.geom.Rectangle2D;

/**
 * Representation of a PDF signature field
 *
 */
@InternalApi
public class ControlSignature
    extends ControlElement
{
    /**
     * Creates a representation of a PDF signature field
     * 
     * @param fieldName name of the signature field
     * @param fieldValue description of the signature field
     * @param pageIdx index of the page
     * @param bounds the boundary of the field
     * @param ref unique id of the field
     */
    public ControlSignature( String fieldName, String fieldValue, int pageIdx, Rectangle2D bounds, ElementID ref )
    {
        super( fieldName, fieldValue, pageIdx, bounds, ref );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCompareHash()
    {
        // Signature fields get a compare hash of their own, distinct from text, checkbox and list
        // controls.
        return 4712;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ElementType getType()
    {
        return ElementType.ControlSignature;
    }
}
