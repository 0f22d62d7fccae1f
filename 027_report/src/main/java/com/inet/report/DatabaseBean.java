/*
 * Serves report metadata and rows from Java bean classes instead of through a JDBC driver. Table
 * and procedure lists come from a bean client built from the datasource configuration's servlet
 * path, manager name, user and password; each procedure is a bean name behind an "SP_" prefix.
 * Column lists and row values come from introspecting the bean class and keeping only properties
 * whose type passes isSupportedType, with computeSqlType mapping each kept type to a
 * java.sql.Types code. getReportData loads the first table source's bean class, fetches the beans
 * from the client (filtered by a matching prompt value if there is one), and hands the engine a
 * matrix of every kept property's value per bean.
 */
package com.inet.report;

import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.database.beans.BeanDataSourceClient;
import com.inet.report.database.beans.TransferServletException;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to get Informations and Data from databases, and other datasources.
 * 
 */
public final class DatabaseBean extends Database {
    
    /**
     * Supported property types.
     */
    private static Class[] supportedTypes= {
        DatabaseBean.stringClass != null ? DatabaseBean.stringClass : (DatabaseBean.stringClass= classForName("java.lang.String")), //$NON-NLS-1$
        DatabaseBean.booleanClass != null ? DatabaseBean.booleanClass : (DatabaseBean.booleanClass= classForName("java.lang.Boolean")), //$NON-NLS-1$
        DatabaseBean.byteClass != null ? DatabaseBean.byteClass : (DatabaseBean.byteClass= classForName("java.lang.Byte")), //$NON-NLS-1$
        DatabaseBean.characterClass != null ? DatabaseBean.characterClass : (DatabaseBean.characterClass= classForName("java.lang.Character")), //$NON-NLS-1$
        DatabaseBean.shortClass != null ? DatabaseBean.shortClass : (DatabaseBean.shortClass= classForName("java.lang.Short")), //$NON-NLS-1$
        DatabaseBean.integerClass != null ? DatabaseBean.integerClass : (DatabaseBean.integerClass= classForName("java.lang.Integer")), //$NON-NLS-1$
        DatabaseBean.longClass != null ? DatabaseBean.longClass : (DatabaseBean.longClass= classForName("java.lang.Long")), //$NON-NLS-1$
        DatabaseBean.floatClass != null ? DatabaseBean.floatClass : (DatabaseBean.floatClass= classForName("java.lang.Float")), //$NON-NLS-1$
        DatabaseBean.doubleClass != null ? DatabaseBean.doubleClass : (DatabaseBean.doubleClass= classForName("java.lang.Double")), //$NON-NLS-1$
        DatabaseBean.bigIntegerClass != null ? DatabaseBean.bigIntegerClass : (DatabaseBean.bigIntegerClass= classForName("java.math.BigInteger")), //$NON-NLS-1$
        DatabaseBean.bigDecimalClass != null ? DatabaseBean.bigDecimalClass : (DatabaseBean.bigDecimalClass= classForName("java.math.BigDecimal")), //$NON-NLS-1$
        Boolean.TYPE,
        Byte.TYPE,
        Character.TYPE,
        Short.TYPE,
        Integer.TYPE,
        Long.TYPE,
        Float.TYPE,
        Double.TYPE,
        DatabaseBean.utilDateClass != null ? DatabaseBean.utilDateClass : (DatabaseBean.utilDateClass= classForName("java.util.Date")), //$NON-NLS-1$
        DatabaseBean.sqlDateClass != null ? DatabaseBean.sqlDateClass : (DatabaseBean.sqlDateClass= classForName("java.sql.Date")), //$NON-NLS-1$
        DatabaseBean.sqlTimeClass != null ? DatabaseBean.sqlTimeClass : (DatabaseBean.sqlTimeClass= classForName("java.sql.Time")), //$NON-NLS-1$
        DatabaseBean.sqlTimestampClass != null ? DatabaseBean.sqlTimestampClass : (DatabaseBean.sqlTimestampClass= classForName("java.sql.Timestamp")), //$NON-NLS-1$
        DatabaseBean.byteArrayClass != null ? DatabaseBean.byteArrayClass : (DatabaseBean.byteArrayClass= classForName("[B")) //$NON-NLS-1$
        };
    /**
     * Lazily loaded classes of the supported property types.
     */
    static Class stringClass, booleanClass, byteClass, characterClass, shortClass, integerClass, longClass, floatClass, doubleClass, bigIntegerClass, bigDecimalClass, utilDateClass, sqlDateClass, sqlTimeClass,
            sqlTimestampClass, byteArrayClass;
    
