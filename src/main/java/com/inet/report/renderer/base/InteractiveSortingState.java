package com.inet.report.renderer.base;

import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.Group;
import com.inet.report.InteractiveSorting;
import com.inet.report.RendererBase;
import com.inet.report.ReportException;
import com.inet.report.SortField;

/**
 * Render state of the InteractiveSorting Element
 */
public class InteractiveSortingState extends ElementState<InteractiveSorting>{

    /*
     * corresponds to a sort criteria defined in the record etc 
     */
        /** sort ascending */
        public static final char ORDER_ASCENDING = 'a';
        /** alphanumeric ascending */
        public static final char ORDER_ASCENDING_ALPHA_NUMERIC = 'b';
        /** sort descending*/
        public static final char ORDER_DESCENDING = 'd';
        /** alphanumeric descending */
        public static final char ORDER_DESCENDING_ALPHA_NUMERIC = 'e';
        /** original order */
        public static final char ORDER_ORIGINAL = 'x';

    /**
     * Set for the sorted field on the first getReorder call. The string is cached, so this value
     * also stays fixed.
     */
    private transient boolean up;

    private transient boolean alphaNumeric;

    /**
     * Cache of the built reorder string. It is filled on the first call and never cleared, so
     * later renderer changes are not seen.
     */
    private transient String reorder;

    /**
     * Init an {@link InteractiveSortingState}.
     * 
     * @param parent the parent section state
     * @param model the {@link InteractiveSorting}
     */
    InteractiveSortingState( SectionState parent, InteractiveSorting model )
    {
        super( parent, model );
    }

    /**
     * Returns the reorder string that can be set to the interactive sorting element in the client. If field could not
     * be found then null is returned.
     * 
     * @param renderer current rendering
     * @return reorder String that can be used in the interactive call. It contains one character per group and per sort
     *         field of the main report and its sub reports, each one of a/b/d/e/x
     * @throws ReportException in case of any anomaly this will be thrown
     */
    public String getReorder( RendererBase renderer ) throws ReportException
    {
        // Returns the cached string. The group and sort field flags were already set when it was
        // built.
        if( reorder != null )
        {
            return reorder;
        }

        Field innerField = getModel().getField();
        if( innerField == null )
        {
            return null;
        }

        StringBuilder buffer = new StringBuilder();
        // For a sub report the string is built from the main report, so every instance yields the
        // same string. Example: a main report with 2 groups and 1 sort field, plus one sub report
        // with 1 group, gives 4 characters.
        RendererBase part = renderer.isMain() ? renderer : renderer.getParent();

        appendReorder( part, innerField, buffer );
        for( int i = 0, count = part.getSubReportCount(); i < count; i++ )
        {
            appendReorder( part.getSubReport( i ), innerField, buffer );
        }

        return reorder = buffer.toString();
    }

    /**
     * Appends one character per group, then one per sort field of the renderer. The field that
     * matches innerField is written with its sort order inverted, so that a click toggles it.
     */
    private void appendReorder( RendererBase renderer, Field innerField, StringBuilder buffer ) throws ReportException
    {
        for( int i = 0, count = renderer.getGroupCount(); i < count; i++ )
        {
            Group group = renderer.getGroup( i );
            int sort = group.getSort();
            // Identity compare: only the same Field instance counts as the sorted one.
            if( group.getGroupNameField() == innerField )
            { // 0 = ascending, 1 = descending
                // Group sort 1 is descending. Any other value, including original order, is
                // treated as ascending, so the inverted value is descending (1). Descending
                // becomes ascending (0).
                up = sort != 1;
                sort = up ? 1 : 0;
            }

            switch( sort )
            {
                case 0:
                    buffer.append( ORDER_ASCENDING );
                    break;
                case 1:
                    buffer.append( ORDER_DESCENDING );
                    break;
                default:
                    buffer.append( ORDER_ORIGINAL );
                    break;
            }
        }

        Fields fields = renderer.getFields();
        for( int i2 = 0, count2 = fields.getSortFieldsCount(); i2 < count2; i2++ )
        {
            SortField field = fields.getSortField( i2 );

            // 0 = ascending, 1 = descending, 16 = alphanumeric ascending, 17 = alphanumeric descending
            int sort = field.getSort();
            // Identity compare again: only the same SortField instance is inverted.
            if( field == innerField )
            { // invert
                switch( sort )
                {
                    case 0:
                        alphaNumeric = false;
                        up = true;
                        // Ascending inverts to descending. For value type 11 it inverts to
                        // alphanumeric ascending instead, so that type first cycles through the
                        // alphanumeric orders.
                        sort = field.getValueType() == 11 ? 16 : 1;
                        break;
                    case 1:
                        alphaNumeric = false;
                        up = false;
                        // Descending inverts to ascending, or to alphanumeric descending for value
                        // type 11.
                        sort = field.getValueType() == 11 ? 17 : 0;
                        break;
                    case 16:
                        alphaNumeric = true;
                        up = true;
                        sort = 1;
                        break;
                    case 17:
                        alphaNumeric = true;
                        up = false;
                        sort = 0;
                        break;
                    default:
                        // An unknown sort value is replaced by plain ascending.
                        up = true;
                        alphaNumeric = false;
                        sort = 0;
                        break;

                }

            }

            switch( sort )
            {
                case 0:
                    buffer.append( ORDER_ASCENDING );
                    break;
                case 1:
                    buffer.append( ORDER_DESCENDING );
                    break;
                case 16:
                    buffer.append( ORDER_ASCENDING_ALPHA_NUMERIC );
                    break;
                case 17:
                    buffer.append( ORDER_DESCENDING_ALPHA_NUMERIC );
                    break;
                default:
                    buffer.append( ORDER_ORIGINAL );
                    break;
            }
        }
    }

    /**
     * if sorting shall be invers done of the give reorder character
     * 
     * @return true if sorting should be done down(invers)
     */
    public boolean getDown()
    {
        return !up;
    }

    /**
     * if alphanumeric sorting
     * 
     * @return true if alphanumeric sorting
     */
    public boolean isAlphaNumeric()
    {
        return alphaNumeric;
    }
}
