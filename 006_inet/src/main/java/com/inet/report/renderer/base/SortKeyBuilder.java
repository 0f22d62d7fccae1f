package com.inet.report.renderer.base;

import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.Group;
import com.inet.report.InteractiveSorting;
import com.inet.report.ReportException;
import com.inet.report.SortField;
import com.inet.report.AbstractReportEngine;

/**
 * A sort key is a key to sort fields and groups for interactive sorting
 */
public class SortKeyBuilder extends ElementState<InteractiveSorting>
{
    /**
     * The key and direction flags are computed once per instance and are not serialized.
     */
    private transient String sortKey;

    private transient boolean descending;

    private transient boolean alternate;

    SortKeyBuilder( Renderer parent, InteractiveSorting parentElement )
    {
        super( parent, parentElement );
    }

    /**
     * Create the sort key to store in the document.
     *
     * @param engine a AbstractReportEngine instance to store
     * @return the sort key as string
     * @throws ReportException if something fails sorting data
     */
    public String getSortKey( AbstractReportEngine engine ) throws ReportException
    {
        // Once built, the key is returned unchanged, even if group or sort settings change later.
        if( sortKey != null )
        {
            return sortKey;
        }
        Field sortField = getElement().getField();
        // No field means no key. Null is not cached, so this check repeats on each call.
        if( sortField == null )
        {
            return null;
        }
        StringBuilder key = new StringBuilder();

        // a sort should start from the begin of the report
        if( !engine.isMainReport() )
        {
            // Only one parent step is taken. The key then covers that engine and its direct sub
            // reports, in index order.
            engine = engine.getParent2();
        }
        // a sub report should be handled after the parent report
        appendSortCodes( engine, sortField, key );
        int subReportCount = engine.getSubReportCount();
        for( int i = 0; i < subReportCount; i++ )
        {
            AbstractReportEngine subreportEngine = engine.getSubReportEngine( i );
            appendSortCodes( subreportEngine, sortField, key );
        }
        sortKey = key.toString();
        return sortKey;
    }

    private void appendSortCodes( AbstractReportEngine engine, Field sortField, StringBuilder key ) throws ReportException
    {
        // the group sort directions come first
        int groupCount = engine.getGroupCount();
        // When the field matches in several places, the flags from the last match win. A group
        // match leaves alternate unchanged.
        for( int i = 0; i < groupCount; i++ )
        {
            Group group = engine.getGroup( i );
            int sortDirection = group.getSort();
            if( group.getGroupNameField() == sortField )
            {
                // For the clicked group, any direction other than 1 becomes 1 ('d') and 1 becomes
                // 0 ('a'), so the key holds the toggled direction.
                descending = sortDirection != 1;
                sortDirection = descending ? 1 : 0;
            }
            // One letter per group: 'a' for 0, 'd' for 1, 'x' for any other value. The key length
            // is the number of groups plus sort fields over all visited engines.
            switch( sortDirection )
            {
                case 0:
                    key.append( 'a' );
                    break;
                case 1:
                    key.append( 'd' );
                    break;
                default:
                    key.append( 'x' );
            }
        }

        // and then the sort fields of the detail section
        Fields fields = engine.getFields();
        int sortFieldsCount = fields.getSortFieldsCount();
        for( int i = 0; i < sortFieldsCount; i++ )
        {
            SortField field = fields.getSortField( i );
            int sortDirection = field.getSort();
            if( field == sortField )
            {
                // The matched sort field is toggled within its pair: 0 and 1 swap, and 16 and 17
                // swap. Alternate is set only for the 16/17 pair.
                switch( sortDirection )
                {
                    case 0:
                        alternate = false;
                        descending = true;
                        sortDirection = 1;
                        break;
                    case 1:
                        alternate = false;
                        descending = false;
                        sortDirection = 0;
                        break;
                    case 16:
                        alternate = true;
                        descending = true;
                        sortDirection = 17;
                        break;
                    case 17:
                        alternate = true;
                        descending = false;
                        sortDirection = 16;
                        break;
                    default:
                        descending = true;
                        alternate = false;
                        sortDirection = 0;
                }
            }
            // Letters are 'a' for 0, 'd' for 1, 'b' for 16, 'e' for 17, and 'x' for any other
            // value.
            switch( sortDirection )
            {
                case 0:
                    key.append( 'a' );
                    break;
                case 1:
                    key.append( 'd' );
                    break;
                case 16:
                    key.append( 'b' );
                    break;
                case 17:
                    key.append( 'e' );
                    break;
                default:
                    key.append( 'x' );
            }
        }
    }

    /**
     * Returns true, if the sort is in ascending direction.
     *
     * @return true, if the sort is in ascending direction.
     */
    public boolean isAscending()
    {
        return !descending;
    }

    /**
     * Returns true, if the sort is a specified sort.
     *
     * @return true, if the sort is a specified sort
     */
    public boolean isAlternate()
    {
        return alternate;
    }
}
