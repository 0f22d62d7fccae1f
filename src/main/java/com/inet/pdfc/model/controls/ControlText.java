package com.inet.pdfc.model.controls;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementList;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.TextElement;

import java.awt.geom.Rectangle2D;

/**
 * Representation of a PDF text field
 *
 */
@InternalApi
public class ControlText
    extends ControlElement
{

    /**
     * Creates a representation of a PDF text field
     * 
     * @param fieldName name of the textfield
     * @param fieldValue description of the textfield
     * @param pageIdx index of the page
     * @param bounds the boundary of the textfield
     * @param ref unique id of the textfield
     */
    public ControlText( String fieldName, String fieldValue, int pageIdx, Rectangle2D bounds, ElementID ref )
    {
        super( fieldName, fieldValue, pageIdx, bounds, ref );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFieldValue()
    {
        // A stored value, even an empty string, is returned as it is; only null triggers
        // rebuilding the value from the contained text.
        String val = super.getFieldValue();
        if( val == null )
        {
            StringBuilder sb = new StringBuilder();
            ElementList list = getObjectList();
            if( list != null )
            {
                // Only visible text elements count, and they are joined in list order with no
                // separator.
                list.getListOfVisibleElements().stream().filter( e -> e instanceof TextElement ).forEach( e -> sb.append( ( (TextElement)e ).getText() ) );
                val = sb.toString();
                // The built text is cached, so text elements added after the first call are not
                // reflected.
                setFieldValue( val );
            }
        }
        return val;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStateUndefined()
    {
        // Text fields never report an undefined state, even when no state ID was set.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCompareHash()
    {
        // Each control type has its own compare hash except checkbox and list, which share 4713.
        return 4711;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ElementType getType()
    {
        return ElementType.ControlText;
    }
}
