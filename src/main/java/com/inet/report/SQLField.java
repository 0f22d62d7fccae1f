package com.inet.report;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;

/**
 * This class represents the definition of an SQL field.
 *
 */
public class SQLField extends Field implements ReferenceHolder,
    Validatable {

    private static final long serialVersionUID = -438932088678535237L;

    // the SQL expression
    String expression = "";

    private Datasource datasource;

    private Validity validity;

    private DefaultReferenceHolder defaultHolder = new DefaultReferenceHolder(this);

    SQLField( RendererBase report ) {
        // Binds the field to the report's first data source; the other constructor rejects null.
        this(report, report.getDbTables().getDatasource(0));
    }

    SQLField( RendererBase report, Datasource datasource ) {
        if(datasource == null) {
            throw new IllegalArgumentException("Parameter 'datasource' is null");
        }
        type = 17;
        renderer = report;
        this.datasource = datasource;
    }

    /**
     * Sets the name of this SQL field.
     * You can't use a field name which is already in use.
     *
     * @param name the new name, not <code>null</code> or empty
     */
    @Override
    public void setName( String name ) throws ReportException {
        if(name==null || name.length()==0) {
            throw new IllegalArgumentException("The name of a sql field cannnot be empty.");
        }
        // Setting the current name returns early, before the duplicate check runs.
        if(name.equals(this.name)) {
            return;
        }
        // Without a renderer the name is left unchanged and no error is raised.
        if(renderer == null) {
            return;
        }
        if( Fields.checkNameExists(renderer.sqlFields, name) ) {
            throw ExceptionFactory.createNameAlreadyExistsException( "SQLField", name, null );
        }
        try {
            // A rejected rename becomes IllegalArgumentException, which parseElement catches to
            // retry with numbered names.
            rename(name);
        } catch(ReportException ex) {
            throw new IllegalArgumentException("Name not allowed", ex);
        }
    }

    /**
     * Gets the sql expression of this field.
     * 
     * @return the sql expression
     */
    public String getSQLExpression() {
        return expression;
    }

    /**
     * Sets the sql expression for this field.
     *
     * @param expr the SQL expression
     */
    public void setSQLExpression( String expr ) throws ReportException {
        resetReferences();
        try {
            // The expression is stored before validation, so the refresh in finally sees the new
            // text even if doConnect fails.
            expression = expr;
            doConnect();
        } finally {
            setReferences();
            ReferenceHolder[] referenceHolders = getReferenceHolders();
            for( int i=0; i < referenceHolders.length; i++ ) {
                // Each referencing formula is set again to its own text so it is processed against
                // the changed expression.
                if( referenceHolders[i] instanceof FormulaField ) {
                    ((FormulaField)referenceHolders[i]).setFormula( ((FormulaField)referenceHolders[i]).getFormula() );
                }
            }
            Fields.initiateRefreshEvent(renderer, this, 3);
        }
    }

    /**
     * Determines the value type and the validity of the SQL expression with the help of the database.
     * An empty expression is marked as error. If no connection can be obtained, the validity stays unknown.
     */
    private void doConnect() {
        if( expression != null && !expression.trim().isEmpty() ) {
            Connection conn = null;
            try {
                // A failed connection lookup is treated like no connection: type 11 with UNKNOWN
                // validity.
                conn = datasource.getConnection();
            } catch( ReportException ex ) {
                // ignore but the connection is needed for validation
            }
            if(conn == null) {
                valueType = 11;
                validity = new Validity( Validity.States.UNKNOWN, null );
            } else {
                Database database = datasource.getDatabase();
                try {
                    //get the type of the sql expression
                    valueType = database.getSqlExpressionType( renderer.getDbTables(), datasource, expression, conn );
                    validity = new Validity( Validity.States.VALID, null );
                } catch(Throwable e) {
                    // After a failed type lookup the connection is closed, and errors from closing
                    // are ignored.
                    try {
                        conn.close();
                    } catch(Throwable t) {
                        //what else can we do
                    }

                    if(BaseUtils.isWarning()) {
                        BaseUtils.warning(e.toString());
                    }

                    // -1 marks an invalid expression; parseText uses it to decide whether to
                    // validate.
                    valueType = -1;
                    validity = new Validity( Validity.States.ERROR, e );
                }
            }
        } else {
            valueType = -1;
            validity = new Validity( Validity.States.ERROR, ReportExceptionFactory.createReportException(ErrorCode.EmptySQLField));
        }
    }

    /**
     * Sets the SQL expression without checking it against the database.
     *
     * @param sql the SQL expression.
     */
    /*package*/void setSQLExpressionWithoutChecking( String sql ) {
        // Leaves valueType and validity untouched.
        this.expression = sql;
    }

    /**
     * Create an array of new SQLFields.
     *
     * @param length the array length
     * @return Field[] the array.
     */
    @Override
    Field[] newFields( int length ) {
        return new SQLField[ length ];
    }

    /**
     * Change an alias name in the SQL expression.
     *
     * @param oldAlias the old alias name.
     * @param newAlias the new alias name.
     */
    public void changeAliasName( final String oldAlias, final String newAlias ) {
        try {
            String sParagraph = expression;
            int iPos = 0, iLen;
            String sKeywords = "";
            String sSeparators = "\"'{() \n;./}";

            // Delimiters are returned as tokens, so iPos, the running sum of token lengths, stays
            // aligned with sParagraph as it is rewritten.
            StringTokenizer stk = new StringTokenizer( sParagraph, sSeparators, true );
            while( stk.hasMoreTokens() ) {
                sKeywords = stk.nextToken();
                sKeywords = sKeywords.toUpperCase();
                iLen = sKeywords.length();
                // Matching ignores case and replaces only when a dot follows. Example: alias t to
                // orders turns "T.id = t2.id" into "orders.id = t2.id"; "t2" does not match.
                if( sKeywords.equals( oldAlias.toUpperCase() ) ) {
                    // Bounds check: an alias at the very end of the text has no following dot.
                    if( iPos + iLen < sParagraph.length() && sParagraph.charAt( iPos + iLen ) == '.' ) {
                        sParagraph = sParagraph.substring( 0, iPos ) + newAlias
                            + sParagraph.substring( iPos + iLen, sParagraph.length() );
                        iLen = newAlias.length();
                    }
                }
                iPos = iPos + iLen;
            }
            expression = sParagraph;
        } catch( Exception e ) {
            BaseUtils.warning( e );
        }
    }

    private enum SQLFieldAttributes {

        /**
         * Name of the single instance
         */
        Name,
        /**
         * short name, not used by the server
         */
        ShortName,
        /**
         * Name of the data source
         */
        Datasource
    }

    /**
     * Prints an XMLTag for the SQL Field
     *
     * @param pw printwriter object
     * @param detail the indent depth
     */
    @Override
    protected void saveFieldXML2( PrintWriter pw, int detail ) {
        String indent = BaseUtils.getIndent( detail );
        StringBuilder value = new StringBuilder();
        // The expression is written as text content and the data source as an attribute, so value
        // is never empty here.
        value.append( indent + CoderXML.printTextData( expression ) + '\n' );
        CoderXML.printAttributeXML2( value, detail, SQLFieldAttributes.Datasource.name(),
                        datasource.getDataSourceConfigurationName() );
        if( value.length() > 0 ) {
            pw.print( value );
        }
    }

    @Override
    public final void addReferencedObject( ReferencedObject ref ){
        defaultHolder.addReferencedObject(ref);
    }
    @Override
    public final ReferencedObject[] getReferencedObjects(){
        return defaultHolder.getReferencedObjects();
    }
    @Override
    public final int getRealReferencedObjectCount(){
        return defaultHolder.getRealReferencedObjectCount();
    }
    @Override
    public final int getReferencedObjectCount(){
        return defaultHolder.getReferencedObjectCount();
    }
    @Override
    public final void removeReferencedObject( ReferencedObject ref ){
        defaultHolder.removeReferencedObject(ref);
    }

    @Override
    public final void setReferences() {
        PromptField[] prompts = renderer.getPrompts();
        if(prompts != null){
            for(int k=0; k < prompts.length; k++){
                String parameterName = prompts[k].getPlaceholderName();
                int p1=-1;
                // addReferenceHolder is called once for each occurrence of the placeholder in the
                // expression.
                while((p1=expression.indexOf(parameterName, p1+1)) != -1){
                    prompts[k].addReferenceHolder(this);
                }
            }
        }
    }
    @Override
    public final void resetReferences() {
        defaultHolder.resetReferences();
        PromptField[] prompts = renderer.getPrompts();
        if(prompts != null){
            for(int k=0; k < prompts.length; k++){
                String parameterName = "{?" + prompts[k].name + '}';
                int p1=-1;
                // removeReferenceHolder is called once for each occurrence of "{?name}".
                while((p1=expression.indexOf(parameterName, p1+1)) != -1){
                    prompts[k].removeReferenceHolder(this);
                }
            }
        }
    }

    @Override
    public boolean isUsed() {
        return super.isUsed();
    }

    @Override
    public NodeParser parseElement( XMLTag tag, String name, Attributes attributes, Map<String, Object> parsedElements )
                    throws FatalParserException {
        try {
            String val = attributes.getValue( "value" );
            switch( SQLFieldAttributes.valueOf( name ) ) {
                case ShortName :
                    break;
                case Name :
                    try {
                        setName( val );
                    } catch( IllegalArgumentException ilae ) {
                        BaseUtils.printStackTrace( ilae );
                        // name already exists. add number name
                        int attributeCount = 1;
                        while( attributeCount < 10000 ) {
                            try {
                                setName( val + " (" + attributeCount + ")" );
                            } catch( IllegalArgumentException e ) {
                                attributeCount++;
                                continue;
                            }
                            break;
                        }
                        // name has a number behind it, or is completely null
                        if( getName() == null ) {
                            // Last fallback; a failure here reaches the outer catch and is handed
                            // to Field.parseElement.
                            setName( val + ' ' + System.nanoTime() );
                        }
                    }
                    break;
                case Datasource :
                    // An unknown data source name keeps the current data source.
                    Datasource ds = renderer.getDbTables().getDatasource(val);
                    if(ds != null) {
                        datasource = ds;
                    }
                    break;
            }
        } catch( Exception exc ) {
            // This includes names outside SQLFieldAttributes, for which Enum.valueOf throws, so
            // those attributes reach Field.parseElement.
            BaseUtils.printStackTrace( exc );
            return super.parseElement( tag, name, attributes, parsedElements );
        }
        return null;
    }

    @Override
    public void parseText( String text, Map<String, Object> parsedElements ) {
        try {
            // Only a type of -1 triggers a database check while parsing; other types keep the text
            // unchecked.
            if(valueType == -1) {
                setSQLExpression( text );
            } else {
                setSQLExpressionWithoutChecking( text );
            }
        } catch( ReportException e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    @Override
    public Field duplicate(String clonedName) {
        try {
            // The copy is registered through addSQLField with the same type, expression and data
            // source.
            return renderer.getFields().addSQLField(clonedName, valueType, getSQLExpression(), datasource);
        } catch(ReportException ex) {
            throw new IllegalArgumentException("could not duplicate SQL field " + clonedName, ex);
        }
    }
    
    /**
     * Gets the datasource.
     * @return the datasource.
     */
    public Datasource getDatasource() {
        return datasource;
    }

    @Override
    public Validity validate() {
        // Validation connects lazily on first use and is cached until setSQLExpression runs
        // doConnect again.
        if(validity==null) {
            doConnect();
        }
        return validity;
    }

    @Override
    Object getValue() throws ReportException {
        ReportDataHandler dataProvider = renderer.getDataProvider();
        if(dataProvider.getRowSource()==null) {
            // without row data the expression itself is returned in parentheses
            return '(' + expression + ')';
        }
        int i = getNameIdx();
        // A negative index means the column is not resolved yet; it is resolved once and cached
        // with setNameIdx.
        if(i<0) {
            // optimize retrieving the current column / dynamic value for the column
            int idx = dataProvider.getColumnIdx(this);
            setNameIdx(idx);
            i = getNameIdx();
        }
        return dataProvider.getObject(i);
    }

}
