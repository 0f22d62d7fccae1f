package com.inet.remote.gui.modules.adhoc.components;

import com.inet.adhoc.base.model.BoundVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.MailingLabelVO;
import com.inet.adhoc.base.model.SortVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.VO;
import com.inet.remote.gui.i18n.MessageBundle;

import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Label;

/**
 * A utility for creating unified labels for fields, sums and such.
 *
 */
public class SumLabelFactory
{

    private static final FieldVO dummyField = new FieldVO( "dummy", "table", 0 );

    private boolean shortNames;

    private final MessageBundle messages;

    /**
     * Create a new <code>SumLabelFactory</code>
     *
     * @param shortNames whether short names should be used
     */
    public SumLabelFactory( boolean shortNames )
    {
        this.shortNames = shortNames;
        messages = null;
    }

    /**
     * Create a new <code>SumLabelFactory</code>
     *
     * @param shortNames whether short names should be used
     * @param messages the messagebundle of the workspace
     */
    public SumLabelFactory( boolean shortNames, MessageBundle messages )
    {
        this.shortNames = shortNames;
        this.messages = messages;
    }

    /**
     * Returns a new <code>Label</code> using the text and icon returned from the functions of this class.
     *
     * @param vo the object to use
     * @return a new simple <code>Label</code>.
     */
    public Label createLabel( VO vo )
    {
        return new Label( getDisplayText( vo ), getIcon( vo ) );
    }

    private String fieldDisplayName( FieldVO field )
    {
        if( field == null )
        {
            return "";
        }
        return field.getDisplayName( !shortNames );
    }

    /**
     * Returns a display name of the given VO.
     *
     * @param vo the object to use
     * @return the displayName for the given VO. Can be different than <code>toString</code>.
     */
    public String getDisplayText( VO vo )
    {
        if( vo == null )
        {
            return "";
        }
        String name = vo.toString();
        if( vo instanceof FieldVO )
        {
            name = fieldDisplayName( (FieldVO)vo );
        }
        if( vo instanceof GroupVO )
        {
            name = fieldDisplayName( ( (GroupVO)vo ).getField() );
        }
        if( vo instanceof SumVO )
        {
            name = ( (SumVO)vo ).getName();
        }
        if( vo instanceof BoundVO )
        {
            name = ( (BoundVO)vo ).getName();
        }
        if( vo instanceof MailingLabelVO )
        {
            if( messages != null )
            {
                name = messages.getMsg( ( (MailingLabelVO)vo ).getName() );
            }
            else
            {
                name = ( (MailingLabelVO)vo ).getName();
            }
        }
        if( vo instanceof SortVO )
        {
            name = fieldDisplayName( ( (SortVO)vo ).getField() );
        }
        return name;
    }

    /**
     * Returns a icon image of the given VO.
     *
     * @param vo the object to use
     * @return the icon for the given VO
     */
    public ImageReference getIcon( VO vo )
    {
        ImageReference icon = ColumnDragList.getFieldIcon( dummyField );
        if( vo instanceof FieldVO )
        {
            return ColumnDragList.getFieldIcon( (FieldVO)vo );
        }

        if( vo instanceof FieldVO )
        {
            return ColumnDragList.getFieldIcon( (FieldVO)vo );
        }

        if( vo instanceof SumVO )
        {
            return ColumnDragList.getValueTypeIcon( ( (SumVO)vo ).getValueType() );
        }

        if( vo instanceof SortVO )
        {
            return ColumnDragList.getFieldIcon( ( (SortVO)vo ).getField() );
        }
        if( vo instanceof BoundVO )
        {
            return null; // no icon
        }
        if( vo instanceof MailingLabelVO )
        {
            return null; // no icon
        }

        return icon;
    }

    /**
     * Use short names or not
     *
     * @param shortNames the new value
     */
    public void setShortNames( boolean shortNames )
    {
        this.shortNames = shortNames;
    }

}
