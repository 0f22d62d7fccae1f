package com.inet.report;

import com.inet.lib.list.StringIntMap;
import com.inet.lib.list.StringList;
import com.inet.report.formula.LocalVariableTable;
import com.inet.report.formula.VariableDeclaration;
import com.inet.report.formula.userfunctions.UserFunction;
import com.inet.report.formula.userfunctions.UserFunctionDefinition;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.ElementList;
import com.inet.report.list.FieldList;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.event.EventListenerList;

import org.xml.sax.Attributes;

/**
 * The user accessible part for working with the fields of a report. A field is for example a database field. Every
 * field instance is of the {@link Field} class or one of the subclasses.
 */
public class Fields implements Serializable
{
    private static final long serialVersionUID = -8507973633084688179L;

    private ReportRenderer reportData;

    /**
     * Transient, so after deserialization the list is null and listeners must be added again. The
     * null checks in addListener, removeListener and notifyListeners cover that state.
     */
    private transient EventListenerList refreshListeners;

    static final int DB_FIELDS = 142, FM_FIELDS = 143, SQL_FIELDS = 144, PROMPT_FIELDS = 145,
            GN_FIELDS = 146, SUM_FIELDS = 147, SORT_FIELDS = 148;

    static final String DB_FIELDS_SYMBOL = "DatabaseFields",
            FM_FIELDS_SYMBOL = "FormulaFields",
            SQL_FIELDS_SYMBOL = "SQLFields",
            PROMPT_FIELDS_SYMBOL = "PromptFields",
            GN_FIELDS_SYMBOL = "GroupNameFields",
            SUM_FIELDS_SYMBOL = "SummaryFields",
            SORT_FIELDS_SYMBOL = "SortFields", USER_FUNCTIONS_SYMBOL = "UserFunctions";

    ElementList lineElements;

    // group fields which are connected to their groups by initialize()
    FieldList groupFields = null;

    /**
     * Maps the XML element names of the field lists to the ids declared above.
     */
    static void addFieldSymbols( StringIntMap symbols )
    {
        symbols.put( DB_FIELDS_SYMBOL, DB_FIELDS );
        symbols.put( FM_FIELDS_SYMBOL, FM_FIELDS );
        symbols.put( SQL_FIELDS_SYMBOL, SQL_FIELDS );
        symbols.put( PROMPT_FIELDS_SYMBOL, PROMPT_FIELDS );
        symbols.put( GN_FIELDS_SYMBOL, GN_FIELDS );
        symbols.put( SUM_FIELDS_SYMBOL, SUM_FIELDS );
        symbols.put( SORT_FIELDS_SYMBOL, SORT_FIELDS );
    }

    Fields( ReportRenderer reportData )
    {
        this.reportData = reportData;
    }

    /**
     * Get a {@link DatabaseField} with a specified index.
     * 
     * @param index the zero based index
     * @return the {@link DatabaseField}
     * @throws ReportException
     */
    public DatabaseField getDatabaseField( int index ) throws ReportException
    {
        reportData.getEngine().ensureReady();

        checkDatabaseIndex( index, reportData.getDataList() );

        return reportData.getDataList().getField( index );
    }

    /**
     * Return the number of available database fields.
     * 
     * @return the number of fields
     */
    public int getDatabaseFieldsCount()
    {
        if( reportData.getDataList() != null )
        {
            return reportData.getDataList().size();
        }
        return 0;
    }

    /**
     * Delete the database field with the given index by removing its column from the table source.
     * 
     * @param index the zero based index of the field
     * @throws ReportException if the field can't be deleted
     */
    public void removeDatabaseField( int index ) throws ReportException
    {
        reportData.getEngine().ensureReady();

        // Without a data list there is nothing to remove and no error is raised.
        if( reportData.getDataList() == null )
            return;

        checkDatabaseIndex( index, reportData.getDataList() );

        // A database field is deleted by removing its column from its table source by short name,
        // not by changing an array here.
        removeDatabaseFieldAt( reportData.getDataList(), index );
    }

    /**
     * Return the database field with a specified name.
     * 
     * @param name name of the field
     * @return the field with the name or null if it doesn't exist
     */
    public DatabaseField getDatabaseField( String name )
    {
        if( reportData.getDataList() == null )
            return null;

        return reportData.getDataList().getFieldByName( name );
    }

    /**
     * Return a formula field with a specified name.
     * 
     * @param name name of the field
     * @return a instance of the field with the name or null if it doesn't exist.
     */
    public FormulaField getFormulaField( String name )
    {
        if( reportData.formulaFields == null )
            return null;
        for( int i = 0; i < reportData.formulaFields.length; i++ )
        {
            FormulaField ff = reportData.formulaFields[i];
            // The search stops at the first null entry; fields after a null slot are never found.
            // The same rule holds for the other name lookups below.
            if( ff == null )
                return null;
            if( ff.name.equalsIgnoreCase( name ) )
                return ff;
        }
        return null;
    }

    /**
     * Return a summary field with a specified name.
     * 
     * @param name name of the field
     * @return a instance of the field with the name or null if it doesn't exist.
     */
    public SummaryField getSummaryField( String name )
    {
        if( reportData.summaryFields == null )
            return null;
        for( int i = 0; i < reportData.summaryFields.length; i++ )
        {
            SummaryField sf = reportData.summaryFields[i];
            if( sf == null )
                return null;
            if( sf.name.equalsIgnoreCase( name ) )
                return sf;
        }
        return null;
    }

    /**
     * Return a group field with a specified name.
     * 
     * @param name name of the field
     * @return a instance of the field with the name or null if it doesn't exist.
     */
    public GroupField getGroupNameField( String name )
    {
        if( reportData.groupFields == null )
            return null;
        for( int i = 0; i < reportData.groupFields.length; i++ )
        {
            GroupField gf = reportData.groupFields[i];
            if( gf == null )
                return null;
            // An exception from one group field's name is logged and the search goes on with the
            // next field.
            try
            {
                String s = gf.getName();
                if( s == null || !s.equalsIgnoreCase( name ) )
                    continue;
                return gf;
            }
            catch( Exception e )
            {
                if( BaseUtils.isDebug() )
                    BaseUtils.debug( "problems checking group name in Fields.getGroupNameField..." );
                BaseUtils.printStackTrace( e );
            }
        }
        return null;
    }

    /**
     * Return the prompt field with a specified name.
     * 
     * @param name name of the field
     * @return a instance of the field with the name or null if it doesn't exist.
     */
    public PromptField getPromptField( String name )
    {
        if( reportData.getPromptFields() == null )
            return null;
        for( int i = 0; i < reportData.getPromptFields().length; i++ )
        {
            PromptField pf = reportData.getPromptFields()[i];
            if( pf == null )
                return null;
            if( pf.name.equalsIgnoreCase( name ) )
                return pf;
        }
        return null;
    }

    /**
     * Return the SQLExpression with a specified name.
     * 
     * @param name name of the field
     * @return a instance of the field with the name or null if it doesn't exist.
     */
    public SQLField getSQLExpressionField( String name )
    {
        if( reportData.sqlFields == null )
            return null;
        for( int i = 0; i < reportData.sqlFields.length; i++ )
        {
            SQLField sf = reportData.sqlFields[i];
            if( sf == null )
                return null;
            if( sf.name.equalsIgnoreCase( name ) )
                return sf;
        }
        return null;
    }

    /**
     * Return the formula field with a specified zero based index.
     * 
     * @param index zero based index of the field
     * @return the formula field.
     * @throws ReportException if the field was not found
     */
    public FormulaField getFormulaField( int index ) throws ReportException
    {
        reportData.getEngine().ensureReady();
        checkIndex( index, reportData.formulaFields );
        return reportData.formulaFields[index];
    }

    /**
     * Return the number of available formula fields.
     * 
     * @return the number of formula fields
     */
    public int getFormulaFieldsCount()
    {
        if( reportData.formulaFields != null )
            return reportData.formulaFields.length;
        return 0;
    }

    /**
     * Add a new formulaField to the report.
     * 
     * @param name the internal not localized name
     * @param formula the formula of the field
     * @param formulaType one of the possible formula field types.
     * @return the new FormulaField
     */
    public FormulaField addFormulaField( String name, String formula, int formulaType )
    {
        // A name is required only for type 0. Only types 0 and 3 are accepted.
        if( formulaType == 0 && ( name == null || name.trim().length() == 0 ) )
            throw new IllegalArgumentException( LocalizedMessages.getMsg( ErrorCode.EmptyFieldNameForbidden.name() ) );
        if( formulaType != 0 && formulaType != 3 )
            throw new IllegalArgumentException( "Illegal type of formula: " + formulaType );

        FormulaField newField = new FormulaField( reportData );
        newField.setFormulaType( formulaType );
        if( name != null )
            newField.setName( name.trim() );

        newField.setFormula( formula );
        newField.valueType = -1;

        // Type 3 formulas are not stored in the formula array, but they are still announced to
        // listeners and returned.
        if( formulaType != 3 )
            reportData.formulaFields = (FormulaField[])appendField( reportData.formulaFields, newField );

        notifyListeners( newField, 0 );

        // References are resolved again after the append, so existing formulas that use the new
        // name can see it.
        updateFormulaReferences( newField );

        return newField;
    }

