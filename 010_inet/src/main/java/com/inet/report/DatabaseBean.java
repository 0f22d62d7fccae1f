/*
 * Serves Java bean classes as report tables: a client built from the datasource configuration
 * lists bean class names and fetches bean instances, while the columns come from introspecting the
 * class as loaded here. Each bean name is offered twice, plainly and with an "SP_" prefix, and the
 * prefixed form gets one extra input column whose value is sent along with the fetch. Properties
 * of a type that is not a simple value can be expanded into the properties of that type, nested up
 * to the depth set by "countOfSubBeans". Columns and row values come from two separate walks over
 * the same introspected properties in the same order. Column i and value i line up only while both
 * walks skip and recurse by the same rules.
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
 * Keeps no instance fields; every call rebuilds its client from the datasource configuration and
 * repeats the introspection.
 */
public final class DatabaseBean extends BaseDataFactory {

    @Override
    public Map<String, TableSourceInfo> getTableSourceInfos( Datasource datasource, String schema ) throws ReportException {
        HashMap<String, TableSourceInfo> hashMap = new HashMap<>();
        String[] beanNames = listBeanNames( datasource );
        // A bean name listed twice overwrites its earlier entries, since the label itself is the
        // map key.
        for( String tableName : beanNames ) {
            String tableLabel = tableName;
            // type 0 is a table, type 20 a stored procedure
            hashMap.put( tableLabel, new TableSourceInfo( schema, null, tableName, 0 ) );
            // The SP_ twin of every bean is listed whether or not the bean takes a parameter;
            // getColumns and getBeanRows strip the prefix again to find the class.
            hashMap.put( "SP_" + tableLabel, new TableSourceInfo( schema, null, "SP_" + tableName, 20 ) );
        }
        return hashMap;
    }

    @Override
    public List<ColumnInfo> getColumns( Datasource datasource, String catalog, String schema, String tableName, int tableType ) throws ReportException {
        TableSourceInfo tableSourceInfo = new TableSourceInfo( catalog, schema, tableName, tableType );
        tableName = tableSourceInfo.getName();

        String beanName = tableName;
        // indexOf finds the first "SP_" anywhere in the name, and everything after it is taken as
        // the class name: "SP_a.b.Person" gives "a.b.Person", while a name without "SP_" is used
        // whole.
        int spIndex = tableName.indexOf( "SP_" );
        boolean isSP = spIndex != -1;
        if( isSP ) {
            beanName = tableName.substring( spIndex + "SP_".length() );
        }
        // The subbean depth comes from the datasource configuration, so the column list depends on
        // it as well as on the class.
        ColumnData columnData = getBeanColumns( beanName, getSubBeanCount( datasource ) );
        String[] columnNames = columnData.columnNames;
        int[] columnTypes = columnData.columnTypes;

        ArrayList<ColumnInfo> columns = new ArrayList<>();
        for( int columnIdx = 0; columnIdx < columnNames.length; columnIdx++ ) {
            columns.add( new ColumnInfo( columnNames[columnIdx], columnTypes[columnIdx] ) );
        }

        if( isSP ) {
            String parameterName = getParameterName( datasource, tableName );
            // The extra input column uses 11, the code getSqlType gives String, which fits the
            // string value getBeanRows sends as parameter; it is appended after all bean columns.
            columns.add( new ColumnInfo( parameterName, 11, 1, 12, 0 ) );
        }

        return columns;
    }

    /**
     * Scans the table sources for one whose database identifier equals the given name and has
     * input parameters, and returns the stored-procedure parameter name of its first parameter; if
     * none qualifies, the fixed name "parameter" is used.
     */
    private String getParameterName( Datasource datasource, String tableName ) throws ReportException {
        for( int tableIndex = 0; tableIndex < datasource.getTableSourceCount(); tableIndex++ ) {
            if( tableName.equals( datasource.getTableSource( tableIndex ).getDatabaseIdentifier() ) ) {
                List<?> inputParameters = datasource.getTableSource( tableIndex ).getInputParameters();
                if( inputParameters.size() > 0 ) {
                    // Input parameters are cast to PromptField, so an element of another type
                    // fails here with ClassCastException.
                    return ((PromptField)inputParameters.get( 0 )).storedProcedureParameterName;
                }
            }
        }
        return "parameter";
    }

