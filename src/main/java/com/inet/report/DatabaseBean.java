/*
 * Serves JavaBeans as report tables, fetching bean class names and bean instances through a
 * BeanDataSourceClient built from the datasource configuration's servlet path, manager name, user
 * and password. Columns and row values come from Introspector property descriptors of the bean
 * class, loaded locally by name, keeping only the supported types. getColumns (through
 * getPropertyDescriptors) and getBeanDataRow walk the descriptors in the same order, skip the same
 * properties and descend into sub-bean properties up to countOfSubBeans levels, so value i of a
 * row lands under column i. Each class is offered twice; the SP_ form gets an extra string
 * parameter column, and its prompt value is sent along when fetching. UsedColumnsList carries one
 * position counter through the recursive row walk so that only columns the report references are
 * read.
 */
package com.inet.report;

import com.inet.classloader.LoaderUtils;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.database.BaseDataFactory;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;
import com.inet.report.database.beans.BeanDataSourceClient;
import com.inet.report.database.beans.TransferServletException;
import com.inet.report.i18n.ErrorCode;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * The DatabaseBean is the database driver for JavaBeans data.
 * </p>
 */
public final class DatabaseBean extends BaseDataFactory {

    /**
     * The name of the <code>DatabaseConfiguration</code> property for defining how many levels of sub-beans should be
     * used to get the data values <code>(0-n)</code>. If set to 0 (default) only the toplevel bean is used.
     * <p>
     * Assuming Bean1 having 1 sub-bean Bean2 having 1 sub-sub-bean Bean3 a setting <code>2</code> would add data values
     * from Bean3 to each row, a setting of <code>1</code> would only add the data values from Bean2 and the default of
     * <code>0</code> will not add any of them.
     * </p>
     * <p>
     * Negative values are treated as 0.
     * </p>
     */
    private static final String COUNT_OF_SUB_BEANS_KEY = "countOfSubBeans";

    /**
     * The prefix to denote a sproc, that yields a table dataset.
     */
    private static final String PREFIX_SP = "SP_";

