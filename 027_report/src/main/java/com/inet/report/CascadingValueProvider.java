package com.inet.report;

import com.inet.report.formula.FormulaValue;

/**
 * An enhanced FieldValueProvider that obeys its SQL-String to the values of another ValueProvider.
 */
public class CascadingValueProvider extends FieldValueProvider {
    private PromptField        parent;
    private CascadingSource parentSource;


    /**
     * Defines known values, but restricting its results to the currently selected value(s) of the given parent.
     */
    public CascadingValueProvider(PromptField parent, CascadingSource parentSource, DatabaseField values, DatabaseField description, int order) {
        super(values, description, order);
        // The setters run after super, so a null parent or parent source is rejected with
        // IllegalArgumentException before the table source check reads it.
        setParent(parent);
        setParentSource(parentSource);
        // check source of parent and child
        if( parentSource instanceof FieldValueProvider && ((FieldValueProvider)parentSource).getValues().tableSource!=values.tableSource ) {
           throw new IllegalArgumentException("cannot have a parent based on a field from a different table source!"); // NO_UI_STRING
        }
    }

    /**
     * Returns the PromptField this CascadingValueProvider depends from.
     */
    public PromptField getParent() {
        return parent;
    }

    /**
     * Setting a new parent, not allowing null values!
     */
    public void setParent(PromptField parent) {
        if( parent==null ) throw new IllegalArgumentException("A cascading prompt must have a parent."); // NO_UI_STRING
        this.parent = parent;
    }

    /**
     * {@inheritDoc}
     *
     * <P>Will restrict the resulting defaults to the current value of the prompt's parent.
     */
    public DefaultValue[] getDefaultValues() {
        // With no parent value selected, the child offers no defaults and runs no query.
        if( parent.getValue()==null ) return new DefaultValue[0];
        return super.getDefaultValues();
    }

    /**
     * {@inheritDoc}{@link #getValues()}
     *
     * <P>Implicitly returns the SQL that will gather all values of the selected field(s) from the database.
     * It will add the WHERE clause of the parent ValueProvider before returning the generated SQL, allowing
     * the parent to reduce the values might be reported by this ValueProvider.
     */
    public String getSQL() {
        try {
            // looking for the database
            TableSource table = this.values.tableSource;
            Datasource dsource = table.getDatasource();
            Database   db      = dsource.getDatabase();
            StringBuffer sb = new StringBuffer("WHERE ");
            // For a single parent value 5 this gives "WHERE <ref> IN (5)". An array literal is
            // appended as returned, with no extra parentheses.
            sb.append(parentSource.getFieldRefName());
            Object          parentValue = parent.getValue();
            sb.append(" IN ");
            String exp = FormulaValue.toSqlLiteral(parentValue,null,db);
            if( parentValue instanceof Object[] ) {
                sb.append(exp);
            } else {
                sb.append('(').append(exp).append(')');
            }
            // let others modify the sql...
            return buildSql( sb.toString() );
        } catch(ReportException ex) {
            // On a ReportException callers get an empty string, never null.
            ex.printStackTrace();
            return "";//$NON-NLS-1$
        }
    }

    public void setParentSource(CascadingSource parentSource) {
        if( parentSource==null ) throw new IllegalArgumentException("A cascading prompt must have a parent source, e.g. a FieldValueProvider."); // NO_UI_STRING
        this.parentSource = parentSource;
    }

    public CascadingSource getParentSource() {
        return parentSource;
    }
}
