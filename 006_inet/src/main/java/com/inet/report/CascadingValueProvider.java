package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.formula.ast.Constant;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.sql.SQLException;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A cascading value provider issues a database query for data fields which belong to the same table as the values
 * contained in the parent of this object. The result contains only records which match all values of the parent in
 * addition to possible descriptions, individual values or ranges. In contrast to this {@link FieldValueProvider
 * default value providers} reveal all to the report designer existing fields and values of the whole data source.
 *
 * @e.customization The interface {@link HasCascadingParent} can be implemented to provide community plugins which
 * override this class.
 */
@PublicApi
public class CascadingValueProvider extends FieldValueProvider implements HasCascadingParent
{

    /**
     * Never null once set, because setParent rejects null. It is only unset on an instance made by
     * the no-argument constructor before parsing sets it.
     */
    private PromptField parent;

    private CascadingSource parentSource;

    /**
     * A combination of PromptField and a DatabaseField by which all the child records are filtered at runtime. For
     * example: a country prompt and the City field. Every time the user changes county all possible cities change, too.
     *
     * @param parent the parent prompt field which contains the selected parent entries which child records should be
     *               related to.
     * @param values holds the field (from the parent prompt) which should be compared to the value of the parent with
     *               the given offset within the value provider.
     */
    public CascadingValueProvider( PromptField parent, CascadingSource source, DatabaseField values,
                                   DatabaseField descriptions, int flags )
    {
        super( values, descriptions, flags );
        setParent( parent );
        setParentSource( source );
    }

    /**
     * Leaves parent and parentSource null until setParent and setParentSource, or parseElement,
     * fill them.
     */
    CascadingValueProvider()
    {
        // fields are set via the setters
    }

    /**
     * @return the parent of this prompt. A dependent prompt may have a parent field. This is a reference to another
     * prompt. For instance Country and City. For each selected country the city shows only cities which belong to the
     * selected country.
     */
    @Override
    public PromptField getParent()
    {
        return parent;
    }

    @Override
    public void setParent( PromptField parent )
    {
        if( parent == null )
        {
            throw new IllegalArgumentException( "A cascading prompt must have a parent." );
        }
        this.parent = parent;
    }

    @Override
    public String getSQL()
    {
        try
        {
            TableSource values = getValues().tableSource;
            Database factory = (Database)values.getDatasource().getDataFactory();
            StringBuilder cond = new StringBuilder( "" );
            appendCondition( factory, cond, parentSource.getFieldRefName(), parent );
            // Compared by reference. The query is cross-table when the parent's values come from a
            // different TableSource object than this provider's values.
            boolean crossTable = parentSource instanceof FieldValueProvider
                && ((FieldValueProvider)parentSource).getValues().tableSource != values;
            return buildSql( cond.toString(), crossTable, true );
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e );
        }
        catch( SQLException e )
        {
            BaseUtils.printStackTrace( e );
        }
        // Any failure building the query yields an empty string instead of an exception.
        return "";
    }

    /**
     * Appends one condition for this prompt and then recurses up the chain of cascading parents,
     * joining the conditions with AND. For example, City under Country under Region gives "c IN
     * (...) AND r IN (...) ".
     */
    private void appendCondition( Database database, StringBuilder cond, String fieldRefName, PromptField thisField )
        throws ReportException
    {
        // A null field reference adds nothing for this level, but the walk up the chain still
        // continues.
        if( fieldRefName != null )
        {
            Object value = thisField.getValue();
            // No parent value is selected, so the always-false "1=0" makes the query return no
            // rows.
            if( value instanceof Object[] && ((Object[])value).length == 0 )
            {
                //field is not null but value is empty array
                if( cond.length() == 0 )
                {
                    cond.append( "1=0 " );
                }
                else
                {
                    cond.append( "AND 1=0 " );
                }
            }
            else
            {
                // Each fragment ends with a space, so the next "AND" joins cleanly.
                if( cond.length() == 0 )
                {
                    cond.append( fieldRefName );
                }
                else
                {
                    cond.append( "AND " + fieldRefName );
                }
                if( value == null )
                {
                    cond.append( " IS NULL " );
                }
                else
                {
                    cond.append( " IN " );
                    String string = Constant.toSqlValue( value, null, database );
                    // An array's SQL text is appended as produced. A single value is wrapped in
                    // parentheses to form a one-element IN list.
                    if( value instanceof Object[] )
                    {
                        cond.append( string );
                    }
                    else
                    {
                        cond.append( '(' );
                        cond.append( string );
                        cond.append( ") " );
                    }
                }
            }
        }
        DynamicValueProvider prov = thisField.getDefaultValueProvider();
        if( prov instanceof CascadingValueProvider )
        {
            appendCondition( database, cond, ((CascadingValueProvider)prov).getParentSource().getFieldRefName(),
                             ((CascadingValueProvider)prov).getParent() );
        }
    }

    public void setParentSource( CascadingSource parentSource )
    {
        if( parentSource == null )
        {
            throw new IllegalArgumentException( "A cascading prompt must have a parent source, e.g. a FieldValueProvider." );
        }
        this.parentSource = parentSource;
    }

    public CascadingSource getParentSource()
    {
        return parentSource;
    }

    @Override
    public NodeParser parseElement( XMLTag parent, String tag, Attributes atts, Map<String, Object> context )
        throws FatalParserException
    {
        try
        {
            // Only a Reference named "cascading parent" is handled here. Any other tag goes to the
            // superclass.
            if( tag.equals( "Reference" ) && "cascading parent".equals( atts.getValue( "name" ) ) )
            {
                String ref = atts.getValue( "value" );
                Engine engine = (Engine)context.get( PromptField.ParserMapKey.CurrentEngine.name() );
                PromptField prompt = (PromptField)engine.getFieldLookup().findField( false, ref );
                setParent( prompt );
                DynamicValueProvider dvp = prompt.getDefaultValueProvider();
                // The parent source changes only when the referenced prompt's provider can serve
                // as one. Otherwise the current source is kept.
                if( dvp instanceof CascadingSource )
                {
                    setParentSource( (CascadingSource)dvp );
                }
                // null marks the element as fully handled, with no child parser.
                return null;
            }
        }
        catch( ReportException ex )
        {
            // fall through to return
        }
        // A ReportException during the lookup is ignored, and the element is then handled by the
        // superclass.
        return super.parseElement( parent, tag, atts, context );
    }

}
