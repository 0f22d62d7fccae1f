/*
 * Exposes Java beans served through a servlet client as a database. Each bean name becomes a
 * table, and the same name with the prefix "SP_" becomes a procedure with an extra "parameter"
 * input column. Column metadata comes from introspecting the bean class, keeping only properties
 * whose type matches the supported type list, and mapping each type to a JDBC type code.
 * getReportData fetches the bean objects for the first table source of the first datasource, reads
 * every kept property through its getter, and hands the names and a row-by-column table to the
 * engine.
 */
package com.inet.report;

import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.database.beans.BeanServletClient;
import com.inet.report.database.beans.TransferServletException;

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
import java.util.List;

/**
 * Datenbank zugriff auf Java Beans (DataSources) über Servlet.
 */
public final class DatabaseBean extends Database {

    /**
     * Matched with isAssignableFrom, so subclasses of a listed class also qualify; for example,
     * Time and Timestamp also pass through the Date entry.
     */
    private static Class<?>[] supportedTypes = { String.class, Boolean.class, Byte.class, Character.class, Short.class, Integer.class, Long.class, Float.class, Double.class, BigInteger.class, BigDecimal.class, Boolean.TYPE, Byte.TYPE, Character.TYPE, Short.TYPE, Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE, Date.class, java.sql.Date.class, Time.class, Timestamp.class, byte[].class };


    /**
     * Beans benutzen JDBC Treiber nicht.
     *
     * @return false
     */
    @Override
    public boolean useJdbcDriver() {
        // Always false, because the rows are fetched by the bean servlet client in getReportData
        // rather than through a JDBC connection.
        return false;
    }


    @Override
    public ResultSet getTables( Datasource ds, String type ) throws ReportException {
        // Each bean name reported by the servlet becomes one table in the metadata result, and the
        // type filter is passed on unchanged.
        return DatabaseMetaDataFactory.getTables( getBeanServletNames( ds ), type );
    }


    @Override
    public ResultSet getColumns( Datasource ds, String catalog, String schemaPattern, String tableNamePattern ) throws ReportException {
        // tableNamePattern is used directly as the bean class name, not as a pattern. A class that
        // cannot be loaded or introspected raises a ReportException, and false leaves out the
        // extra "parameter" column.
        PropertyInfo info = PropertyInfo.fromBeanClass( tableNamePattern, ds.getOwnerEngine(), false );
        return DatabaseMetaDataFactory.getColumns( info.propertyNames, info.sqlTypes );
    }


    @Override
    public ResultSet getProcedures( Datasource ds, String procedureNamePattern ) throws ReportException {
        // Procedure names are the bean names with the prefix "SP_", so "Order" is listed as
        // "SP_Order"; getProcedureColumns and getReportData strip the prefix again.
        String[] names = getBeanServletNames( ds );
        for( int i = 0; i<names.length; i++ ) {
            names[i] = "SP_" + names[i];
        }
        return DatabaseMetaDataFactory.getProcedures( names, procedureNamePattern );
    }


    @Override
    public ResultSet getProcedureColumns( Datasource ds, String catalog, String schemaPattern, String procedureNamePattern ) throws ReportException {
        // The "SP_" marker is searched anywhere in the name, and everything after its first
        // occurrence is taken as the class name. A null pattern, or one without the marker, yields
        // an empty column list.
        int pos = procedureNamePattern==null ? -1 : procedureNamePattern.indexOf( "SP_" );
        if( pos!=-1 ) {
            // With true, the result holds the property columns followed by one VARCHAR input
            // column named "parameter".
            PropertyInfo info = PropertyInfo.fromBeanClass( procedureNamePattern.substring( pos+"SP_".length() ), ds.getOwnerEngine(), true );
            return DatabaseMetaDataFactory.getProcedureColumns( procedureNamePattern, info.propertyNames, info.columnKinds, info.sqlTypes );
        }
        return DatabaseMetaDataFactory.getProcedureColumns( procedureNamePattern, new String[0], new int[0], new int[0] );
    }