    /**
     * Asks a client built from the servletPath and beanDataSourceManager properties, the
     * configured user and the datasource password for the available bean class names; I/O and
     * servlet failures become ReportExceptions with their own error codes.
     */
    private String[] listBeanNames( Datasource datasource ) throws ReportException {
        DataSourceConfiguration config = datasource.getDataSourceConfiguration();
        String servletPath = config.getProperty( "servletPath" );
        String beanDataSourceManager = config.getProperty( "beanDataSourceManager" );
        String user = config.getUser();
        String password = datasource.getPassword();
        BeanDataSourceClient client = new BeanDataSourceClient( servletPath, beanDataSourceManager, user, password );

        // This empty default is what the caller gets when the fetch ends with
        // ClassNotFoundException, so getTableSourceInfos then returns an empty map.
        String[] beanNames = new String[0];
        try {
            beanNames = client.fetchBeanClassNames();
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.BeanDataSource_IOException, e.getMessage() );
        } catch( ClassNotFoundException e ) {
            // no error; the list of bean names stays empty
        } catch( TransferServletException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.BeanDataSource_servletError, e.getMessage() );
        }
        return beanNames;
    }

    @Override
    public TableData getTableSourceData( final TableSource table ) throws ReportException {
        // Row values are in bean column order, while the column names are taken from the table
        // source, not from introspection.
        Object[][] data = getBeanRows( table );
        TableData tableData = new TableData( table.getColumnNames(), data );
        return tableData;
    }

    /**
     * Fetches all bean instances for one table and turns each into a row by calling property
     * getters in column order; only columns the report references are read, the others stay null.
     */
    private Object[][] getBeanRows( final TableSource table ) throws ReportException {
        Datasource datasource = table.getDatasource();
        DataSourceConfiguration config = datasource.getDataSourceConfiguration();
        String servletPath = config.getProperty( "servletPath" );
        String beanDataSourceManager = config.getProperty( "beanDataSourceManager" );
        String user = config.getUser();
        String password = config.getPassword();
        BeanDataSourceClient client = new BeanDataSourceClient( servletPath, beanDataSourceManager, user, password );

        String tableLabel = table.getDatabaseIdentifier();
        String beanName = table.getDatabaseIdentifier();
        int spIndex = tableLabel.indexOf( "SP_" );
        if( spIndex != -1 ) {
            beanName = table.getDatabaseIdentifier().substring( spIndex + "SP_".length() );
        }

        //Read referenced fields for the UsedColumnTracker
        List<Integer> referenceFields = new ArrayList<>();
        // A column counts as used when at least one reference holder points at it; its index is
        // compared later with the running count of simple properties met during the value walk.
        for( int indexFields = 0; indexFields < table.getColumnCount(); indexFields++ ) {
            if( table.getDatabaseField( indexFields ).getReferenceHolderCount() > 0 ) {
                referenceFields.add( indexFields );
            }
        }

        List<?> beanList;
        List<?> inputParameters = table.getInputParameters();
        try {
            // Without input parameters the plain fetch is used; otherwise only the first parameter
            // is sent, as its value's toString() or null when the prompt holds no value.
            if( inputParameters == null || inputParameters.size() == 0 ) {
                beanList = client.getBeanData( beanName );
            } else {
                PromptField inputParameter = (PromptField)inputParameters.get( 0 );
                beanList = client.getBeanData( beanName, inputParameter.getValue() == null ? null : inputParameter.getValue().toString() );
            }
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.BeanDataSource_IOException, e.getMessage() );
        } catch( ClassNotFoundException e ) {
            // Unlike listBeanNames, which keeps an empty list on this exception, a missing class
            // here is reported as beanNotFound.
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.BeanDataSource_beanNotFound, e.getMessage() );
        } catch( TransferServletException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.BeanDataSource_servletError, e.getMessage() );
        }

        Object[][] data = new Object[beanList.size()][];
        try {
            for( int dataIndex = 0; dataIndex < beanList.size(); dataIndex++ ) {
                Object bean = beanList.get( dataIndex );
                // The depth is reread from the configuration for each row and has to equal the
                // depth getColumns used, or rows would differ in width from the columns.
                int subBeanCount = getSubBeanCount( datasource );
                // Each row gets a new tracker so the column position restarts at 0; one shared
                // tracker would carry its position into the next row.
                ArrayList<Object> values = collectBeanValues( beanName, bean, subBeanCount, new UsedColumnTracker( referenceFields ) );
                data[dataIndex] = values.toArray();
            }
        } catch( IllegalArgumentException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.BeanDataSource_invalidBeanMethod, e.getMessage() );
        } catch( IllegalAccessException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.BeanDataSource_invalidBeanMethod, e.getMessage() );
        } catch( InvocationTargetException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.BeanDataSource_invalidBeanMethod, e.getMessage() );
        }
        return data;
    }

    /**
     * Keeps the input order, which getBeanColumns relies on to line columns up with the values
     * collectBeanValues produces.
     */
    private static PropertyPath[] filterSimpleProperties( final PropertyPath[] properties ) {
        ArrayList<PropertyPath> simpleProperties = new ArrayList<>();
        for( int valueIndex = 0; valueIndex < properties.length; valueIndex++ ) {
            if( isSimpleType( properties[valueIndex].propertyDescriptor.getPropertyType() ) ) {
                simpleProperties.add( properties[valueIndex] );
            }
        }
        return simpleProperties.toArray( new PropertyPath[simpleProperties.size()] );
    }

    /**
     * Matched with isAssignableFrom, so subclasses of these types also count as simple; byte[] is
     * the only array type listed.
     */
    private static Class<?>[] supportedTypes = new Class<?>[] { String.class, Boolean.class, Byte.class, Character.class, Short.class, Integer.class, Long.class, Float.class, Double.class, BigInteger.class, BigDecimal.class,
                                                                // Primitive
                                                                Boolean.TYPE, Byte.TYPE, Character.TYPE, Short.TYPE, Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE,
                                                                // Date
                                                                java.util.Date.class, java.sql.Date.class, java.sql.Time.class, Timestamp.class,
                                                                // byte[]
                                                                byte[].class };

    /**
     * Example: Timestamp is simple both directly and as a java.util.Date subclass, while a List or
     * a custom class is not and may be expanded as a subbean.
     */
    private static boolean isSimpleType( final Class<?> type ) {
        for( int typeIndex = 0; typeIndex < supportedTypes.length; typeIndex++ ) {
            if( supportedTypes[typeIndex].isAssignableFrom( type ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parallel arrays of equal length: columnTypes[i] is the type code of the column named
     * columnNames[i].
     */
    static class ColumnData {

        private String[] columnNames;

        private int[] columnTypes;
    }

    /**
     * Only simple leaves survive the filter, so a non-simple property left unexpanded at depth 0
     * yields no column; each remaining type is mapped by getSqlType.
     */
    private ColumnData getBeanColumns( final String className, final int subBeanCount ) throws ReportException {

        // Collect the properties (columns)
        ArrayList<PropertyPath> properties = collectBeanProperties( className, subBeanCount );
        // remove the property with a wrong type
        PropertyPath[] filteredProperties = filterSimpleProperties( properties.toArray( new PropertyPath[properties.size()] ) );

        ColumnData columnData = new ColumnData();
        int length = filteredProperties.length;
        columnData.columnNames = new String[length];
        columnData.columnTypes = new int[length];
        for( int descriptorIndex = 0; descriptorIndex < filteredProperties.length; descriptorIndex++ ) {
            columnData.columnNames[descriptorIndex] = filteredProperties[descriptorIndex].getDisplayName();
            columnData.columnTypes[descriptorIndex] = getSqlType( filteredProperties[descriptorIndex].propertyDescriptor.getPropertyType() );
        }
        return columnData;
    }

    /**
     * Recursively lists leaf properties in Introspector order; a non-simple property is replaced
     * by its own type's properties while depth remains, each of those paths getting this property
     * appended to its descriptorPath, and at depth 0 it stays a leaf that filterSimpleProperties
     * later drops.
     */
    private ArrayList<PropertyPath> collectBeanProperties( final String className, final int subBeanCount ) throws ReportException {
        ArrayList<PropertyPath> values = new ArrayList<>();

        Class<?> bean = null;
        try {
            // Columns come from the class as loaded here through LoaderUtils, not from any fetched
            // instance.
            bean = LoaderUtils.classForName( className, this );
        } catch( ClassNotFoundException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.BeanDataSource_beanNotFound, e.getMessage() );
        }

        BeanInfo beanInfo = null;
        try {
            beanInfo = Introspector.getBeanInfo( bean );
        } catch( IntrospectionException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.BeanDataSource_beanInfoNotFound, e.getMessage() );
        }

        PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
        for( int descriptorIndex = 0; descriptorIndex < propertyDescriptors.length; descriptorIndex++ ) {
            PropertyDescriptor descriptor = propertyDescriptors[descriptorIndex];

            Class<?> type = descriptor.getPropertyType();
            // Introspector reports getClass() as a property of type Class; skipping it keeps it
            // from becoming a column or a subbean.
            if( type.equals( Class.class ) ) {
                continue;
            }

            if( !isSimpleType( type ) && subBeanCount != 0 ) {
                // Investigate a possible subbean
                ArrayList<PropertyPath> subbeanProperties = collectBeanProperties( type.getCanonicalName(), subBeanCount - 1 );
                for( PropertyPath subbeanProperty : subbeanProperties ) {
                    subbeanProperty.descriptorPath.add( descriptor );
                    values.add( subbeanProperty );
                }
            } else {
                PropertyPath value = new PropertyPath();
                value.propertyDescriptor = descriptor;
                values.add( value );
            }
        }

        return values;
    }

    private class PropertyPath {

        /**
         * Parents of the leaf, innermost first, because each recursion level appends its own
         * descriptor after those of deeper levels.
         */
        private List<PropertyDescriptor> descriptorPath = new ArrayList<>();

        private PropertyDescriptor propertyDescriptor;

        private String getDisplayName() {
            StringBuilder label = new StringBuilder();
            // Walks the parents backwards so the outermost comes first: descriptorPath [address,
            // person] with leaf city gives "person address city".
            for( int index = descriptorPath.size() - 1; index >= 0; index-- ) {
                label.append( descriptorPath.get( index ).getName() ).append( " " );
            }
            label.append( this.propertyDescriptor.getName() );
            return label.toString();
        }
    }

    /**
     * Mirrors collectBeanProperties on the same class and depth, producing one value per simple
     * leaf in the same order, so the list lines up with the filtered columns; the tracker is
     * shared down the recursion and advanced once per simple property, so its position is the
     * column index.
     */
    private ArrayList<Object> collectBeanValues( final String className, Object object, final int subBeanCount, UsedColumnTracker usedColumns ) throws ReportException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        ArrayList<Object> values = new ArrayList<>();

        Class<?> bean = null;
        try {
            bean = LoaderUtils.classForName( className, this );
        } catch( ClassNotFoundException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.BeanDataSource_beanNotFound, e.getMessage() );
        }

        BeanInfo beanInfo = null;
        try {
            beanInfo = Introspector.getBeanInfo( bean );
        } catch( IntrospectionException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.BeanDataSource_beanInfoNotFound, e.getMessage() );
        }
        PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
        for( int descriptorIndex = 0; descriptorIndex < propertyDescriptors.length; descriptorIndex++ ) {
            PropertyDescriptor descriptor = propertyDescriptors[descriptorIndex];

            Class<?> type = descriptor.getPropertyType();
            // Has to skip exactly what collectBeanProperties skips, or every later value shifts
            // against its column.
            if( type.equals( Class.class ) ) {
                continue;
            }

            if( isSimpleType( type ) ) {
                // The check comes before next(): position names the column being read now, so the
                // first simple property is column 0.
                boolean currentColumnUsed = usedColumns.isCurrentColumnUsed();
                usedColumns.next();
                if( currentColumnUsed ) {
                    Object value = null;
                    // A null bean or a property without getter yields null, keeping the slot so
                    // later values stay aligned.
                    if( object != null && descriptor.getReadMethod() != null ) {
                        value = descriptor.getReadMethod().invoke( object );
                    }
                    values.add( value );
                } else {
                    values.add( null );
                }

            } else if( subBeanCount != 0 ) {
                Object fieldValue = null;
                if( object != null && descriptor.getReadMethod() != null ) {
                    fieldValue = descriptor.getReadMethod().invoke( object );
                }
                // A null subbean still recurses into its type, producing a null for each of its
                // leaves and advancing the tracker past them.
                ArrayList<Object> subBeanValues = collectBeanValues( type.getCanonicalName(), fieldValue, subBeanCount - 1, usedColumns );
                values.addAll( subBeanValues );
            }
        }

        return values;
    }

    /**
     * Compares exact classes only: a primitive and its wrapper share a code, all numeric kinds
     * share one, and java.util.Date shares the code of Timestamp; any other type, including a
     * subclass that passed isSimpleType, gives -1.
     */
    private static int getSqlType( final Class<?> type ) {
        if( String.class.equals( type ) || Character.class.equals( type ) || Character.TYPE.equals( type ) ) {
            return 11;
        }
        if( Boolean.class.equals( type ) || Boolean.TYPE.equals( type ) ) {
            return 8;
        }

        if( Byte.class.equals( type ) || Short.class.equals( type ) || Integer.class.equals( type ) || Long.class.equals( type ) || Float.class.equals( type ) || Double.class.equals( type )
            || BigInteger.class.equals( type ) || BigDecimal.class.equals( type ) || Byte.TYPE.equals( type ) || Short.TYPE.equals( type ) || Integer.TYPE.equals( type ) || Long.TYPE.equals( type )
            || Float.TYPE.equals( type ) || Double.TYPE.equals( type ) ) {
            return 6;
        }

        if( java.sql.Date.class.equals( type ) ) {
            return 9;
        }
        if( java.sql.Time.class.equals( type ) ) {
            return 10;
        }
        if( Timestamp.class.equals( type ) || java.util.Date.class.equals( type ) ) {
            return 15;
        }

        if( byte[].class.equals( type ) ) {
            return 14;
        }
        return -1;
    }

    /**
     * An empty "countOfSubBeans" means 0 and negative values are clamped to 0, so "-3" acts like
     * "" and "2" allows two nested levels; text that is not an integer makes Integer.parseInt
     * throw NumberFormatException.
     */
    private static int getSubBeanCount( Datasource datasource ) {
        String countOfSubBeans = datasource.getDataSourceConfiguration().getProperty( "countOfSubBeans" );
        int subBeanCount = 0;
        if( countOfSubBeans.length() > 0 ) {
            subBeanCount = Integer.parseInt( countOfSubBeans );
            if( subBeanCount < 0 ) {
                subBeanCount = 0;
            }
        }
        return subBeanCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getReportDataPerInstance() {
        return false;
    }

    /**
     * Counts simple properties during one row's value walk, starting at 0; usedColumns holds the
     * column indexes the report references.
     */
    private class UsedColumnTracker {

        private List<Integer> usedColumns;

        private int position;

        private UsedColumnTracker( List<Integer> usedColumns ) {
            if( usedColumns == null ) {
                throw new IllegalArgumentException( "Parameter 'usedColumns' is null" );
            }
            this.usedColumns = usedColumns;
        }

        private void next() {
            position++;
        }

        private boolean isCurrentColumnUsed() {
            // position is boxed for contains, so it is matched by value against the stored Integer
            // indexes.
            return usedColumns.contains( position );
        }
    }
}
