package com.inet.report;

import com.inet.report.formula.ConstantFormula;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.util.Map;

import org.xml.sax.Attributes;

/**
 * ValueProvider that gets values from a field result set filtered on a parent report parameter field.
 * <br> 
 * 
 * @see DefaultValue
 */
public class CascadingValueProvider extends FieldValueProvider {
    
    /**
     * The parent parameter field.
     * 
     * @serial the parent parameter field.
     */
    private PromptField parent;

    /**
     * The source object used by the prompt field for the values.
     * @serial
     */
    private CascadingSource parentSource;
    
    /**
     * Creates a new CascadingValueProvider based on database fields for 
     * values and labels.
     * 
     * @param value - the field used for the values.
     * @param label - the field used for the labels - can be null.
     * @param sortMode - the sort mode. One of SORT_NONE, SORT_BY_VALUE, SORT_BY_LABEL 
     * @param parentSource the source object used by the prompt field for the values.
     * @param parent the parent parameter field.
     */
    public CascadingValueProvider( PromptField parent, CascadingSource parentSource, DatabaseField value, DatabaseField label, int sortMode) {
        super(value, label, sortMode);
        setParent(parent);
        setParentSource( parentSource );
        // the parent source must be based on the same table source
        if (parentSource instanceof FieldValueProvider && ((FieldValueProvider)parentSource).getValues().tableSource != value.tableSource) {
            throw new IllegalArgumentException("cannot have a parent based on a field from a different table source!");
        }
    }

    /**
     * Creates an empty CascadingValueProvider.
     */
    CascadingValueProvider() {
    }

    /**
     * Returns the parent prompt field.
     * 
     * @return the parent
     */
    public PromptField getParent() {
        return parent;
    }

    /**
     * Sets the parent prompt field.
     * 
     * @param parent the parent to set
     */
    public void setParent( PromptField parent ) {
        if(parent == null) {
            throw new IllegalArgumentException( "A cascading prompt must have a parent." );
        }
        this.parent = parent;
    }
    

    @Override
    public DefaultValue[] getDefaultValues() {
        return super.getDefaultValues();
    }
    
    /**
     * Returns the SQL statement for the values, filtered by the values of the parent prompts.
     * 
     * @return the SQL statement, or an empty string if an error occurs
     */
    @Override
    public String getSQL() {
        try{
            Database db = this.getValues().tableSource.getDatasource().getDatabase();
            
            StringBuffer whereClause = new StringBuffer("");
            // The filter covers this provider's parent and, through recursion, every further
            // cascading ancestor.
            this.appendWhereClause( db, whereClause, this.parentSource.getFieldRefName(), this.parent );
            
            return getSQL( whereClause.toString() );
        }catch( ReportException e ) {
            e.printStackTrace();
        }
        // On a value conversion error the stack trace is printed and an empty string returned.
        return "";
    }
    
    /**
     * Helper method to append 'WHERE/AND' and 'IN' clauses to the given StringBuffer.
     * Using recursion, therefore it is correctly appended in a top-down order to the original StringBuffer.
     * 
     * @param db the database used to format the values
     * @param whereClause the buffer to append to
     * @param parentFieldRefName the reference name of the parent field, can be null
     * @param parentPrompt the parent prompt field
     * @throws ReportException if the values cannot be converted
     */
    private void appendWhereClause(Database db, StringBuffer whereClause, String parentFieldRefName, PromptField parentPrompt) throws ReportException {
        // A null reference name adds no condition, but the recursion below still visits the
        // ancestors.
        if(parentFieldRefName != null ){
            if( whereClause.length() == 0) {
                // The first condition opens with WHERE, later ones with AND, e.g. a parent on A
                // with a value and a grandparent on B without one give "WHERE A IN (...) AND B IS
                // NULL ".
                whereClause.append("WHERE " + parentFieldRefName);
            }
            else {
                whereClause.append("AND " + parentFieldRefName);
            }
            Object parentVal = parentPrompt.getValue();
            // An unset parent value filters on IS NULL rather than an IN list.
            if (parentVal == null) {
                whereClause.append(" IS NULL ");
            } else {                    
                whereClause.append(" IN ");
                String values = ConstantFormula.valueToSql( parentVal, null , db );
                
                // special handling needed, when using Multiple List Prompts
                if(parentVal instanceof Object[]){
                    whereClause.append(values);
                } else {
                    whereClause.append('(');
                    whereClause.append(values);
                    whereClause.append(") ");
                }
            }
        }
        // recursive call on the last line of the method allows appending in the correct order
        DynamicValueProvider vp = parentPrompt.getDefaultValueProvider();
        // The chain ends at the first ancestor whose provider is not cascading.
        if(vp instanceof CascadingValueProvider) {
            appendWhereClause(db, whereClause, ((CascadingValueProvider)vp).getParentSource().getFieldRefName(), ((CascadingValueProvider)vp).getParent() );
        }        
    }

    /**
     * Set the the given {@link CascadingSource} as source for this {@link CascadingValueProvider}.
     * 
     * @param parentSource the new CascadingSource
     */
    public void setParentSource( CascadingSource parentSource ) {
        if( parentSource == null) {
            throw new IllegalArgumentException( "A cascading prompt must have a parent source, e.g. a FieldValueProvider." );
        }
        this.parentSource = parentSource;
    }
    
    /**
     * Get the CascadingSource of this {@link CascadingValueProvider}.
     * 
     * @return the current source
     */
    public CascadingSource getParentSource() {
        return parentSource;
    }

    @Override
    public NodeParser parseElement( ReportElementType type, String name, Attributes atts, Map<String, Object> currentAtts ) throws FatalParserException {
        // The engine comes from the parse attributes under the CurrentEngine key.
        Engine engine = (Engine) currentAtts.get( PromptField.ParseKey.CurrentEngine.name() );

        try {
            if( name.equals( "Reference" ) ) {
                String refType = atts.getValue( "name" );
                String refValue = atts.getValue( "value" );

                if( "cascading parent".equals( refType ) ) {
                    // The parent is resolved by name in the engine's current context.
                    PromptField parent = (PromptField)engine.getCurrentContext().findFieldByName( false, refValue, false, false );
                    setParent( parent );
                    DynamicValueProvider vp = parent.getDefaultValueProvider();
                    // The parent source is only replaced when the parent's provider is a
                    // CascadingSource; otherwise it stays unchanged.
                    if( vp instanceof CascadingSource ) {
                        setParentSource( (CascadingSource)vp );
                    }
                    // null marks the reference element as fully handled here.
                    return null;
                }
            }
        } catch( ReportException re ) {
            // parent not found: continue with the default parsing
        }

        return super.parseElement( type, name, atts, currentAtts );
    }
}
