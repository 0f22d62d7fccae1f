package com.inet.pdfc.model.controls;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.model.DrawableElementXY;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementList;
import com.inet.pdfc.model.i18n.Messages;

import java.awt.geom.Rectangle2D;

/**
 * Base class for all control elements.
 *
 */
@JsonData
@InternalApi
public abstract class ControlElement
    extends DrawableElementXY
{
    /** Not Defined */
    public static final int STATE_NOT_DEFINED          = 0;

    /** don't allow toggle to off */
    public static final int NO_TOGGLE_TO_OFF_PATTERN   = 1 << 14;

    /** radio-button (If not set, the field is a checkbox) */
    public static final int RADIO_PATTERN              = 1 << 15;

    /** pushbutton */
    public static final int PUSH_BUTTON_PATTERN        = 1 << 16;

    /** Selecting a radio button in this group results in all other buttons that have the same value for the on state to the one toggled in being selected/deselected. */
    public static final int RADIOS_IN_UNISON_PATTERN   = 1 << 25;

    private String fieldValue;

    private String  fieldName;

    private ElementList pdfObjList;

    private double w;

    private double h;

    private int    stateID = STATE_NOT_DEFINED;

    /**
     * Creates a representation of a PDF control element
     * 
     * @param fieldName name of the control field
     * @param fieldValue description of the control
     * @param pageIdx index of the page
     * @param bounds the boundary of the control
     * @param ref unique id of the control
     */
    ControlElement( String fieldName, String fieldValue, int pageIdx, Rectangle2D bounds, ElementID ref )
    {
        // The page index goes to the superclass and also to the child element list below, so both
        // use the same page.
        super( pageIdx, ref );

        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
        pdfObjList = new ElementList( pageIdx );
        // With null bounds, x, y, width and height keep their defaults and getBounds returns a
        // zero-size rectangle.
        if( bounds != null )
        {
            setX( bounds.getX() );
            setY( bounds.getY() );
            w = bounds.getWidth();
            h = bounds.getHeight();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rectangle2D getBounds()
    {
        // A new rectangle is built on each call, so callers can change it without moving the
        // control.
        return new Rectangle2D.Double( getX(), getY(), w, h );
    }

    /**
     * Get the name of this control
     * 
     * @return name of this control
     */
    public String getFieldName()
    {
        return fieldName;
    }

    /**
     * Get the elements inside of this control.
     * 
     * @return list of all elements inside of this control
     */
    public final ElementList getObjectList()
    {
        return pdfObjList;
    }

    /**
     * Get the current value of this control
     * 
     * @return the current value of this control
     */
    public String getFieldValue()
    {
        return fieldValue;
    }

    /**
     * Set a new value for this control
     * 
     * @param fieldValue The value of this field
     */
    void setFieldValue( String fieldValue )
    {
        this.fieldValue = fieldValue;
    }

    /**
     * Set a stateID to make it easy to compare control elements with different types.
     * 
     * @param stateid A unique code or the number of the list entry in a choice (list) element
     */
    public void setStateID( int stateid )
    {
        // No range check is done here; a value of 0 makes the control count as undefined again.
        this.stateID = stateid;
    }

    /**
     * return the stateID. The state is a unique code or the number of the list entry in a choice (list) element
     * 
     * @return the stateID of this control
     */
    public int getStateID()
    {
        return stateID;
    }

    /**
     * true if the stateID is undefined (0)
     * 
     * @return true if the stateID is undefined (0)
     */
    public boolean isStateUndefined()
    {
        return stateID == STATE_NOT_DEFINED;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel()
    {
        Rectangle2D bounds = getBounds();
        // Width and height are shown as absolute whole numbers, so a bounds width of -12.7 appears
        // as 12.
        return Messages.getMsg( "ElementType." + getType(), Integer.toString( (int)Math.abs( bounds.getWidth() ) ), Integer.toString( (int)Math.abs( bounds.getHeight() ) ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        String className = this.getClass().getSimpleName();
        // For example, "ControlCheckBox" becomes "CheckBox", and toString then prints
        // "Control(CheckBox)".
        if( className.startsWith( "Control" ) )
        {
            className = className.substring( "Control".length() );
        }
        // The value part is left out completely when the field value is null.
        return "Control(" + className + ")" + (getFieldValue() != null ? " = " + "'" + getFieldValue() + "'" : "");
    }
}