    private void updateFormulaReferences( FormulaField ignore )
    {
        if( !referenceTracking )
            return;

        if( reportData.formulaFields != null )
        {
            for( FormulaField field : reportData.formulaFields )
            {
                // Only other formulas whose valueType is still -1, as addFormulaField sets it, are
                // resolved again. The field passed as ignore is skipped.
                if( field != null && field != ignore && field.getFormulaTree() != null && field.valueType == -1 )
                {
                    int oldRefCount = field.getReferenceHolderCount();
                    int oldObjCount = field.getReferencedObjectCount();

                    field.resetReferences();
                    field.setReferences();

                    // A change event (type 2) is sent only when the number of holders or of
                    // referenced objects has changed.
                    if( oldRefCount != field.getReferenceHolderCount() || oldObjCount != field.getReferencedObjectCount() )
                        notifyListeners( field, 2 );
                }
            }
        }
    }

    /**
     * Remove a formula field.
     * 
     * @param index the zero based index
     * @throws ReportException if the field couldn't be removed.
     */
    public void removeFormulaField( int index ) throws ReportException
    {
        reportData.getEngine().ensureReady();
        if( reportData.formulaFields == null )
            return;
        checkIndex( index, reportData.formulaFields );
        FormulaField fField = reportData.formulaFields[index];
        reportData.formulaFields = (FormulaField[])removeFieldAt( reportData.formulaFields, index );
        notifyListeners( fField, 1 );
        // The removed formula is taken out of all three symbol tables. A variable declaration
        // whose list of formulas becomes empty is dropped as well.
        if( reportData.formulaSymbols != null )
        {
            removeFieldFromMap( reportData.formulaSymbols.getFirstTable(), fField );
            removeFieldFromMap( reportData.formulaSymbols.getSecondTable(), fField );
            removeFieldFromMap( reportData.formulaSymbols.getThirdTable(), fField );
        }
    }

    private void removeFieldFromMap( LocalVariableTable map, FormulaField fField )
    {
        // Removing through the iterator avoids a ConcurrentModificationException while the map is
        // walked.
        Iterator<VariableDeclaration> iterator = map.values().iterator();
        while( iterator.hasNext() )
        {
            VariableDeclaration symbol = iterator.next();
            ArrayList<FormulaField> list = symbol.getFormulaFields();
            list.remove( fField );
            if( list.size() == 0 )
                iterator.remove();
        }
    }

    /**
     * Returns the prompt field with a specified zero based index.
     * 
     * @param index zero based index
     * @return the field.
     * @throws ReportException
     */
    public PromptField getPromptField( int index ) throws ReportException
    {
        reportData.getEngine().ensureReady();
        checkIndex( index, reportData.getPromptFields() );
        return reportData.getPromptFields()[index];
    }

    /**
     * Return the number of available prompt fields.
     * 
     * @return current number of prompt fields
     */
    public int getPromptFieldsCount()
    {
        if( reportData.getPromptFields() != null )
            return reportData.getPromptFields().length;
        return 0;
    }

    /**
     * Move the {@link PromptField} at position <code>fromIndex</code> to the position <code>toIndex</code>.
     * 
     * @param fromIndex the first index
     * @param toIndex the second index
     * @throws ReportException the <code>fromIndex</code> or the <code>toIndex</code> are outside the range
     */
    public void movePromptField( int fromIndex, int toIndex ) throws ReportException
    {
        if( fromIndex == toIndex )
            return;
        reportData.getEngine().ensureReady();

        PromptField[] fields = reportData.getPromptFields();
        checkIndex( fromIndex, fields );
        checkIndex( toIndex, fields );

        PromptField temp = fields[fromIndex];
        // Shifts the elements between the two positions by one slot, in place, on the array that
        // getPromptFields returns; the moved field then fills toIndex. Moving from 1 to 4 copies
        // slots 2..4 down to 1..3 and puts the field in slot 4. Moving from 4 to 1 copies slots
        // 1..3 up to 2..4 and puts the field in slot 1. In both directions the length is |from -
        // to| = 3.
        System.arraycopy( fields, Math.min( fromIndex + 1, toIndex ), fields, Math.min( fromIndex, toIndex + 1 ),
                Math.abs( fromIndex - toIndex ) );
        fields[toIndex] = temp;

        notifyListeners( temp, 3 );
    }

