/*
 * Builds one report element inside a tracked section when executed, then registers it with the
 * tracker. execute first resolves the start section, the optional end section and, for field-based
 * types, the field; if any of these cannot be found, the call returns without creating anything.
 * The type string then picks the Section method to call. Boxes and vertical lines may span from
 * the start section into a second one, using y2 and x2 as end coordinates. Field references can
 * name a special field, a group name field, or an ordinary field.
 */
package com.inet.report.adhoc.designer.events;

import com.inet.annotations.JsonData;
import com.inet.report.Box;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.Line;
import com.inet.report.ReportComponent;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.adhoc.designer.DesignElementTracker;

import javax.annotation.Nonnull;

/**
 * Creates a {@link ReportComponent} at the given position in a {@link Section}
 */
@JsonData
public class CreateElementEvent implements DesignEvent
{

    /**
     * Type strings matched against type in execute; only Text, FieldElement, BlobField, Box, Line
     * and Picture have a case there, and every other value falls to the default branch and throws.
     */
    static final String TEXT_SYMBOL = "Text";

    static final String FIELD_SYMBOL = "FieldElement";

    static final String LINE_SYMBOL = "Line";

    static final String BOX_SYMBOL = "Box";

    static final String CHART_SYMBOL = "Diagram";

    static final String PICTURE_SYMBOL = "Picture";

    static final String SUBREPORT_SYMBOL = "Subreport";

    static final String DATABASE_PICTURE_SYMBOL = "BlobField";

    static final String CROSSTAB_SYMBOL = "Crosstab";

    static final String CROSSTABROW_SYMBOL = "CrosstabRow";

    static final String CROSSTABCOLUMN_SYMBOL = "CrosstabColumn";

    static final String CROSSTABCELL_SYMBOL = "CrosstabCell";

    static final String PARAGRAPH_SYMBOL = "Paragraph";

    static final String TEXTPART_SYMBOL = "TextPart";

    static final String FIELDPART_SYMBOL = "FieldPart";

    static final String JAVABEAN_SYMBOL = "JavaBean";

    /**
     * A fieldRef with this prefix carries a numeric index for getSpecialField; for example,
     * "special:3" gives index 3.
     */
    private static final String SPECIAL_FIELD_REF_PREFIX = "special:";

    private static final String GROUP_FIELD_REF_PREFIX = "group:";

    // section in which the element starts
    private String parentId;

    // section in which the element ends, if it spans multiple sections
    private String parentId2;

    /**
     * Selects the branch in execute; a null or unmatched value throws
     * UnsupportedOperationException.
     */
    private String type;

    /**
     * Read only for the FieldElement and BlobField types.
     */
    private String fieldRef;

    private int x;

    private int y;

    private int width;

    private int height;

    /**
     * End coordinates, read only when a box or vertical line spans into the section of parentId2;
     * the picture constructor derives them, so x 100 with width 50 gives x2 150.
     */
    private int x2;

    private int y2;

    /**
     * Image bytes for Picture elements; the constructor stores a clone, so later writes to the
     * caller's array do not change this event.
     */
    private byte[] pictureData;


    @SuppressWarnings("unused")
    private CreateElementEvent()
    {
    }