    /**
     * Builds a client from the datasource's "servletPath" and "beanDataSourceManager" properties
     * plus user and password, then asks it for the bean names. I/O and servlet errors become
     * ReportExceptions, while a ClassNotFoundException leaves the result as an empty array.
     */
    private String[] getBeanServletNames( Datasource ds ) throws ReportException {
        DataSourceConfiguration conn = ds.getDataSourceConfiguration();
        String servletPath = conn.getProperty( "servletPath" );
        String beanDataSourceManager = conn.getProperty( "beanDataSourceManager" );
        String username = conn.getUser();
        String password = conn.getPassword();
        BeanServletClient client = new BeanServletClient( servletPath, beanDataSourceManager, username, password );
        String[] beanNames = new String[0];
        try {
            beanNames = client.getBeanNames();
        } catch( IOException e ) {
            throw EngineReportExceptionFactory.createReportExceptionCause( ds.getOwnerEngine(), "BeanDataSource.IOException", e );
        } catch( ClassNotFoundException e ) {
            // ignored, no bean names are returned
        } catch( TransferServletException e ) {
            throw EngineReportExceptionFactory.createReportExceptionCause( ds.getOwnerEngine(), "BeanDataSource.servletError", e );
        }
        return beanNames;
    }

    /**
     * Lies die Daten über die Java Beans Schnittstelle und setzte die Daten in
     * die Engine.
     *
     * @param engine e
     * @param query  Query (wird nicht verwendet)
     * @throws ReportException Report Exception
     */
    @Override
    public void getReportData( Engine engine, String query ) throws ReportException {
        // Only the first datasource is read. With no table source selected the method returns
        // before setData, so the engine receives no data.
        Datasource ds = engine.getDatabaseTables().getDatasource( 0 );
        if( ds.getTableSourceCount()==0 ) { // no beans selected
            return;// no data
        }
        if( ds.getTableSourceCount()>1 ) {
            // only the first table source is read; warn about the others
            StringBuffer sb = new StringBuffer();
            // Aliases of table sources 1 to n-1 are joined with commas; with three sources aliased
            // a, b and c the text is "b,c".
            for( int i = 1; i<ds.getTableSourceCount(); i++ ) {
                if( i!=1 ) {
                    sb.append( ',' );
                }
                sb.append( ds.getTableSource( i ).getAlias() );
            }
            if( BaseUtils.isStatusEnabled() ) {
                BaseUtils.logWarn( "A BeanDataSource supports one table/stored procedure per connection only. The data for "
                        + "the following tables/stored procedures will not be set: " + sb.toString() );
            }
        }
        TableSource tab0 = ds.getTableSource( 0 );
        DataSourceConfiguration conn = ds.getDataSourceConfiguration();
        String servletPath = conn.getProperty( "servletPath" );
        String beanDataSourceManager = conn.getProperty( "beanDataSourceManager" );
        String username = conn.getUser();
        String password = conn.getPassword();
        BeanServletClient client = new BeanServletClient( servletPath, beanDataSourceManager, username, password );
        String javaName;
        // A procedure's identifier carries the "SP_" prefix, and the class name is whatever
        // follows it, so "SP_Order" and "Order" load the same class.
        int pos = tab0.getDatabaseIdentifier().indexOf( "SP_" );
        if( pos!=-1 ) {
            javaName = tab0.getDatabaseIdentifier().substring( pos+"SP_".length() );
        } else {
            javaName = tab0.getDatabaseIdentifier();
        }
        Class<?> beanClass;
        Object param = null;
        try {
            // The bean class is loaded locally because its getters, found by introspection, are
            // invoked on the objects the servlet returns. An object of another class makes invoke
            // fail, which is reported as invalidBeanMethod.
            beanClass = BaseUtils.loadClass( javaName );
        } catch( ClassNotFoundException e ) {
            throw EngineReportExceptionFactory.createReportExceptionCause( engine, "BeanDataSource.beanNotFound", javaName, e );
        }
        BeanInfo bi;
        try {
            bi = Introspector.getBeanInfo( beanClass );
        } catch( IntrospectionException e ) {
            throw EngineReportExceptionFactory.createReportExceptionCause( engine, "BeanDataSource.beanInfoNotFound", javaName, e );
        }
        // The filter keeps descriptor order, so column positions here line up with those reported
        // by PropertyInfo.fromBeanClass.
        PropertyDescriptor[] pds = filterSupportedProperties( bi.getPropertyDescriptors() );
        PromptField pr = null;
        Fields fields = engine.getFields();
        // The first prompt field linked to this table source supplies the parameter, sent as a
        // string or as null when the prompt has no value. Without such a prompt, all beans of the
        // class are requested.
        for( int i = 0; i<fields.getPromptFieldsCount(); i++ ) {
            PromptField p = fields.getPromptField( i );
            if( p.linkedTableSource==tab0 ) {
                pr = p;
                break;
            }
        }
        List<Object> beans;
        try {
            if( pr==null ) {
                beans = client.getBeans( javaName );
            } else {
                beans = client.getBeansForParameter( javaName, pr.getValue()!=null ? pr.getValue().toString() : null );
            }
        } catch( IOException e ) {
            throw EngineReportExceptionFactory.createReportExceptionCause( engine, "BeanDataSource.IOException", javaName, e );
        } catch( ClassNotFoundException e ) {
            throw EngineReportExceptionFactory.createReportExceptionCause( engine, "BeanDataSource.beanNotFound", javaName, e );
        } catch( TransferServletException e ) {
            throw EngineReportExceptionFactory.createReportExceptionCause( engine, "BeanDataSource.servletError", javaName, e );
        }
        String[] names = new String[pds.length];
        // One row per bean and one column per kept property; for example, 3 beans with 2
        // properties give a 3x2 array.
        Object[][] table = new Object[beans.size()][pds.length];
        for( int i = 0; i<pds.length; i++ ) {
            names[i] = pds[i].getName();
        }
        try {
            for( int row = 0; row<beans.size(); row++ ) {
                for( int col = 0; col<pds.length; col++ ) {
                    // A property without a getter yields a null cell. Any reflective failure,
                    // including an exception thrown inside a getter, aborts the whole load with a
                    // single invalidBeanMethod error.
                    table[row][col] = pds[col].getReadMethod()!=null ? pds[col].getReadMethod().invoke( beans.get( row ) ) : null;
                }
            }
        } catch( IllegalArgumentException e ) {
            throw EngineReportExceptionFactory.createReportExceptionCause( engine, "BeanDataSource.invalidBeanMethod", javaName, e );
        } catch( IllegalAccessException e ) {
            throw EngineReportExceptionFactory.createReportExceptionCause( engine, "BeanDataSource.invalidBeanMethod", javaName, e );
        } catch( InvocationTargetException e ) {
            throw EngineReportExceptionFactory.createReportExceptionCause( engine, "BeanDataSource.invalidBeanMethod", javaName, e );
        }
        // The names array lists the property names in the same order as the cells of every row.
        engine.setData( names, table );
    }