    /**
     * Returns false because rows are not read through a JDBC connection: getReportData builds them
     * itself by calling bean getters on objects fetched through the bean client.
     */
    @Override
    public boolean useJdbcDriver() {
        return false;
    }
    
    /**
     * Every bean name the client reports is offered as a table; tableName is handed on unchanged
     * to the factory together with those names.
     */
    @Override
    public ResultSet getTables( Datasource ds, String tableName ) throws ReportException {
        String[] names = fetchBeanNames( ds );
        return DatabaseMetaDataFactory.getTables( names, tableName );
    }
    
    /**
     * tableNamePattern is used as a class name, not a pattern: it is loaded and introspected, so
     * it must name a loadable bean class, and a load failure surfaces as the beanNotFound report
     * error. catalog and schemaPattern are ignored.
     */
    @Override
    public ResultSet getColumns( Datasource ds, String catalog, String schemaPattern, String tableNamePattern ) throws ReportException {
        PropertyInfo info = PropertyInfo.getPropertyInfo( tableNamePattern, ds.getEngine(), false );
        return DatabaseMetaDataFactory.getColumns( info.names, info.sqlTypes );
    }
    
    @Override
    public ResultSet getProcedures( Datasource ds, String procedureName ) throws ReportException {
        // The names array returned by fetchBeanNames is rewritten in place, so that for example
        // "pkg.Order" is listed as procedure "SP_pkg.Order"; getProcedureColumns and getReportData
        // strip that prefix again.
        String[] names = fetchBeanNames( ds );
        for( int i = 0; i < names.length; i++ ) {
            names[i] = new StringBuffer().append( "SP_" ).append( names[i] ).toString();
        }
        return DatabaseMetaDataFactory.createProcedureRows( names, procedureName );
    }
    
    @Override
    public ResultSet getProcedureColumns( Datasource ds, String catalog, String schemaPattern, String procedureNamePattern ) throws ReportException {
        // indexOf finds "SP_" anywhere, not only at the start, and everything after its first
        // occurrence is taken as the bean class, so "SP_pkg.Order" yields "pkg.Order". A null
        // pattern or one without the prefix gets an empty column list instead of an error.
        int p = procedureNamePattern == null ? -1 : procedureNamePattern.indexOf( "SP_" );
        if( p != -1 ) {
            // The true flag makes PropertyInfo append the trailing "parameter" input column after
            // the bean's result columns.
            PropertyInfo info = PropertyInfo.getPropertyInfo( procedureNamePattern.substring( p + "SP_".length() ), ds.getEngine(), true );
            return DatabaseMetaDataFactory.createProcedureColumnRows( procedureNamePattern, info.names, info.parameterKinds, info.sqlTypes );
        } else {
            return DatabaseMetaDataFactory.createProcedureColumnRows( procedureNamePattern, new String[0], new int[0], new int[0] );
        }
    }
    
    /**
     * Builds a new client on each call from the datasource's servletPath and beanDataSourceManager
     * properties plus its credentials, then asks it for the bean names. I/O and servlet failures
     * are rethrown as report exceptions tied to the datasource's engine.
     */
    private static String[] fetchBeanNames( Datasource ds ) throws ReportException {
        DataSourceConfiguration conf = ds.getDataSourceConfiguration();
        String servlet = conf.getProperty( "servletPath" );
        String dbConnectionName = conf.getProperty( "beanDataSourceManager" );
        String user = conf.getUser();
        String password = conf.getPassword();
        BeanDataSourceClient client = new BeanDataSourceClient( servlet, dbConnectionName, user, password );
        
        String[] names = new String[0];
        try {
            names = client.getBeanNames();
        } catch( IOException ioe ) {
            // This key takes no bean name, unlike the same key in getReportData, because no single
            // bean is involved yet.
            throw ReportExceptionFactory.createReportExceptionCause( ds.getEngine(), "BeanDataSource.IOException", ioe ); //$NON-NLS-1$
        } catch( ClassNotFoundException cnfe ) {
        } catch( TransferServletException cnfe ) {
            throw ReportExceptionFactory.createReportExceptionCause( ds.getEngine(), "BeanDataSource.servletError", cnfe ); //$NON-NLS-1$
        }
        return names;
    }
    
