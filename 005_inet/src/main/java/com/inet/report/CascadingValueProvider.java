package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.formula.ast.ConstantNode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.sql.SQLException;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * This class provides dynamic values for a prompt where those values depend on selections
 * in another prompt.
 *
 */
@PublicApi
public class CascadingValueProvider extends FieldValueProvider implements HasCascadingParent
{
    private PromptField parent;
    private CascadingSource parentSource;

    /**
     * Create a dynamic prompt value source for a database field so that the selectable values
     * only those which are valid based on the selection of some parent prompt.
     *
     * @param parent
     *            The parent prompt field providing the restricting value-sets.
     *            Must not be null.
     * @param parentSource
     *            The source of the parent prompt which determines the value(s) with which
     *            it restricts the values of this prompt.
     * @param values
     *            the values from the database to display
     * @param descriptions
     *            descriptions, values for labels (limited to the selected values only)
     * @param sortOrder
     *            the sort type of the values
     */
    public CascadingValueProvider( PromptField parent, CascadingSource parentSource, DatabaseField values, DatabaseField descriptions,
                                   int sortOrder )
    {
        super( values, descriptions, sortOrder );

        this.setParent( parent );
        this.setParentSource( parentSource );
    }

    /**
     * A constructor that does not actually initialize the object. Use
     * {@link #CascadingValueProvider(PromptField, CascadingSource, DatabaseField, DatabaseField, int)}.
     */
    CascadingValueProvider()
    {
    }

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
            // The prompt values' table also decides below whether DISTINCT is needed.
            TableSource dbFieldTable = getValues().tableSource;

            Database database = (Database)dbFieldTable.getDatasource().getDataFactory();
            StringBuilder condition = new StringBuilder( "" );
            appendCondition( database, condition, parentSource.getFieldRefName(), parent );
            boolean distinct = false;
            if( parentSource instanceof FieldValueProvider )
            {
                TableSource parentTableSource = ((FieldValueProvider)parentSource).getValues().tableSource;
                // DISTINCT only when the parent's values come from a different table than this
                // prompt's values.
                distinct = parentTableSource != dbFieldTable;
            }
            return buildSql( condition.toString(), distinct, true );
        }
        catch( ReportException rex )
        {
            BaseUtils.printStackTrace( rex );
        }
        catch( SQLException sqlex )
        {
            BaseUtils.printStackTrace( sqlex );
        }
        // Any failure is logged and yields an empty string.
        return "";
    }

    /**
     * Builds the WHERE condition for this parent and recurses up through every cascading ancestor.
     * Each level is joined with AND, for example "colB IN (...) AND colA IN (...)".
     */
    private void appendCondition( Database database, StringBuilder builder, String column, PromptField parent )
            throws ReportException
    {
        // With no column this level adds nothing, but the recursion to ancestors still runs.
        if( column != null )
        {
            Object values = parent.getValue();
            // An empty selection in the parent must match no rows, so "1=0" is added.
            if( values instanceof Object[] && ((Object[])values).length == 0 )
            {
                if( builder.length() == 0 )
                {
                    builder.append( "1=0 " );
                }
                else
                {
                    builder.append( "AND 1=0 " );
                }
            }
            else
            {
                if( builder.length() == 0 )
                {
                    builder.append( column );
                }
                else
                {
                    builder.append( 'A' ).append( 'N' ).append( 'D' ).append( ' ' );
                    builder.append( column );
                }
                if( values == null )
                {
                    builder.append( " IS NULL " );
                }
                else
                {

                    builder.append( " IN " );
                    String sql = ConstantNode.valueToSql( values, null, database );
                    // An array's SQL is appended as it is. A single value is wrapped, giving "col
                    // IN (v) ".
                    if( values instanceof Object[] )
                    {
                        builder.append( sql );
                    }
                    else
                    {
                        builder.append( '(' ).append( sql ).append( ')' ).append( ' ' );
                    }
                }
            }
        }
        DynamicValueProvider valueProvider = parent.getDefaultValueProvider();
        if( valueProvider instanceof CascadingValueProvider )
        {
            appendCondition( database, builder, ((CascadingValueProvider)valueProvider).getParentSource().getFieldRefName(),
                             ((CascadingValueProvider)valueProvider).getParent() );
        }
    }

    /**
     * Set the parent source from which this prompt will get the current selected value(s)
     * for the parent prompt.
     *
     * @param source The parent source. Must not be null.
     */
    public void setParentSource( CascadingSource source )
    {
        if( source == null )
        {
            throw new IllegalArgumentException( "A cascading prompt must have a parent source, e.g. a FieldValueProvider." );
        }
        this.parentSource = source;
    }

    /**
     * Get the parent source from which this prompt will get the current selected value(s)
     * for the parent prompt.
     *
     * @return The parent source. Never null.
     */
    public CascadingSource getParentSource()
    {
        return this.parentSource;
    }

    @Override
    public NodeParser parseElement( ReportElementType rootNode, String nodeName, Attributes attribs, Map<String, Object> parser )
            throws FatalParserException
    {
        try
        {
            // A "cascading parent" reference resolves the parent prompt through the current
            // engine, using the "value" attribute as the field reference.
            if( nodeName.equals( "Reference" ) && "cascading parent".equals( attribs.getValue( "name" ) ) )
            {
                String index = attribs.getValue( "value" );
                Engine engine = (Engine)parser.get( PromptField.ParserKey.CurrentEngine.name() );
                PromptField ref = (PromptField)engine.getController().resolveField( false, index );
                setParent( ref );
                DynamicValueProvider prov = ref.getDefaultValueProvider();
                // The parent source changes only when the parent's default provider can serve as
                // one. Otherwise the previous source remains.
                if( prov instanceof CascadingSource )
                {
                    setParentSource( (CascadingSource)prov );
                }
                return null;
            }
        }
        catch( ReportException rex )
        {
            // do nothing, fall back to next level
        }
        // On a ReportException, or any other node, parsing falls through to FieldValueProvider.
        return super.parseElement( rootNode, nodeName, attribs, parser );
    }

}