    /**
     * Keeps the descriptors whose property type passes isSupportedType, preserving their original
     * order.
     */
    private static PropertyDescriptor[] filterSupportedProperties( PropertyDescriptor[] pds ) {
        List<PropertyDescriptor> result = new ArrayList<>();
        for( int i = 0; i<pds.length; i++ ) {
            if( isSupportedType( pds[i].getPropertyType() ) ) {
                result.add( pds[i] );
            }
        }
        return result.toArray( new PropertyDescriptor[result.size()] );
    }

    /**
     * Linear scan over supportedTypes that stops at the first class assignable from c.
     */
    private static boolean isSupportedType( Class<?> c ) {
        for( int i = 0; i<supportedTypes.length; i++ ) {
            if( supportedTypes[i].isAssignableFrom( c ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds three parallel arrays with one entry per column: the name, the JDBC type from
     * getSqlType, and the procedure column kind.
     */
    static class PropertyInfo {

        private String[] propertyNames;
        private int[] sqlTypes;
        private int[] columnKinds;

        static PropertyInfo fromBeanClass( String javaName, Engine engine, boolean procedure ) throws ReportException {
            Class<?> beanClass;
            try {
                beanClass = BaseUtils.loadClass( javaName );
            } catch( ClassNotFoundException e ) {
                throw EngineReportExceptionFactory.createReportExceptionCause( engine, "BeanDataSource.beanNotFound", javaName, e );
            }
            BeanInfo bi;
            try {
                bi = Introspector.getBeanInfo( beanClass );
            } catch( IntrospectionException e ) {
                throw EngineReportExceptionFactory.createReportExceptionCause( engine, "BeanDataSource.beanInfoNotFound", javaName, e );
            }
            PropertyDescriptor[] pds = DatabaseBean.filterSupportedProperties( bi.getPropertyDescriptors() );
            PropertyInfo result = new PropertyInfo();
            if( procedure ) {
                // Procedures get one extra slot at the end for the "parameter" input; for example,
                // 2 kept properties give arrays of length 3 with the parameter at index 2.
                int resultLength = pds.length+1;
                result.propertyNames = new String[resultLength];
                result.sqlTypes = new int[resultLength];
                result.columnKinds = new int[resultLength];
                result.propertyNames[resultLength-1] = "parameter";
                result.sqlTypes[resultLength-1] = Types.VARCHAR;
                result.columnKinds[resultLength-1] = DatabaseMetaData.procedureColumnIn;
            } else {
                // Tables get exactly one entry per kept property. columnKinds is still filled in,
                // although getColumns does not pass it on.
                int resultLength = pds.length;
                result.propertyNames = new String[resultLength];
                result.sqlTypes = new int[resultLength];
                result.columnKinds = new int[resultLength];
            }
            // Property columns fill indices from 0, so the procedure-only parameter slot at the
            // end is never overwritten.
            for( int i = 0; i<pds.length; i++ ) {
                result.propertyNames[i] = pds[i].getName();
                result.sqlTypes[i] = getSqlType( pds[i].getPropertyType() );
                result.columnKinds[i] = DatabaseMetaData.procedureColumnResult;
            }
            return result;
        }
    }

    /**
     * Types are compared with equals, so only the exact listed classes map to a specific code and
     * anything else becomes OTHER. Character maps to VARCHAR, every numeric wrapper and primitive
     * maps to DECIMAL, and java.util.Date maps to TIMESTAMP.
     */
    private static int getSqlType( Class<?> cls ) {
        if( String.class.equals( cls )||Character.class.equals( cls )||Character.TYPE.equals( cls ) ) {
            return Types.VARCHAR;
        } else if( Boolean.class.equals( cls )||Boolean.TYPE.equals( cls ) ) {
            return Types.BOOLEAN;
        } else if( Byte.class.equals( cls )||Short.class.equals( cls )||Integer.class.equals( cls )||Long.class.equals( cls )||Float.class.equals( cls )||Double.class.equals( cls )||BigInteger.class.equals( cls )||BigDecimal.class.equals( cls )|| Byte.TYPE.equals( cls )||Short.TYPE.equals( cls )||Integer.TYPE.equals( cls )||Long.TYPE.equals( cls )||Float.TYPE.equals( cls )||Double.TYPE.equals( cls ) ) {
            return Types.DECIMAL;
        } else if( java.sql.Date.class.equals( cls ) ) {
            return Types.DATE;
        } else if( Time.class.equals( cls ) ) {
            return Types.TIME;
        } else if( Timestamp.class.equals( cls )||Date.class.equals( cls ) ) {
            return Types.TIMESTAMP;
        } else if( byte[].class.equals( cls ) ) {
            return Types.BINARY;
        } else {
            return Types.OTHER;
        }
    }
}