    /**
     * Add a new prompt field to the report.
     * 
     * @param name the name of the field
     * @param promptText description which will be displayed to the user
     * @param valueType type of the value
     * @return the new PromptField
     * @throws ReportException if the name is already used or the valueType is wrong
     */
    public PromptField addPromptField( String name, String promptText, int valueType ) throws ReportException
    {
        PromptField pField = new PromptField( reportData );
        pField.setName( name.trim() );
        pField.promptText = promptText;
        if( valueType != 15 && ( valueType < 6 || valueType > 11 ) && valueType != 14 )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.wrongPromptType, new Object[0] );
        }
        pField.valueType = valueType;
        reportData.setPromptFields( (PromptField[])appendField( reportData.getPromptFields(), pField ) );

        updateFormulaReferences( null );

        notifyListeners( pField, 0 );

        return pField;
    }

    /**
     * Remove a prompt field with the zero based index. So you need a good knowledge about all fields used by the report
     * before you can call this method, e.g. fields could be used in a formula or a group field and have to be removed
     * there before.
     * 
     * @param index the zero based index
     * @throws ReportException if the field could not be removed.
     */
    public void removePromptField( int index ) throws ReportException
    {
        reportData.getEngine().ensureReady();
        if( reportData.getPromptFields() == null )
            return;
        checkIndex( index, reportData.getPromptFields() );
        PromptField proptField = reportData.getPromptFields()[index];
        // Prompt fields bound to a stored procedure parameter can't be removed.
        if( proptField.isParameterOfStoredProcedure() )
            throw ReportExceptionFactory.createReportException( ErrorCode.CantDeletePromptField, new Object[0] );

        // Prompts that cascade from this prompt get a plain FieldValueProvider with the same
        // values, descriptions and sort type. This is done before the removal, so that no provider
        // still names the removed prompt as its parent.
        Object[] referenceHolders = proptField.getReferenceHolders();
        for( int i = 0; i < referenceHolders.length; ++i )
        {
            Object refHolder = referenceHolders[i];
            if( refHolder instanceof PromptField )
            {
                PromptField referencingPromptField = (PromptField)refHolder;
                DynamicValueProvider valueProvider = referencingPromptField.getDefaultValueProvider();

                if( valueProvider instanceof CascadingValueProvider )
                {
                    CascadingValueProvider cValueProvider = (CascadingValueProvider)valueProvider;

                    if( cValueProvider.getParent().equals( proptField ) )
                    {
                        referencingPromptField.setDefaultValueProvider( new FieldValueProvider(
                                cValueProvider.getValues(), cValueProvider.getDescriptions(), cValueProvider.getSortType() ) );
                    }
                }
            }
        }

        reportData.setPromptFields( (PromptField[])removeFieldAt( reportData.getPromptFields(), index ) );
        notifyListeners( proptField, 1 );

    }

    /**
     * Returns the group field with a specified index.
     * 
     * @param index the zero based index
     * @return a instance of the field
     * @throws ReportException if the field was not found
     */
    public GroupField getGroupNameField( int index ) throws ReportException
    {
        reportData.getEngine().ensureReady();
        checkIndex( index, reportData.groupFields );
        return reportData.groupFields[index];
    }

    /**
     * Return the number of available group fields.
     * 
     * @return the number of group fields
     */
    public int getGroupNameFieldsCount()
    {
        if( reportData.groupFields != null )
            return reportData.groupFields.length;
        return 0;
    }

    /**
     * Return a summary field with a specified index.
     * 
     * @param index the zero based index
     * @return the access to the field
     * @throws ReportException if the field was not found
     */
    public SummaryField getSummaryField( int index ) throws ReportException
    {
        reportData.getEngine().ensureReady();
        checkIndex( index, reportData.summaryFields );
        return reportData.summaryFields[index];
    }

    /**
     * Return the number of available summary fields.
     * 
     * @return number of fields
     */
    public int getSummaryFieldsCount()
    {
        if( reportData.summaryFields != null )
            return reportData.summaryFields.length;
        return 0;
    }

    /**
     * Add a new summary field to the report.
     * 
     * @param field A field which is aggregated.
     * @param summaryOperation the operation, see {@link SummaryField}
     * @param name the unique name of the field
     * @return the access to the new field
     * @throws ReportException if the name is already used or the operation is wrong
     */
    public SummaryField addSummaryField( Field field, int summaryOperation, String name ) throws ReportException
    {
        SummaryField summaryField = new SummaryField( reportData );
        summaryField.setName( name.trim() );
        summaryField.setField( field );
        summaryField.setSummaryFieldType( 0 );
        summaryField.typeFlags = 1;

        // Operations 0 to 20 inclusive are accepted. When the check fails, the new field has
        // already been named but is never appended or announced.
        if( summaryOperation < 0 || summaryOperation > 20 )
            throw ReportExceptionFactory.createReportException( ErrorCode.wrongSummaryType, new Object[0] );
        summaryField.summaryOperation = summaryOperation;
        reportData.summaryFields = (SummaryField[])appendField( reportData.summaryFields, summaryField );
        notifyListeners( summaryField, 0 );

        updateFormulaReferences( null );

        return summaryField;
    }

    /**
     * Add a new summary field to the report which contains two other fields.
     * 
     * @param field1 the first field
     * @param field2 the second parameter, e.g. a formula
     * @param summaryOperation the summary operation.
     * @param name the unique name of the field
     * @return the reference to the new field
     * @throws ReportException if the name is already used or the operation is wrong
     */
    public SummaryField addSummaryField( Field field1, Field field2, int summaryOperation, String name ) throws ReportException
    {
        // The second field is set after the summary is appended and announced, so listeners see
        // the summary without it.
        SummaryField summaryField = addSummaryField( field1, summaryOperation, name );
        summaryField.setField2nd( field2 );
        return summaryField;
    }

    /**
     * Remove a summary field with the zero based index. So you need a good knowledge about all fields used by the report
     * before you can call this method, e.g. fields could be used in a formula or a group field and have to be removed
     * there before.
     * 
     * @param index the zero based index
     * @throws ReportException if the field could not be removed.
     */
    public void removeSummaryField( int index ) throws ReportException
    {
        reportData.getEngine().ensureReady();
        if( reportData.summaryFields == null )
            return;
        checkIndex( index, reportData.summaryFields );
        SummaryField fField = reportData.summaryFields[index];
        reportData.summaryFields = (SummaryField[])removeFieldAt( reportData.summaryFields, index );
        notifyListeners( fField, 1 );
    }

    /**
     * Return the report special field with a specified zero based index.
     * 
     * @param index the index, see {@link RDC#fieldKindOrder}
     * @return the field
     */
    public SpecialField getSpecialField( int index )
    {
        // Indexes below the length of RDC.fieldKindOrder are mapped through that order. Higher
        // indexes address specialFields directly and must be below its length.
        if( index >= RDC.fieldKindOrder.length )
        {
            if( index >= reportData.specialFields.length )
                throw new IndexOutOfBoundsException( "Arrayindex out of Bounds:" + index );
            return reportData.specialFields[index];
        }

        return reportData.specialFields[RDC.fieldKindOrder[index]];
    }

    /**
     * Return the number of available special fields.
     * 
     * @return the number of available {@link SpecialField}
     */
    public int getSpecialFieldsCount()
    {
        if( reportData.specialFields == null )
            return 0;
        return reportData.specialFields.length;
    }

    /**
     * Returns a SQL expression with a specified zero based index.
     * 
     * @param index the zero based index
     * @return the SQL expression
     * @throws ReportException if the field count not be found
     */
    public SQLField getSQLExpressionField( int index ) throws ReportException
    {
        reportData.getEngine().ensureReady();
        checkIndex( index, reportData.sqlFields );
        return reportData.sqlFields[index];
    }

    /**
     * Returns the number of SQL expressions.
     * 
     * @return number of SQLExpressions
     */
    public int getSQLExpressionFieldsCount()
    {
        if( reportData.sqlFields == null )
            return 0;
        return reportData.sqlFields.length;
    }

    /**
     * Add a new SQL expression to the report. A {@link SQLField} is similar to a {@link FormulaField}. The difference
     * is, that the formula will be placed in the select statement of the executed SQL.
     * 
     * @param name the unique name of the field
     * @param sqlExpr the sql expression
     * @return the access to the new field.
     * @throws ReportException if the name is already used or the report doesn't contain only tables of one database
     *             connection.
     */
    public SQLField addSQLField( String name, String sqlExpr ) throws ReportException
    {
        // Only reports with exactly one datasource made only of plain tables get SQL expressions,
        // and the first datasource is always used.
        if( !onlyTablesAndOneConnection() )
            throw ReportExceptionFactory.createReportException( ErrorCode.noNewSQLs, new Object[0] );

        return addSQLField( name, -1, sqlExpr, reportData.getDatabaseTables().getDatasource( 0 ) );
    }

    /**
     * internal use
     */
    public SQLField addSQLField( String name, int valueType, String sqlExpr, Datasource datasource ) throws ReportException
    {
        if( !isSingleTableSource( datasource ) )
            throw ReportExceptionFactory.createReportException( ErrorCode.noNewSQLs2, new Object[0] );

        SQLField SQLField = new SQLField( reportData, datasource );
        SQLField.setValueType( valueType );
        SQLField.sqlExpression = sqlExpr;

        SQLField.setName( name.trim() );
        SQLField.shortName = name.trim();
        reportData.sqlFields = (SQLField[])appendField( reportData.sqlFields, SQLField );

        if( sqlExpr != null )
        {
            // A valueType of -1 goes through setSQLExpression; any given type goes through
            // applyExpression.
            if( valueType == -1 )
                SQLField.setSQLExpression( sqlExpr );
            else
                SQLField.applyExpression( sqlExpr );
        }

        notifyListeners( SQLField, 0 );

        updateFormulaReferences( null );

        return SQLField;
    }

    /**
     * Remove a SQL expression
     * 
     * @param index the zero based index
     * @throws ReportException if the field can not be found.
     */
    public void removeSQLField( int index ) throws ReportException
    {
        reportData.getEngine().ensureReady();
        if( reportData.sqlFields == null )
            return;
        checkIndex( index, reportData.sqlFields );
        SQLField sqlField = reportData.sqlFields[index];
        reportData.sqlFields = (SQLField[])removeFieldAt( reportData.sqlFields, index );
        notifyListeners( sqlField, 1 );
    }

    /**
     * Return a {@link SortField} with a specified zero based index.
     * 
     * @param index the index.
     * @return the access to the field or null if there are no sort fields
     * @throws ReportException
     */
    public SortField getSortField( int index ) throws ReportException
    {
        reportData.getEngine().ensureReady();
        if( reportData.sortFields == null )
            return null;
        if( !checkIndex( index, reportData.sortFields ) )
            return null;
        return reportData.sortFields[index];
    }

    /**
     * Return the number of available {@link SortField}.
     * 
     * @return number of SortFields
     */
    public int getSortFieldsCount()
    {
        int length = 0;
        if( reportData.sortFields != null )
            length = reportData.sortFields.length;
        return length;
    }

    /**
     * Add a new {@link SortField}
     * 
     * @param name the name of the field
     * @param sortOrder the sort order
     * @return the access to the new field
     * @throws ReportException if the field is not available in the report.
     */
    public SortField addSortField( String name, int sortOrder ) throws ReportException
    {
        return addSortField( reportData.findFieldByName( true, name, true, true ), sortOrder );
    }

    /**
     * Add a new sort field with a specified field.
     * 
     * @param sortField the sort field
     * @param sortOrder the order
     * @return the access to the new field.
     * @throws ReportException if the field is not available in the report.
     */
    public SortField addSortField( Field sortField, int sortOrder ) throws ReportException
    {
        if( sortField == null )
            throw new IllegalArgumentException( "Fields.addSortField null is not a valid field" );

        Group group = sortField.getGroup();
        // A field not linked to a group is matched by identity against each group's field.
        if( group == null )
        {
            for( int i = 0; i < reportData.getGroupsArray().length; i++ )
            {
                if( reportData.getGroupsArray()[i].getField() != null && reportData.getGroupsArray()[i].getField() == sortField )
                {
                    group = reportData.getGroupsArray()[i];
                    break;
                }
            }
        }

        // A field that already groups a group of type 0 can't also be a sort field.
        if( group != null && group.getGroupType() == 0 )
            throw ReportExceptionFactory.createReportException( ErrorCode.groupAlreadyExists, new Object[] {
                    sortField.getName(), sortField.getTypeAsString() } );

        // Fields that reference a summary field, directly or not, are rejected as sort fields.
        if( sortField instanceof ReferenceHolder && CrossTabColorUtil.referencesClass( (ReferenceHolder)sortField, SummaryField.class, false ) )
            throw ReportExceptionFactory.createReportException( ErrorCode.summaryInSortField, new Object[] { sortField.getName() } );

        SortField newField = new SortField( reportData );
        newField.setName( sortField.getRefName() );
        // Only sort orders 0 and 1 are accepted. The check runs after the new field is named but
        // before it is appended.
        if( sortOrder != 0 && sortOrder != 1 )
            throw ReportExceptionFactory.createReportException( ErrorCode.wrongParamType, new Object[0] );
        newField.sortOrder = sortOrder;
        reportData.sortFields = (SortField[])appendField( reportData.sortFields, newField );
        notifyListeners( newField, 0 );

        return newField;
    }

    /**
     * Add a new sort field where the sort order is defined by a formula.
     * 
     * @param sortField the sort field
     * @param sortFormula the formula column
     * @return the access to the new field
     * @throws ReportException if the field is not available in the report.
     */
    public SortField addSortField( Field sortField, FormulaField sortFormula ) throws ReportException
    {
        // The field is added with order 0; the formula then supplies the direction.
        SortField sortF = addSortField( sortField, 0 );
        sortF.setSortDirectionFormula( sortFormula );
        return sortF;
    }

    /**
     * Delete a {@link SortField} from the report.
     * 
     * @param index zero based index
     * @throws ReportException if the field is not available.
     */
    public void removeSortField( int index ) throws ReportException
    {
        reportData.getEngine().ensureReady();
        if( reportData.sortFields == null )
            return;
        checkIndex( index, reportData.sortFields );
        SortField sortField = reportData.sortFields[index];
        reportData.sortFields = (SortField[])removeFieldAt( reportData.sortFields, index );
        notifyListeners( sortField, 1 );
    }

    /* INTERNAL METHODS ***************************************/

    /**
     * Removes the field at position index and return the new array. The old array is untouched.
     * 
     * @param fields field array
     * @param removeAt index
     * @return new array of fields
     * @throws ReportException if the field to delete is used within the report.
     */
    final private Field[] removeFieldAt( Field[] fields, int removeAt ) throws ReportException
    {
        if( fields == null )
            return null;
        checkIndex( removeAt, fields );
        Field rmField = fields[removeAt];
        BaseUtils.info( LocalizedMessages.getMsg( "removing", fields[removeAt].paramString() ) );
        if( canRemoveField( fields[removeAt] ) )
        {
            resetFieldReferences( fields[removeAt] );
            // getSubFields builds an array of the removed field's own runtime type, so callers can
            // cast the result to FormulaField[], SortField[] and so on. With length 5 and removeAt
            // 2, slots 0..1 are copied, then slots 3..4 go to 2..3, because dest.length - removeAt
            // = 4 - 2 = 2. The passed array is never written to.
            Field[] dest = fields[removeAt].getSubFields( fields.length - 1 );
            System.arraycopy( fields, 0, dest, 0, removeAt );
            System.arraycopy( fields, removeAt + 1, dest, removeAt, dest.length - removeAt );
            return dest;
        }
        else
            throw ReportExceptionFactory.createReportException( ErrorCode.cantRemove, new Object[] {
                    rmField, rmField.getReferenceHolders()[0] } );
    }

    final static Field[] appendField( Field[] oldFields, Field newField )
    {
        Field[] dest = null;
        int length = 0;
        if( oldFields != null )
            length = oldFields.length;

        // The result array is typed by the new field, not by the old array; this is what makes the
        // casts in the add methods succeed. A null or empty old array gives length 1 and takes the
        // else branch, so arraycopy is never called with a null source. Example: 3 old fields give
        // an array of 4 with the new field in slot 3.
        dest = newField.getSubFields( length + 1 );
        if( dest.length != 1 )
        {
            System.arraycopy( oldFields, 0, dest, 0, length );
            dest[dest.length - 1] = newField;
        }
        else
            dest[0] = newField;

        return dest;
    }

    /**
     * A field can be removed only while every holder that references it is an Element or a Join.
     * Any other holder, such as a formula, blocks the removal. A field with no holders can always
     * be removed.
     */
    private static boolean canRemoveField( Field field )
    {
        Object[] refs = field.getReferenceHolders();
        for( int i = 0; i < refs.length; i++ )
        {
            if( !( ( refs[i] instanceof Element ) || ( refs[i] instanceof Join ) ) )
                return false;
        }
        return true;
    }

    /**
     * Each holder is cast to ReferenceHolder, which canRemoveField makes sure of before this runs.
     * Elements that show the removed field are also taken out of their parent section.
     */
    private static void resetFieldReferences( Field field )
    {
        if( field instanceof ReferenceHolder )
            ( (ReferenceHolder)field ).resetReferences();
        Object[] refs = field.getReferenceHolders();
        for( int i = 0; i < refs.length; i++ )
        {
            ( (ReferenceHolder)refs[i] ).resetReferences();
            if( refs[i] instanceof Element )
            {
                Element element = (Element)refs[i];
                ( (Section)element.getParent() ).remove( element );
            }
        }
    }

    final private void removeDatabaseFieldAt( DatabaseFieldList fields, int removeAt ) throws ReportException
    {
        if( fields == null )
            return;
        checkDatabaseIndex( removeAt, fields );

        DatabaseField rmField = fields.getField( removeAt );
        rmField.tableSource.removeColumn( rmField.getShortName() );
    }

    /**
     * Check if an summary field with the specified parameters is contained in the report.
     * 
     * @param sumOption summaryOperation
     * @param fieldOne name of the first field
     * @param fieldTwo name of the second field or null
     * @param groupName group name
     * @param nth the nth value or 0
     * @param sectionWillBePrinted if the field is printed
     * @return a field which fulfill the parameters or null.
     */
    public SummaryField sumFieldExists( int sumOption, String fieldOne, String fieldTwo, String groupName, int nth,
            int sectionWillBePrinted )
    {
        if( reportData.summaryFields == null )
        {
            return null;
        }
        for( int i = 0; i < reportData.summaryFields.length; i++ )
        {
            SummaryField check = reportData.summaryFields[i];
            // The second field matches when both are null, or when both are set and their names
            // are equal ignoring case. The first field and the group name are also compared
            // ignoring case.
            if( check == null || check.getField() == null || check.summaryOperation != sumOption || check.summaryNth != nth
                    || !check.getField().name.equalsIgnoreCase( fieldOne )
                    || ( ( check.field2nd != null && fieldTwo != null ) ? ( !check.field2nd.name.equalsIgnoreCase( fieldTwo ) ) : !( check.field2nd == null && fieldTwo == null ) ) )
            {
                continue;
            }
            // Without a group name only ungrouped summaries match. With a group name the group's
            // field name and its sectionWillBePrinted value must both match.
            if( groupName == null && check.getGroup() == null )
            {
                return check;
            }
            if( groupName == null )
            {
                continue;
            }
            if( reportData.summaryFields[i].getGroup() != null && check.getGroup().getField() != null
                    && check.getGroup().getField().name.equalsIgnoreCase( groupName ) && check.getGroup().getSectionWillBePrinted() == sectionWillBePrinted )
            {
                return check;
            }
        }
        return null;
    }

    /** inits the fields */
    void initialize()
    {
        // Null arrays become empty arrays so later loops need no null check. sortFields is not
        // covered here.
        if( reportData.formulaFields == null )
            reportData.formulaFields = new FormulaField[0];
        if( reportData.summaryFields == null )
            reportData.summaryFields = new SummaryField[0];
        if( reportData.groupFields == null )
            reportData.groupFields = new GroupField[0];
        if( reportData.getPromptFields() == null )
            reportData.setPromptFields( new PromptField[0] );
        if( reportData.sqlFields == null )
            reportData.sqlFields = new SQLField[0];

        // connect group fields
        for( int i = 0; i < groupFields.size(); i++ )
        {
            GroupField fred = (GroupField)groupFields.getField( i );
            if( fred.getIndex() >= 0 )
            {
                if( fred.getGroup() == null )
                {
                    for( int j = 0; j < reportData.getGroupsArray().length; j++ )
                    {
                        Group gref = reportData.getGroupsArray()[j];
                        if( gref.getField() != null )
                        {
                            // A group field's index counts only the groups that have a field. It
                            // is decremented once for each such group passed, and the group at
                            // which it was 0 is taken. With index 2 and groups A(field), B(no
                            // field), C(field), D(field), the index goes 2→1 at A, B is skipped,
                            // 1→0 at C, and D is matched. The index is left at -1 after a match,
                            // so a second initialize() skips this field through the getIndex() >=
                            // 0 check.
                            int tempIdx = fred.getIndex();
                            fred.setIndex( tempIdx - 1 );
                            if( tempIdx == 0 )
                            {
                                // match group nth to group field
                                fred.setGroup( gref );
                                // Only group fields of type 12 become the group's name field
                                // during this matching.
                                if( fred.type == 12 )
                                    gref.groupNameField = fred;
                                break;
                            }
                        }
                    }
                }
                else
                {
                    Group gref = fred.getGroup();
                    // A group field already linked to its group becomes its name field only when
                    // the group type is 2.
                    if( gref.getGroupType() == 2 )
                        gref.groupNameField = fred;
                }
            }
        }

        // This runs after all group fields are linked to their groups.
        CrossTabColorUtil.resetGroupReferences( reportData );

        // connect line elements with their end sections
        for( int i = 0; i < lineElements.size(); i++ )
        {
            // A groupIndex of -1 means no end section is set. Otherwise the end section is a
            // header or footer section whose level index equals it. Footers are searched after
            // headers, so the last match wins.
            AbstractLineElement element = (AbstractLineElement)lineElements.getElement( i );
            int level = element.groupIndex;
            if( level != -1 )
            {
                for( int e = 0; e < reportData.getGroupsArray().length; e++ )
                {
                    if( reportData.getGroupsArray()[e].header.sections != null )
                    {
                        for( int e2 = 0; e2 < reportData.getGroupsArray()[e].header.sections.length; e2++ )
                            if( reportData.getGroupsArray()[e].header.sections[e2].getLevelIndex() == level )
                                element.setEndSection( reportData.getGroupsArray()[e].header.sections[e2] );
                    }
                    // Header sections are checked for null, footer sections only through the
                    // footer itself.
                    if( reportData.getGroupsArray()[e].footer != null )
                    {
                        for( int e2 = 0; e2 < reportData.getGroupsArray()[e].footer.sections.length; e2++ )
                            if( reportData.getGroupsArray()[e].footer.sections[e2].getLevelIndex() == level )
                                element.setEndSection( reportData.getGroupsArray()[e].footer.sections[e2] );
                    }
                }
            }
        }
    }

    /* WRITE */

    /**
     * Write the field list to the printwriter, hidden fields are skipped.
     */
    static void writeFieldList( PrintWriter pw, Engine engine, int levelDepth, Field[] fields, String type ) throws ReportException
    {
        // A null list writes nothing; hidden fields known to the formula evaluator are left out.
        String space = BaseUtils.getSpaces( levelDepth );
        if( fields != null )
        {
            pw.print( space + "<" + type + ">\n" );
            ArrayList hiddens = engine.reportContext.getFormulaEvaluator().getHiddenFields();
            for( int i = 0; i < fields.length; i++ )
            {
                if( !hiddens.contains( fields[i] ) )
                    fields[i].writeField( pw, levelDepth + 1 );
            }
            pw.print( space + "<" + "/" + type + ">\n" );
        }
    }

    /**
     * Writes all fields and user functions of the report with the PrintWriter.
     */
    static final void writeFields( PrintWriter pw, Engine engine, int levelDepth ) throws ReportException
    {
        String space = BaseUtils.getSpaces( levelDepth );

        FieldList formulaList = new FieldList();
        if( engine.reportContext.formulaFields != null )
        {
            // This rebuilds reportContext.formulaFields as a side effect of writing. Type 3
            // formulas and the current header and footer formulas are dropped from the array.
            // Other type 1 and 2 formulas, and formulas of unknown types, are changed to type 0 in
            // place and kept in their old order.
            FormulaField[] formulas = engine.reportContext.formulaFields;
            for( int i = 0; i < formulas.length; i++ )
            {
                FormulaField f = formulas[i];
                switch( f.formulaType )
                {
                    case 0:
                        formulaList.add( f );
                        break;
                    case 1:
                        if( f != engine.reportContext.getHeaderFormula() )
                        {
                            f.formulaType = 0;
                            formulaList.add( f );
                        }
                        break;
                    case 2:
                        if( f != engine.reportContext.getFooterFormula() )
                        {
                            f.formulaType = 0;
                            formulaList.add( f );
                        }
                        break;
                    case 3:
                        break;
                    default:
                        // unknown type, save it as a normal formula
                        f.formulaType = 0;
                        formulaList.add( f );
                        break;
                }
            }
        }
        engine.reportContext.formulaFields = new FormulaField[formulaList.size()];
        formulaList.toArray( engine.reportContext.formulaFields );

        writeFieldList( pw, engine, levelDepth, engine.reportContext.formulaFields, Fields.FM_FIELDS_SYMBOL );

        // Sorting first writes each cascading prompt after the parent prompt of its value
        // provider.
        sortPromptFields( engine.reportContext );

        writeFieldList( pw, engine, levelDepth, engine.reportContext.getPromptFields(), Fields.PROMPT_FIELDS_SYMBOL );
        writeFieldList( pw, engine, levelDepth, engine.reportContext.sqlFields, Fields.SQL_FIELDS_SYMBOL );
        // A null SQL list still produces an empty SQLFields element, written without line breaks.
        if( engine.reportContext.sqlFields == null )
        {
            pw.print( space + "<" + SQL_FIELDS_SYMBOL + ">" );
            pw.print( space + "<" + "/" + SQL_FIELDS_SYMBOL + ">" );
        }
        writeFieldList( pw, engine, levelDepth, engine.reportContext.summaryFields, Fields.SUM_FIELDS_SYMBOL );
        writeFieldList( pw, engine, levelDepth, engine.reportContext.sortFields, Fields.SORT_FIELDS_SYMBOL );
        writeUserFunctions( pw, engine.reportContext.getFields(), levelDepth );

        if( engine.reportContext.groupFields != null )
        {
            int size = engine.reportContext.groupFields.length;
            for( int j = 0; j < engine.reportContext.groupFields.length; j++ )
                if( engine.reportContext.groupFields[j].groupNumberType > 0 )
                    size--;
            pw.print( space + "<" + GN_FIELDS_SYMBOL + ">\n" );
            for( int j = 0; j < engine.reportContext.groupFields.length; j++ )
            {
                // Group fields with a groupNumberType above 0 are not written. A failure in one
                // field is logged and the rest are still written.
                if( engine.reportContext.groupFields[j].groupNumberType <= 0 )
                {
                    try
                    {
                        engine.reportContext.groupFields[j].writeField( pw, levelDepth + 1 );
                    }
                    catch( IllegalArgumentException e )
                    {
                        BaseUtils.warning( "issues saving group field " + engine.reportContext.groupFields[j].shortName + "..." );
                        BaseUtils.printStackTrace( e );
                    }
                }
            }
            pw.print( space + "<" + "/" + GN_FIELDS_SYMBOL + ">\n" );
        }
    }

    private static void writeUserFunctions( PrintWriter pw, Fields fields, int levelDepth )
    {
        String space = BaseUtils.getSpaces( levelDepth );

        if( fields != null )
        {
            pw.print( space + "<" + USER_FUNCTIONS_SYMBOL + ">\n" );
            for( int i = 0; i < fields.getFunctionsCount(); i++ )
            {
                writeUserFunction( fields.getFunction( i ), levelDepth + 1, pw );
            }
            pw.print( space + "<" + "/" + USER_FUNCTIONS_SYMBOL + ">\n" );
        }
    }

    private static void writeUserFunction( UserFunction function, int levelDepth, PrintWriter pw )
    {
        String space = BaseUtils.getSpaces( levelDepth );
        levelDepth++;
        StringBuffer buffer = new StringBuffer();

        // Name and description are written only when set. The formula follows as CDATA after the
        // syntax value.
        pw.print( space + "<" + "Field" + XmlWriter.attribute( "type", "UserFunction" ) + XmlWriter.attribute( "valueType", XmlWriter.intToString( function.getValueType() ) ) + ">\n" );
        if( function.getName() != null )
        {
            XmlWriter.appendValueElement( buffer, levelDepth, UserFunctionDefinition.ConfigTag.Name.name(), function.getName() );
        }
        if( function.getDescription() != null )
        {
            XmlWriter.appendValueElement( buffer, levelDepth, UserFunctionDefinition.ConfigTag.Description.name(), function.getDescription() );
        }
        XmlWriter.appendValueElement( buffer, levelDepth, UserFunctionDefinition.ConfigTag.BasicSyntax.name(), XmlWriter.intToString( function.getSyntax() ) );

        buffer.append( BaseUtils.getSpaces( levelDepth ) );
        buffer.append( XmlWriter.toCDataText( function.getFormula() ) );
        buffer.append( '\n' );

        pw.write( buffer.toString() );
        pw.print( space + "<" + "/" + "Field" + ">\n" );

    }

    // moves prompt fields behind the parent prompt field of their cascading value provider
    private static void sortPromptFields( ReportRenderer reportData )
    {
        // Moving the field at i to the parent's old index idx places it directly behind the
        // parent, because removing slot i first shifts the parent to idx - 1. Example: [C(parent
        // P), X, P] gives idx 2, then [X, P] after removal, then [X, P, C]. After every move the
        // scan starts over, until a pass makes no move.
        FieldList sortList = new FieldList();
        sortList.addAll( reportData.getPromptFields() );

        boolean needSort;
        do
        {
            needSort = false;
            for( int i = 0; i < sortList.size(); i++ )
            {
                PromptField field = (PromptField)sortList.getField( i );
                DynamicValueProvider provider = field.getDefaultValueProvider();
                if( provider instanceof CascadingValueProvider )
                {
                    int idx = sortList.indexOf( ( (CascadingValueProvider)provider ).getParent() );
                    if( idx > i )
                    {
                        sortList.removeAt( i );
                        sortList.insert( field, idx );
                        needSort = true;
                        break;
                    }
                }
            }
        }
        while( needSort );

        reportData.setPromptFields( (PromptField[])sortList.toArray( reportData.getPromptFields() ) );
    }

    /**
     * Returns true if a field with the specified field type and name exists
     * 
     * @param fieldType field type
     * @param name name
     * @return true if the name is already used.
     */
    public boolean checkIfNameExists( int fieldType, String name )
    {
        // Type 14 is answered from the database field list; any code not listed throws.
        Field[] fields = null;
        switch( fieldType )
        {
            case 10:
                fields = reportData.specialFields;
                break;
            case 11:
                fields = reportData.summaryFields;
                break;
            case 12:
                fields = reportData.groupFields;
                break;
            case 13:
                fields = reportData.formulaFields;
                break;
            case 16:
                fields = reportData.getPromptFields();
                break;
            case 15:
                fields = reportData.sortFields;
                break;
            case 17:
                fields = reportData.sqlFields;
                break;
            case 14:
                return reportData.getDataList().contains( name );
            default:
                throw ErrorFactory.invalidIntArgumentException( fieldType, "type", null );

        }
        return containsName( fields, name );
    }

    /**
     * A null array holds no names; each field decides through checkNameExists.
     */
    static boolean containsName( Field[] fields, String name )
    {
        if( fields == null )
            return false;

        for( int i = 0; i < fields.length; i++ )
        {
            if( fields[i].checkNameExists( name ) )
                return true;
        }
        return false;
    }

    /**
     * Add a listener to get informed about changing fields.
     * 
     * @param l the listener
     */
    public void addListener( RDC.FieldsRefreshListener l )
    {
        if( refreshListeners == null )
            refreshListeners = new EventListenerList();

        refreshListeners.add( RDC.FieldsRefreshListener.class, l );
    }

    /**
     * Remove a listener
     * 
     * @param l the listener
     */
    public void removeListener( RDC.FieldsRefreshListener l )
    {
        if( refreshListeners == null )
            return;
        refreshListeners.remove( RDC.FieldsRefreshListener.class, l );
    }

    /**
     * In this class, type 0 is sent when a field is added, 1 when it is removed, 2 when a
     * formula's references change, and 3 when a field is moved or aliases change.
     */
    void notifyListeners( Field f, int type )
    {
        // Only type 3 events may carry no field, as changeAliases sends them. A null field with
        // any other type throws.
        if( ( f == null ) && type != 3 )
        {
            throw new RuntimeException( "Field is null" );
        }

        if( refreshListeners == null )
            return;

        Object listeners[] = refreshListeners.getListenerList();

        // EventListenerList stores class and listener as pairs. Stepping back by two visits the
        // last added listener first.
        for( int i = listeners.length - 2; i >= 0; i -= 2 )
        {
            if( listeners[i] == RDC.FieldsRefreshListener.class )
            {
                ( (RDC.FieldsRefreshListener)listeners[i + 1] ).refresh( new RDC.FieldsRefreshEvent( reportData.getEngine(), f, type ) );
            }
        }
    }

    /**
     * Any Throwable from a listener is logged and does not reach the caller.
     */
    static void notifyRefresh( ImageFactory factory, Field field, int type )
    {
        try
        {
            factory.getFields().notifyListeners( field, type );
        }
        catch( Throwable ex )
        {
            BaseUtils.printStackTrace( ex );
            BaseUtils.info( "Problems occurred while submit refresh event." );
        }
    }

    /**
     * A null array counts as length 0, so every index fails. The method throws instead of
     * returning false, so it never returns false.
     */
    private boolean checkIndex( int index, Field[] f )
    {
        if( index < 0 )
            throw new IndexOutOfBoundsException( "The access to a field with zero based index less than zero (" + index
                    + ") is impossible." );
        int flength = ( f == null ) ? 0 : f.length;
        if( index >= flength )
            throw new IndexOutOfBoundsException( "The access to a field with zero based index " + index + " of " + flength
                    + " field(s) is impossible." );
        return true;
    }

    private boolean checkDatabaseIndex( int index, DatabaseFieldList f )
    {
        if( index < 0 )
            throw new IndexOutOfBoundsException( "The access to a field with zero based index less than zero (" + index
                    + ") is impossible." );
        int flength = ( f == null ) ? 0 : f.size();
        if( index >= flength )
            throw new IndexOutOfBoundsException( "The access to a field with zero based index " + index + " of " + flength
                    + " field(s) is impossible." );
        return true;
    }

    /**
     * Add a group field for the given {@link Group}.
     * 
     * @param group the group
     * @return the new {@link GroupField}
     */
    GroupField addGroupField( Group group )
    {
        GroupField newField = new GroupField( reportData, group );
        reportData.groupFields = (GroupField[])appendField( reportData.groupFields, newField );
        notifyListeners( newField, 0 );
        return newField;
    }

    /**
     * Remove a group field with the zero based index
     * 
     * @param index the zero based index
     * @throws ReportException if the field could not be removed
     */
    void removeGroupField( int index ) throws ReportException
    {
        // An index out of range fails on this array access, before removeFieldAt checks it.
        GroupField field = reportData.groupFields[index];
        reportData.groupFields = (GroupField[])removeFieldAt( reportData.groupFields, index );
        notifyListeners( field, 1 );
    }

    //@formatter:off
    /**
     * Rename the alias "" (the default db alias) to the given new alias.  Fields with
     * aliases not known by the given Datasource will not be changed.
     *
     * @param newAlias the new name to replace the default "".
     * @param ds the {@link Datasource} to lookup the alias
     * @throws ReportException if a renamed field is referenced and can't be renamed
     */
    //@formatter:on
    public void changeAllAliases( String newAlias, Datasource ds ) throws ReportException
    {
        changeAliases( "", newAlias, ds, true );
    }

    /**
     * Change an field alias from oldAlias to newAlias.
     * 
     * @param oldAlias the original alias
     * @param newAlias the new alias
     * @param ds the {@link Datasource} to lookup the alias
     * @throws ReportException if a renamed field is referenced and can't be renamed
     */
    public void changeAllAliases( String oldAlias, String newAlias, Datasource ds ) throws ReportException
    {
        changeAliases( oldAlias, newAlias, ds, false );
    }

    // if all is true we are renaming from "" else we are changing from
    // oldAlias to newAlias
    private void changeAliases( String oldAlias, String newAlias, Datasource ds, boolean all ) throws ReportException
    {
        if( reportData == null )
            return;

        if( reportData.getGroupsArray() == null )
            return;

        ReportRenderer report = reportData;

        int count = getDatabaseFieldsCount();

        // copy the current names in case we have to roll back due to an exception
        StringList aliasList = new StringList( ds.getAliasList() );
        // The names are recorded before any change so that a failure during the renaming can
        // restore all of them.
        String[] origNames = new String[count];
        for( int i = 0; i < count; i++ )
            origNames[i] = getDatabaseField( i ).getName();

        // existing unused fields which already carry a new name
        ArrayList fromExisting = new ArrayList();
        try
        {
            TableSource tableSource = ds.getTableSource( newAlias );

            // now iterate through all the fields and update their names
            for( int i = 0; i < count; i++ )
            {
                DatabaseField field = getDatabaseField( i );

                // on renaming the default alias only referenced fields are changed
                if( !all || field.getReferenceHolderCount() > 0 )
                {
                    // When the default alias is renamed, fields referenced only by joins are left
                    // unchanged. So are fields filtered by the header formula when the report
                    // ignores filtering.
                    if( all )
                    {
                        // if this field is only referenced in joins we can skip it
                        boolean onlyJoins = true;
                        Object o[] = field.getReferenceHolders();
                        for( int j = 0; j < o.length; j++ )
                        {
                            Object ref = o[j];
                            if( !( ref instanceof Join ) )
                            {
                                onlyJoins = false;
                                break;
                            }
                        }

                        if( onlyJoins )
                            continue;

                        if( report.getReportProperties().isIgnoreFiltering() )
                        {
                            // skip fields filtered by the header formula
                            if( Database.isFieldFiltered( field, report.getHeaderFormula() ) )
                                continue;
                        }
                    }

                    // an alias after "as" in the SQL of the table source is used as the new column name
                    StringBuilder tempNewName = new StringBuilder();
                    boolean readAlias = false;
                    if( tableSource.getSql() != null )
                    {
                        String sql = tableSource.getSql();
                        // The delimiters are returned as tokens, so single quotes and spaces can
                        // be matched. For the SQL "select t.a as 'my col' from t" and the field
                        // name "t.a", the tokens after "t.a" are " ", "as", " ", "'", "my", " ",
                        // "col" and "'". The alias read is "my col". The search stops after the
                        // first alias is found.
                        StringTokenizer f = new StringTokenizer( sql, " \"'\n\r,", true );
                        boolean foundField = false;
                        boolean foundAs = false;
                        while( ( sql.toLowerCase().indexOf( field.getName().toLowerCase() ) != -1 ) && !readAlias && f.hasMoreTokens() )
                        {
                            String s1 = f.nextToken();
                            if( s1.equalsIgnoreCase( field.getName() ) )
                            {
                                foundField = true;
                                continue;
                            }
                            // Only the first non-space token after the field name is checked for
                            // "as". Any other token resets the match, so a name that is not
                            // followed by an alias leaves tempNewName empty.
                            if( foundField && !s1.equals( " " ) )
                            {
                                if( s1.equalsIgnoreCase( "as" ) )
                                {
                                    foundAs = true;
                                    foundField = false;
                                    continue;
                                }
                                foundField = false;
                            }
                            if( foundAs && !s1.equals( " " ) )
                            {
                                tempNewName.setLength( 0 );
                                if( s1.equals( "\'" ) )
                                {
                                    boolean last = false;
                                    while( f.hasMoreTokens() && !last )
                                    {
                                        String s = f.nextToken();
                                        if( s.equals( "\'" ) )
                                            last = true;
                                        else
                                            tempNewName.append( s );
                                    }
                                }
                                else
                                {
                                    tempNewName.setLength( 0 );
                                    tempNewName.append( s1 );
                                }
                                readAlias = true;
                            }
                        }
                    }
                    // the table part of the field name
                    String tableName = field.getName();
                    int ix;
                    // The table part is the text before the first dot, e.g. "Orders.Id" gives
                    // "Orders".
                    if( ( ix = tableName.indexOf( '.' ) ) >= 0 )
                        tableName = tableName.substring( 0, ix );
                    if( ( ix = tableName.lastIndexOf( '.' ) ) >= 0 )
                        tableName = tableName.substring( ix + 1 );

                    // With an empty old alias the field is renamed when its table part is one of
                    // the datasource's aliases. Otherwise the table part must equal oldAlias
                    // exactly, so the comparison is case sensitive.
                    if( ( oldAlias.length() == 0 && aliasList.contains( tableName ) ) || tableName.equals( oldAlias ) )
                    {
                        try
                        {
                            if( tempNewName.length() == 0 )
                                tempNewName.append( field.getName().substring( tableName.length() + 1 ) );
                            // Without an alias from the SQL, the new name keeps the part after the
                            // table, e.g. "Orders.Id" renamed to alias "o" becomes "o.Id".
                            String newName = newAlias + "." + tempNewName.toString();
                            // an unused field with the new name already exists, its reference is replaced
                            if( reportData.getDataList().contains( newName ) )
                            {
                                DatabaseField oldField = getDatabaseField( newName );
                                // Each unused field that already has the target name is taken over
                                // at most once, and never by itself. Its table reference is
                                // dropped after the loop, once all renames have succeeded.
                                if( !fromExisting.contains( oldField ) && oldField.getReferenceHolderCount() == 0 && oldField != field )
                                {
                                    fromExisting.add( oldField );
                                    tableSource.addFieldReference( field );
                                }
                            }
                            field.setName( newName );
                        }
                        catch( ReportException e )
                        {
                            // if field is used we have problem, otherwise we can replace it
                            if( field.isUsed() )
                            {
                                // Throwing here leaves through the outer catch, which restores
                                // every database field name recorded in origNames.
                                throw ReportExceptionFactory.createReportException( ErrorCode.FieldReferenced, new Object[] {
                                        field.getName(), newAlias } );
                            }
                            // new under table source is new empty column
                            tableSource.addColumn( field.getShortName(), field.getValueType() );
                            // An unused field whose rename fails is recreated as a new column of
                            // the target table source under its short name.
                            field.setName( newAlias + "." + field.getShortName() );
                        }
                    }
                }
            }

            // now remove all of the DatabaseField fromExisting since we will be
            // using these now
            for( Object element : fromExisting )
            {
                tableSource.removeFieldReference( (DatabaseField)element );
            }
        }
        catch( ReportException re )
        {
            // if something is wrong then we want to roll back all of the changes
            int tcount = getDatabaseFieldsCount();
            for( int i = 0; i < tcount; i++ )
            {
                getDatabaseField( i ).setName( origNames[i] );
            }
            throw re;
        }

        // Change the aliases simultaneously in all the calculated field
        // formulas
        for( int i = 0; report.summaryFields != null && i < report.summaryFields.length; i++ )
            report.summaryFields[i].changeAliasName( oldAlias, newAlias );

        if( report.getHeaderFormula() != null )
            report.getHeaderFormula().renameReferences( oldAlias, newAlias, ds );

        if( report.getFooterFormula() != null )
            report.getFooterFormula().renameReferences( oldAlias, newAlias, ds );

        for( int i = 0; i < report.getGroupsArray().length; i++ )
        {
            if( report.getGroupsArray()[i] != null )
                report.getGroupsArray()[i].changeAllAliases( oldAlias, newAlias, ds );
        }
        // on renaming the default alias the SQL expressions are removed,
        // otherwise their alias is changed
        if( reportData.sqlFields != null )
        {
            if( oldAlias.length() == 0 )
            {
                // Removing SQL expressions from the end keeps the lower indexes valid while
                // removeSQLField shrinks the array.
                for( int i = reportData.sqlFields.length - 1; i >= 0; i-- )
                    removeSQLField( i );
            }
            else
            {
                for( int i = reportData.sqlFields.length - 1; i >= 0; i-- )
                    reportData.sqlFields[i].changeAliasName( oldAlias, newAlias );
            }
        }

        for( int i = 0; reportData.sortFields != null && i < reportData.sortFields.length; i++ )
            ( reportData.sortFields[i] ).updateName();

        // now all of the subreport links need their aliases changed
        try
        {
            // A failure in the subreport links is only logged in debug mode and does not undo the
            // renames already done.
            Subreport subReportElement = report.getEngine().getSubReportElement();
            if( subReportElement != null )
            {
                for( int i = 0; i < subReportElement.subreportLinks.length; i++ )
                    subReportElement.subreportLinks[i].changeAliases( oldAlias, newAlias, ds );
            }
        }
        catch( Exception ex )
        {
            if( BaseUtils.isDebug() )
                BaseUtils.debug( ex );
        }

        int formulaCount = 0;
        if( reportData.formulaFields != null )
            formulaCount = reportData.formulaFields.length;

        for( int i = 0; i < formulaCount; i++ )
            reportData.formulaFields[i].renameReferences( oldAlias, newAlias, ds );

        // A null field is allowed only with type 3, and this bulk change is sent after all
        // dependent fields and formulas are updated.
        notifyListeners( null, 3 );
    }

    //@formatter:off
    /**
     * Determines if this report contains only tables of one connection. If the report
     * does not contain exactly one Datasource, contains a table source with SQL, a command
     * or a stored procedure, or a prompt field for a stored procedure parameter then
     * return false.
     *
     * @return true if the report contains and only contains tables.
     */
    //@formatter:on
    public boolean onlyTablesAndOneConnection()
    {
        // make sure we only have one database datasource and that all tablesources are actual tables
        DatabaseTables db = reportData.getDatabaseTables();
        int dsSize = db.getDatasourceCount();

        if( dsSize > 1 || dsSize == 0 )
            return false;

        // Exactly one datasource is required; none or several give false.
        Datasource ds = db.getDatasource( 0 );

        return isSingleTableSource( ds );
    }

    private boolean isSingleTableSource( Datasource ds )
    {
        if( ds == null )
            throw new IllegalArgumentException( "Parameter 'datasource' is null" );

        for( int i = 0; i < ds.getTableSourceCount(); i++ )
        {
            TableSource table = ds.getTableSource( i );

            // A table source with SQL, a type value of 2 or 3, or a type other than 1 makes the
            // datasource unsuitable.
            if( table.getSql() != null )
                return false;

            if( table.getTypeValue() == 3 || table.getTypeValue() == 2 )
                return false;

            // An exception from getType is only logged, and that table source then counts as
            // suitable.
            try
            {
                if( table.getType() != 1 )
                    return false;
            }
            catch( Exception e )
            {
                if( BaseUtils.isDebug() )
                    BaseUtils.debug( e );
            }
        }

        // Any prompt bound to a stored procedure parameter also gives false.
        if( reportData.getPromptFields() != null )
        {
            // if we have prompt fields with sproc params it is also not simple
            for( int i = 0; i < reportData.getPromptFields().length; i++ )
            {
                if( reportData.getPromptFields()[i].sprocParameterName != null )
                    return false;
            }
        }
        return true;
    }

    // keeps only the formula fields of the normal type
    void keepNormalFormulas()
    {
        // Two passes, one counting and one copying, keep the type 0 formulas in their old order. A
        // null array stays null.
        int normalCount = 0;
        if( reportData.formulaFields != null )
        {
            for( int i = 0; i < reportData.formulaFields.length; i++ )
            {
                if( reportData.formulaFields[i].getFormulaType() == 0 )
                {
                    normalCount++;
                }
            }

            FormulaField[] newFormulaFields = new FormulaField[normalCount];

            int index = 0;
            for( int i = 0; i < reportData.formulaFields.length; i++ )
            {
                if( reportData.formulaFields[i].getFormulaType() == 0 )
                {
                    newFormulaFields[index] = reportData.formulaFields[i];
                    index++;
                }
            }

            reportData.formulaFields = newFormulaFields;
        }
    }

    /**
     * Ids are 1-based: id 1 gives groupFields[0].
     */
    static Field findGroupNameField( int id, com.inet.report.ReportRenderer report ) throws ArrayIndexOutOfBoundsException
    {
        return report.groupFields[id - 1];
    }

    static Field findFieldByAttributes( Attributes attributes, com.inet.report.ReportRenderer report )
    {
        // "refname" is preferred; "value" is used only when it is missing.
        String ref = attributes.getValue( "refname" );
        if( ref == null )
        {
            ref = attributes.getValue( "value" );
        }
        int id = Group.parseId( attributes );

        return findField( ref, id, report );
    }

    static Field findField( String reference, com.inet.report.ReportRenderer report )
    {
        return findField( reference, -1, report );
    }

    static Field findField( String reference, int idHint, com.inet.report.ReportRenderer report )
    {
        if( report != null && reference != null )
        {
            // Braces are removed first. For kind 14 the whole text is the name; for other kinds
            // the first character is dropped as the prefix. Names are compared ignoring case.
            String refTest = stripBraces( reference );
            int kind = ReportRenderer.getFieldTypeFromPrefix( refTest );
            String name = ( kind == 14 ) ? refTest : refTest.substring( 1 ); // strip prefix
            Field[] list = null;

            switch( kind )
            {
                case 10:
                    list = report.specialFields;
                    break;
                case 11:
                    list = report.summaryFields;
                    break;
                case 12:
                    // Group name fields are found by id, not by name.
                    return findGroupNameField( idHint, report );
                case 13:
                    list = report.formulaFields;
                    break;
                case 16:
                    list = report.getPromptFields();
                    break;
                case 15:
                    list = report.sortFields;
                    break;
                case 17:
                    list = report.sqlFields;
                    break;
                case 14:
                    return report.getDataList().getFieldByName( refTest );
                default:
                    return null;
            }

            if( list == null )
            {
                return null;
            }

            for( int i = 0; i < list.length; i++ )
            {
                Field field = list[i];
                if( name.equalsIgnoreCase( field.name ) )
                {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * The symbol must be the name of a SpecialField.OperationKind constant. Unknown symbols or
     * failing lookups give null.
     */
    static Field findSpecialField( String symbol, com.inet.report.ReportRenderer report )
    {
        if( symbol != null )
        {
            try
            {
                int index = SpecialField.OperationKind.valueOf( symbol ).getID();

                return report.getFields().getSpecialField( index );
            }
            catch( Exception e )
            {
                return null;
            }
        }
        return null;
    }

    /**
     * Only the first and last characters are cut, and only when the first is '{': "{Orders.Id}"
     * gives "Orders.Id". The reference must not be empty, because charAt(0) is read.
     */
    static String stripBraces( String reference )
    {
        if( reference.charAt( 0 ) == '{' )
            reference = reference.substring( 1, reference.length() - 1 );
        return reference;
    }

    /**
     * internal use only
     * 
     * @param atts the Attributes
     * @param report the report
     * @return the parsed Field
     */
    static Field parseFieldElement( Attributes atts, com.inet.report.ReportRenderer report )
    {
        String rawType = atts.getValue( "type" );
        int fieldType = XmlWriter.symbols.get( rawType );
        String value = atts.getValue( "value" );

        Field parent = null;

        switch( fieldType )
        {
            case 10:
                parent = findSpecialField( value, report );
                break;
            case 11:
            {
                // A value starting with "#" or "{#" names an existing summary field. Any other
                // value is parsed as an operation plus field names.
                if( value.startsWith( "{#" ) || value.startsWith( "#" ) )
                {
                    // reference to the name of a summary field
                    parent = findFieldByAttributes( atts, report );
                }
                else
                {
                    // summary given as operation and field names, an equal existing summary field is reused
                    int sep = value.indexOf( " " );
                    // The operation is the text before the first space; the rest is split at
                    // parentheses, commas and braces. "Sum ({Orders.Amount})" gives "Sum" and the
                    // field "Orders.Amount"; the empty pieces are dropped in parseSummaryField.
                    String oper = value.substring( 0, sep );
                    String rest = value.substring( sep + 1 );
                    String[] fields = rest.split( "[(),{}]" );

                    SummaryField summary = (SummaryField)parseSummaryField( report, oper, fields, value );
                    parent = summary;
                }
            }
                break;
            case 12:
            {

                String id = atts.getValue( "id" );
                // The id attribute must be an integer.
                parent = findGroupNameField( Integer.valueOf( id ).intValue(), report );
            }
                break;
            default:
                try
                {
                    Field field = findFieldByAttributes( atts, report );
                    if( field != null )
                        parent = field;
                }
                catch( Exception e )
                {
                    BaseUtils.error( e );
                }
        }
        // Fields that can't be resolved become an UnknownField, so this method never returns null.
        if( parent == null )
            parent = new UnknownField();
        return parent;
    }

    /**
     * The first field name is required; without it an error is logged and null returned. The
     * second name is optional.
     */
    static Field parseSummaryField( com.inet.report.ReportRenderer report, String oper, String[] fields, String value )
    {
        ArrayList<String> names = new ArrayList<String>();
        for( String field : fields )
        {
            if( field.trim().length() > 0 )
                names.add( field );
        }
        int operation = SummaryField.getSummaryOperation( oper );

        Field field1 = findField( names.get( 0 ), report );
        if( field1 == null )
        {
            BaseUtils.error( "field unknown while parsing summary field definition: " + names.get( 0 ) );
            return null;
        }

        Field field2 = null;
        if( names.size() > 1 )
            field2 = findField( names.get( 1 ), report );

        SummaryField newField = new SummaryField( report );
        newField.setSummaryOperation( operation );
        newField.setField( field1 );
        if( field2 != null )
            newField.setField2nd( field2 );

        try
        {
            Fields allFields = report.getFields();
            int len = allFields.getSummaryFieldsCount();
            for( int i = 0; i < len; i++ )
            {
                SummaryField field = allFields.getSummaryField( i );
                // An existing summary is reused when the first field, the operation and the name
                // match the parsed value.
                if( field.getField().equals( field1 ) && field.getSummaryOperation() == operation )
                {
                    Field f2 = field.getField2nd();
                    if( field.getName().equals( value ) )
                    {
                        if( f2 == null && field2 == null )
                        {
                            return field;
                        }
                        else if( f2 != null && f2.equals( field2 ) )
                        {
                            return field;
                        }
                        return field;
                    }
                }
            }
            // Otherwise a generated name is used and the summary is added through addSummaryField,
            // which also announces it to listeners. The temporary newField is used only to build
            // that name.
            newField.setName( SummaryField.generateName( field1.getName(), null, operation, ( field2 != null ) ? field2.getName() : null ) );
            return allFields.addSummaryField( field1, field2, operation, newField.getName() );
        }
        catch( ReportException shouldnotHappen )
        {
            BaseUtils.printStackTrace( shouldnotHappen );
        }
        return null;
    }

    /**
     * Placeholder for field references that can't be resolved while parsing. It writes no body and
     * keeps its name as set.
     */
    protected static class UnknownField extends Field
    {
        public UnknownField()
        {
            name = "Unknown";
            setValueType( -1 );
        }

        /**
         * Returns an array of this type so appendField and removeFieldAt can work with it.
         */
        @Override
        Field[] getSubFields( int length )
        {
            return new Fields.UnknownField[length];
        }

        @Override
        protected void writeBody( PrintWriter pw, int levelDepth )
        {
        }

        @Override
        public void setName( String name ) throws ReportException
        {
            this.name = name;
        }

        @Override
        public String getName()
        {
            return super.getName();
        }
    }

    /**
     * Return an unique field name. This method ensures that the name does not exist in the given list.
     * 
     * @param fields The list with fields
     * @param f The field.
     * @return the unique name
     */
    static String uniqueName( FieldList fields, Field f )
    {
        String name = f.getName();
        int len = fields.size();
        for( int i = 0; i < len; i++ )
        {
            Field tmp = fields.getField( i );
            if( tmp != f && tmp.getName().equals( name ) )
            {
                // Each clash appends "_" and restarts the scan. "A" with "A" and "A_" present
                // becomes "A__". The field itself is skipped by identity.
                name += "_";
                i = -1;
            }
        }
        return name;
    }

    // whether the references of formula fields are updated when fields are added
    boolean referenceTracking = true;

    /**
     * With false, adding fields no longer resolves the references of existing formulas again.
     */
    void setReferenceUpdates( boolean doUpdates )
    {
        referenceTracking = doUpdates;
    }

    /**
     * Return the number of defined functions.
     * 
     * @return number of functions
     */
    public int getFunctionsCount()
    {
        return reportData.userFunctions.getFunctionsCount();
    }

    /**
     * Return a function with a specified index.
     * 
     * @param index the zero based index
     * @return the access to the function
     */
    public UserFunction getFunction( int index )
    {
        return reportData.userFunctions.getFunction( index );
    }

    /**
     * Return a function with a specified name
     * 
     * @param name the name of the function
     * @return the function or null if the name was not found
     */
    public UserFunction getFunction( String name )
    {
        return reportData.userFunctions.getFunction( name );
    }

    /**
     * Add a new function to the report
     * 
     * @param name the unique name of the function
     * @param formula the formula
     * @param valueType the return type of the function
     * @return the new function.
     */
    public UserFunction addFunction( String name, String formula, int valueType )
    {
        // The function is created by the report's function store first, and the formula is set on
        // it afterwards.
        UserFunction newFunction = reportData.userFunctions.createFunction( name, valueType );
        newFunction.setFormula( formula );

        return newFunction;
    }

}
