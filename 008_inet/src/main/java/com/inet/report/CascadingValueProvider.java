package com.inet.report;

import com.inet.report.formula.ConstantNode;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ParserException;
import com.inet.report.parser.ReportElement;

import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Provides values for the {@link PromptField}, filtered by the value of another PromptField. This provider sends a Query with
 * a WHERE clause to the database.
 */
public class CascadingValueProvider extends FieldValueProvider
{

    private PromptField parent;

    private CascadingSource parentSource;

    /**
     * Creates a new {@link CascadingValueProvider}. This instance gets the Database instance from the values FieldValueProvider
     * field.
     * 
     * @param parent the field of which the selected value determines which values of this provider are returned.
     * @param parentSource the {@link DynamicValueProvider} of the parent PromptField.
     * @param aKey The key field to get values from.
     * @param aValue The value field to get values from.
     * @param aValueCount The amount of values.
     */
    public CascadingValueProvider( PromptField parent, CascadingSource parentSource, DatabaseField aKey, DatabaseField aValue,
                                   int aValueCount )
    {
        super( aKey, aValue, aValueCount );
        setParent( parent );
        setParentSource( parentSource );
        if( parentSource instanceof FieldValueProvider )
        {
            // Both providers must read from the same table source, because getSQL puts the
            // parent's field reference name into this provider's WHERE clause.
            if( ( (FieldValueProvider)parentSource ).getValues().tableSource != aKey.tableSource )
            {
                throw new IllegalArgumentException( "cannot have a parent based on a field from a different table source!" );
            }
        }
    }

    /**
     * No-argument constructor: parent and parentSource stay null until set, for example by
     * parseElement reading a "cascading parent" Reference.
     */
    CascadingValueProvider()
    {
    }

    /**
     * Gets the Prompt Field of which the value is used to filter the result of the getValues() array.
     * 
     * @return the parent PromptField.
     */
    public PromptField getParent()
    {
        return this.parent;
    }

    /**
     * Sets the Prompt Field of which the value is used to filter the result of the getValues() array.
     * 
     * @param prompt the parent PromptField. Can not be null.
     */
    public void setParent( PromptField prompt )
    {
        if( prompt == null )
        {
            throw new IllegalArgumentException( "A cascading prompt must have a parent." );
        }
        this.parent = prompt;
    }

    @Override
    public DefaultValue[] getDefaultValues()
    {
        // Without a parent value there is nothing to filter by, so the result is empty instead of
        // the unfiltered list.
        if( this.parent.getValue() == null )
        {
            // no parent value to filter by
            return new DefaultValue[0];
        }
        return super.getDefaultValues();
    }

    @Override
    public String getSQL()
    {
        try
        {
            // Builds "WHERE <parent field> IN (...)". An Object[] value is appended as toSqlValue
            // returns it; a single value is wrapped in parentheses so both forms give a valid IN
            // list.
            Database database = getValues().tableSource.getDatasource().getDatabase();
            StringBuffer buffer = new StringBuffer( "WHERE " );
            buffer.append( this.parentSource.getFieldRefName() );
            Object value = this.parent.getValue();
            buffer.append( " IN " );
            String sqlvalue = ConstantNode.toSqlValue( value, null, database );
            if( value instanceof Object[] )
            {
                buffer.append( sqlvalue );
            }
            else
            {
                buffer.append( '(' );
                buffer.append( sqlvalue );
                buffer.append( ')' );
            }
            return createSQL( buffer.toString() );
        }
        catch( ReportException e )
        {
            // A failure to resolve the database or build the SQL is only logged, and an empty
            // string is returned in place of a query.
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Sets the source that provides the value of the parent {@link PromptField}.
     * 
     * @param parentSource The source, that provides the value of the parent {@link PromptField}. Must not be null.
     */
    public void setParentSource( CascadingSource parentSource )
    {
        if( parentSource == null )
        {
            throw new IllegalArgumentException( "A cascading prompt must have a parent source, e.g. a FieldValueProvider." );
        }
        this.parentSource = parentSource;
    }

    /**
     * Get the parent source of this cascading value provider.
     * 
     * @return The parent source of this cascading value provider.
     */
    public CascadingSource getParentSource()
    {
        return this.parentSource;
    }

    /** {@inheritDoc} */
    @Override
    public NodeParser parseElement( ReportElement parsercache, String localName, Attributes atts, Map context )
        throws ParserException
    {
        // The engine comes from the parse context. If findField throws a ReportException, the
        // Reference element falls through to the superclass parser.
        Engine engine = (Engine)context.get( PromptField.PromptFieldMapConstants.CurrentEngine.name() );
        try
        {
            // <ValueProvider type="FieldValueProvider" valueNodeType="FIELD" keyNodeType="FIELD" providerType="Database" cascading="CASCADING" valueCount="1">
            //        <Reference name="cascading parent" value="?PromptField2"/>
            //        <ValueNode nodeType="FIELD" referenceIndex="0"/>
            //        <KeyNode nodeType="FIELD" referenceIndex="1"/>
            //    </ValueProvider>
            if( localName.equals( "Reference" ) )
            {
                String refName = atts.getValue( "name" );
                String refValue = atts.getValue( "value" );
                if( "cascading parent".equals( refName ) )
                {
                    // The parent is always set here. The parent source is changed only when the
                    // parent's default provider implements CascadingSource; otherwise the previous
                    // source is kept.
                    PromptField parent = (PromptField)engine.getEngineState().findField( false, refValue, false, false );
                    setParent( parent );
                    DynamicValueProvider parentprovider = parent.getDefaultValueProvider();
                    if( parentprovider instanceof CascadingSource )
                    {
                        setParentSource( (CascadingSource)parentprovider );
                    }
                    // Returning null means the Reference has been handled and no child parser is
                    // needed.
                    return null;
                }
            }
        }
        catch( ReportException e )
        {
            // ignore
        }
        return super.parseElement( parsercache, localName, atts, context );
    }

}