    /*
     * Fetch and set the report data of the provided report
     */
    @Override
    public void getReportData( Engine e, String reportContent ) throws ReportException {
        // Only the first datasource and its first table source are read; with no table source the
        // method returns before building a client, and the engine receives no data from this call.
        Datasource ds = e.getDatabaseTables().getDatasource( 0 );
        if( ds.getTableSourceCount() == 0 ) {
            return;
        }
        // Extra table sources are skipped; their aliases, comma-joined from index 1, only go into
        // a warning. With three table sources aliased A, B and C the warning names "B,C".
        if( ds.getTableSourceCount() > 1 ) {
            StringBuffer appendAlias = new StringBuffer();
            for( int i = 1; i < ds.getTableSourceCount(); i++ ) {
                if( i != 1 ) {
                    appendAlias.append( ',' );
                }
                appendAlias.append( ds.getTableSource( i ).getAlias() );
            }
            if( ReportUtils.isWarningEnabled() ) {
                ReportUtils.logWarning( new StringBuffer().append( "A BeanDataSource supports one table/stored procedure per connection only. The data for the following tables/stored procedures will not be set: " ).append( appendAlias.toString() ).toString() ); //$NON-NLS-1$
            }
        }
        
        TableSource ts = ds.getTableSource( 0 );
        int pos;
        DataSourceConfiguration conf = ds.getDataSourceConfiguration();
        String servlet = conf.getProperty( "servletPath" );
        String dbConnectionName = conf.getProperty( "beanDataSourceManager" );
        String user = conf.getUser();
        String password = conf.getPassword();
        // The client is built from the same four configuration values as in fetchBeanNames.
        BeanDataSourceClient client = new BeanDataSourceClient( servlet, dbConnectionName, user, password );
        
        //Stored procedure:
        String beanName;
        // Everything up to and including the first "SP_" is dropped, so "SP_pkg.Order" and
        // "pkg.Order" both resolve to bean class pkg.Order. That class is loaded locally only to
        // introspect it; the bean objects themselves come from the client.
        if( ( pos = ts.getDatabaseIdentifier().indexOf( "SP_" ) ) != -1 ) {
            beanName = ts.getDatabaseIdentifier().substring( pos + "SP_".length() );
        } else {
            beanName = ts.getDatabaseIdentifier();
        }
        
        Object bean = null;
        Class c;
        try {
            c = ReportUtils.loadClassByName( beanName );
        } catch( ClassNotFoundException ex ) {
            throw ReportExceptionFactory.createReportExceptionCause( e, "BeanDataSource.beanNotFound", beanName, ex ); //$NON-NLS-1$
        }
        
        BeanInfo info;
        try {
            info = Introspector.getBeanInfo( c );
        } catch( IntrospectionException ex ) {
            throw ReportExceptionFactory.createReportExceptionCause( e, "BeanDataSource.beanInfoNotFound", beanName, ex ); //$NON-NLS-1$
        }
        // Columns are only the supported-type properties; for instance the inherited "class"
        // property has type Class and is dropped.
        PropertyDescriptor[] d = filterSupportedProperties( info.getPropertyDescriptors() );
        //Fetch data
        PromptField prompt = null;
        Fields fields = e.getFields();
        // The prompt field whose tableSource is this exact table source, compared by identity,
        // supplies the filter sent to the client, and the first match wins. With no match every
        // bean of the class is requested.
        for( int i = 0; i < fields.getPromptFieldsCount(); i++ ) {
            PromptField p = fields.getPromptField( i );
            if( p.tableSource == ts ) {
                prompt = p;
                break;
            }
        }
        List list;
        try {
            if( prompt == null ) {
                list = client.getBeans( beanName );
            } else {
                // A matching prompt with a null value still takes the two-argument call and passes
                // null, rather than falling back to the unfiltered request.
                list = client.getBeans( beanName, prompt.getValue() != null ? prompt.getValue().toString() : null );
            }
        } catch( IOException e1 ) {
            throw ReportExceptionFactory.createReportExceptionCause( e, "BeanDataSource.IOException", beanName, e1 ); //$NON-NLS-1$
        } catch( ClassNotFoundException e1 ) {
            throw ReportExceptionFactory.createReportExceptionCause( e, "BeanDataSource.beanNotFound", beanName, e1 ); //$NON-NLS-1$
        } catch( TransferServletException e1 ) {
            throw ReportExceptionFactory.createReportExceptionCause( e, "BeanDataSource.servletError", beanName, e1 ); //$NON-NLS-1$
        }
        
        // names and each row of values follow the order of d, so values[i][j] is property d[j] of
        // the i-th bean; for example 4 beans with 3 kept properties give a 4 by 3 matrix.
        String[] names = new String[d.length];
        Object[][] values = new Object[list.size()][d.length];
        for( int i = 0; i < d.length; i++ ) {
            names[i] = d[i].getName();
        }
        try {
            for( int i = 0; i < list.size(); i++ ) {
                bean = list.get( i );
                for( int j = 0; j < d.length; j++ ) {
                    // A property without a read method yields null in every row. The getter runs
                    // on whatever object the client returned, so an object that is not an instance
                    // of the introspected class raises IllegalArgumentException, reported as
                    // invalidBeanMethod.
                    values[i][j] = d[j].getReadMethod() != null ? d[j].getReadMethod().invoke( bean ) : null;
                }
            }
        } catch( IllegalArgumentException e1 ) {
            throw ReportExceptionFactory.createReportExceptionCause( e, "BeanDataSource.invalidBeanMethod", beanName, e1 ); //$NON-NLS-1$
        } catch( IllegalAccessException e1 ) {
            throw ReportExceptionFactory.createReportExceptionCause( e, "BeanDataSource.invalidBeanMethod", beanName, e1 ); //$NON-NLS-1$
        } catch( InvocationTargetException e1 ) {
            throw ReportExceptionFactory.createReportExceptionCause( e, "BeanDataSource.invalidBeanMethod", beanName, e1 ); //$NON-NLS-1$
        }
        
        // Names and values are passed only after every getter call succeeded, so any failure above
        // leaves setData uncalled.
        e.setData( names, values );
    }
    
