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
 * Creates the labels of fields, groups, sums, sorts and mailing labels in the pages of the AdHoc
 * GUI: the display name of the object with the icon of its value type.
 */
public class FieldLabeler {

    private boolean showFullPath;

    private final MessageBundle messages;

    /**
     * Creates a labeler without messages; mailing labels show their key.
     * 
     * @param showFullPath whether fields show their full name or only their alias or plain name
     */
    public FieldLabeler( boolean showFullPath ) {
        this( showFullPath, null );
    }

    /**
     * Creates a labeler.
     * 
     * @param showFullPath whether fields show their full name or only their alias or plain name
     * @param messages the messages of the workspace, to translate the names of mailing labels
     */
    public FieldLabeler( boolean showFullPath, MessageBundle messages ) {
        this.showFullPath = showFullPath;
        this.messages = messages;
    }

    /**
     * Returns a new label with the display name and the icon of the object.
     * 
     * @param vo the object to show
     * @return a new label
     */
    public Label createLabel( VO vo ) {
        return new Label( getLabel( vo ), getIcon( vo ) );
    }

    /**
     * Returns the display name of the object; can be different from its toString.
     * 
     * @param value the object to show
     * @return the display name, an empty string for null
     */
    public String getLabel( Object value ) {
        if( value == null ) {
            return "";
        }
        if( value instanceof FieldVO ) {
            return fieldName( (FieldVO)value );
        }
        if( value instanceof GroupVO ) {
            return fieldName( ((GroupVO)value).getField() );
        }
        if( value instanceof SortVO ) {
            return fieldName( ((SortVO)value).getField() );
        }
        if( value instanceof SumVO ) {
            return ((SumVO)value).getName();
        }
        if( value instanceof MailingLabelVO ) {
            String name = ((MailingLabelVO)value).getName();
            return messages != null ? messages.getMsg( name ) : name;
        }
        if( value instanceof BoundVO ) {
            return ((BoundVO)value).getName();
        }
        return value.toString();
    }

    /**
     * Returns the arguments for a tool tip about the object: its display name.
     * 
     * @param vo the object
     * @return the arguments for the tool tip message
     */
    public Object[] getTooltipArgs( VO vo ) {
        return new Object[] { getLabel( vo ) };
    }

    /**
     * Returns the icon of the value type of the object, or null for objects without a type.
     * 
     * @param vo the object
     * @return the icon or null
     */
    public ImageReference getIcon( VO vo ) {
        if( vo instanceof FieldVO ) {
            return ColumnSourcePane.getFieldIcon( (FieldVO)vo );
        }
        if( vo instanceof GroupVO && ((GroupVO)vo).getField() != null ) {
            return ColumnSourcePane.getFieldIcon( ((GroupVO)vo).getField() );
        }
        if( vo instanceof SortVO && ((SortVO)vo).getField() != null ) {
            return ColumnSourcePane.getFieldIcon( ((SortVO)vo).getField() );
        }
        if( vo instanceof SumVO ) {
            return ColumnSourcePane.getIconByType( ((SumVO)vo).getValueType() );
        }
        return null;
    }

    /**
     * Sets whether fields show their full name or only their alias or plain name.
     * 
     * @param showFullPath true for the full name
     */
    public void setShowFullPath( boolean showFullPath ) {
        this.showFullPath = showFullPath;
    }

    /**
     * Sets whether the labels are for an editable report; a report shows the full names of its
     * fields, a data view that cannot be edited shows their plain names.
     * 
     * @param editable true for an editable report
     */
    public void setEditable( boolean editable ) {
        this.showFullPath = editable;
    }

    /**
     * @param field the field, may be null
     * @return the display name of the field
     */
    private String fieldName( FieldVO field ) {
        return field == null ? "" : field.getDisplayName( !showFullPath );
    }
}