    /**
     * Creates a Picture element at x, y with the given width and height.
     */
    public CreateElementEvent( @Nonnull String parentId, int x, int y, int width, int height, byte @Nonnull [] pictureData )
    {
        this.parentId = parentId;
        this.type = PICTURE_SYMBOL;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.x2 = x + width;
        this.y2 = y + height;
        this.pictureData = pictureData.clone();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute( @Nonnull Engine engine, @Nonnull DesignElementTracker designElementTracker ) throws ReportException
    {
        // The cast assumes the id belongs to a Section; an unknown id makes execute a no-op rather
        // than an error.
        Section parent = (Section)designElementTracker.getElement( this.parentId );
        if( parent == null )
        {
            return;
        }

        // parentId2 is optional, but when it is set and unknown the element is skipped, just like
        // a missing start section.
        Section parent2 = this.parentId2 == null ? null : (Section)designElementTracker.getElement( this.parentId2 );
        if( this.parentId2 != null && parent2 == null )
        {
            return;
        }

        ReportComponent component;
        // Resolving the field before the switch lets a bad reference stop the event before any
        // component is added.
        boolean needsField = FIELD_SYMBOL.equals( this.type ) || DATABASE_PICTURE_SYMBOL.equals( this.type );
        Field field = needsField ? resolveField( engine ) : null;
        if( needsField && field == null )
        {
            return;
        }

        switch( this.type )
        {
            case TEXT_SYMBOL ->
            {
                component = parent.addText( this.x, this.y, this.width, this.height );
            }
            case FIELD_SYMBOL ->
            {
                component = parent.addFieldElement( field, this.x, this.y, this.width, this.height );
            }
            case DATABASE_PICTURE_SYMBOL ->
            {
                component = parent.addDatabasePicture( field, this.x, this.y, this.width, this.height );
            }
            case BOX_SYMBOL ->
            {
                // A second section equal to the first is treated as no span.
                if( parent2 == null || parent2 == parent )
                {
                    component = parent.addBox( this.x, this.y, this.width, this.height );
                }
                else
                {
                    // box spanning from parent to parent2
                    Box box = parent.addBox( this.x, this.y, this.width, this.height, this.y2, parent2 );
                    // The spanning addBox overload takes y2 but not x2, so the end x is set
                    // afterwards.
                    box.setX2( this.x2 );
                    component = box;
                }
            }
            case LINE_SYMBOL ->
            {
                // A width of zero marks a vertical line; any other width gives a horizontal line,
                // for which height is not passed.
                if( this.width == 0 )
                {
                    if( parent2 == null || parent2 == parent )
                    {
                        component = parent.addVerticalLine( this.x, this.y, this.height );
                    }
                    else
                    {
                        // vertical line spanning from parent to parent2
                        Line line = parent.addVerticalLine( this.x, this.y, this.y2, parent2 );
                        line.setX2( this.x2 );
                        component = line;
                    }
                }
                else
                {
                    // A horizontal line has no spanning variant, so a distinct second section
                    // throws rather than being dropped silently.
                    if( parent2 != null && parent2 != parent )
                    {
                        throw new UnsupportedOperationException( "A horizontal line cannot span multiple sections" );
                    }
                    component = parent.addHorizontalLine( this.x, this.y, this.width );
                }
            }
            case PICTURE_SYMBOL ->
            {
                component = parent.addPicture( this.x, this.y, this.width, this.height, this.pictureData );
            }
            case null, default ->
            {
                throw new UnsupportedOperationException( this.type );
            }
        }

        // Registers the new component with the tracker so that other events can look it up.
        designElementTracker.addElement( component );
    }

    private Field resolveField( @Nonnull Engine engine ) throws ReportException
    {
        // A null or empty reference yields null, which makes execute skip the element.
        if( this.fieldRef == null || this.fieldRef.isEmpty() )
        {
            return null;
        }
        Fields fields = engine.getFields();
        try
        {
            if( this.fieldRef.startsWith( SPECIAL_FIELD_REF_PREFIX ) )
            {
                // For example, "special:7" parses to 7, while "special:x" throws
                // NumberFormatException and ends up as null.
                return fields.getSpecialField( Integer.parseInt( this.fieldRef.substring( SPECIAL_FIELD_REF_PREFIX.length() ) ) );
            }
            if( this.fieldRef.startsWith( GROUP_FIELD_REF_PREFIX ) )
            {
                return fields.getGroupNameField( Integer.parseInt( this.fieldRef.substring( GROUP_FIELD_REF_PREFIX.length() ) ) );
            }
        }
        catch( NumberFormatException | IndexOutOfBoundsException e )
        {
            // A non-numeric suffix or an out-of-bounds index becomes null, so execute skips the
            // element instead of failing.
            return null;
        }
        // A reference with neither prefix is looked up by name.
        return fields.getField( this.fieldRef );
    }

}