    /**
     * Keeps only the properties whose type is supported.
     */
    private static PropertyDescriptor[] filterSupportedProperties( PropertyDescriptor[] d ) {
        // Keeps the descriptors in their incoming order, which becomes the column order in both
        // getReportData and PropertyInfo.
        ArrayList filterd = new ArrayList();
        for( int i = 0; i < d.length; i++ ) {
            if( isSupportedType( d[i].getPropertyType() ) ) {
                filterd.add( d[i] );
            }
        }
        return (PropertyDescriptor[])filterd.toArray( new PropertyDescriptor[filterd.size()] );
    }
    
    /**
     * Checks whether the class is assignable to one of the supported types.
     */
    private static boolean isSupportedType( Class cls ) {
        // A type passes when it equals a supported type or is a subtype of one, so a property
        // declared as a subclass of java.util.Date is kept even though computeSqlType maps only
        // exact classes and gives it Types.OTHER. A primitive entry matches only the same
        // primitive.
        for( int i = 0; i < supportedTypes.length; i++ ) {
            if( supportedTypes[i].isAssignableFrom( cls ) ) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Maps a property class to its SQL type.
     */
    private static int computeSqlType( Class cls ) {
        // The nesting rules groups out from the outside in: text and char types give VARCHAR,
        // booleans give BOOLEAN, all boxed and primitive numbers including BigInteger and
        // BigDecimal give DECIMAL, and only then the exact date, time and byte array classes are
        // tested. For example Integer.TYPE reaches the numeric group and yields DECIMAL, while
        // java.util.Date and java.sql.Timestamp both yield TIMESTAMP.
        if( !( DatabaseBean.stringClass != null ? DatabaseBean.stringClass : (DatabaseBean.stringClass= classForName("java.lang.String")) ).equals( cls ) //$NON-NLS-1$
                && !( DatabaseBean.characterClass != null ? DatabaseBean.characterClass : (DatabaseBean.characterClass= classForName("java.lang.Character")) ).equals( cls ) //$NON-NLS-1$
                && !Character.TYPE.equals( cls ) ) {
            if( !( DatabaseBean.booleanClass != null ? DatabaseBean.booleanClass : (DatabaseBean.booleanClass= classForName("java.lang.Boolean")) ).equals( cls ) //$NON-NLS-1$
                    && !Boolean.TYPE.equals( cls ) ) {
                if( !( DatabaseBean.byteClass != null ? DatabaseBean.byteClass : (DatabaseBean.byteClass= classForName("java.lang.Byte")) ).equals( cls ) //$NON-NLS-1$
                        && !( DatabaseBean.shortClass != null ? DatabaseBean.shortClass : (DatabaseBean.shortClass= classForName("java.lang.Short")) ).equals( cls ) //$NON-NLS-1$
                        && !( DatabaseBean.integerClass != null ? DatabaseBean.integerClass : (DatabaseBean.integerClass= classForName("java.lang.Integer")) ).equals( cls ) //$NON-NLS-1$
                        && !( DatabaseBean.longClass != null ? DatabaseBean.longClass : (DatabaseBean.longClass= classForName("java.lang.Long")) ).equals( cls ) //$NON-NLS-1$
                        && !( DatabaseBean.floatClass != null ? DatabaseBean.floatClass : (DatabaseBean.floatClass= classForName("java.lang.Float")) ).equals( cls ) //$NON-NLS-1$
                        && !( DatabaseBean.doubleClass != null ? DatabaseBean.doubleClass : (DatabaseBean.doubleClass= classForName("java.lang.Double")) ).equals( cls ) //$NON-NLS-1$
                        && !( DatabaseBean.bigIntegerClass != null ? DatabaseBean.bigIntegerClass : (DatabaseBean.bigIntegerClass= classForName("java.math.BigInteger")) ).equals( cls ) //$NON-NLS-1$
                        && !( DatabaseBean.bigDecimalClass != null ? DatabaseBean.bigDecimalClass : (DatabaseBean.bigDecimalClass= classForName("java.math.BigDecimal")) ).equals( cls ) //$NON-NLS-1$
                        && !Byte.TYPE.equals( cls ) && !Short.TYPE.equals( cls ) && !Integer.TYPE.equals( cls ) && !Long.TYPE.equals( cls ) && !Float.TYPE.equals( cls )
                        && !Double.TYPE.equals( cls ) ) {
                    if( ( DatabaseBean.sqlDateClass != null ? DatabaseBean.sqlDateClass : (DatabaseBean.sqlDateClass= classForName("java.sql.Date")) ).equals( cls ) ) { //$NON-NLS-1$
                        return Types.DATE;
                    } else if( ( DatabaseBean.sqlTimeClass != null ? DatabaseBean.sqlTimeClass : (DatabaseBean.sqlTimeClass= classForName("java.sql.Time")) ).equals( cls ) ) { //$NON-NLS-1$
                        return Types.TIME;
                    } else if( ( DatabaseBean.sqlTimestampClass != null ? DatabaseBean.sqlTimestampClass : (DatabaseBean.sqlTimestampClass= classForName("java.sql.Timestamp")) ).equals( cls ) //$NON-NLS-1$
                            || ( DatabaseBean.utilDateClass != null ? DatabaseBean.utilDateClass : (DatabaseBean.utilDateClass= classForName("java.util.Date")) ).equals( cls ) ) { //$NON-NLS-1$
                        return Types.TIMESTAMP;
                    } else if( ( DatabaseBean.byteArrayClass != null ? DatabaseBean.byteArrayClass : (DatabaseBean.byteArrayClass= classForName("[B")) ).equals( cls ) ) { //$NON-NLS-1$
                        return Types.BINARY;
                    } else {
                        // Reached by a kept subtype that equals none of the classes above, and by
                        // any class that isSupportedType would reject.
                        return Types.OTHER;
                    }
                } else {
                    return Types.DECIMAL;
                }
            } else {
                return Types.BOOLEAN;
            }
        } else {
            return Types.VARCHAR;
        }
    }
    
    /**
     * Loads a class, rethrowing a missing class as an error.
     */
    static Class classForName( String name ) {
        try {
            // Class.forName loads through the caller's class loader; a missing class becomes the
            // unchecked NoClassDefFoundError, which lets the field initializer and computeSqlType
            // call this without declaring a checked exception.
            return Class.forName( name );
        } catch( ClassNotFoundException e ) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
    
    /**
     * Excess the <code>filterSupportedProperties</code> method. So this is only visible in own package.
     * 
     * @param d
     * @return the filtered properties
     */
    static PropertyDescriptor[] getSupportedProperties( PropertyDescriptor[] d ) {
        // Package-visible entry to the private filter, used by PropertyInfo so table columns and
        // report rows keep the same properties.
        return filterSupportedProperties( d );
    }
    
    /**
     * Excess the <code>computeSqlType</code> method. So this is only visible in own package.
     * 
     * @param cls the property class.
     * @return the SQL type, i.e. {@link Types#VARCHAR}, {@link Types#TIMESTAMP}, etc.
     */
    static int getSqlType( Class cls ) {
        // Package-visible entry to the private mapping, used by PropertyInfo for each kept
        // property's column type.
        return computeSqlType( cls );
    }
    
    /**
     * the infos about the table columns.
     */
    static final class PropertyInfo {

        /**
         * the names.
         */
        String[] names;

        /**
         * the SQL types.
         */
        int[] sqlTypes;

        /**
         * the parameter types.
         */
        int[] parameterKinds;

        /**
         * Collects the column names and types of a bean class. For a procedure a trailing
         * "parameter" input column is added.
         */
        static PropertyInfo getPropertyInfo( String bean, Engine e, boolean isProcedure ) throws ReportException {
            // Loads and introspects the class with the same report error keys as getReportData, so
            // column metadata is built from the same filtered properties as the row data.
            Class c;
            try {
                c = ReportUtils.loadClassByName( bean );
            } catch( ClassNotFoundException ex ) {
                throw ReportExceptionFactory.createReportExceptionCause( e, "BeanDataSource.beanNotFound", bean, ex ); //$NON-NLS-1$
            }

            BeanInfo info;
            try {
                info = Introspector.getBeanInfo( c );
            } catch( IntrospectionException ex ) {
                throw ReportExceptionFactory.createReportExceptionCause( e, "BeanDataSource.beanInfoNotFound", bean, ex ); //$NON-NLS-1$
            }
            PropertyDescriptor[] d = DatabaseBean.getSupportedProperties( info.getPropertyDescriptors() );
            PropertyInfo propertyInfo = new PropertyInfo();

            //Fetch data
            if( isProcedure ) {
                // For a procedure each of the three parallel arrays is one slot longer and the
                // last slot is a VARCHAR input column named "parameter"; with 2 kept properties
                // the arrays have length 3 and index 2 holds it.
                propertyInfo.names = new String[d.length + 1];
                propertyInfo.sqlTypes = new int[d.length + 1];
                propertyInfo.parameterKinds = new int[d.length + 1];
                propertyInfo.names[d.length] = "parameter"; //$NON-NLS-1$
                propertyInfo.sqlTypes[d.length] = Types.VARCHAR;
                propertyInfo.parameterKinds[d.length] = DatabaseMetaData.procedureColumnIn;
            } else {
                propertyInfo.names = new String[d.length];
                propertyInfo.sqlTypes = new int[d.length];
                propertyInfo.parameterKinds = new int[d.length];
            }
            // Property columns fill indices 0 to d.length - 1 in both cases and are marked as
            // result columns; for a table parameterKinds is filled too, though getColumns reads
            // only names and sqlTypes.
            for( int i = 0; i < d.length; i++ ) {
                propertyInfo.names[i] = d[i].getName();
                propertyInfo.sqlTypes[i] = DatabaseBean.getSqlType( d[i].getPropertyType() );
                propertyInfo.parameterKinds[i] = DatabaseMetaData.procedureColumnResult;
            }
            return propertyInfo;
        }
    }
}