    /**
     * any other type encountered is ignored, thus resulting in values missing in the report!
     */
    private static Class[] SUPPORTED_PROPERTY_TYPES = new Class[]{ String.class, Boolean.class, Byte.class,
        Character.class, Short.class, Integer.class, Long.class, Float.class, Double.class, BigInteger.class,
        BigDecimal.class, Boolean.TYPE, Byte.TYPE, Character.TYPE, Short.TYPE, Integer.TYPE, Long.TYPE, Float.TYPE,
        Double.TYPE, Date.class, java.sql.Date.class, Time.class, Timestamp.class, byte[].class };

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({ "deprecation" })
    @Override
    public Map<String, TableSourceInfo> getTableSourceInfos( Datasource datasource, String driver ) throws ReportException {
        // Keys are the bare class name and its SP_ twin, so a caller sees two table sources per
        // bean class.
        HashMap<String, TableSourceInfo> allTableSourceInfoS = new HashMap<String, TableSourceInfo>();
        String[] beanClassNames = getBeanClassNames( datasource );
        for( String string : beanClassNames ) {
            allTableSourceInfoS.put( string, new TableSourceInfo( driver, null, string, 0 ) );
            // The SP_ entry names the same bean class and differs from the plain one only in the
            // name and the last constructor argument.
            allTableSourceInfoS.put( PREFIX_SP + string, new TableSourceInfo( driver,null, PREFIX_SP + string, 20 ) );
        }
        return allTableSourceInfoS;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    public List<ColumnInfo> getColumns( Datasource datasource, String catalog, String schema, String databaseIdentifier, int type ) throws ReportException {
        // The prefix is searched anywhere in the name, not just at its start, and everything up to
        // and including it is dropped, e.g. "SP_com.x.Person" yields bean class "com.x.Person".
        String name = new TableSourceInfo( catalog, schema, databaseIdentifier, type ).getName();
        boolean sproc;
        String beanClass;
        int prefixPos = name.indexOf( PREFIX_SP );
        if( prefixPos != -1 ) {
            sproc = true;
            beanClass = name.substring( prefixPos + PREFIX_SP.length() );
        } else {
            sproc = false;
            beanClass = name;
        }
        // Column order is the Introspector descriptor order, flattened through sub-beans, which
        // getBeanDataRow must reproduce for the values to line up.
        PropertyInfo info = createPropertyInfo( beanClass, getCountOfSubBeans( datasource ) );
        String[] propertyNames = info.propertyNames;
        int[] propertyTypes = info.propertyTypes;
        ArrayList<ColumnInfo> cInfos = new ArrayList<ColumnInfo>();
        for( int i = 0; i < propertyNames.length; i++ ) {
            cInfos.add( new ColumnInfo( propertyNames[i], propertyTypes[i] ) );
        }
        // The parameter column is appended after all property columns, with the same type code 11
        // that getTypeByClass gives String.
        if( sproc ) {
            // Called with the full name, SP_ prefix included, since that is the identifier the
            // table source was registered under.
            String parameter = getFirstParameterName( datasource, name );
            cInfos.add( new ColumnInfo( parameter, 11, 1, 12, 0 ) );
        }
        return cInfos;
    }

    /**
     * @param ds
     * @param databaseIdentifier
     * @return the name of the Parameter iff a PromptField with the given databaseIdentifier exists in ds
     * @throws ReportException thrown by Datasource.getTableSource
     */
    private String getFirstParameterName( Datasource ds, String databaseIdentifier ) throws ReportException {
        // Only the first matching table source counts, and of it only its first input parameter.
        for( int i = 0; i < ds.getTableSourceCount(); i++ ) {
            if( databaseIdentifier.equals( ds.getTableSource( i ).getDatabaseIdentifier() ) ) {
                List<?> inputParameters = ds.getTableSource( i ).getInputParameters();
                if( inputParameters.size() > 0 ) {
                    return ((PromptField)inputParameters.get( 0 )).sprocName;
                }
            }
        }
        // Fallback column name when no matching table source exists or it has no input parameters.
        return "parameter";
    }

    /**
     * Resolves the class names the servlet offers; this call takes the password from the
     * datasource itself, while getBeanData takes it from the configuration.
     */
    private String[] getBeanClassNames( Datasource datasource ) throws ReportException {
        DataSourceConfiguration dsConfig = datasource.getDataSourceConfiguration();
        String servletPath = dsConfig.getProperty( "servletPath" );
        String servletName = dsConfig.getProperty( "beanDataSourceManager" );
        String user = dsConfig.getUser();
        String url = datasource.getPassword();
        BeanDataSourceClient recordsum = new BeanDataSourceClient( servletPath, servletName, user, url );
        // Stays empty when the client throws ClassNotFoundException, so the datasource then lists
        // no tables instead of failing.
        String[] result = new String[0];
        try {
            result = recordsum.getAllBeanClassNames();
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.BeanDataSource_IOException, e
                .getMessage() );
        } catch( ClassNotFoundException e ) {
            // ignored, an empty list of bean class names is returned
        } catch( TransferServletException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.BeanDataSource_servletError, e
                .getMessage() );
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TableData getTableSourceData( TableSource table ) throws ReportException {
        // Row values sit in the same order as table.getColumnNames(), which TableData pairs them
        // with.
        Object[][] data = getBeanData( table );
        return new TableData( table.getColumnNames(), data );
    }

    private Object[][] getBeanData( TableSource table ) throws ReportException {
        Datasource datasource = table.getDatasource();
        DataSourceConfiguration dsConfig = datasource.getDataSourceConfiguration();
        final String servletPath = dsConfig.getProperty( "servletPath" );
        final String servletName = dsConfig.getProperty( "beanDataSourceManager" );
        final String user = dsConfig.getUser();
        final String url = dsConfig.getPassword();
        BeanDataSourceClient recordsum = new BeanDataSourceClient( servletPath, servletName, user, url );
        List<Object> beanData;
        String databaseIdentifier;
        // Same prefix stripping as getColumns, so "SP_X" and "X" fetch beans of class X.
        int prefixPos = table.getDatabaseIdentifier().indexOf( PREFIX_SP );
        if( prefixPos != -1 ) {
            databaseIdentifier = table.getDatabaseIdentifier().substring( prefixPos + PREFIX_SP.length() );
        } else {
            databaseIdentifier = table.getDatabaseIdentifier();
        }
        // Collects the indices of columns that the report references; getBeanDataRow reads
        // properties only at these positions and puts null elsewhere.
        List<Integer> usedColumns = new ArrayList<Integer>();
        for( int i = 0; i < table.getColumnCount(); i++ ) {
            if( table.getDatabaseField( i ).getReferenceHolderCount() > 0 ) {
                usedColumns.add( i );
            }
        }
        List<?> inputParameters = table.getInputParameters();
        try {
            // A table without input parameters is fetched plainly; otherwise only the first
            // parameter's value is passed.
            if( inputParameters == null || inputParameters.size() == 0 ) {
                beanData = recordsum.getBeanData( databaseIdentifier );
            } else {
                PromptField promptField = (PromptField)inputParameters.get( 0 );
                String pv;
                // A prompt without a value is forwarded as null, not as the text "null".
                if( promptField.getValue() == null ) {
                    pv = null;
                } else {
                    pv = promptField.getValue().toString();
                }
                beanData = recordsum.getBeanData( databaseIdentifier, pv );
            }
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.BeanDataSource_IOException, e
                .getMessage() );
        } catch( ClassNotFoundException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.BeanDataSource_beanNotFound, e
                .getMessage() );
        } catch( TransferServletException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.BeanDataSource_servletError, e
                .getMessage() );
        }
        // One row per bean object the servlet returned; an empty list gives a table with no rows.
        Object[][] data = new Object[beanData.size()][];
        try {
            for( int i = 0; i < beanData.size(); i++ ) {
                // A fresh UsedColumnsList per row restarts the position counter at 0; reusing one
                // would shift every later row past the used indices. The sub-bean depth is read
                // again from the configuration for each row.
                data[i] = getBeanDataRow( databaseIdentifier,
                                          beanData.get( i ),
                                          getCountOfSubBeans( datasource ),
                                          new UsedColumnsList( usedColumns ) ).toArray();
            }
        } catch( IllegalArgumentException e ) {
            // Failures from reflective getter calls all map to the same error code.
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.BeanDataSource_invalidBeanMethod,
                                                                         e.getMessage() );
        } catch( IllegalAccessException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.BeanDataSource_invalidBeanMethod,
                                                                         e.getMessage() );
        } catch( InvocationTargetException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.BeanDataSource_invalidBeanMethod,
                                                                         e.getMessage() );
        }
        return data;
    }

    /**
     * Drops leaves that getPropertyDescriptors kept only because the depth limit was reached, so
     * the columns match what getBeanDataRow emits.
     */
    private static PDColumnName[] filterSupportedPropertyTypes( PDColumnName[] pdcolumnNames ) {
        ArrayList<PDColumnName> columnNames = new ArrayList<PDColumnName>();
        for( int i = 0; i < pdcolumnNames.length; i++ ) {
            if( isSupportedPropertyType( pdcolumnNames[i].pd.getPropertyType() ) ) {
                columnNames.add( pdcolumnNames[i] );
            }
        }
        return columnNames.toArray( new PDColumnName[columnNames.size()] );
    }

    /**
     * isAssignableFrom also accepts subclasses, e.g. a Date subclass passes; the primitive TYPE
     * entries match only the primitive itself.
     */
    private static boolean isSupportedPropertyType( Class<?> propertyType ) {
        for( int j = 0; j < SUPPORTED_PROPERTY_TYPES.length; j++ ) {
            if( SUPPORTED_PROPERTY_TYPES[j].isAssignableFrom( propertyType ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two parallel arrays: propertyNames[i] and propertyTypes[i] describe the same column.
     */
    static class PropertyInfo {
        /** the names of the columns */
        private String[] propertyNames;
        /** the types of the columns */
        private int[] propertyTypes;
    }

    @SuppressWarnings({ "deprecation", "cast", "unchecked" })
    private PropertyInfo createPropertyInfo( String beanClass, int subBeans ) throws ReportException {
        // get Column names
        ArrayList<PDColumnName> propertyDescriptors = getPropertyDescriptors( beanClass, subBeans );

        // store values
        PDColumnName[] columnNames = filterSupportedPropertyTypes( propertyDescriptors.toArray( new PDColumnName[propertyDescriptors.size()] ) );
        // The size is taken after filtering, so both arrays hold only columns that rows will carry
        // values for.
        int size = columnNames.length;
        PropertyInfo info = new PropertyInfo();
        info.propertyNames = new String[size];
        info.propertyTypes = new int[size];
        for( int i = 0; i < columnNames.length; i++ ) {
            info.propertyNames[i] = columnNames[i].getDisplayName();
            // A supported subclass that matches none of getTypeByClass's equality checks, such as
            // a Date subclass, gets -1 here.
            info.propertyTypes[i] = getTypeByClass( columnNames[i].pd.getPropertyType() );
        }
        return info;
    }

    @SuppressWarnings({ "deprecation", "cast", "unchecked" })
    private ArrayList<PDColumnName> getPropertyDescriptors( String beanClass, int subBeans ) throws ReportException {
        // Flattened leaf properties in descriptor order; sub-bean leaves are inserted where the
        // sub-bean property sits.
        ArrayList<PDColumnName> columnNames = new ArrayList<PDColumnName>();
        Class<?> beanClassObject = null;
        try {
            // The class is resolved in this process by name, so bean classes must be on the local
            // class path as well.
            beanClassObject = LoaderUtils.classForName( beanClass );
        } catch( ClassNotFoundException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e, ErrorCode.BeanDataSource_beanNotFound, e.getMessage());
        }
        BeanInfo beanInfo;
        try {
            beanInfo = Introspector.getBeanInfo( beanClassObject );
        } catch( IntrospectionException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e, ErrorCode.BeanDataSource_beanInfoNotFound, e.getMessage());
        }
        PropertyDescriptor[] pds = beanInfo.getPropertyDescriptors();
        for( int i = 0; i < pds.length; i++ ) {
            PropertyDescriptor pd = pds[i];
            Class<?> cl = pd.getPropertyType();
            // Skips any property of type Class, which takes out the "class" property every bean
            // exposes through getClass.
            if( !cl.equals( Class.class ) ) {
                // At depth 0 unsupported properties are kept as leaves and later removed by
                // filterSupportedPropertyTypes; above 0 they are treated as sub-beans.
                if( isSupportedPropertyType( cl ) || subBeans == 0 ) {
                    PDColumnName pdcn = new PDColumnName();
                    pdcn.pd = pd;
                    columnNames.add( pdcn );
                } else {
                    // The property's declared type is introspected one level shallower, so
                    // countOfSubBeans 2 reaches sub-sub-bean properties and no deeper.
                    ArrayList<PDColumnName> subBeanNames = getPropertyDescriptors( cl.getName(), subBeans - 1 );
                    for( int j = 0; j < subBeanNames.size(); j++ ) {
                        PDColumnName columnName = (PDColumnName)subBeanNames.get( j );
                        // Each level adds its own descriptor after the deeper ones, so parents
                        // holds the innermost ancestor first.
                        columnName.parents.add( pd );
                        columnNames.add( columnName );
                    }
                }
            }
        }
        return columnNames;
    }

    /** internal helper class for the display names of the columns */
    private class PDColumnName {

        /**
         * For non-top-level beans, e.g. where you have a bean with a bean as one of its properties, you have to append
         * the getName of the top level bean(s) (the ancestors) to the getName of the relevant property name to get full
         * column name.
         * <p>
         */
        private List<PropertyDescriptor> parents   = new ArrayList<PropertyDescriptor>();

        /**
         * The property descriptor that belongs to the (leaf) property itself.
         * <p>
         */
        private PropertyDescriptor       pd;

        /*
         * creates the name as it is displayed in the designer.
         */
        private String getDisplayName() { 
            // Walks parents backwards to put the outermost ancestor first: a leaf c reached
            // through a then b has parents [b, a] and displays as "a b c".
            StringBuilder sb = new StringBuilder();
            for(int i=parents.size()-1; i>=0; i--) {
                PropertyDescriptor pd = parents.get( i );
                sb.append(pd.getName()).append(" ");
            }          
            sb.append( this.pd.getName() );
            return sb.toString();
        }
    }
    
    @SuppressWarnings({ "deprecation", "cast", "unchecked" })
    private ArrayList<Object> getBeanDataRow( String beanClass,
                                              Object beanObject,
                                              int subBeans, UsedColumnsList usedColumns ) throws ReportException,
                    IllegalArgumentException,
                    IllegalAccessException,
                    InvocationTargetException {
        // Values follow the same descriptor walk as getPropertyDescriptors, one entry per
        // supported leaf.
        ArrayList<Object> data = new ArrayList<Object>();
        Class<?> beanClassObject = null;
        try {
            beanClassObject = LoaderUtils.classForName( beanClass );
        } catch( ClassNotFoundException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e, ErrorCode.BeanDataSource_beanNotFound, e.getMessage());
        }
        BeanInfo beanInfo;
        try {
            beanInfo = Introspector.getBeanInfo( beanClassObject );
        } catch( IntrospectionException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e, ErrorCode.BeanDataSource_beanInfoNotFound, e.getMessage());

        }
        PropertyDescriptor[] pds = beanInfo.getPropertyDescriptors();
        for( int i = 0; i < pds.length; i++ ) {
            PropertyDescriptor pd = pds[i];
            Class<?> cl = pd.getPropertyType();
            // These conditions must stay in step with getPropertyDescriptors and
            // filterSupportedPropertyTypes, or values shift against their columns.
            if( !cl.equals( Class.class ) ) {
                if( isSupportedPropertyType( cl ) ) {
                    // The counter advances for every supported leaf, read or not, so positions
                    // keep matching column indices. With used columns [0, 2] and leaves x, y, z
                    // the row is [x, null, z].
                    boolean used = usedColumns.used();
                    usedColumns.next();
                    if( used ) {
                        Object o = null;
                        // A null bean or a property without a getter yields null rather than an
                        // error.
                        if( beanObject != null && pd.getReadMethod() != null ) {
                            o = pd.getReadMethod().invoke( beanObject, new Object[0] );
                        }
                        data.add( o );
                    } else {
                        // The null placeholder keeps the row as long as the column list.
                        data.add( null );
                    }
                } else if( subBeans != 0 ) {
                    // A null sub-bean is still walked, so its leaves add nulls and the counter
                    // still moves past them.
                    Object o = null;
                    if( beanObject != null && pd.getReadMethod() != null ) {
                        o = pd.getReadMethod().invoke( beanObject, new Object[0] );
                    }
                    // The class is taken from the declared property type, not from the runtime
                    // object, matching how the columns were built.
                    ArrayList<Object> subBeanData = getBeanDataRow( cl.getName(), o, subBeans - 1, usedColumns );
                    data.addAll( subBeanData );
                }
            }
        }
        return data;
    }

    /**
     * Groups Java types into the report's type codes: text and characters share one code, all
     * numeric types another; only exact class matches count, anything else gives -1.
     */
    private static int getTypeByClass( Class<?> cl ) {
        if( String.class.equals( cl ) || Character.class.equals( cl ) || Character.TYPE.equals( cl ) ) {
            return 11;
        } else if( Boolean.class.equals( cl ) || Boolean.TYPE.equals( cl ) ) {
            return 8;
        } else if( Byte.class.equals( cl ) || Short.class.equals( cl ) || Integer.class.equals( cl ) || Long.class.equals( cl ) || Float.class.equals( cl ) || Double.class.equals( cl ) || BigInteger.class.equals( cl ) || BigDecimal.class.equals( cl ) || Byte.TYPE.equals( cl ) || Short.TYPE.equals( cl ) || Integer.TYPE.equals( cl ) || Long.TYPE.equals( cl ) || Float.TYPE.equals( cl ) || Double.TYPE.equals( cl ) ) {
            return 6;
        } else if( java.sql.Date.class.equals( cl ) ) {
            return 9;
        } else if( Time.class.equals( cl ) ) {
            return 10;
        } else if( Timestamp.class.equals( cl ) || Date.class.equals( cl ) ) {
            return 15;
        } else if( byte[].class.equals( cl ) ) {
            return 14;
        }
        // unsupported type
        return -1;
    }

    /**
     * Empty or negative values give depth 0; text that is not a number makes Integer.parseInt
     * throw NumberFormatException.
     */
    private static int getCountOfSubBeans( Datasource datasource ) {
        DataSourceConfiguration dsConfig = datasource.getDataSourceConfiguration();
        String stringInt = dsConfig.getProperty( COUNT_OF_SUB_BEANS_KEY );
        int val;
        if( stringInt.length() > 0 ) {
            val = Integer.parseInt( stringInt );
            if( val < 0 ) {
                val = 0;
            }
        } else {
            val = 0;
        }
        return val;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getReportDataPerInstance() {
        return false;
    }

    /**
     * Position cursor over the flattened leaf columns of one row, shared across the recursive
     * getBeanDataRow calls.
     */
    private class UsedColumnsList {

        private List<Integer> usedColumns;
        /**
         * Index of the current leaf column, starting at 0 and advanced once per supported leaf.
         */
        private int p;

        private UsedColumnsList( List<Integer> usedColumns ) {
            super();
            // The null check fails fast here rather than later inside used().
            if( usedColumns == null ) {
                throw new IllegalArgumentException( "Parameter 'usedColumns' is null" );
            }
            this.usedColumns = usedColumns;
        }

        private void next() {
            p++;
        }

        private boolean used() {
            // A linear search in the list, done once for each supported leaf of each row.
            return usedColumns.contains( p );
        }
    }
}
