/*
 * Base for one attribute difference between an expected and an actual element. Subclasses pass a
 * TYPE, the two values and a message key to the public constructor, which also turns both values
 * into descriptor strings through formatValue. The values are transient while the type, key and
 * descriptors are plain fields, so getMessage formats the raw values when present and falls back
 * to the descriptors when both are gone. equals matches the runtime class and both values;
 * compareTo only groups by class name and leaves ordering within a class to subclasses.
 */
package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.pdfc.i18n.Msg;

import java.io.Serializable;

/**
 * This class represents the difference of an attribute between two properties.
 * 
 */
@JsonData
@PublicApi
public abstract class AttributeDifference<T> implements Serializable, Comparable<AttributeDifference<?>>
{

    @PublicApi
    public enum TYPE
    {
        ABSTRACT_COLOR,
        SHAPEFILL,
        CHECKED,
        CURVE_POINT,
        CURVE_TYPE,
        FONT_FAMILY,
        FONT_STYLE,
        FONT_SIZE,
        FONT_COLOR,
        IMG_CONTENT,
        IMG_META,
        IMG_PARTCONTENT,
        IMG_SIZE,
        LINE_SIZE,
        LINE_STYLE,
        LINE_THICKNESS,
        LINE_COLOR,
        MINIFIED,
        ASPECT_RATIO,
        PAGE_BOX_BOUNDS,
        PAGE_BOX_SIZE,
        PAGE_BOX_LOC,
        PAGE_MARGIN,
        PAGE_ROTATION,
        TEXT_CONTROL,
        TEXT_LOC,
        TEXT_ROTATION,
        UNDERLINE,
        UNDERLINE_LENGTH,
        LANG_UNSUPPORTED,
        LANG_DIFFERENT,
        MISC,
        SPACING,
        IMAGE_LOC,
        TAG
    }

    private transient T oldValue;

    private transient T newValue;

    private TYPE instanceType;

    private String messageKey;

    private String oldValueDescriptor;

    private String newValueDescriptor;

    /**
     * Constructor used for JSON deserialization
     */
    @SuppressWarnings("unused")
    private AttributeDifference()
    {
    }

    /**
     * Descriptors are computed once here by the overridable formatValue, before any subclass
     * constructor body runs, so an override must not read subclass fields.
     */
    private AttributeDifference( T oldValueDescriptor, T newValueDescriptor )
    {
        this.oldValue = oldValueDescriptor;
        this.newValue = newValueDescriptor;
        this.oldValueDescriptor = formatValue( oldValueDescriptor );
        this.newValueDescriptor = formatValue( newValueDescriptor );
    }

    /**
     * A new AttributeDifference
     * 
     * @param instanceType the type of the difference
     * @param oldValueDescriptor description of the expected element
     * @param newValueDescriptor description of the actual element
     * @param messageKey the key of the message describing the difference
     */
    public AttributeDifference( TYPE instanceType, T oldValueDescriptor, T newValueDescriptor, String messageKey )
    {
        this( oldValueDescriptor, newValueDescriptor );
        this.instanceType = instanceType;
        this.messageKey = messageKey;
    }

    /**
     * String.valueOf turns a null value into the text "null".
     */
    String formatValue( T value )
    {
        return String.valueOf( value );
    }

    String getMessageKey()
    {
        return messageKey;
    }

    public String getMessage()
    {
        // Both values are null after deserialization or when a subclass passes none, and then the
        // stored descriptors are used; if only one is null, the raw values, null included, go to
        // Msg.
        if( getOldValue() == null && getNewValue() == null )
        {
            return Msg.getMsg( getMessageKey(), getOldValueDescriptor(), getNewValueDescriptor() );
        }
        return Msg.getMsg( getMessageKey(), getOldValue(), getNewValue() );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        AttributeDifference<?> cObj = (AttributeDifference<?>)obj;
        // Both sides go through isEqual, so two diffs with null old values still match when their
        // new values match.
        if( isEqual( cObj.getOldValue(), getOldValue() ) && isEqual( cObj.getNewValue(), getNewValue() ) )
        {
            return true;
        }
        return false;
    }

    private boolean isEqual( Object f1, Object f2 )
    {
        if( f1 == null )
        {
            return f2 == null;
        }
        return f1.equals( f2 );
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public int compareTo( AttributeDifference<?> o )
    {
        // Different classes sort by fully qualified name, e.g. FontSizeDiff before FontStyleDiff
        // because 'i' precedes 't'; the same class returns 0 so subclasses can add their own key.
        if( this.getClass() != o.getClass() )
        {
            return getClass().getName().compareTo( o.getClass().getName() );
        }
        return 0;

    }

    public T getOldValue()
    {
        return oldValue;
    }

    public T getNewValue()
    {
        return newValue;
    }

    public TYPE getInstanceType()
    {
        return instanceType;
    }

    public String getOldValueDescriptor()
    {
        return oldValueDescriptor;
    }

    public String getNewValueDescriptor()
    {
        return newValueDescriptor;
    }
}
