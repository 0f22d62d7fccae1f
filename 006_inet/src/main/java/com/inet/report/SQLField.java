package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;

/**
 * A SQL field, that contains a SQL expression to retrieve a certain column from a query.
 *
 */
@PublicApi
public class SQLField extends Field implements ReferenceHolder, Validatable {

    private enum ElementName {

        Name,
        ShortName,
        Datasource

    }

    String sqlExpression = "";
    private Datasource datasource;
    private Validity validity;

    private ReferenceSet referenceSupport = new ReferenceSet( this );

    /**
     * Create a new SQLField.
     *
     * @param engine the engine
     */
    SQLField( AbstractReportEngine engine ) {
        // The field is bound to the first datasource. A null datasource is rejected by the other
        // constructor.
        this( engine, engine.getDatasourceContainer().getDatasource( 0 ) );
    }

    /**
     * Create a new SQLField.
     *
     * @param engine the engine
     * @param datasource datasource of Field
     */
    SQLField( AbstractReportEngine engine, Datasource datasource ) {
        if( datasource == null ) {
            throw new IllegalArgumentException( "Parameter 'datasource' is null" );
        }
        type = 17;
        this.engine = engine;
        this.datasource = datasource;
    }

    /**
     * Set the name of the field
     *
     * @param name the new name
     */
    @Override
    public void setName( String name ) throws ReportException {
        // Empty names are rejected with IllegalArgumentException, not ReportException.
        if( name == null || name.length() == 0 ) {
            // prevent empty names for SQL-Fields !
            throw new IllegalArgumentException( "The name of a SQL field can not be empty." );
        }
        // Setting the current name again is a no-op, so the duplicate check never rejects a field
        // for its own name.
        if( name.equals( this.name ) ) {
            return;
        }
        // Without an engine the name is not changed at all.
        if( engine == null ) {
            return;
        }
        // check for existence
        if( Fields.containsName( engine.fieldList, name ) ) {
            throw ParamErrors.createDuplicateNameException( "SQLField", name, null ); //$NON-NLS-1$
        }
        try {
            // A rename failure is turned into IllegalArgumentException. parseElement catches that
            // type to retry with a numbered name.
            rename( name );
        } catch( ReportException ex ) {
            throw new IllegalArgumentException( "Name not allowed", ex );
        }
    }

    /**
     * Get the SQL expression for this field.
     *
     * @return the SQL expression for this field.
     */
    public String getSQLExpression() {
        return sqlExpression;
    }

    /**
     * Set the SQL expression for this field
     *
     * @param formula the new SQL expression
     */
    public void setSQLExpression( String formula ) throws ReportException {
        // The finally block refreshes references and fires the change even if evaluation throws.
        try {
            sqlExpression = formula;
            evaluate();
        } finally {
            updateReferences();
            // formula fields referencing this field are set again
            ReferenceHolder[] referenceHolders = getReferenceHolders();
            for( int i = 0; i < referenceHolders.length; i++ ) {
                if( referenceHolders[i] instanceof FormulaField ) {
                    FormulaField referencingFormulaField = (FormulaField)referenceHolders[i];
                    // Setting a formula to its own text makes it be evaluated again against the
                    // new value type of this field.
                    referencingFormulaField.setFormula( referencingFormulaField.getFormula() );
                }
            }

            Fields.fireFieldChanged( engine, this, 3 );
        }
    }

    /**
     * Evaluate the formula and calculate the new validity for this field.
     */
    private void evaluate() {
        if( sqlExpression == null || sqlExpression.trim().isEmpty() ) {
            // A value type of -1 marks the type as unknown. parseText then evaluates the
            // expression.
            valueType = -1;
            validity = new Validity( Validity.States.ERROR, ReportExceptionFactory.createReportException( ReportErrorCode.EmptySQLField ) );
            return;
        }
        // The connection is closed after use. Without a connection the validity is UNKNOWN rather
        // than ERROR.
        try( Connection con = datasource.getConnection() ) {
            if( con == null ) {
                valueType = 11;
                validity = new Validity( Validity.States.UNKNOWN, null );
            } else {
                valueType = ((Database)datasource.getDataFactory()).determineValueType( engine.getDatasourceContainer(), datasource, sqlExpression, con );
                validity = new Validity( Validity.States.VALID, null );
            }
        } catch( Throwable e ) {
            if( BaseUtils.isWarning() ) {
                BaseUtils.warning( e.toString() );
            }
            valueType = -1;
            validity = new Validity( Validity.States.ERROR, e );
        }
    }

