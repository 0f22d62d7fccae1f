package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.StringIntMap;
import com.inet.lib.list.StringList;
import com.inet.report.formula.FormulaReferenceMap;
import com.inet.report.formula.ast.FormulaReference;
import com.inet.report.formula.userfunctions.UserFunction;
import com.inet.report.formula.userfunctions.storage.UserFunctionTag;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.list.DatabaseFieldList;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.event.EventListenerList;

import org.xml.sax.Attributes;

/**
 * This class contains the fields of a report.
 * 
 * @noinstantiate This class is not intended to be instantiated by clients.
 */
@PublicApi
public class Fields implements Serializable
{

    /**
     * The report context whose fields are managed.
     */
    private ReportContext m_renderer;

    /**
     * Created on the first addListener call; transient, so it is null after deserialization and
     * fireRefresh does nothing until a listener is added.
     */
    private transient EventListenerList m_listeners;

    /**
     * Line elements, later resolved against group section indexes in resolveGroupsAndSections.
     */
    List<Element> lineElements;

    /**
     * Group fields read during loading, bound to groups by index in resolveGroupsAndSections. That
     * method assumes this list is non-null.
     */
    List<Field> groupFields = null;

    /** updates of formula fields paused */
    private boolean m_referenceUpdatesEnabled = true;

    /**
     * Constructor
     * 
     * @param out the report context
     */
    Fields( ReportContext out )
    {
        m_renderer = out;

    }

    /**
     * Registers the XML tag names of the field lists.
     * 
     * @param stringIntMap the map to be filled
     */
    static void addFieldTypeNames( com.inet.lib.list.StringIntMap stringIntMap )
    {
        stringIntMap.put( "DatabaseFields", 142 );
        stringIntMap.put( "FormulaFields", 143 );
        stringIntMap.put( "SQLFields", 144 );
        stringIntMap.put( "PromptFields", 145 );
        stringIntMap.put( "GroupNameFields", 146 );
        stringIntMap.put( "SummaryFields", 147 );
        stringIntMap.put( "SortFields", 148 );

    }

    ////////////////////////////////////
    // Database Fields
    ////////////////////////////////////
    /**
     * Returns the DatabaseField at the given index
     * 
     * @param idx idx
     * @return Field
     * @throws ReportException ReportException
     */
    public DatabaseField getDatabaseField( int idx ) throws ReportException
    {
        m_renderer.getEngine().ensureReady();
        checkIndex( idx, m_renderer.getDatabaseFields() );
        return m_renderer.getDatabaseFields().getAt( idx );
    }

    /**
     * @return number of DatabaseFields
     */
    public int getDatabaseFieldsCount()
    {
        // Report contexts without a database field list report zero fields.
        if( m_renderer.getDatabaseFields() != null )
        {
            return m_renderer.getDatabaseFields().size();
        }
        else
        {
            return 0;
        }
    }

    /**
     * remove an DatabaseField of this report
     * 
     * @param idx the index to remove
     * @throws ReportException a ReportException
     */
    public void removeDatabaseField( int idx ) throws ReportException
    {
        m_renderer.getEngine().ensureReady();
        if( m_renderer.getDatabaseFields() == null )
        {
            return;
        }
        checkIndex( idx, m_renderer.getDatabaseFields() );
        removeDatabaseFieldFromList( m_renderer.getDatabaseFields(), idx );
    }

    /**
     * return first DatabaseField found with given name
     * 
     * @param dbColName name of DatabaseFields
     * @return DatabaseField
     */
    public DatabaseField getDatabaseField( String dbColName )
    {
        if( m_renderer.getDatabaseFields() == null )
        {
            return null;
        }
        return m_renderer.getDatabaseFields().getByName( dbColName );
    }

    ////////////////////////////////////
    // Formula Fields
    ////////////////////////////////////
    /**
     * Return first FormulaField found with given name
     * 
     * @param fieldName the name of the Field
     * @return Field
     */
    public FormulaField getFormulaField( String fieldName )
    {
        if( m_renderer.formulaFields == null )
        {
            return null;
        }
        for( int i = 0; i < m_renderer.formulaFields.length; i++ )
        {
            FormulaField field = m_renderer.formulaFields[i];
            // The arrays may contain null slots; a null entry ends the search as not found.
            if( field == null )
            {
                return null;
            }
            if( field.name.equalsIgnoreCase( fieldName ) )
            {
                return field;
            }
        }
        return null;
    }

    /**
     * Return first SummaryField found with given name
     * 
     * @param fieldName name of field
     * @return SummaryField
     */
    public SummaryField getSummaryField( String fieldName )
    {
        if( m_renderer.summaryFields == null )
        {
            return null;
        }
        for( int i = 0; i < m_renderer.summaryFields.length; i++ )
        {
            SummaryField field = m_renderer.summaryFields[i];
            if( field == null )
            {
                return null;
            }
            if( field.name.equalsIgnoreCase( fieldName ) )
            {
                return field;
            }
        }
        return null;
    }

