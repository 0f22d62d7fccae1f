package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.Page;

import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;

/**
 * Diff between the bounds of 2 page boxes
 */
@JsonData
public class PageBoxBoundsDiff extends AttributeDifference<Rectangle2D>
{

    /**
     * Transient, so after deserialization it is null and the box name key ends in "null".
     */
    private transient Page.PageBoundaries type;

    /**
     * A new PageBoxBoundsDiff
     * 
     * @param oldDesc description of the expected element
     * @param newDesc description of the actual element
     * @param pb the type of the page box
     */
    public PageBoxBoundsDiff( Rectangle2D oldDesc, Rectangle2D newDesc, Page.PageBoundaries pb )
    {
        super( TYPE.PAGE_BOX_BOUNDS, oldDesc, newDesc, "module.pageproperties.diff.SizeLocationChange" );
        this.type = pb;
    }

    @Override
    public String getMessage()
    {
        String boxType = Msg.getMsg( "module.pageproperties.diff." + type );
        // Both values present give a change message; a missing old value means the box was added,
        // and a missing new value means it was removed.
        if( getOldValue() != null && getNewValue() != null )
        {
            DecimalFormat format = new DecimalFormat( "0.00" );
            return Msg.getMsg( getMessageKey(), boxType, format.format( getOldValue().getX() ), format.format( getOldValue().getY() ),
                               format.format( getOldValue().getWidth() ), format.format( getOldValue().getHeight() ),
                               format.format( getNewValue().getX() ), format.format( getNewValue().getY() ), format.format( getNewValue().getWidth() ),
                               format.format( getNewValue().getHeight() ) );
        }
        else if( getOldValue() == null )
        {
            return Msg.getMsg( "module.pageproperties.diff.NewBox", boxType );
        }
        else
        {
            return Msg.getMsg( "module.pageproperties.diff.RemBox", boxType );
        }
    }

    /**
     * Sorts diffs of the same class by the type of the page box
     */
    @Override
    public int compareTo( AttributeDifference<?> o )
    {
        int order = super.compareTo( o );
        if( order != 0 )
        {
            return order;
        }
        // Reverses ordinal order, so higher box types sort first; o must be the same class, which
        // super.compareTo ensures.
        return ( (PageBoxBoundsDiff)o ).type.ordinal() - type.ordinal();
    }

}