    /**
     * For parsing only.
     */
    void setSqlExpressionRaw( String expr ) {
        // No evaluation, no reference update and no change event.
        sqlExpression = expr;
    }

    @Override
    Field[] createArray( int length ) {
        return new SQLField[length];
    }

    /**
     * Change alias (table) name of SQL field
     *
     * @param oldAlias old alias name
     * @param newAlias new alias name
     */
    public void changeAliasName( String oldAlias, String newAlias ) {
        try {
            int posStart = 0;
            String s = sqlExpression;
            // Delimiters are returned as tokens, so posStart stays the exact offset in s. The
            // alias match ignores case and needs a following '.'. Example: "a.x + A.y" with "a" to
            // "b" gives "b.x + b.y".
            StringTokenizer st = new StringTokenizer( s, "\"'{() \n;./}", true ); //$NON-NLS-1$
            while( st.hasMoreTokens() ) {
                String token = st.nextToken().toUpperCase();
                int k = token.length();
                if( token.equals( oldAlias.toUpperCase() ) && posStart + k < s.length() && s.charAt( posStart + k ) == '.' ) {
                    s = s.substring( 0, posStart ) + newAlias + s.substring( posStart + k, s.length() );
                    k = newAlias.length();
                }
                // position in the changed expression
                posStart += k;
            }
            sqlExpression = s;
        } catch( Exception localException ) {
            BaseUtils.warning( localException );
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void writeContent( PrintWriter pw, int indentLevel ) {
        String indent = BaseUtils.getIndent( indentLevel );
        StringBuilder out = new StringBuilder();
        out.append( indent + XmlWriteUtil.escape( sqlExpression ) + "\n" ); //$NON-NLS-1$
        // The datasource is stored by its configuration name. parseElement looks it up by that
        // same name.
        XmlWriteUtil.appendElement( out, indentLevel, ElementName.Datasource.name(), datasource.getDataSourceConfigurationName() );
        if( out.length() > 0 ) {
            pw.print( out );
        }
    }

    /**
     * Add a reference.
     *
     * @param referencedObject Reference
     */
    @Override
    public final void addReferencedObject( ReferencedObject referencedObject ) {
        referenceSupport.addReferencedObject( referencedObject );
    }

    /**
     * Returns an array of ReferencedObjects.
     *
     * @return an array of ReferencedObjects
     */
    @Override
    public final ReferencedObject[] getReferencedObjects() {
        return referenceSupport.getReferencedObjects();
    }

    /**
     * Gets the number of real referenced objects.
     *
     * @return the number of real referenced objects
     */
    @Override
    public final int getRealReferencedObjectCount() {
        return referenceSupport.getRealReferencedObjectCount();
    }

    /**
     * Gets the number of referenced objects.
     *
     * @return the number of referenced objects
     */
    @Override
    public final int getReferencedObjectCount() {
        return referenceSupport.getReferencedObjectCount();
    }

    /**
     * Remove a reference.
     *
     * @param referencedObject Reference
     * @see ReferencedObject
     */
    @Override
    public final void removeReferencedObject( ReferencedObject referencedObject ) {
        referenceSupport.removeReferencedObject( referencedObject );
    }

    /**
     * Set the references.
     */
    @Override
    public final void setReferences() {
        PromptField[] promptFields = engine.getPromptFields();
        if( promptFields != null ) {
            for( int i = 0; i < promptFields.length; i++ ) {
                String name = promptFields[i].getPlaceholderName();
                int p = -1;
                // addReferenceHolder is called once for each occurrence of the placeholder.
                while( (p = sqlExpression.indexOf( name, p + 1 )) != -1 ) {
                    promptFields[i].addReferenceHolder( this );
                }
            }
        }
    }

    @Override
    public final void resetReferences() {
        referenceSupport.resetReferences();

        PromptField[] promptFields = engine.getPromptFields();
        if( promptFields != null ) {
            for( int i = 0; i < promptFields.length; i++ ) {
                String name = "{?" + promptFields[i].name + '}';
                int p = -1;
                while( (p = sqlExpression.indexOf( name, p + 1 )) != -1 ) {
                    promptFields[i].removeReferenceHolder( this );
                }
            }
        }
    }

    /**
     * Update the references.
     */
    private final void updateReferences() {
        resetReferences();
        setReferences();
    }

    /** Required by the interface ReferenceHolder. */
    @Override
    public boolean isUsed() {
        return super.isUsed();
    }

    /** {@inheritDoc} */
    @Override
    public NodeParser parseElement( XMLTag group, String curTag, Attributes attrs, Map<String, Object> userData )
            throws FatalParserException {
        try {
            String value = attrs.getValue( "value" ); //$NON-NLS-1$
            switch( SQLField.ElementName.valueOf( curTag ) ) {
                case Name:
                    try {
                        setName( value );
                    } catch( IllegalArgumentException ex ) {
                        // name not allowed, try a name with a number suffix
                        BaseUtils.printStackTrace( ex );
                        // Tries "name (1)" up to "name (9999)". If none is accepted, a nanoTime
                        // suffix is the last attempt.
                        for( int i = 1; i < 10000; i++ ) {
                            try {
                                setName( value + " (" + i + ')' );
                                break;
                            } catch( IllegalArgumentException exNew ) {
                                continue;
                            }
                        }
                        if( getName() == null ) {
                            setName( value + " " + System.nanoTime() );
                        }
                    }
                    break;

                case Datasource:
                {
                    // An unknown datasource name keeps the current datasource.
                    Datasource d = engine.getDatasourceContainer().getDatasource( value );
                    if( d != null ) {
                        datasource = d;
                    }
                    break;
                }
                default:
                    break;
            }
            return null;
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
            // Any failure hands the tag on to the parsing of the base Field.
            return super.parseElement( group, curTag, attrs, userData );
        }
    }

    /**
     * Part of the parsing and sets the value of the field, depending on <code>valueType</code>.
     * If <code>valueType == -1</code> (unknown) the SQL-expression will be evaluated. Otherwise
     * the SQL-expression is only set and not evaluated.
     */
    @Override
    public void parseText( String text, Map<String, Object> userData ) {
        try {
	        // Only an unknown type is evaluated with a connection. A known type just stores the
	        // text.
	        if (valueType == -1) {
	        	setSQLExpression( text );
	        } else {
	        	setSqlExpressionRaw( text );
	        }
        } catch( ReportException e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    @Override
    public Field duplicate( String newName ) {
        try {
            return engine.getFields().addSQLField( newName, valueType, getSQLExpression(), datasource );
        } catch( ReportException e ) {
            throw new IllegalArgumentException( "could not duplicate SQL field " + newName, e );
        }
    }

    /**
     * Return the datasource for this field.
     *
     * @return the datasource of this SQLField object.
     */
    public Datasource getDatasource() {
        return datasource;
    }

    @Override
    public Validity validate() {
        // Evaluation runs lazily on the first validate, then the result is reused.
        if( validity == null ) {
            evaluate();
        }
        return validity;
    }

    /**
     * Get the actual value for this field.
     */
    @Override
    Object getValue() throws ReportException {
        DataResult dataResult = engine.getDataResult();
        // Without data the expression itself stands in for the value, e.g. "(price*2)".
        if( dataResult.getData() == null ) { // no data available
            return '(' + sqlExpression + ')';
        }
        int ip = getColumnIndex();
        // A negative index means it is not resolved yet. It is looked up once and then kept.
        if( ip < 0 ) {
            setColumnIndex( dataResult.findColumnIndex( this ) );
            ip = getColumnIndex();
        }
        return dataResult.getObject( ip );
    }
}