    /**
     * Return first GroupNameField found with given name
     * 
     * @param fieldName name of field
     * @return GroupNameField
     */
    public GroupField getGroupNameField( String fieldName )
    {
        if( m_renderer.groupNameFields == null )
        {
            return null;
        }
        for( int i = 0; i < m_renderer.groupNameFields.length; i++ )
        {
            GroupField field = m_renderer.groupNameFields[i];
            if( field == null )
            {
                return null;
            }
            try
            {
                // Exceptions raised while reading one group name are logged, and the search goes
                // on with the next field.
                String groupName = field.getName();
                if( groupName != null && groupName.equalsIgnoreCase( fieldName ) )
                {
                    return field;
                }
            }
            catch( Exception ex_ )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "problems checking group name in Fields.getGroupNameField..." );
                }
                BaseUtils.printStackTrace( ex_ );
            }
        }
        return null;
    }

    /**
     * Return first PromtField found with given name
     * 
     * @param fieldName name of field
     * @return PromptField
     */
    public PromptField getPromptField( String fieldName )
    {
        if( m_renderer.getPromptFields() == null )
        {
            return null;
        }
        for( int i = 0; i < m_renderer.getPromptFields().length; i++ )
        {
            PromptField field = m_renderer.getPromptFields()[i];
            if( field == null )
            {
                return null;
            }
            if( field.name.equalsIgnoreCase( fieldName ) )
            {
                return field;
            }
        }
        return null;
    }

    /**
     * return SQLField that match given name
     * 
     * @param fieldName the name of the SQLField
     * @return SQLField found
     */
    public SQLField getSQLExpressionField( String fieldName )
    {
        if( m_renderer.sqlFields == null )
        {
            return null;
        }
        for( int i = 0; i < m_renderer.sqlFields.length; i++ )
        {
            SQLField field = m_renderer.sqlFields[i];
            if( field == null )
            {
                return null;
            }
            if( field.name.equalsIgnoreCase( fieldName ) )
            {
                return field;
            }
        }
        return null;
    }

    /**
     * return FormulaField of List
     * 
     * @param idx the index
     * @return FormulaField
     * @throws ReportException ReportException
     */
    public FormulaField getFormulaField( int idx ) throws ReportException
    {
        m_renderer.getEngine().ensureReady();
        checkIndex( idx, m_renderer.formulaFields );
        return m_renderer.formulaFields[idx];
    }

    /**
     * @return number of FormulaFields
     */
    public int getFormulaFieldsCount()
    {
        if( m_renderer.formulaFields != null )
        {
            return m_renderer.formulaFields.length;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Add a new FormulaField to the report.
     * 
     * @param name the name of the field
     * @param formula the formula text
     * @param type the formula type, 0 or 3
     * @return the new formula
     */
    public FormulaField addFormulaField( String name, String formula, int type )
    {
        // Only type 0 formulas need a non-blank name. Type 3 formulas are created but never stored
        // in the formula list, so the caller keeps the only reference.
        if( type == 0
            && ( name == null || name.trim().length() == 0 ) )
        {
            throw new IllegalArgumentException(
                Msg.getMsg( ErrorCode.EmptyFieldNameForbidden.name() ) );
        }
        if( type != 0 && type != 3 )
        {
            throw new IllegalArgumentException( "Illegal type of formula: " + type );
        }
        FormulaField field = new FormulaField( m_renderer );
        field.setFormulaType( type );
        if( name != null )
        {
            field.setName( name.trim() );
        }
        field.setFormula( formula );
        // -1 marks the value type as unknown, which makes refreshFormulaReferences re-resolve this
        // formula later.
        field.valueType = -1;

        if( type != 3 )
        {
            m_renderer.formulaFields = (FormulaField[])appendField( m_renderer.formulaFields, field );
        }

        fireRefresh( field, 0 );
        refreshFormulaReferences( field );
        return field;
    }

    /**
     * Updates the references of the formulas whose value type is still undefined.
     * 
     * @param field the formula that just have been updated
     */
    private void refreshFormulaReferences( FormulaField field )
    {
        // Bulk loading can switch this off with setReferenceUpdatesEnabled to avoid re-resolving
        // formulas on every addition.
        if( !m_referenceUpdatesEnabled )
        {
            return;
        }
        if( m_renderer.formulaFields != null )
        {
            for( FormulaField f : m_renderer.formulaFields )
            {
                // Only formulas whose value type is still -1, that is not yet resolved, are
                // re-resolved, because a newly added field may now satisfy a reference. A refresh
                // of type 2 is fired only if the holder or referenced-object counts changed.
                if( f != null && f != field && f.getFormulaTree() != null
                    && f.valueType == -1 )
                {
                    int holders = f.getReferenceHolderCount();
                    int references = f.getReferencedObjectCount();
                    f.resetReferences();
                    f.setReferences();
                    if( holders != f.getReferenceHolderCount()
                        || references != f.getReferencedObjectCount() )
                    {
                        fireRefresh( f, 2 );
                    }
                }
            }
        }
        // The page formula is always re-resolved whether or not it is unresolved.
        FormulaField pff = m_renderer.getPageFormulaField();
        if( pff != null )
        {
            pff.resetReferences();
            pff.setReferences();
        }
    }

    /**
     * remove a FormulField at the specified List-idx
     * 
     * @param idx the index
     * @throws ReportException ReportException
     */
    public void removeFormulaField( int idx ) throws ReportException
    {
        m_renderer.getEngine().ensureReady();
        if( m_renderer.formulaFields == null )
        {
            return;
        }
        checkIndex( idx, m_renderer.formulaFields );
        FormulaField ff = m_renderer.formulaFields[idx];
        m_renderer.formulaFields = (FormulaField[])removeFieldAt( m_renderer.formulaFields, idx );
        fireRefresh( ff, 1 );
        if( m_renderer.formulaReferences != null )
        {
            removeFromReferenceMap( m_renderer.formulaReferences.getVariableFormulas(), ff );
            removeFromReferenceMap( m_renderer.formulaReferences.getNamedFormulas(), ff );
            removeFromReferenceMap( m_renderer.formulaReferences.getSpecialFormulas(), ff );
        }
    }

    /**
     * Removes the deleted formula from each reference entry and drops any entry that no longer has
     * formulas.
     */
    private void removeFromReferenceMap( FormulaReferenceMap map, FormulaField deleted )
    {
        Iterator it = map.values().iterator();
        while( it.hasNext() )
        {
            FormulaReference ref = (FormulaReference)it.next();
            ArrayList ffs = ref.getFormulaFields();
            ffs.remove( deleted );
            if( ffs.size() == 0 )
            {
                it.remove();
            }
        }
    }

    ////////////////////////////////////
    // Prompt Fields
    ////////////////////////////////////
    /**
     * return PromptField of List
     * 
     * @param idx the index
     * @return PromptField
     * @throws ReportException ReportException
     */
    public PromptField getPromptField( int idx ) throws ReportException
    {
        m_renderer.getEngine().ensureReady();
        checkIndex( idx, m_renderer.getPromptFields() );
        return m_renderer.getPromptFields()[idx];
    }

    /**
     * @return number of PromptFields
     */
    public int getPromptFieldsCount()
    {
        if( m_renderer.getPromptFields() != null )
        {
            return m_renderer.getPromptFields().length;
        }
        else
        {
            return 0;
        }
    }

    /**
     * change position of a PromptField
     * 
     * @param from idxFrom
     * @param to idxTo
     * @throws ReportException ReportException
     */
    public void movePromptField( int from, int to ) throws ReportException
    {
        moveField( from, to, m_renderer.getPromptFields() );
    }

    private void moveField( int idxFrom, int idxTo, Field[] fields ) throws ReportException
    {
        if( idxFrom == idxTo )
        {
            return;
        }
        // Readiness and bounds are checked only after the no-op case, so moving a field onto
        // itself succeeds even with a bad index.
        m_renderer.getEngine().ensureReady();
        checkIndex( idxFrom, fields );
        checkIndex( idxTo, fields );
        Field f = fields[idxFrom];
        // Shifts the entries between the two positions by one toward idxFrom and then puts the
        // moved field at idxTo. For example, moving 1 to 3 copies [2,3] to [1,2]; moving 3 to 1
        // copies [1,2] to [2,3]. The array is changed in place, so no setter is called.
        System.arraycopy( fields, Math.min( idxFrom + 1, idxTo ), fields, Math.min( idxFrom,
            idxTo + 1 ), Math.abs( idxFrom - idxTo ) );
        fields[idxTo] = f;
        fireRefresh( f, 3 );
    }

    /**
     * Add a PromptField.
     * The type of the PromptField will be used as the valueType of the PromptField.
     * 
     * @param name name
     * @param text interactive question text
     * @param type like number or date or string
     * @return PromptField added field
     * @throws ReportException a ReportException
     */
    public PromptField addPromptField( String name, String text, int type ) throws ReportException
    {
        PromptField field = new PromptField( m_renderer );
        field.setName( name.trim() );
        field.promptText = text;
        field.setValueType( type );
        m_renderer.setPromptFields( (PromptField[])appendField( m_renderer.getPromptFields(), field ) );
        refreshFormulaReferences( null );
        fireRefresh( field, 0 );
        return field;
    }

    /**
     * remove a PromptField at the specified List-idx
     * 
     * @param idx the index
     * @throws ReportException ReportException
     */
    public void removePromptField( int idx ) throws ReportException
    {
        m_renderer.getEngine().ensureReady();
        if( m_renderer.getPromptFields() == null )
        {
            return;
        }
        checkIndex( idx, m_renderer.getPromptFields() );
        PromptField field = m_renderer.getPromptFields()[idx];
        // Prompts that are stored procedure parameters can never be removed here.
        if( field.isParameterOfStoredProcedure() )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.CantDeletePromptField, new Object[]{} );
        }
        // Child prompts that cascade from this prompt are converted to a static value provider
        // that keeps their current values, descriptions and sort order, so they no longer point at
        // the removed parent.
        ReferenceHolder[] references = field.getReferenceHolders();
        for( int i = 0; i < references.length; i++ )
        {
            ReferenceHolder holder = references[i];
            if( holder instanceof PromptField )
            {
                PromptField pf = (PromptField)holder;
                DynamicValueProvider dynamicValueProvider = pf.getDefaultValueProvider();
                if( dynamicValueProvider instanceof CascadingValueProvider )
                {
                    CascadingValueProvider cvp = (CascadingValueProvider)dynamicValueProvider;
                    if( cvp.getParent().equals( field ) )
                    {
                        pf.setDefaultValueProvider( new FieldValueProvider( cvp.getValues(), cvp.getDescriptions(), cvp
                            .getSortType() ) );
                    }
                }
            }
        }
        m_renderer.setPromptFields( (PromptField[])removeFieldAt( m_renderer.getPromptFields(), idx ) );
        fireRefresh( field, 1 );
    }

    ////////////////////////////////////
    // Group Name Fields
    ////////////////////////////////////
    /**
     * return GroupNameField of List
     * 
     * @param idx the index
     * @return GroupNameField
     * @throws ReportException ReportException
     */
    public GroupField getGroupNameField( int idx ) throws ReportException
    {
        m_renderer.getEngine().ensureReady();
        checkIndex( idx, m_renderer.groupNameFields );
        return m_renderer.groupNameFields[idx];
    }

    /**
     * @return number of GroupNameFields
     */
    public int getGroupNameFieldsCount()
    {
        if( m_renderer.groupNameFields != null )
        {
            return m_renderer.groupNameFields.length;
        }
        else
        {
            return 0;
        }
    }

    ////////////////////////////////////
    // Summary Fields
    ////////////////////////////////////
    /**
     * return SummaryField of List
     * 
     * @param idx Params.
     * @return SummaryField
     * @throws ReportException exception
     */
    public SummaryField getSummaryField( int idx ) throws ReportException
    {
        m_renderer.getEngine().ensureReady();
        checkIndex( idx, m_renderer.summaryFields );
        return m_renderer.summaryFields[idx];
    }

    /**
     * @return SummaryField number
     */
    public int getSummaryFieldsCount()
    {
        if( m_renderer.summaryFields != null )
        {
            return m_renderer.summaryFields.length;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Add a new SummaryField to the list
     * 
     * @param field the field
     * @param operation The summary operation, 0 to 20.
     * @param name summary name
     * @return the new SummaryField
     * @throws ReportException if the summary operation is not valid
     */
    public SummaryField addSummaryField( Field field, int operation, String name )
        throws ReportException
    {
        SummaryField summaryField = new SummaryField( m_renderer );
        summaryField.setName( name.trim() );
        summaryField.setField( field );
        summaryField.setSummaryFieldType( 0 );
        // New summaries always start with summary field type 0 and change reset type 1.
        summaryField.changeResetType = 1;
        // The range is checked only after the field has been built, but nothing is stored or fired
        // until the check passes.
        if( operation < 0 || operation > 20 )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.wrongSummaryType, new Object[]{} );
        }
        summaryField.summaryOperation = operation;
        m_renderer.summaryFields = (SummaryField[])appendField( m_renderer.summaryFields, summaryField );
        fireRefresh( summaryField, 0 );
        refreshFormulaReferences( null );
        return summaryField;
    }

    /**
     * Add a new SummaryField to the list
     * 
     * @param field the field
     * @param field2nd the second field
     * @param operation The summary operation, 0 to 20.
     * @param name summary name
     * @return the new SummaryField
     * @throws ReportException if the summary operation is not valid
     */
    public SummaryField addSummaryField( Field field, Field field2nd, int operation,
            String name )
        throws ReportException
    {
        SummaryField summaryField = addSummaryField( field, operation, name );
        summaryField.setField2nd( field2nd );
        return summaryField;
    }

    /**
     * remove a SummaryField
     * 
     * @param idx the index to remove
     * @throws ReportException ReportException
     */
    public void removeSummaryField( int idx ) throws ReportException
    {
        m_renderer.getEngine().ensureReady();
        if( m_renderer.summaryFields == null )
        {
            return;
        }
        checkIndex( idx, m_renderer.summaryFields );
        SummaryField sf = m_renderer.summaryFields[idx];
        m_renderer.summaryFields = (SummaryField[])removeFieldAt( m_renderer.summaryFields, idx );
        fireRefresh( sf, 1 );
    }

    ////////////////////////////////////
    // Special Fields
    ////////////////////////////////////
    /**
     * @param type the idx to the Special Field
     * @return the Special Field
     */
    public SpecialField getSpecialField( int type )
    {
        // Small type values are translated through RDC.specialFieldIndexes. Values beyond that
        // table index specialFields directly and throw above its length.
        if( type >= RDC.specialFieldIndexes.length )
        {
            if( type >= m_renderer.specialFields.length )
            {
                throw new IndexOutOfBoundsException( "Arrayindex out of Bounds:" + type );
            }
            return m_renderer.specialFields[type];
        }
        return m_renderer.specialFields[RDC.specialFieldIndexes[type]];
    }

    /**
     * @return count of SpecialFields
     */
    public int getSpecialFieldsCount()
    {
        if( m_renderer.specialFields == null )
        {
            return 0;
        }
        return m_renderer.specialFields.length;
    }

    ////////////////////////////////////
    // SQL Expression Field
    ////////////////////////////////////

    /**
     * @param idx index
     * @return SQL Expression field
     * @throws ReportException if an error occurs
     */
    public SQLField getSQLExpressionField( int idx ) throws ReportException
    {
        m_renderer.getEngine().ensureReady();
        checkIndex( idx, m_renderer.sqlFields );
        return m_renderer.sqlFields[idx];
    }

    /**
     * @return SQLField number
     */
    public int getSQLExpressionFieldsCount()
    {
        if( m_renderer.sqlFields == null )
        {
            return 0;
        }
        return m_renderer.sqlFields.length;
    }

    /**
     * Add a SQLField to the report. The SQLField will automatically be placed in the first datasource.
     * 
     * @param name name
     * @param sqlExpression expression
     * @return the added SQLField
     * @throws ReportException ReportException
     */
    public SQLField addSQLField( String name, String sqlExpression ) throws ReportException
    {
        // Per default the first datasource is used
        if( !onlyTablesAndOneConnection() )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.noNewSQLs, new Object[0] );
        }

        // Uses datasource 0, which is guaranteed to be the single datasource by the check just
        // above.
        return addSQLField( name, -1, sqlExpression, m_renderer.getDatabaseTables().getDatasource(
            0 ) );
    }

    /**
     * Add a SQLField to the report inside the given datasource.
     * 
     * @param name name
     * @param valueType the value type of the result of the expression
     * @param sqlExpression expression
     * @param datasource The datsource to place the field into.
     * @return the added SQLField
     * @throws ReportException ReportException
     */
    public SQLField addSQLField( String name, int valueType, String sqlExpression, Datasource datasource )
        throws ReportException
    {
        // SQL fields are accepted only for datasources made solely of plain tables and without
        // stored procedure parameters.
        if( !hasOnlyPlainTables( datasource ) )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.noNewSQLs2, new Object[0] );
        }
        // create a new field
        SQLField sqlField = new SQLField( m_renderer, datasource );
        sqlField.setValueType( valueType );
        sqlField.expressionText = sqlExpression;
        sqlField.setName( name.trim() );
        // expand the array of SQLFields
        m_renderer.sqlFields = (SQLField[])appendField( m_renderer.sqlFields, sqlField );

        // parse the expression
        if( sqlExpression != null )
        {
            // A value type of -1 lets the expression determine the type; otherwise the given type
            // is kept and the expression is applied as-is.
            if( valueType == -1 )
            {
                sqlField.setSQLExpression( sqlExpression );
            }
            else
            {
                sqlField.applySQLExpression( sqlExpression );
            }
        }
        fireRefresh( sqlField, 0 );
        refreshFormulaReferences( null );
        return sqlField;
    }

    /**
     * remove a SQLField
     * 
     * @param idx index
     * @throws ReportException a ReportException
     */
    public void removeSQLField( int idx ) throws ReportException
    {
        m_renderer.getEngine().ensureReady();
        if( m_renderer.sqlFields == null )
        {
            return;
        }
        checkIndex( idx, m_renderer.sqlFields );
        SQLField sqlf = m_renderer.sqlFields[idx];
        m_renderer.sqlFields = (SQLField[])removeFieldAt( m_renderer.sqlFields, idx );
        fireRefresh( sqlf, 1 );
    }

    ////////////////////////////////////
    // Sort Fields
    ////////////////////////////////////
    /**
     * return SortField with the given name
     * 
     * @param fieldName name
     * @return SortField
     */
    public SortField getSortField( String fieldName )
    {
        if( m_renderer.sortFields == null )
        {
            return null;
        }
        for( int i = 0; i < m_renderer.sortFields.length; i++ )
        {
            SortField sf = m_renderer.sortFields[i];
            if( sf == null )
            {
                return null;
            }
            if( sf.name.equalsIgnoreCase( fieldName ) )
            {
                return sf;
            }
        }
        return null;
    }

    /**
     * return SortField at the given List index
     * 
     * @param idx the idx
     * @return SortField
     * @throws ReportException ReportException
     */
    public SortField getSortField( int idx ) throws ReportException
    {
        m_renderer.getEngine().ensureReady();
        // Unlike the other index getters, a null list gives null here. A bad index still throws
        // from checkIndex, because it never returns false.
        if( m_renderer.sortFields == null || !checkIndex( idx, m_renderer.sortFields ) )
        {
            return null;
        }
        return m_renderer.sortFields[idx];
    }

    /**
     * @return Sort Fields number
     */
    public int getSortFieldsCount()
    {
        int count = 0;
        if( m_renderer.sortFields != null )
        {
            count = m_renderer.sortFields.length;
        }
        return count;
    }

    /**
     * add a new Sort Field
     * 
     * @param name fieldName
     * @param type direction
     * @return the new SortField
     * @throws ReportException ReportException
     */
    public SortField addSortField( String name, int type ) throws ReportException
    {
        Field field = m_renderer.resolveField( true, name );
        return addSortField( field, type );
    }

    /**
     * add a new Sort Field
     * 
     * @param field The field
     * @param type direction
     * @return the new SortField
     * @throws ReportException ReportException
     */
    public SortField addSortField( Field field, int type ) throws ReportException
    {
        if( field == null )
        {
            throw new IllegalArgumentException( "Fields.addSortField null is not a valid field" );
        }

        // If the field has no group of its own, it is looked up among the group fields by
        // identity.
        Group group = field.getGroup();
        if( group == null )
        {
            // Ok, no reference to a group. Lets check the fields
            for( int i = 0; i < m_renderer.getGroups().length; i++ )
            {
                if( m_renderer.getGroups()[i].getField() != null
                    && m_renderer.getGroups()[i].getField() == field )
                {
                    // the field is a group field. We need the group
                    group = m_renderer.getGroups()[i];
                    break;
                }
            }
        }
        // Fields that are already the key of a type 0 group cannot also be sort fields.
        if( group != null && group.getGroupType() == 0 )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.groupAlreadyExists, new Object[]{
                field.getName(), field.getTypeAsString() } );

        }
        // Sort fields may not contain summaries
        if( field instanceof ReferenceHolder
            && ReportStartup.hasReferencedObject( (ReferenceHolder)field, SummaryField.class, false ) )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.summaryInSortField, new Object[]{ field
                .getName() } );
        }
        SortField sf = new SortField( m_renderer );
        // The sort field stores the referenced field's ref name and resolves it later, rather than
        // holding the field object.
        sf.setName( field.getRefName() );
        sf.setSort( type );
        m_renderer.sortFields = (SortField[])appendField( m_renderer.sortFields, sf );
        fireRefresh( sf, 0 );
        return sf;
    }

    /**
     * add a new Sort Field
     * 
     * @param field fieldToSort
     * @param formula directionFormula
     * @return the new SortField
     * @throws ReportException a ReportException
     */
    public SortField addSortField( Field field, FormulaField formula ) throws ReportException
    {
        // Sort direction 0 is used as the base before the direction formula is attached.
        SortField sortField = addSortField( field, 0 );
        sortField.setSortDirectionFormula( formula );
        return sortField;
    }

    /**
     * remove a SortField at the given List index
     * 
     * @param idx index
     * @throws ReportException a ReportException
     */
    public void removeSortField( int idx ) throws ReportException
    {
        m_renderer.getEngine().ensureReady();
        if( m_renderer.sortFields == null )
        {
            return;
        }
        checkIndex( idx, m_renderer.sortFields );
        SortField sf = m_renderer.sortFields[idx];
        m_renderer.sortFields = (SortField[])removeFieldAt( m_renderer.sortFields, idx );
        fireRefresh( sf, 1 );
    }

    /**
     * change position of a SortField List
     * 
     * @param from oldIndex
     * @param to newIndex
     * @throws IndexOutOfBoundsException e
     * @throws ReportException a ReportException
     */
    public void moveSortField( int from, int to ) throws IndexOutOfBoundsException,
        ReportException
    {
        moveField( from, to, m_renderer.sortFields );
    }

    /**
     * Adds a Field to a Field array
     * 
     * @param fieldList fieldList
     * @param field field
     * @return Field[]
     */
    static final Field[] appendField( Field[] fieldList, Field field )
    {
        int origLength = 0;
        if( fieldList != null )
        {
            origLength = fieldList.length;
        }
        // getSubFields creates an array of the field's own runtime type, so the caller's cast to
        // FormulaField[], SortField[] and the like succeeds. The last slot always receives the new
        // field.
        Field[] newFieldList = field.getSubFields( origLength + 1 );

        // A length of 1 means the list was null or empty, so there is nothing to copy.
        if( newFieldList.length == 1 )
        {
            newFieldList[0] = field;
        }
        else
        {
            System.arraycopy( fieldList, 0, newFieldList, 0, origLength );
            newFieldList[newFieldList.length - 1] = field;
        }
        return newFieldList;
    }

    /**
     * A field can be removed only while every holder is a report element or a join, because those
     * are detached automatically. Any other holder blocks the removal.
     */
    private static boolean canRemove( Field field )
    {
        ReferenceHolder[] rhs = field.getReferenceHolders();
        for( int i = 0; i < rhs.length; i++ )
        {
            if( !( rhs[i] instanceof Element || rhs[i] instanceof Join ) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes all references to the field. All back references in referenceholder must also be deleted!
     * 
     * @param field field
     */
    private static void detachReferences( Field field )
    {
        // For reference holder fields remove the references to referenced fields.
        if( field instanceof ReferenceHolder )
        {
            ( (ReferenceHolder)field ).resetReferences();
        }
        ReferenceHolder[] rhs = field.getReferenceHolders();
        for( int i = 0; i < rhs.length; i++ )
        {
            ( (ReferenceHolder)rhs[i] ).resetReferences();
            if( rhs[i] instanceof Element )
            {
                Element e = (Element)rhs[i];
                // Assumes each referencing Element has a Section as its parent; any other parent
                // type would cause a ClassCastException.
                Section parent = (Section)e.getParent();
                if( parent.contains( e ) )
                {
                    parent.remove( e );
                }
            }
        }
    }

    /**
     * Removal throws when any reference holder other than an Element or Join still uses the field.
     * The message names the first holder.
     */
    final private Field[] removeFieldAt( Field[] fieldList, int index ) throws ReportException
    {
        if( fieldList == null )
        {
            return null;
        }
        checkIndex( index, fieldList );
        Field f = fieldList[index];
        BaseUtils.info( Msg.getMsg( "removing", fieldList[index].paramString() ) );
        if( canRemove( fieldList[index] ) )
        {
            // References are detached before the shrunk copy is built. Referencing elements are
            // also taken out of their sections.
            detachReferences( fieldList[index] );
            Field[] newFieldList = fieldList[index].getSubFields( fieldList.length - 1 );
            System.arraycopy( fieldList, 0, newFieldList, 0, index );
            // Copies the tail after the removed slot. For a length-5 array with index 1, it copies
            // source 2..4 to 1..3.
            System.arraycopy( fieldList, index + 1, newFieldList, index, newFieldList.length - index );
            return newFieldList;
        }
        StringBuilder sb = new StringBuilder();
        ReferenceHolder[] rhs = f.getReferenceHolders();
        ReferenceHolder rh = rhs[0];
        if( rh instanceof Field )
        {
            sb.append( ( (Field)rh ).getName() );
        }
        else if( rh instanceof ReportComponent )
        {
            sb.append( ( (ReportComponent)rh ).paramString() );
        }
        else
        {
            sb.append( rh );
        }
        throw ReportExceptionFactory.createReportException( ErrorCode.cantRemove, f.getName(), sb );
    }

    private final void removeDatabaseFieldFromList( DatabaseFieldList list, int index )
        throws ReportException
    {
        if( list == null )
        {
            return;
        }
        checkIndex( index, list );
        DatabaseField f = list.getAt( index );

        TableSource ts = f.tableSource;
        // Removing the column from its table source removes the database field; this method never
        // touches the list directly.
        ts.removeColumn( f.getShortName() );
    }

    /**
     * @param sumTyp type
     * @param field inField
     * @param field2 inField2
     * @param group group
     * @param nth n
     * @param condition inSecGroup
     * @return SummaryField
     */
    public SummaryField sumFieldExists( int sumTyp, String field, String field2, String group,
        int nth, int condition )
    {
        if( m_renderer.summaryFields == null )
        {
            return null;
        }
        for( int i = 0; i < m_renderer.summaryFields.length; i++ )
        {
            SummaryField sf = m_renderer.summaryFields[i];
            if( sf == null || sf.getField() == null )
            {
                continue;
            }
            // The second fields match when both are null or both have equal names, ignoring case.
            if( sf.summaryOperation == sumTyp
                && sf.summaryNth == nth
                && sf.getField().name.equalsIgnoreCase( field )
                && ( sf.field2nd != null && field2 != null
                    ? sf.field2nd.name.equalsIgnoreCase( field2 )
                    : sf.field2nd == null && field2 == null ) )
            {
                // check possible interesting fields
                if( group == null && sf.getGroup() == null )
                {
                    return sf;
                }
                else if( group != null && m_renderer.summaryFields[i].getGroup() != null
                    && sf.getGroup().getField() != null
                    && sf.getGroup().getField().name.equalsIgnoreCase( group )
                    && sf.getGroup().getSectionWillBePrinted() == condition )
                {
                    return sf;
                }
            }
        }
        return null;
    }

    /**
     * Assigns all fields to their groups and alle sections to their lineElements.
     */
    void resolveGroupsAndSections()
    {
        // Replaces null lists with empty arrays so that later code can use length without null
        // checks.
        if( m_renderer.formulaFields == null )
        {
            m_renderer.formulaFields = new FormulaField[0];
        }
        if( m_renderer.summaryFields == null )
        {
            m_renderer.summaryFields = new SummaryField[0];
        }
        if( m_renderer.groupNameFields == null )
        {
            m_renderer.groupNameFields = new GroupField[0];
        }
        if( m_renderer.getPromptFields() == null )
        {
            m_renderer.setPromptFields( new PromptField[0] );
        }
        if( m_renderer.sqlFields == null )
        {
            m_renderer.sqlFields = new SQLField[0];
        }

        // resolve group and group name fields
        Group group;
        for( int i = 0; i < groupFields.size(); i++ )
        {
            GroupField g = (GroupField)groupFields.get( i );
            // The group index is counted down once for each group that has a field. When it
            // reaches 0, that group is the target, which skips groups without a field. This
            // consumes the stored index, so the step is not repeatable.
            if( g.getGroupIndex() >= 0 )
            {
                if( g.getGroup() == null )
                {
                    for( int j = 0; j < m_renderer.getGroups().length; j++ )
                    {
                        group = m_renderer.getGroups()[j];
                        if( group.getField() != null )
                        {
                            int groupIndex = g.getGroupIndex();
                            g.setGroupIndex( groupIndex - 1 );
                            if( groupIndex == 0 )
                            {
                                g.setGroup( group );
                                // Only fields of type 12 become the group's name field when they
                                // are resolved by index.
                                if( g.type == 12 )
                                {
                                    group.groupNameField = g;
                                }
                                break;
                            }
                        }
                    }
                }
                else
                {
                    group = g.getGroup();
                    // An already linked field becomes the name field only for groups of type 2.
                    if( group.getGroupType() == 2 )
                    {
                        group.groupNameField = g;
                    }
                }
            }
        }

        // resolve sections of line elements and build reference to lineelements of sections
        Section section;
        int groupIndex, sectionIndex;
        AbstractLineElement alElement;
        // Line-out indexes are resolved first, before the section indexes are read.
        ReportStartup.resolveLineOutIndex( m_renderer );
        for( int i = 0; i < lineElements.size(); i++ )
        {
            alElement = (AbstractLineElement)lineElements.get( i );
            sectionIndex = alElement.sectionIndex;

            // The header and footer sections of every group are searched. If several match, the
            // last one wins as the end section.
            if( sectionIndex != -1 )
            {
                for( groupIndex = 0; groupIndex < m_renderer.getGroups().length; groupIndex++ )
                {
                    if( m_renderer.getGroups()[groupIndex].header.sections != null )
                    {
                        for( int k = 0; k < m_renderer.getGroups()[groupIndex].header.sections.length; k++ )
                        {
                            if( m_renderer.getGroups()[groupIndex].header.sections[k].getSectionIndex() == sectionIndex )
                            {
                                section = m_renderer.getGroups()[groupIndex].header.sections[k];
                                alElement.setEndSection( section );
                            }
                        }
                    }
                    if( m_renderer.getGroups()[groupIndex].footer != null )
                    {
                        for( int k = 0; k < m_renderer.getGroups()[groupIndex].footer.sections.length; k++ )
                        {
                            if( m_renderer.getGroups()[groupIndex].footer.sections[k].getSectionIndex() == sectionIndex )
                            {
                                section = m_renderer.getGroups()[groupIndex].footer.sections[k];
                                alElement.setEndSection( section );
                            }
                        }
                    }
                }
            }
        }
    }

    // =================================================
    // methods for writing Fields into a XML file
    // =================================================
    /**
     * write all Definitions of the specified ListFeld
     * 
     * @param out Writer
     * @param engine engine
     * @param tabCount tabCount
     * @param fieldList fieldList
     * @param listName listName
     * @throws ReportException ReportException
     */
    static void writeFields( PrintWriter out, Engine engine, int tabCount, Field[] fieldList, String listName )
        throws ReportException
    {
        String tab = BaseUtils.ao( tabCount );
        if( fieldList != null )
        {
            out.print( tab + "<" + listName + ">\n" );
            ArrayList<Field> excluded = engine.renderer.getFieldTracker().getExcludedFields();
            for( int i = 0; i < fieldList.length; i++ )
            {
                // Fields excluded by the field tracker are left out, but the list element itself
                // is still written.
                if( !excluded.contains( fieldList[i] ) )
                {
                    fieldList[i].writeXml( out, tabCount + 1 );
                }
            }
            out.print( tab + "<" + "/" + listName + ">\n" );
        }
    }

    static final void writeAllFields( PrintWriter out, Engine engine, int tabCount ) throws ReportException
    {
        String tab = BaseUtils.ao( tabCount );
        List<Field> sfList = new ArrayList<Field>();
        // collect the formula fields to write

        if( engine.renderer.formulaFields != null )
        {
            FormulaField[] ffArr = engine.renderer.formulaFields;
            for( int i = 0; i < ffArr.length; i++ )
            {
                FormulaField f = ffArr[i];
                // Formulas in state 3 are dropped. States 1 and 2 are kept and reset to 0 unless
                // they are the page or report formula respectively. The resulting list replaces
                // the report's formula array, so saving also changes the in-memory report.
                switch( f.updateState )
                {
                    case 0:
                        sfList.add( f );
                        break;
                    case 3:
                        break;
                    case 1:
                        if( f == engine.renderer.getPageFormulaField() )
                        {
                            break;
                        }
                        f.updateState = 0;
                        sfList.add( f );
                        break;
                    case 2:
                        if( f == engine.renderer.getReportFormulaField() )
                        {
                            break;
                        }
                        f.updateState = 0;
                        sfList.add( f );
                        break;
                    default:
                        f.updateState = 0;
                        sfList.add( f );
                }
            }
        }
        engine.renderer.formulaFields = new FormulaField[sfList.size()];
        sfList.toArray( engine.renderer.formulaFields );

        writeFields( out, engine, tabCount, engine.renderer.formulaFields, "FormulaFields" );
        // Prompts are reordered so that parents come before cascading children in the written XML.
        sortPromptFields( engine.renderer );
        writeFields( out, engine, tabCount, engine.renderer.getPromptFields(), "PromptFields" );
        writeFields( out, engine, tabCount, engine.renderer.sqlFields, "SQLFields" );
        // always write empty sql expression fields
        if( engine.renderer.sqlFields == null )
        {
            out.print( tab + "<" + "SQLFields" + ">" );
            out.print( tab + "<" + "/" + "SQLFields" + ">" );
        }
        writeFields( out, engine, tabCount, engine.renderer.summaryFields, "SummaryFields" );
        writeFields( out, engine, tabCount, engine.renderer.sortFields, "SortFields" );
        writeUserFunctions( out, engine.renderer.getFields(), tabCount );
        // Only group name fields with groupNumberType <= 0 are written, and a failing field is
        // logged and skipped. memberCount is computed but not otherwise used.
        if( engine.renderer.groupNameFields != null )
        {
            // first count the GroupNameFields to write
            int memberCount = engine.renderer.groupNameFields.length;
            for( int i = 0; i < engine.renderer.groupNameFields.length; i++ )
            {
                if( engine.renderer.groupNameFields[i].groupNumberType > 0 )
                {
                    memberCount--;
                }
            }
            out.print( tab + "<" + "GroupNameFields" + ">\n" );
            for( int i = 0; i < engine.renderer.groupNameFields.length; i++ )
            {
                if( engine.renderer.groupNameFields[i].groupNumberType <= 0 )
                {
                    try
                    {
                        engine.renderer.groupNameFields[i].writeXml( out, tabCount + 1 );
                    }
                    catch( IllegalArgumentException ex )
                    {
                        BaseUtils.warning( "issues saving group field "
                            + engine.renderer.groupNameFields[i].name + "..." );
                        BaseUtils.printStackTrace( ex );
                    }
                }
            }
            out.print( tab + "<" + "/" + "GroupNameFields" + ">\n" );
        }
    }

    /**
     * Writes the user defined functions
     * 
     * @param out PrintWriter
     * @param object the fields whose user functions are written
     * @param tabCount the indentation depth
     */
    private static void writeUserFunctions( PrintWriter out, Fields object, int tabCount )
    {
        String tab = BaseUtils.ao( tabCount );
        if( object != null )
        {
            out.print( tab + "<" + "UserFunctions" + ">\n" );
            for( int i = 0; i < object.getFunctionsCount(); i++ )
            {
                writeUserFunction( object.getFunction( i ), tabCount + 1, out );
            }
            out.print( tab + "<" + "/" + "UserFunctions" + ">\n" );
        }
    }

    private static void writeUserFunction( UserFunction function, int tabCount, PrintWriter out )
    {
        String tab = BaseUtils.ao( tabCount );
        tabCount++;
        StringBuilder sb = new StringBuilder();
        out.print( tab + "<" + "Field" + ReportXmlWriter.attribute( "type", "UserFunction" )
            + ReportXmlWriter.attribute( "valueType", ReportXmlWriter.toIntString( function
                .getValueType() ) ) + ">\n" );
        if( function.getName() != null )
        {
            ReportXmlWriter.appendValueElement( sb, tabCount, UserFunctionTag.Name.name(), function.getName() );
        }
        if( function.getDescription() != null )
        {
            ReportXmlWriter.appendValueElement( sb, tabCount, UserFunctionTag.Description.name(), function.getDescription() );
        }
        // BasicSyntax is always written. Name and Description are written only when they are
        // non-null.
        ReportXmlWriter.appendValueElement( sb, tabCount, UserFunctionTag.BasicSyntax.name(), ReportXmlWriter
            .toIntString( function.getSyntax() ) );
        sb.append( BaseUtils.ao( tabCount ) );
        sb.append( ReportXmlWriter.toCDataText( function.getFormula() ) );
        sb.append( '\n' );
        out.write( sb.toString() );

        out.print( tab + "<" + "/" + "Field" + ">\n" );
    }

    /**
     * Orders the prompt fields so that each cascading prompt comes after its parent.
     * 
     * @param out the report context
     */
    private static void sortPromptFields( ReportContext out )
    {
        if( out.getPromptFields() == null )
        {
            return;
        }
        List<PromptField> fields = new ArrayList<PromptField>();
        Collections.addAll( fields, out.getPromptFields() );
        boolean changed = false;
        // Each pass moves the first child found before its parent to just after the parent and
        // then starts over, until a pass changes nothing. A cycle between cascading prompts would
        // never end.
        do
        {
            changed = false;
            for( int index = 0; index < fields.size(); index++ )
            {
                PromptField pf = fields.get( index );
                DynamicValueProvider default1 = pf.getDefaultValueProvider();
                if( default1 instanceof CascadingValueProvider )
                {
                    CascadingValueProvider cvp = (CascadingValueProvider)default1;
                    int parentIndex = fields.indexOf( cvp.getParent() );
                    if( parentIndex > index )
                    {
                        fields.remove( index );
                        fields.add( parentIndex, pf );
                        changed = true;
                        break;
                    }
                }
            }
        }
        while( changed );
        // Passing the existing array to toArray reuses it when the sizes match, which they always
        // do here.
        out.setPromptFields( fields.toArray( out.getPromptFields() ) );
    }

    /**
     * This method checks if the passed name exists in the list of currently existing fields.
     * 
     * @param type The type of the field
     * @param name The name of the field to check. Case insensitive
     * @return true if the name is already used
     */
    public boolean checkIfNameExists( int type, String name )
    {
        Field[] fields;
        switch( type )
        {
            case 13:
                fields = m_renderer.formulaFields;
                break;
            case 12:
                fields = m_renderer.groupNameFields;
                break;
            case 10:
                fields = m_renderer.specialFields;
                break;
            case 11:
                fields = m_renderer.summaryFields;
                break;
            case 16:
                fields = m_renderer.getPromptFields();
                break;
            case 14:
                // Database names are checked through the list's contains; the other types compare
                // each field by checkNameExists.
                return m_renderer.getDatabaseFields().contains( name );
            case 15:
                fields = m_renderer.sortFields;
                break;
            case 17:
                fields = m_renderer.sqlFields;
                break;
            default:
                throw ArgumentErrors.invalidIntArgument( type, "type", null );//$NON-NLS-1$
        }
        return nameExists( fields, name );
    }

    /**
     * @param fields The fields to check
     * @param fieldName The field name to check
     * @return true if the name is already used
     */
    final static boolean nameExists( Field[] fields, String fieldName )
    {
        if( fields == null )
        {
            return false;
        }
        for( int i = 0; i < fields.length; i++ )
        {
            if( fields[i].checkNameExists( fieldName ) )
            {
                return true;
            }
        }
        return false;
    }

    ////////////////////////////////
    // Fields Listener Methods
    ////////////////////////////////
    /**
     * Register a {@link RDC.FieldsRefreshListener}
     * 
     * @param frl the listener
     */
    public void addListener( RDC.FieldsRefreshListener frl )
    {
        if( m_listeners == null )
        {
            m_listeners = new EventListenerList();
        }
        m_listeners.add( RDC.FieldsRefreshListener.class, frl );
    }

    /**
     * Unregister a {@link RDC.FieldsRefreshListener}
     * 
     * @param frl the listener
     */
    public void removeListener( RDC.FieldsRefreshListener frl )
    {
        if( m_listeners == null )
        {
            return;
        }
        m_listeners.remove( RDC.FieldsRefreshListener.class, frl );
    }

    /**
     * Fires a refresh event
     * 
     * @param field the changed field, only null for the type 3
     * @param type the type of change
     */
    void fireRefresh( Field field, int type )
    {
        // A null field is allowed only for type 3, the bulk change.
        if( field == null && type != 3 )
        {
            throw new RuntimeException( "Field is null" );
        }
        if( m_listeners == null )
        {
            return;
        }
        // Guaranteed to return a non-null array
        Object[] listeners = m_listeners.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for( int i = listeners.length - 2; i >= 0; i -= 2 )
        {
            if( listeners[i] == RDC.FieldsRefreshListener.class )
            {
                ( (RDC.FieldsRefreshListener)listeners[i + 1] ).refresh( new RDC.FieldsRefreshEvent( m_renderer.getEngine(),
                    field, type ) );
            }
        }
    }

    /**
     * Errors from listeners are logged and swallowed so that the caller's change still completes.
     */
    static void fireRefresh( FieldRegistry registry, Field field, int type )
    {
        try
        {
            registry.getFields().fireRefresh( field, type );
        }
        catch( Throwable e )
        {
            BaseUtils.printStackTrace( e );
            BaseUtils.info( "Problems occurred while submit refresh event." );
        }
    }

    /** Checks if the index is ok */
    private boolean checkIndex( int idx, Field[] fields )
    {
        // Always returns true and signals failure only by throwing. A null list counts as size 0,
        // so any index throws.
        if( idx < 0 )
        {
            throw new IndexOutOfBoundsException( "The access to a field with zero based index less "
                + "than zero (" + idx + ") is impossible." );
        }

        int size = 0;
        if( fields != null )
        {
            size = fields.length;
        }

        if( idx >= size )
        {
            throw new IndexOutOfBoundsException( "The access to a field with zero based index " + idx + " of "
                + size + " field(s) is impossible." );
        }

        return true;
    }

    /** Checks if the index is ok */
    private boolean checkIndex( int idx, DatabaseFieldList fields )
    {
        if( idx < 0 )
        {
            throw new IndexOutOfBoundsException( "The access to a field with zero based index less "
                + "than zero (" + idx + ") is impossible." );
        }

        int size = 0;
        if( fields != null )
        {
            size = fields.size();
        }

        if( idx >= size )
        {
            throw new IndexOutOfBoundsException( "The access to a field with zero based index " + idx + " of "
                + size + " field(s) is impossible." );
        }

        return true;
    }

    /**
     * @param group belongs to which group
     * @return GroupNameField
     */
    GroupField addGroupField( Group group )
    {
        GroupField groupNameField = new GroupField( m_renderer, group );
        m_renderer.groupNameFields = (GroupField[])appendField( m_renderer.groupNameFields, groupNameField );
        fireRefresh( groupNameField, 0 );
        return groupNameField;
    }

    void removeGroupField( int idx ) throws ReportException
    {
        // Reads the field before removal so the refresh event carries it. There is no readiness or
        // null check here.
        GroupField gf = m_renderer.groupNameFields[idx];
        m_renderer.groupNameFields = (GroupField[])removeFieldAt( m_renderer.groupNameFields, idx );
        fireRefresh( gf, 1 );
    }

    /**
     * Replaces the alias of all database fields whose alias is in the alias list of the datasource.
     * 
     * @param newAlias the new alias
     * @param dc the datasource
     * @throws ReportException ReportExcpetion in case of error
     */
    public void changeAllAliases( String newAlias, Datasource dc ) throws ReportException
    {
        changeAliases( "", newAlias, dc, true );
    }

    /**
     * Updates all alias names in the fields.
     * 
     * @param oldAlias The old alias
     * @param newAlias The new alias
     * @param dc the datasource
     * @throws ReportException if the changed names are not valid
     */
    public void changeAllAliases( String oldAlias, String newAlias, Datasource dc )
        throws ReportException
    {
        changeAliases( oldAlias, newAlias, dc, false );
    }

    private void changeAliases( String oldAlias, String newAlias, Datasource datasource, boolean all )
        throws ReportException
    {
        if( m_renderer == null )
        {
            return;
        }
        Group[] groups = m_renderer.getGroups();

        if( groups == null )
        {
            return;
        }

        final ReportContext out = m_renderer;
        int numFields = getDatabaseFieldsCount();
        StringList aliasList = new StringList( datasource.getAliasList() );

        // remember all names to undo the changes if one of them fails
        String[] oldNames = new String[numFields];
        for( int rev = 0; rev < numFields; rev++ )
        {
            oldNames[rev] = getDatabaseField( rev ).getName();
        }
        ArrayList<DatabaseField> deletedFields = new ArrayList<DatabaseField>();
        try
        {
            TableSource targetSource = datasource.getTableSource( newAlias );
            for( int i = 0; i < numFields; i++ )
            {
                DatabaseField dbField = getDatabaseField( i );
                // In "all" mode, fields with no reference holders are skipped. In explicit-alias
                // mode, every field is considered.
                if( !all || dbField.getReferenceHolderCount() > 0 )
                {
                    if( all )
                    {
                        // check if field is used only in joins
                        boolean noField = true;
                        ReferenceHolder[] refs = dbField.getReferenceHolders();
                        for( int rev = 0; rev < refs.length; rev++ )
                        {
                            if( !( refs[rev] instanceof Join ) )
                            {
                                noField = false;
                                break;
                            }
                        }
                        // Fields referenced only by joins, and, when filtering is ignored, fields
                        // used by the page formula filter, keep their alias.
                        if( noField || out.getReportProperties().isIgnoreFiltering()
                            && Database.isFilteringField( dbField, out.getPageFormulaField() ) )
                        {
                            // fields used only in joins or for the global report filtering keep their alias
                            continue;
                        }
                    }

                    // look for a column alias of the field in the SQL of the target table
                    StringBuilder columnId = new StringBuilder();
                    if( targetSource.getSql() != null )
                    {
                        String testToken = targetSource.getSql();
                        // Delimiters are returned as tokens, so blanks, quotes and commas come
                        // back as tokens of their own. Blank tokens are skipped by the checks
                        // below, and "'" opens a quoted alias.
                        StringTokenizer tokenizer = new StringTokenizer( testToken, " \"'\n\r,", true );
                        boolean dbF = false;
                        boolean as = false;
                        // Scans the target table's SQL for the field's column name and, if it is
                        // followed by "as", takes the next token as the column alias. A quoted
                        // alias is collected up to the closing single quote. The loop stops once
                        // an alias is found or the tokens run out, and it only runs while the SQL
                        // contains the field name at all.
                        for( boolean dbFound = false; ( testToken.toLowerCase().indexOf( dbField.getName()
                            .toLowerCase() ) != -1 )
                            && !dbFound && tokenizer.hasMoreTokens(); )
                        {
                            String token = tokenizer.nextToken();
                            if( token.equalsIgnoreCase( dbField.getName() ) )
                            {
                                dbF = true;
                                continue;
                            }
                            if( dbF && !token.equals( " " ) )
                            {
                                if( token.equalsIgnoreCase( "as" ) )
                                {
                                    as = true;
                                    dbF = false;
                                    continue;
                                }
                                dbF = false;
                            }
                            if( as && !token.equals( " " ) )
                            {
                                columnId.setLength( 0 );
                                if( token.equals( "'" ) )
                                {
                                    boolean newField = false;
                                    while( tokenizer.hasMoreTokens() && newField == false )
                                    {
                                        String columnElement = tokenizer.nextToken();
                                        if( columnElement.equals( "'" ) )
                                        {
                                            newField = true;
                                        }
                                        else
                                        {
                                            columnId.append( columnElement );
                                        }
                                    }
                                }
                                else
                                {
                                    columnId.setLength( 0 );
                                    columnId.append( token );
                                }
                                dbFound = true;
                            }
                        }
                    }
                    String alias = "";
                    String aliasToChange = dbField.getName();
                    // Reduces a name like "alias.column" to its alias part. For "a.b.col" the
                    // first cut gives "a" and the lastIndexOf step leaves it unchanged.
                    int dot = aliasToChange.indexOf( '.' );
                    if( dot >= 0 )
                    {
                        aliasToChange = aliasToChange.substring( 0, dot );
                    }
                    int index;
                    if( ( index = aliasToChange.lastIndexOf( '.' ) ) >= 0 )
                    {
                        aliasToChange = aliasToChange.substring( index + 1 );
                    }
                    if( ( oldAlias.length() == 0 && aliasList.contains( aliasToChange ) )
                        || aliasToChange.equals( oldAlias ) )
                    {
                        try
                        {
                            if( columnId.length() == 0 )
                            {
                                // Without an "as" alias, the column id is whatever follows
                                // "alias." in the field name. For example, "t1.price" with alias
                                // "t1" yields "price".
                                columnId.append( dbField.getName().substring( aliasToChange.length() + 1 ) );
                            }
                            String newName = newAlias + "." + columnId.toString();
                            // The renamed field would clash with an existing field. If that field
                            // is unreferenced and is not this field, it is queued for removal and
                            // this field is attached to the target table. In every clash the
                            // existing column label is copied over.
                            if( m_renderer.getDatabaseFields().contains( newName ) )
                            {
                                DatabaseField existingField = getDatabaseField( newName );
                                if( !deletedFields.contains( existingField ) )
                                {
                                    if( existingField.getReferenceHolderCount() == 0
                                        && existingField != dbField )
                                    {
                                        deletedFields.add( existingField );
                                        targetSource.attachField( dbField );
                                    }
                                }
                                // take over the column label of the existing field
                                dbField.setColumnLabel( existingField.getColumnLabel() );
                            }

                            dbField.setName( newName );
                        }
                        catch( ReportException e )
                        {
                            if( dbField.isUsed() )
                            {
                                throw ReportExceptionFactory.createReportException( ErrorCode.FieldReferenced, new Object[]{
                                    dbField.getName(), newAlias } );
                            }
                            else
                            {
                                // add the column to the target table
                                targetSource.addColumn( dbField.getShortName(), dbField.getValueType() );
                                dbField.setName( newAlias + '.' + dbField.getShortName() );
                            }
                        }
                    }
                }
            }
            // Replaced duplicates are removed only after the loop, so the field indices used by
            // getDatabaseField stay valid during iteration.
            for( DatabaseField dbField : deletedFields )
            {
                targetSource.removeField( dbField );
            }
        }
        catch( ReportException e )
        {
            // what has been done has to be undone
            numFields = getDatabaseFieldsCount();
            for( int i = 0; i < numFields; i++ )
            {
                getDatabaseField( i ).setName( oldNames[i] );
            }
            throw e; // rethrow
        }

        // Change all alias in all summary fields
        for( int i = 0; out.summaryFields != null && i < out.summaryFields.length; i++ )
        {
            out.summaryFields[i].changeAliasName( oldAlias, newAlias );
        }

        // Change all functional parts in the pff
        if( out.getPageFormulaField() != null )
        {
            out.getPageFormulaField().changeAliases( oldAlias, newAlias, datasource );
        }

        // Change all functional parts in the rff
        if( out.getReportFormulaField() != null )
        {
            out.getReportFormulaField().changeAliases( oldAlias, newAlias, datasource );
        }

        // Change all alias in all groups
        for( int i = 0; i < out.getGroups().length; i++ )
        {
            if( out.getGroups()[i] != null )
            {
                out.getGroups()[i].changeAllAliases( oldAlias, newAlias, datasource );
            }
        }

        // When all aliases are replaced the SQLFields are removed, otherwise their alias is changed
        if( m_renderer.sqlFields != null )
        {
            // An empty old alias means every alias was replaced, and then all SQL fields are
            // removed back to front so the indices stay valid. Otherwise only the aliases inside
            // them are renamed.
            if( oldAlias.length() == 0 )
            {
                for( int i = m_renderer.sqlFields.length - 1; i >= 0; i-- )
                {
                    removeSQLField( i );
                }
            }
            else
            {
                for( int i = m_renderer.sqlFields.length - 1; i >= 0; i-- )
                {
                    m_renderer.sqlFields[i].changeAliasName( oldAlias, newAlias );
                }
            }
        }

        // update the names of the sort fields
        for( int i = 0; m_renderer.sortFields != null && i < m_renderer.sortFields.length; i++ )
        {
            m_renderer.sortFields[i].updateName();
        }
        // subreport links
        try
        {
            Subreport sr = out.getEngine().getSubReportElement();
            if( sr != null )
            {
                for( int i = 0; i < sr.subreportLinks.length; i++ )
                {
                    sr.subreportLinks[i].changeAliases( oldAlias, newAlias, datasource );
                }
            }
        }
        catch( Exception ex_ )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( ex_ );
            }
        }

        int max = 0;
        if( m_renderer.formulaFields != null )
        {
            max = m_renderer.formulaFields.length;
        }
        for( int i = 0; i < max; i++ )
        {
            m_renderer.formulaFields[i].changeAliases( oldAlias, newAlias, datasource );
        }
        // One bulk-change event with a null field; fireRefresh allows null only for type 3.
        fireRefresh( null, 3 );
    }

    /**
     * Checks if the report has exactly one datasource and this datasource consists only of plain tables.
     * 
     * @return <code>true</code> if ok else <code>false</code>.
     */
    public boolean onlyTablesAndOneConnection()
    {
        DatabaseTables dt = m_renderer.getDatabaseTables();
        int count = dt.getDatasourceCount();
        // Exactly one datasource is required.
        if( count > 1 || count == 0 )
        {
            return false;
        }
        return hasOnlyPlainTables( dt.getDatasource( 0 ) );
    }

    /**
     * Checks if the specified datasource only consists of plain tables and no prompt field is a stored procedure
     * parameter.
     * 
     * @param ds the datasource to check
     * @return <code>true</code> if ok else <code>false</code>.
     */
    private boolean hasOnlyPlainTables( Datasource ds )
    {
        if( ds == null )
        {
            throw new IllegalArgumentException( "Parameter 'datasource' is null" );
        }
        for( int i = 0; i < ds.getTableSourceCount(); i++ )
        {
            TableSource table = ds.getTableSource( i );
            // no table may be a sql data source
            if( table.getSql() != null )
            {
                return false;
            }
            // Table sources with type values 2 or 3 are rejected. If getType throws, the table is
            // accepted and the check moves on.
            if( table.getTypeValue() == 3
                || table.getTypeValue() == 2 )
            {
                return false;
            }
            try
            {
                if( table.getType() == 1 )
                {
                    continue;
                }
                return false;
            }
            catch( Exception ex_ )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( ex_ );
                }
            }
        }

        // no prompt field may be a parameter of a stored procedure
        for( int i = 0; m_renderer.getPromptFields() != null && i < m_renderer.getPromptFields().length; i++ )
        {
            if( m_renderer.getPromptFields()[i].storedProcedureParameterName != null )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Formulas which are not of formula type 0 will be (silently) deleted.
     */
    void keepPlainFormulas()
    {
        // Counts type 0 formulas first so the new array can be sized exactly. Formulas of any
        // other type are dropped.
        int count = 0;
        if( m_renderer.formulaFields != null )
        {
            for( int i = 0; i < m_renderer.formulaFields.length; i++ )
            {
                if( m_renderer.formulaFields[i].getFormulaType() == 0 )
                {
                    count++;
                }
            }

            FormulaField[] newFormulaFields = new FormulaField[count];
            int copy = 0;
            for( int i = 0; i < m_renderer.formulaFields.length; i++ )
            {
                if( m_renderer.formulaFields[i].getFormulaType() == 0 )
                {
                    newFormulaFields[copy++] = m_renderer.formulaFields[i];
                }
            }
            m_renderer.formulaFields = newFormulaFields;
        }
    }

    /**
     * Gets the group name field by its one based index.
     * 
     * @param id1 one based index of the group name field
     * @param report report
     * @return field
     * @throws ArrayIndexOutOfBoundsException If the index is out of the range of the list
     */
    static Field getGroupFieldByIndex( int id1, ReportContext report ) throws ArrayIndexOutOfBoundsException
    {
        // Converts the one-based id to an array index. An id of 0 throws
        // ArrayIndexOutOfBoundsException.
        return report.groupNameFields[id1 - 1];
    }

    /**
     * Parses the "refname" attribute or the "value" attribute.
     * 
     * @param attributes SAX attributes
     * @param report the report context
     * @return The field or <code>null</code>
     */
    static Field fieldFromAttributes( Attributes attributes, ReportContext report )
    {
        String s = attributes.getValue( "refname" );
        if( s == null )
        {
            s = attributes.getValue( "value" );
        }
        return parseField( s, Group.getIdAttribute( attributes ), report );
    }

    static Field findField( String fieldRef, ReportContext out )
    {
        return parseField( fieldRef, -1, out );
    }

    /**
     * Finds a field by its type and name
     * 
     * @param fieldRef the name of the field
     * @param type The type number
     * @param dbd the index of a group name field
     * @param out the report context
     * @return The field or <code>null</code> if nothing was found
     */
    static Field findField( String fieldRef, int type, int dbd, ReportContext out )
    {
        Field[] fields;

        switch( type )
        {
            case 10:
                fields = out.specialFields;
                break;
            case 11:
                fields = out.summaryFields;
                break;
            case 12:
                return getGroupFieldByIndex( dbd, out );
            case 13:
                fields = out.formulaFields;
                break;
            case 14:
                return out.getDatabaseFields().getByName( fieldRef );
            case 15:
                fields = out.sortFields;
                break;
            case 16:
                fields = out.getPromptFields();
                break;
            case 17:
                fields = out.sqlFields;
                break;
            default:
                return null;
        }

        if( fields == null )
        {
            return null;
        }

        for( int i = 0; i < fields.length; i++ )
        {
            Field f = fields[i];
            if( fieldRef.equalsIgnoreCase( f.name ) )
            {
                return f;
            }
        }
        return null;
    }

    /**
     * Parses a field from a reference string, optionally enclosed in braces.
     * 
     * @param fieldRef The definition of the field.
     * @param dbd the index of a group name field
     * @param out the report context
     * @return The found field or <code>null</code> if it does not exist
     */
    static Field parseField( String fieldRef, int dbd, ReportContext out )
    {
        if( out != null && fieldRef != null )
        {
            String name = stripBraces( fieldRef );
            int type = ReportContext.getTypeId( name );
            // Names that are not database fields carry a one-character type prefix, which is
            // dropped before the lookup.
            if( type != 14 )
            {
                name = name.substring( 1 );
            }
            return findField( name, type, dbd, out );
        }
        else
        {
            return null;
        }
    }

    static Field findSpecialField( String value, ReportContext out )
    {
        if( value != null )
        {
            try
            {
                int key = SpecialField.Kind.valueOf( value ).getID();
                return out.getFields().getSpecialField( key );
            }
            catch( Exception ex_ )
            {
                // nothing found
            }
        }
        return null;
    }

    /**
     * if a fieldRef in this format: {...} then the enclosing braces are removed, else it is returned as is
     * 
     * @param fieldRef
     * @return the clean fieldRef
     */
    static String stripBraces( String fieldRef )
    {
        // Assumes a nonempty reference and that a leading '{' is matched by a trailing character,
        // which is dropped blindly.
        if( fieldRef.charAt( 0 ) == '{' )
        {
            fieldRef = fieldRef.substring( 1, fieldRef.length() - 1 );
        }
        return fieldRef;
    }

    /**
     * Reads a field reference from the XML attributes.
     * 
     * @param attrs the SAX attributes
     * @param out the report context
     * @return The field or an <code>UnknownField</code> if the field was not found.
     */
    static Field readField( Attributes attrs, ReportContext out )
    {
        String typeString = attrs.getValue( "type" );
        int type = ReportXmlWriter.symbols.get( typeString );
        String value = attrs.getValue( "value" );
        Field field = null;
        switch( type )
        {
            case 10:
                field = findSpecialField( value, out );
                break;
            case 11:
                // Summary references that start with "#" use the refname format. Older values are
                // an operation name, then a space, then field names that are split on brackets and
                // braces.
                if( value.startsWith( "{#" )
                    || value.startsWith( "#" ) )
                {
                    // format with refname
                    field = fieldFromAttributes( attrs, out );
                }
                else
                {
                    // old format: operation followed by the field names
                    int split = value.indexOf( " " );
                    field = parseSummaryField( out, value.substring( 0, split ), value.substring( split + 1 )
                        .split( "[(),{}]" ), value );
                }
                break;
            case 12:
                field = getGroupFieldByIndex( Integer.valueOf( attrs.getValue( "id" ) ).intValue(), out );
                break;
            case 15:
                field = out.getFields().getSortField( value );
                break;
            default:
                try
                {
                    field = fieldFromAttributes( attrs, out );
                }
                catch( Exception ex_ )
                {
                    BaseUtils.error( ex_ );
                }
        }
        // Unresolved references become an UnknownField placeholder rather than null.
        if( field == null )
        {
            field = new UnknownField();
        }
        return field;
    }

    /**
     * Finds or creates a summary field from its old style definition.
     * 
     * @param engine The report context for looking up the field and for creating the new summary field.
     * @param type the name of the summary operation
     * @param def the parts of the definition with the field names
     * @param value the whole definition
     * @return The summary field
     */
    static Field parseSummaryField( ReportContext engine, String type, String[] def, String value )
    {
        // Empty pieces left by the split on brackets are dropped. The first token is the main
        // field and the optional second one is field2.
        ArrayList<String> tokens = new ArrayList<String>();
        for( String string : def )
        {
            if( string.trim().length() > 0 )
            {
                tokens.add( string );
            }
        }

        int typeValue = SummaryField.getSummaryOperation( type );
        Field field = findField( tokens.get( 0 ), engine );
        if( field == null )
        {
            BaseUtils.error( "field unknown while parsing summary field definition: " + tokens.get( 0 ) );
            return null;
        }

        Field field2 = null;
        if( tokens.size() > 1 )
        {
            field2 = findField( tokens.get( 1 ), engine );
        }
        SummaryField rd = new SummaryField( engine );
        rd.setSummaryOperation( typeValue );
        rd.setField( field );
        if( field2 != null )
        {
            rd.setField2nd( field2 );
        }
        try
        {
            Fields fs = engine.getFields();
            int n = fs.getSummaryFieldsCount();
            SummaryField found;
            for( int i = 0; i < n; i++ )
            {
                found = (SummaryField)fs.getSummaryField( i );
                if( found.getField().equals( field ) && found.getSummaryOperation() == typeValue )
                {
                    Field foundfield2 = found.getField2nd();
                    // A summary whose name equals the whole definition is reused whether or not
                    // its second field matches.
                    if( found.getName().equals( value ) )
                    {
                        if( foundfield2 == null && field2 == null )
                        {
                            return found;
                        }
                        else
                        {
                            if( foundfield2 != null && foundfield2.equals( field2 ) )
                            {
                                return found;
                            }
                            else
                            {
                                return found;
                            }
                        }
                    }
                }
            }
            // When no match is found, a name is generated and a new summary is added through
            // addSummaryField, so listeners are notified.
            rd.setName( SummaryField.generateName( field.getName(), null, typeValue, field2 != null ? field2
                .getName() : null ) );
            return fs.addSummaryField( field, field2, typeValue, rd.getName() );
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e );
        }
        return null;
    }

    protected static class UnknownField extends Field
    {
        public UnknownField()
        {
            name = "Unknown";
            setValueType( -1 );
        }

        @Override
        protected void writeContent( PrintWriter pw_, int count_ )
        {
            // no op
        }

        /**
         * Arrays built by appendField for unknown fields keep the UnknownField type.
         */
        @Override
        Field[] getSubFields( int length )
        {
            return new UnknownField[length];
        }

        @Override
        Object getValue() throws ReportException
        {
            return null;
        }

        @Override
        public void setName( String name ) throws ReportException
        {
            super.name = name;
        }

        @Override
        public String getName()
        {
            return super.getName();
        }
    }

    /**
     * activates/deactivate the automatic update of formula references when fields are added
     * 
     * @param b true to activate the updates
     */
    void setReferenceUpdatesEnabled( boolean b )
    {
        m_referenceUpdatesEnabled = b;
    }

    ////////////////////////////////////////////////////////
    // UserFunction
    ////////////////////////////////////////////////////////
    /**
     * Method to return a count of added userfunctions. For more Details about userfunctions look at The {@link UserFunction}
     * 
     * @return The count of the userfunctions
     */
    public int getFunctionsCount()
    {
        return m_renderer.userFunctions.getFunctionsCount();
    }

    /**
     * Method to return the userfunction for a specific index of the list. For more Details about userfunctions look at The {@link UserFunction}
     * 
     * @param index The index in the list
     * @return The userfunction at the index.
     */
    public UserFunction getFunction( int index )
    {
        return m_renderer.userFunctions.getFunction( index );
    }

    /**
     * Method to return the userfunction for a specific name of the list. For more Details about userfunctions look at The {@link UserFunction}
     * 
     * @param name The name of the userfunction
     * @return The userfunction with this name.
     */
    public UserFunction getFunction( String name )
    {
        return m_renderer.userFunctions.getFunction( name );
    }

    /**
     * Method to add a userfunction to the mainlist. For more Details about userfunctions look at The {@link UserFunction}
     * 
     * @param name The name of the new function.
     * @param formula The formula text of the function.
     * @param syntax The syntax of the function.
     * @return The added userfunction.
     */
    public UserFunction addFunction( String name, String formula, int syntax )
    {
        UserFunction function = m_renderer.userFunctions.createFunction( name, syntax );
        function.setFormula( formula );
        return function;
    }

    /**
     * This function is needed to get the index of a field in the list. This code is not the most efficient but it should
     * work:
     * 
     * @param field The field to find the index to
     * @return The index of the field in the Fields or <code>-1</code> if the field is not part of the fields list.
     */
    private int indexOfField( Field field ) throws ReportException
    {
        // Lookups go through the index getters, so each one also calls ensureReady.
        switch( field.getType() )
        {
            case 13:
                for( int i = 0; i < getFormulaFieldsCount(); i++ )
                {
                    if( getFormulaField( i ) == field )
                    {
                        return i;
                    }
                }
                break;
            case 16:
                for( int i = 0; i < getPromptFieldsCount(); i++ )
                {
                    if( getPromptField( i ) == field )
                    {
                        return i;
                    }
                }
                break;
            case 11:
                for( int i = 0; i < getSummaryFieldsCount(); i++ )
                {
                    if( getSummaryField( i ) == field )
                    {
                        return i;
                    }
                }
                break;
            case 17:
                for( int i = 0; i < getSQLExpressionFieldsCount(); i++ )
                {
                    if( getSQLExpressionField( i ) == field )
                    {
                        return i;
                    }
                }
                break;
            case 14:
                for( int i = 0; i < getDatabaseFieldsCount(); i++ )
                {
                    if( getDatabaseField( i ) == field )
                    {
                        return i;
                    }
                }
                break;
            case 15:
                for( int i = 0; i < getSortFieldsCount(); i++ )
                {
                    if( getSortField( i ) == field )
                    {
                        return i;
                    }
                }
                break;
            default:
                // silence the compiler...
                break;
        }
        return -1;
    }

    /**
     * This method will remove a Field from the Fields's lists.
     * 
     * @param field The Field to remove.
     * @return <code>true</code> if the field was found and removed else <code>false</code>.
     * @throws ReportException If the field is still referenced.
     */
    public boolean removeField( Field field ) throws ReportException
    {
        // Fields are located by identity within their type's list. Types without a list, such as
        // special or group name fields, return false.
        int nIndex = indexOfField( field );
        if( nIndex != -1 )
        {
            switch( field.getType() )
            {
                case 14:
                    removeDatabaseField( nIndex );
                    break;
                case 11:
                    removeSummaryField( nIndex );
                    break;
                case 13:
                    removeFormulaField( nIndex );
                    break;
                case 17:
                    removeSQLField( nIndex );
                    break;
                case 15:
                    removeSortField( nIndex );
                    break;
                case 16:
                    removePromptField( nIndex );
                    break;
                default:
                    break;
            }
        }
        return nIndex != -1;
    }

}
