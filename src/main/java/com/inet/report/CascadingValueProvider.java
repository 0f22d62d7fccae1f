/*
 * Supplies a prompt's choices from a database field, filtered by the current value of a parent
 * prompt. getSQL builds a WHERE clause from the parent's value, then walks up through each
 * ancestor whose value provider is also cascading, adding one AND condition per level. The parent
 * and the parent source are both required. They come either from the constructor or, when read
 * from XML, from a "cascading parent" reference in parseElement.
 */
package com.inet.report;

import com.inet.report.formula.ast.Objekt;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.util.Map;

import org.xml.sax.Attributes;

public class CascadingValueProvider extends FieldValueProvider {

    private CascadingSource parentSource;
    private PromptField parent;

    /**
     * Creates a cascading value provider for a parameter.
     * 
     * @param parent
     *            the parent prompt field
     * @param parentSource
     *            the source of the parent values
     * @param valueField
     *            the DatabaseField whose values shall be used for the parameter
     *            options
     * @param displayField
     *            a DatabaseField that can be used to display alternate names in
     *            the record selection UI
     * @param defaultStyle
     *            the default style
     */
    public CascadingValueProvider( PromptField parent, CascadingSource parentSource, DatabaseField valueField, DatabaseField displayField, int defaultStyle )
    {
        super( valueField, displayField, defaultStyle );
        setParent( parent );
        setParentSource( parentSource );
        // The parent source's table source is compared by identity with the value field's. A
        // field-based parent from another table source is rejected.
        if (parentSource instanceof FieldValueProvider && ((FieldValueProvider)parentSource).getValues().tableSource != valueField.tableSource) {
            throw new IllegalArgumentException("cannot have a parent based on a field from a different table source!");
        }
    }


    /**
     * Leaves parent and parent source null until setParent and setParentSource run, for example
     * from parseElement.
     */
    CascadingValueProvider()
    {
        super();
    }

    public PromptField getParent()
    {
        return parent;
    }


    public void setParent( PromptField parent )
    {
        if( parent == null )
        {
            throw new IllegalArgumentException( "A cascading prompt must have a parent." );
        }
        this.parent = parent;
    }


    @Override
    public DefaultValue[] getDefaultValues()
    {
        return super.getDefaultValues();
    }


    @Override
    public String getSQL()
    {
        try {
            // The database of the value field's data source decides how values are written as SQL.
            // A ReportException is logged, and an empty string is returned.
            Database database = getValues().tableSource.getDatasource().getDatabase();
            StringBuilder sbuf = new StringBuilder(""); 
            appendConditions( database, sbuf, parentSource.getFieldRefName(), parent );
            return getSQL( sbuf.toString());
        } catch (ReportException ex) {
            BaseUtils.printStackTrace(ex);
        }
        return "";
    }


    /**
     * Appends one condition for this parent, then recurses to the grandparent. A null field name
     * adds no condition but still recurses. The first condition starts with WHERE and later ones
     * with AND; e.g. a parent on f with value x and a grandparent on g with value null give "WHERE
     * f IN (x) AND g IS NULL ".
     */
    private void appendConditions( Database database, StringBuilder sbuf, String fieldName, PromptField parent ) throws ReportException
    {
        if( fieldName != null ) {
            Object value = parent.getValue();
            
            // An empty selection matches nothing through 1=0, instead of producing an empty IN
            // list.
            if (value instanceof Object[] && ((Object[]) value).length == 0) {
                // we have an empty filter value. So create a not true condition
                if (sbuf.length() == 0) {
                    sbuf.append("WHERE 1=0 ");
                } else {
                    sbuf.append("AND 1=0 ");
                }
            } else {
                if (sbuf.length() == 0) {
                    sbuf.append("WHERE " + fieldName);
                } else {
                    sbuf.append("AND " + fieldName);
                }
                // A null value becomes IS NULL. An array's SQL is appended exactly as toSql
                // returns it, while a single value is wrapped in parentheses.
                if( value == null ) {
                    sbuf.append(" IS NULL ");
                } else {
                    sbuf.append(" IN ");
                    String s = Objekt.toSql(value, null, database);
                    if (value instanceof Object[]) {
                        // for arrays the SQL from toSql is appended unchanged
                        sbuf.append(s);
                    } else {
                        sbuf.append('(');
                        sbuf.append(s);
                        sbuf.append(") ");
                    }
                }
            }
        }
        DynamicValueProvider grandParent = parent.getDefaultValueProvider();
        // The recursion stops at the first ancestor whose provider is not cascading.
        if( grandParent instanceof CascadingValueProvider ) {
            CascadingValueProvider cvp = (CascadingValueProvider)grandParent;
            appendConditions( database, sbuf, cvp.getParentSource().getFieldRefName(), cvp.getParent() );
        }
    }


    public void setParentSource( CascadingSource ds )
    {
        if( ds == null )
        {
            throw new IllegalArgumentException( "A cascading prompt must have a parent source, e.g. a FieldValueProvider." );
        }
        parentSource = ds;
    }


    public CascadingSource getParentSource()
    {
        return parentSource;
    }


    @Override
    public NodeParser parseElement( XMLTag tag, String name, Attributes atts, Map<String, Object> parserData ) throws FatalParserException {
        // in parameter children, we parse the link to the parent here.
        Engine engine = (Engine)parserData.get( PromptField.PromptFieldMapConstants.CurrentEngine.name() );
        try {
            if( name.equals( "Reference" ) ) {
                // Only a Reference named "cascading parent" is handled here, and the parent is
                // looked up by ref name through the engine's renderer. If that lookup yields null,
                // setParent throws IllegalArgumentException, which is not caught here.
                String refname = atts.getValue( "name" );
                String refvalue = atts.getValue( "value" );
                if( "cascading parent".equals( refname ) ) {
                    PromptField parentField = (PromptField)engine.getRenderer().getFieldByRefName( false, refvalue );
                    setParent( parentField );
                    DynamicValueProvider parentValueProvider = parentField.getDefaultValueProvider();
                    // The parent source is set only if the parent's provider is a CascadingSource;
                    // otherwise it keeps its earlier value.
                    if( parentValueProvider instanceof CascadingSource ) {
                        setParentSource( (CascadingSource)parentValueProvider );
                    }
                    // Returns null without passing the tag on to the superclass.
                    return null;
                }
            }
        } catch ( ReportException ex ) {
        }
        // Other tags, and a Reference whose lookup threw ReportException, go to the superclass
        // parser.
        return super.parseElement( tag, name, atts, parserData );
    }
}
