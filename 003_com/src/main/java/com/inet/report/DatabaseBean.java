package com.inet.report;

import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.database.beans.BeanDataSource;
import com.inet.report.database.beans.TransferServletException;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.FieldList;
import com.inet.report.list.JoinList;
import com.inet.report.rowsource.JoinRowSource;
import com.inet.report.rowsource.RowCursor;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 *
 * This class is part of the implementation of the Report Engine and does not need direct use.
 */
public final class DatabaseBean extends Database
{

    /**
     * Property key for a property that defines how many Sub-JavaBeans should be included in the result
     */
    private static final String COUNT_OF_SUB_BEANS_KEY = "countOfSubBeans";

    /**
     * Prefix that turns a bean class name into a procedure name. getProcedureColumns and
     * loadBeanRows take everything after its first occurrence as the bean class, e.g.
     * "SP_com.x.Person" gives "com.x.Person".
     */
    private static final String PREFIX_SP = "SP_";

    /**
     * Always false: metadata comes from DatabaseMetaDataFactory and rows come from loadBeanRows,
     * not from a JDBC connection.
     */
    public boolean useJdbcDriver()
    {
        return false;
    }

    /*
     * @see Database#getTables(Datasource, String)
     */
    public ResultSet getTables( Datasource datasource, String tableNamePattern ) throws ReportException
    {
        // Tables are the bean class names reported by the bean data source. The list is empty if
        // the servlet could not resolve a class (see getBeanNames).
        return DatabaseMetaDataFactory.getTables( getBeanNames( datasource ), tableNamePattern );
    }

    public ResultSet getColumns( Datasource datasource, String databaseCatalog, String databaseSchema,
            String tableNamePattern ) throws ReportException
    {
        // Plain tables get no input parameter column, so no parameter name is passed here.
        ColumnInfo columnInfo = getColumnInfo( tableNamePattern, false, null, getSubBeanCount( datasource ) );
        return DatabaseMetaDataFactory.getColumns( columnInfo.names, columnInfo.sqlTypes );
    }

    public ResultSet getProcedures( Datasource datasource, String procedureNamePattern ) throws ReportException
    {
        String[] beanNames = getBeanNames( datasource );
        // Each bean is also offered as a procedure named with PREFIX_SP, which getProcedureColumns
        // recognises.
        for( int i = 0; i < beanNames.length; i++ )
        {
            beanNames[i] = PREFIX_SP + beanNames[i];
        }
        return DatabaseMetaDataFactory.getProcedures( beanNames, procedureNamePattern );
    }

    public ResultSet getProcedureColumns( Datasource datasource, String databaseCatalog, String databaseSchema,
            String procedureNamePattern ) throws ReportException
    {
        // A null pattern, or one without PREFIX_SP, is not a bean procedure and gets an empty
        // column list.
        int index = procedureNamePattern == null ? -1 : procedureNamePattern.indexOf( PREFIX_SP );
        if( index != -1 )
        {
            // The bean class is the part after the first PREFIX_SP. The input parameter column is
            // appended after all property columns.
            ColumnInfo columnInfo = getColumnInfo( procedureNamePattern.substring( index + PREFIX_SP.length() ), true,
                    getInputParameterName( datasource, procedureNamePattern ), getSubBeanCount( datasource ) );
            return DatabaseMetaDataFactory.getProcedureColumns( procedureNamePattern, columnInfo.names, columnInfo.columnKinds,
                    columnInfo.sqlTypes );
        }
        else
        {
            return DatabaseMetaDataFactory.getProcedureColumns( procedureNamePattern, new String[0], new int[0], new int[0] );
        }
    }

    /**
     * Returns the correct name of the input parameter for the selected table selection.
     *
     * @param datasource dataSource that shows the user
     * @param sourceName name of the selected table
     * @return the correct name of the input parameter
     * @throws ReportException in case of errors
     */
    private String getInputParameterName( Datasource datasource, String sourceName ) throws ReportException
    {
        // Only the first input parameter of the table source whose identifier equals sourceName is
        // used. If none matches, an empty string is returned, which getColumnInfo replaces with
        // "parameter".
        for( int i = 0; i < datasource.getTableSourceCount(); i++ )
        {
            if( sourceName.equals( datasource.getTableSource( i ).getDatabaseIdentifier() ) )
            {
                List inputParameters = datasource.getTableSource( i ).getInputParameters();
                if( inputParameters.size() > 0 )
                {
                    PromptField promptField = (PromptField)inputParameters.get( 0 );
                    return promptField.sprocParameterName;
                }
            }
        }
        return "";
    }

