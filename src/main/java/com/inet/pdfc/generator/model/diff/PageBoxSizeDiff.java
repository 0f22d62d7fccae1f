package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.Page;

import java.awt.geom.Point2D;
import java.text.DecimalFormat;

/**
 * Diff between the sizes of 2 page boxes
 */
@JsonData
public class PageBoxSizeDiff extends AttributeDifference<Point2D>
{

    private transient Page.PageBoundaries type;

    /**
     * A new PageBoxSizeDiff
     * 
     * @param oldX width of the expected element
     * @param oldY height of the expected element
     * @param newX width of the actual element
     * @param newY height of the actual element
     * @param pb the type of the page box
     */
    public PageBoxSizeDiff( float oldX, float oldY, float newX, float newY, Page.PageBoundaries pb )
    {
        // Width and height are stored as point x and y.
        super( TYPE.PAGE_BOX_SIZE, new Point2D.Float( oldX, oldY ), new Point2D.Float( newX, newY ), "module.pageproperties.diff.SizeChange" );
        this.type = pb;
    }

    @Override
    public String getMessage()
    {
        String boxType = Msg.getMsg( "module.pageproperties.diff." + type );
        DecimalFormat format = new DecimalFormat( "0.00" );
        // Unlike the bounds diff, null values are not handled here and throw.
        return Msg.getMsg( getMessageKey(), boxType, format.format( getOldValue().getX() ), format.format( getOldValue().getY() ),
                           format.format( getNewValue().getX() ), format.format( getNewValue().getY() ) );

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
        // Sorts by descending box type ordinal within the same class.
        return ( (PageBoxSizeDiff)o ).type.ordinal() - type.ordinal();
    }

}