    /**
     * Returns a list of the available BeanNames for the specified datasource.
     *
     * @param datasource The datasource instance for the DataSourceConfiguration
     * @return a List of JavaBeans names
     * @throws ReportException thrown errors like: "unable to connect to servlet"
     */
    private String[] getBeanNames( Datasource datasource ) throws ReportException
    {
        // get properties from the datasource (DataSourceConfiguration)
        DataSourceConfiguration dsConfiguration = datasource.getDataSourceConfiguration();
        String servletPath = dsConfiguration.getProperty( "servletPath" );
        String beanDataSourceManager = dsConfiguration.getProperty( "beanDataSourceManager" );
        String user = dsConfiguration.getUser();
        String password = datasource.getPassword();

        // create a new BeanDataSource
        BeanDataSource beanDataSource = new BeanDataSource( servletPath, beanDataSourceManager, user, password );

        // Stays empty when the bean class is not found, so the listing shows no tables instead of
        // failing.
        String[] beanNames = new String[0];
        try
        {
            beanNames = beanDataSource.getAllBeanClassNames();
        }
        catch( IOException e )
        {
            // The message gets an empty name because no single bean is involved.
            Object[] params = new Object[] { "" };
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.BeanDataSource_IOException,
                    params );
        }
        catch( ClassNotFoundException e )
        { // ignored
        }
        catch( TransferServletException e )
        {
            Object[] params = new Object[] { "" };
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.BeanDataSource_servletError,
                    params );
        }
        return beanNames;
    }

    /**
     * Loads the beans of the first datasource only. Join tree sources are added first: the root
     * source, then the join targets depth first. Sources outside the tree follow with no join.
     * Returns at once when the datasource has no table sources.
     */
    public void getReportData( Engine e, String query ) throws ReportException
    {
        DatabaseTables tables = e.getDatabaseTables();

        Datasource datasource = tables.getDatasource( 0 );
        if( datasource.getTableSourceCount() == 0 )
        {
            return;
        }

        JoinList jl = tables.getJoins();
        int rootIndex = findRootJoin( jl );
        // joinedTableSources is read by the loop below. hasPendingJoins is read by
        // applyPendingJoins.
        joinedTableSources = new TablesourceList();
        Vector pendingJoins = new Vector( 1 );
        if( rootIndex > -1 )
        {
            JoinNode jn = new JoinNode( jl.getJoin( rootIndex ) );
            // Both ends of the root join are marked as joined before the tree is built, so the
            // loop below skips them.
            joinedTableSources.addWithRefreshEvent( jl.getJoin( rootIndex ).getSourceTableSource() );
            joinedTableSources.addWithRefreshEvent( jl.getJoin( rootIndex ).getTargetTableSource() );
            boolean[] joinUsed = new boolean[jl.size()];
            joinUsed[rootIndex] = true;
            hasPendingJoins = buildJoinTree( jn, jl, joinedTableSources, joinUsed, pendingJoins );

            // The root source is added first and with no join. Every later source is joined onto
            // it.
            addBeanTableSource( jn.getJoin().getSourceTableSource(), null, pendingJoins, e, datasource );

            addJoinTree( jn, e, datasource, pendingJoins );

        }

        for( int si = 0; si < datasource.getTableSourceCount(); si++ )
        {
            TableSource source = datasource.getTableSource( si );
            if( joinedTableSources.contains( source ) )
            {
                // Already added through the join tree.
                continue;
            }

            // Sources that take part in no join are still added, with a null join, after all
            // joined sources.
            addBeanTableSource( source, null, pendingJoins, e, datasource );
        }
    }

    /**
     * Adds the target table sources of the join tree recursively.
     *
     * @param jn node of the join tree
     * @param e report engine
     * @param d current datasource
     * @param pendingJoins pending joins
     * @throws ReportException if an error occur
     */
    private void addJoinTree( JoinNode jn, Engine e, Datasource d, Vector pendingJoins ) throws ReportException
    {
        // This node's target is added before its children's targets, keeping the depth-first order
        // of the tree.
        Join join = jn.getJoin();
        addBeanTableSource( join.getTargetTableSource(), join, pendingJoins, e, d );

        for( int i = 0; i < jn.getChildren().size(); i++ )
        {
            JoinNode sn = (JoinNode)jn.getChildren().get( i );
            addJoinTree( sn, e, d, pendingJoins );
        }
    }

    /**
     * Possible Join between TableSources must be apply after all according TableSources are added. If a join has been
     * correct appended, it will be removed from the pending list.
     *
     * @param pendingJoins pending joins that waiting for that all TableSources are added.
     * @param e report engine
     * @throws ReportException in case of errors
     */
    private void applyPendingJoins( Vector pendingJoins, Engine e ) throws ReportException
    {
        // Joins whose columns are not yet in the SQL expression list stay pending and are tried
        // again on the next call. A join whose columns never appear is never applied.
        if( hasPendingJoins && pendingJoins != null && pendingJoins.size() > 0 )
        {
            DatabaseTables tables = e.getDatabaseTables();
            Vector joinVector = tables.getJoinVector();
            if( joinVector == null )
            {
                joinVector = new Vector();
            }
            // Removed after the loop, because removing from a Vector while iterating it throws
            // ConcurrentModificationException.
            Vector joinsToRemove = new Vector();
            Iterator it = pendingJoins.iterator();
            while( it.hasNext() )
            {
                Join join = (Join)it.next();
                // check if all columns of the join exist
                if( allColumnsExist( join.getConditionSourceColumns(), join.getSourceTableSource(), tables ) &&
                        allColumnsExist( join.getConditionTargetColumns(), join.getTargetTableSource(), tables ) )
                {
                    joinVector.add( join );
                    joinsToRemove.add( join );
                }
            }
            pendingJoins.removeAll( joinsToRemove );
            tables.setJoinVector( joinVector );
        }
    }

    /**
     * Checks if all columns exist for a TableSource
     *
     * @param columnNames names of columns to check
     * @param ts TableSource for which will be checked
     * @param tables Database tables
     * @return <code>true</code> all columns exist, <code>false</code> otherwise
     */
    private boolean allColumnsExist( String[] columnNames, TableSource ts, DatabaseTables tables )
    {
        // Columns are matched as "alias.column" against field names, e.g. alias "p" and column
        // "id" need a field named "p.id". An empty column array counts as all present.
        for( int i = 0; i < columnNames.length; i++ )
        {
            boolean columnExists = false;
            for( int j = 0; j < tables.getSqlExpressionList().size(); j++ )
            {
                if( ( ts.getAlias() + '.' + columnNames[i] ).equals( tables.getSqlExpressionList().getField( j )
                        .getName() ) )
                {
                    columnExists = true;
                    break;
                }
            }

            if( columnExists == false )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the data of a TableSource to the Engine
     *
     * @param ts TableSource to add
     * @param join joins which used for table source
     * @param joins pending joins
     * @param e Engine
     * @param d Datasource
     * @throws ReportException if an error occur
     */
    private void addBeanTableSource( TableSource ts, Join join, Vector joins, Engine e, Datasource d )
            throws ReportException
    {
        Object[][] data = loadBeanRows( e, d, ts );
        ReportRenderer renderer = e.getCurrentContext();
        DataCursor dataCursor = renderer.getDataCursor();
        dataCursor.setIgnoreSelection( true );
        DatabaseTables tables = renderer.getDatabaseTables();
        FieldList fieldList = tables.getSqlExpressionList();
        if( fieldList == null )
        {
            fieldList = new FieldList();
        }
        FieldList sourceFieldList = new FieldList();
        sourceFieldList.addAll( ts.getDatabaseFields() );
        fieldList.copyTo( sourceFieldList );
        // Stored before applyPendingJoins below, which checks join columns against this list.
        tables.setSqlExpressionList( fieldList );
        // The first source becomes a plain RowCursor. Each later source wraps the existing row
        // source in a JoinRowSource, so sources are chained in the order they are added.
        if( dataCursor.getRowSource() == null )
        {
            dataCursor.setRowSource( new RowCursor( data, dataCursor ) );
        }
        else
        {
            // Pending joins are only resolved once a row source already exists, that is from the
            // second source on.
            applyPendingJoins( joins, e );

            dataCursor.setRowSource( new JoinRowSource( dataCursor.getRowSource(), new RowCursor( data, dataCursor ),
                    fieldList, sourceFieldList, join, dataCursor ) );
        }
        // The secondary row source is reset to the current chain after every source.
        dataCursor.setSecondaryRowSource( dataCursor.getRowSource() );
    }

    /**
     * Loads the Beans as table rows
     *
     * @param e report engine
     * @param d current datasource
     * @param ts current table source
     * @return table rows with saved column data
     * @throws ReportException if an error occur during loading process
     */
    private Object[][] loadBeanRows( Engine e, Datasource d, TableSource ts ) throws ReportException
    {
        DataSourceConfiguration dsConfiguration = d.getDataSourceConfiguration();
        String servletPath = dsConfiguration.getProperty( "servletPath" );
        String beanDataSourceManager = dsConfiguration.getProperty( "beanDataSourceManager" );
        String user = dsConfiguration.getUser();
        String password = dsConfiguration.getPassword();
        BeanDataSource beanDataSource = new BeanDataSource( servletPath, beanDataSourceManager, user, password );

        // Procedure-style identifiers carry PREFIX_SP. The bean class is whatever follows its
        // first occurrence.
        String fullyQualifiedBeanName = "";
        String dbIdentifier = ts.getDatabaseIdentifier();
        int index = dbIdentifier.indexOf( PREFIX_SP );
        if( index != -1 )
        {
            fullyQualifiedBeanName = dbIdentifier.substring( index + PREFIX_SP.length() );
        }
        else
        {
            fullyQualifiedBeanName = ts.getDatabaseIdentifier();
        }
        List usedColumnList = new ArrayList();
        // Records the positions of columns referenced somewhere in the report. Only these are read
        // from the beans; the other columns stay null. A position must equal the order in which
        // collectValues visits simple properties.
        for( int i = 0; i < ts.getColumnCount(); i++ )
        {
            DatabaseField databaseField = ts.getDatabaseField( i );
            if( databaseField.getReferenceHolderCount() > 0 )
            {
                usedColumnList.add( Integer.valueOf( i ) );
            }
        }
        List beans = new ArrayList();
        PromptField inputParameter = null;
        Fields fields = e.getFields();
        // The first prompt field bound to this table source supplies the bean parameter. Its value
        // is passed as a string, or as null when unset.
        for( int i = 0; i < fields.getPromptFieldsCount(); i++ )
        {
            PromptField pField = fields.getPromptField( i );
            if( pField.tableSource == ts )
            {
                inputParameter = pField;
                break;
            }
        }
        try
        {
            if( inputParameter == null )
            {
                beans = beanDataSource.getBeanData( fullyQualifiedBeanName );
            }
            else
            {
                beans = beanDataSource.getBeanDataWithParameter( fullyQualifiedBeanName,
                        inputParameter.getValue() != null ? inputParameter.getValue().toString() : null );

            }
        }
        catch( IOException e2 )
        {
            Object[] params = new Object[] { fullyQualifiedBeanName };
            throw ReportExceptionFactory.createReportExceptionWithCause( e2, ErrorCode.BeanDataSource_IOException,
                    params );
        }
        catch( ClassNotFoundException e2 )
        {
            Object[] params = new Object[] { fullyQualifiedBeanName };
            throw ReportExceptionFactory.createReportExceptionWithCause( e2, ErrorCode.BeanDataSource_beanNotFound,
                    params );
        }
        catch( TransferServletException e2 )
        {
            Object[] params = new Object[] { fullyQualifiedBeanName };
            throw ReportExceptionFactory.createReportExceptionWithCause( e2, ErrorCode.BeanDataSource_servletError,
                    params );
        }
        // One row per bean, in the order the data source returned them.
        Object[][] rows = new Object[beans.size()][];
        try
        {
            for( int i = 0; i < beans.size(); i++ )
            {
                // A fresh cursor per bean restarts column counting at 0 for each row. The sub-bean
                // depth is read from the configuration again for every row.
                rows[i] = collectValues( fullyQualifiedBeanName, beans.get( i ), getSubBeanCount( d ),
                        new UsedColumnCursor( usedColumnList ) ).toArray();
            }
        }
        catch( IllegalArgumentException e2 )
        {
            Object[] params = new Object[] { fullyQualifiedBeanName };
            throw ReportExceptionFactory.createReportExceptionWithCause( e2,
                    ErrorCode.BeanDataSource_invalidBeanMethod, params );
        }
        catch( IllegalAccessException e2 )
        {
            Object[] params = new Object[] { fullyQualifiedBeanName };
            throw ReportExceptionFactory.createReportExceptionWithCause( e2,
                    ErrorCode.BeanDataSource_invalidBeanMethod, params );
        }
        catch( InvocationTargetException e2 )
        {
            Object[] params = new Object[] { fullyQualifiedBeanName };
            throw ReportExceptionFactory.createReportExceptionWithCause( e2,
                    ErrorCode.BeanDataSource_invalidBeanMethod, params );
        }
        return rows;
    }

    /**
     * Filters the given array of PropertyPaths and return only the paths with supported java types.
     * 
     * @param propertyPaths an array of property paths.
     * @return an array of property paths only with supported java types.
     */
    private static PropertyPath[] filterSimpleProperties( PropertyPath[] propertyPaths )
    {
        ArrayList simpleTypeList = new ArrayList();
        for( int i = 0; i < propertyPaths.length; i++ )
        {
            // Drops the non-simple leaves that collectProperties keeps at the depth limit, so they
            // get no column.
            if( isSimpleType( propertyPaths[i].property.getPropertyType() ) )
            {
                simpleTypeList.add( propertyPaths[i] );
            }
        }
        PropertyPath[] result = (PropertyPath[])simpleTypeList
                .toArray( new PropertyPath[simpleTypeList.size()] );
        return result;
    }

    /**
     * Matched with isAssignableFrom, so subclasses also count, e.g. any java.util.Date subclass.
     * getSqlType compares exactly, so an unlisted subclass maps to OTHER.
     */
    private static Class[] simpleTypes = new Class[] { String.class, Boolean.class, Byte.class, Character.class,
            Short.class, Integer.class, Long.class, Float.class, Double.class, BigInteger.class,
            BigDecimal.class, boolean.class, byte.class, char.class,
            short.class, int.class, long.class, float.class, double.class, Date.class, java.sql.Date.class,
            Time.class, Timestamp.class, byte[].class };

    /**
     * Returns true if the specified type a java simple type, String or a primitive type. False otherwise.
     * 
     * @param type a java class.
     * @return true if the specified type a java simple type, String or a primitive type. False otherwise.
     */
    private static boolean isSimpleType( Class type )
    {
        for( int i = 0; i < simpleTypes.length; i++ )
        {
            if( simpleTypes[i].isAssignableFrom( type ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Three parallel arrays of equal length, one entry per column.
     */
    static class ColumnInfo
    {
        private String[] names;

        private int[] sqlTypes;

        private int[] columnKinds;
    }

    /**
     * Gets the information of the properties in a ColumnInfo object
     * 
     * @param fullyqualifiedBeanName the fully qualified Java bean name
     * @param addParameter whether an input parameter column is appended
     * @param parameterName name of the input parameter column
     * @param depth the depth of sub properties
     * @return the information of the properties
     * @throws ReportException if an error occur
     */
    private ColumnInfo getColumnInfo( String fullyqualifiedBeanName, boolean addParameter, String parameterName,
            int depth ) throws ReportException
    {
        ArrayList properties = collectProperties( fullyqualifiedBeanName, depth );
        PropertyPath[] subProps = (PropertyPath[])properties.toArray( new PropertyPath[properties.size()] );
        subProps = filterSimpleProperties( subProps );
        ColumnInfo result = new ColumnInfo();
        // The parameter column is always last and always VARCHAR. parameterName must be non-null
        // here; a blank name is replaced by "parameter".
        if( addParameter )
        {
            result.names = new String[subProps.length + 1];
            result.sqlTypes = new int[subProps.length + 1];
            result.columnKinds = new int[subProps.length + 1];
            result.names[result.names.length - 1] = parameterName.trim().length() > 0 ? parameterName : "parameter";
            result.sqlTypes[result.sqlTypes.length - 1] = Types.VARCHAR;
            result.columnKinds[result.columnKinds.length - 1] = DatabaseMetaData.procedureColumnIn;
        }
        else
        {
            result.names = new String[subProps.length];
            result.sqlTypes = new int[subProps.length];
            result.columnKinds = new int[subProps.length];
        }
        // Property columns keep the order of collectProperties, which is also the order in which
        // collectValues fills a row.
        for( int i = 0; i < subProps.length; i++ )
        {
            result.names[i] = subProps[i].getDisplayName();
            result.sqlTypes[i] = getSqlType( subProps[i].property.getPropertyType() );
            result.columnKinds[i] = DatabaseMetaData.procedureColumnResult;
        }
        return result;
    }

    private ArrayList collectProperties( String fullyqualifiedBeanName, int depth ) throws ReportException
    {
        ArrayList result = new ArrayList();
        Class c = null;
        try
        {
            c = BaseUtils.classForName( fullyqualifiedBeanName );
        }
        catch( ClassNotFoundException e1 )
        {
            Object[] params = new Object[] { fullyqualifiedBeanName };
            throw ReportExceptionFactory.createReportExceptionWithCause( e1, ErrorCode.BeanDataSource_beanNotFound,
                    params );
        }
        PropertyDescriptor[] pds;
        try
        {
            BeanInfo beanInfos = Introspector.getBeanInfo( c );
            pds = beanInfos.getPropertyDescriptors();
        }
        catch( IntrospectionException e )
        {
            Object[] params = new Object[] { fullyqualifiedBeanName };
            throw ReportExceptionFactory.createReportExceptionWithCause( e,
                    ErrorCode.BeanDataSource_beanInfoNotFound, params );
        }
        for( int i = 0; i < pds.length; i++ )
        {
            PropertyDescriptor pdi = pds[i];
            Class type = pdi.getPropertyType();

            // Introspector reports getClass() as a property of type Class. It never becomes a
            // column.
            if( type.equals( Class.class ) ) // skip Class object
            {
                continue;
            }
            // If the value of the depth is 0 the depth is reached
            // If the type of the pdi is not a simple type go in the recursion
            if( isSimpleType( type ) || depth == 0 )
            {
                PropertyPath propertyPath = new PropertyPath();
                propertyPath.property = pdi;
                result.add( propertyPath );
            }
            else
            {
                // The depth bound ends recursion even for bean types that refer to themselves.
                // Each level appends its own descriptor after the deeper ones, so parentProperties
                // runs innermost first.
                ArrayList subColl = collectProperties( type.getName(), depth - 1 );
                for( Iterator iterator = subColl.iterator(); iterator.hasNext(); )
                {
                    PropertyPath propertyPath = (PropertyPath)iterator.next();
                    propertyPath.parentProperties.add( pdi );
                    result.add( propertyPath );
                }
            }
        }
        return result;
    }

    private class PropertyPath
    {

        private List parentProperties = new ArrayList();

        private PropertyDescriptor property;

        /**
         * Returns a display name from the property path: the names of the parent properties and of the property,
         * separated by spaces.
         *
         * @return a display name
         */
        private String getDisplayName()
        {
            StringBuffer buffer = new StringBuffer();
            // Iterates backwards to print the outermost name first. For a path a.b.c the list is
            // [b, a] and the result is "a b c".
            for( int i = parentProperties.size() - 1; i >= 0; i-- )
            {
                PropertyDescriptor parent = (PropertyDescriptor)parentProperties.get( i );
                buffer.append( parent.getName() ).append( ' ' );
            }
            buffer.append( property.getName() );
            return buffer.toString();
        }
    }

    /**
     * Reads the values of the simple properties of a bean, recursing into sub beans up to the given depth.
     * Columns that are not used get a <code>null</code> value.
     *
     * @throws ReportException if the bean class or its bean info can not be found
     * @throws IllegalArgumentException if a read method can not be invoked
     * @throws IllegalAccessException if a read method can not be invoked
     * @throws InvocationTargetException if a read method throws an exception
     */
    private ArrayList collectValues( String fullyqualifiedBeanName, Object o, int depth, UsedColumnCursor usedColumns )
            throws ReportException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
        ArrayList result = new ArrayList();
        Class c = null;
        try
        {
            c = BaseUtils.classForName( fullyqualifiedBeanName );
        }
        catch( ClassNotFoundException e1 )
        {
            Object[] params = new Object[] { fullyqualifiedBeanName };
            throw ReportExceptionFactory.createReportExceptionWithCause( e1, ErrorCode.BeanDataSource_beanNotFound,
                    params );
        }
        PropertyDescriptor[] pds;
        try
        {
            BeanInfo beanInfos = Introspector.getBeanInfo( c );
            pds = beanInfos.getPropertyDescriptors();
        }
        catch( IntrospectionException e )
        {
            Object[] params = new Object[] { fullyqualifiedBeanName };
            throw ReportExceptionFactory.createReportExceptionWithCause( e,
                    ErrorCode.BeanDataSource_beanInfoNotFound, params );
        }
        for( int i = 0; i < pds.length; i++ )
        {
            PropertyDescriptor pdi = pds[i];
            Class type = pdi.getPropertyType();

            if( type.equals( Class.class ) ) // skip Class object
            {
                continue;
            }
            // If the value of the depth is 0 the depth is reached
            // If the type of the pdi is not a simple type go in the recursion
            if( isSimpleType( type ) )
            {
                Object value = null;
                // The cursor advances for every simple property, used or not and even when o is
                // null. Its position therefore always equals the column index from getColumnInfo.
                boolean isDataRequested = usedColumns.isColumnUsed();
                usedColumns.next();
                if( isDataRequested )
                {
                    // A null bean or sub-bean yields null in all its columns instead of failing.
                    if( o != null && pdi.getReadMethod() != null )
                    {
                        value = pdi.getReadMethod().invoke( o );
                    }
                    result.add( value );
                }
                else
                {
                    result.add( null );
                }
            }
            else
            {
                // At depth 0 non-simple properties add no value, matching the columns removed by
                // filterSimpleProperties.
                if( depth != 0 )
                {
                    Object value = null;
                    if( o != null && pdi.getReadMethod() != null )
                    {
                        // The sub-bean getter runs even if none of its columns is used.
                        value = pdi.getReadMethod().invoke( o );
                    }
                    result.addAll( collectValues( type.getName(), value, depth - 1, usedColumns ) );
                }
            }
        }
        return result;
    }

    /**
     * Returns the sql type mapped from the specified type.
     *
     * @param type JavaType to resolve
     * @return type the sql type mapped from the specified type.
     */
    private static int getSqlType( Class type )
    {
        // All numeric types, primitive or boxed, map to DECIMAL. java.util.Date maps to TIMESTAMP
        // and char maps to VARCHAR.
        if( String.class.equals( type ) || Character.class.equals( type ) || char.class.equals( type ) )
        {
            return Types.VARCHAR;
        }
        else if( Boolean.class.equals( type ) || boolean.class.equals( type ) )
        {
            return Types.BOOLEAN;
        }
        else if( Byte.class.equals( type ) || Short.class.equals( type ) || Integer.class.equals( type )
                || Long.class.equals( type ) || Float.class.equals( type ) || Double.class.equals( type )
                || BigInteger.class.equals( type ) || BigDecimal.class.equals( type ) || byte.class.equals( type )
                || short.class.equals( type ) || int.class.equals( type ) || long.class.equals( type )
                || float.class.equals( type ) || double.class.equals( type ) )
        {
            return Types.DECIMAL;
        }
        else if( java.sql.Date.class.equals( type ) )
        {
            return Types.DATE;
        }
        else if( Time.class.equals( type ) )
        {
            return Types.TIME;
        }
        else if( Timestamp.class.equals( type ) || Date.class.equals( type ) )
        {
            return Types.TIMESTAMP;
        }
        else if( byte[].class.equals( type ) )
        {
            return Types.BINARY;
        }
        else
        {
            // return default type
            return Types.OTHER;
        }
    }

    private static int getSubBeanCount( Datasource datasource )
    {
        DataSourceConfiguration dsConfiguration = datasource.getDataSourceConfiguration();
        String countOfSubBeansStr = dsConfiguration.getProperty( COUNT_OF_SUB_BEANS_KEY );
        int countOfSubBeans = 0;
        // An empty property means 0 and negative values are clamped to 0. A non-numeric value
        // throws NumberFormatException.
        if( countOfSubBeansStr.length() > 0 )
        {
            countOfSubBeans = Integer.parseInt( countOfSubBeansStr );
            if( countOfSubBeans < 0 )
            {
                countOfSubBeans = 0;
            }
        }
        return countOfSubBeans;
    }

    /**
     * Walks column positions in step with collectValues. pointer starts at 0 and equals the number
     * of simple properties passed so far.
     */
    private class UsedColumnCursor
    {

        private List usedColumns;

        private int pointer;

        private UsedColumnCursor( List inVal )
        {
            super();
            if( inVal == null )
            {
                throw new IllegalArgumentException( "Parameter 'usedColumns' is null" );
            }
            usedColumns = inVal;
        }

        private void next()
        {
            pointer++;
        }

        private boolean isColumnUsed()
        {
            return usedColumns.contains( Integer.valueOf( pointer ) );
        }
    }

}
