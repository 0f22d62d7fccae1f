package com.inet.report.database.xml;

import com.inet.report.ColumnQueryFactory;
import com.inet.report.DatabaseField;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.RelativePathDataFactory;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;
import com.inet.report.i18n.ErrorCode;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for DataFactories that work with tree like data.<br>
 * The tree is converted to a table, that can be used in External Database mode.<br>
 * <p>
 * The table structure is determined from a limited part of the data.
 */
public abstract class TreeDataFactory extends RelativePathDataFactory {

    /**
     * Parsing stops after a limited part of the data, so a table that appears only later in the
     * file is not listed.
     */
    @Nonnull
    @Override
    public Map<String, TableSourceInfo> getTableSourceInfos( @Nonnull Datasource ds, String catalog )
            throws ReportException {
        HashMap<String, TableSourceInfo> tableSourceInfos = new HashMap<>();
        XmlNode tree = parseTree( ds, new LimitedTreeBuilder() );
        // The root element's name becomes the schema of every table.
        collectTableSources( tree.getName(), tree, tableSourceInfos );
        return tableSourceInfos;
    }

    /**
     * The schema comparison ignores case, but findColumns compares the table name
     * case-sensitively. The structure is again taken only from the limited part of the data.
     */
    @Nonnull
    @Override
    public List<ColumnInfo> getColumns( @Nonnull Datasource ds, String catalog, String schema, String name,
            int type ) throws ReportException {
        XmlNode tree = parseTree( ds, new LimitedTreeBuilder() );
        if( schema == null || schema.equalsIgnoreCase( tree.getName() ) ){
            ArrayList<ColumnInfo> columns = findColumns( tree, name );
            if( columns != null ){
                // table found
                return columns;
            }
        }else{
            // A schema that differs from the root name fails without searching the tree.
            throw ReportExceptionFactory.createReportException( ErrorCode.TableNotFound, schema + '.' + name );
        }
        throw ReportExceptionFactory.createReportException( ErrorCode.TableNotFound, name );
    }

    @Nonnull
    @Override
    public TableData getTableSourceData( @Nonnull TableSource ts, ArrayList<DatabaseField> columns )
            throws ReportException {
        int columnCount = columns.size();
        String[] columnNames = new String[columnCount];
        for( int i = 0; i < columnCount; i++ ){
            // Columns are matched by short name when the full data is read.
            columnNames[i] = columns.get( i ).getShortName();
        }
        String[] nameParts = DatabaseUtils.parseSourceName( getConfiguration(), ts.getDatabaseIdentifier() );
        Datasource datasource = ts.getDatasource();
        XmlTableReader treeReader = new XmlTableReader( nameParts, columnNames );
        parseTree( datasource, treeReader );
        try{
            return new TableData( treeReader.getResultSet() );
        }catch( Exception e ){
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Parses a Tree structure
     * 
     * @param datasource contains some data base configuration like the db file.
     * @param parser
     * @return the root element
     * @throws ReportException
     */
    private XmlNode parseTree( @Nonnull Datasource datasource, @Nonnull AbstractXmlParser parser ) throws ReportException {
        // Paths are tried in order, and the first one that parses is used. Earlier failures are
        // dropped, so only the last exception is reported.
        ArrayList<String> filePath = getFilePaths( datasource );
        parser.setLocale( ColumnQueryFactory.getEngine( datasource ).getLocale() );
        Exception ex = null;
        for( String currentPath : filePath ){
            try{
                URL resource;
                try{
                    // A path that is not a URL is treated as a file, for example "/data/rows.xml"
                    // becomes "file:/data/rows.xml".
                    resource = new URL( currentPath );
                }catch( MalformedURLException e ){
                    resource = new URL( "file:" + currentPath );
                }
                parser.attachReader( openReader( resource.openConnection() ) );
                return parser.parse();
            }catch( Exception e ){
                ex = e;
            }
        }
        if( ex != null ){
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
        // Reached only when getPathNames returned no path at all.
        throw new IllegalStateException( "No data file found." );
    }

    /**
     * Subclasses must return a suitable reader.
     * 
     * @param urlConnection the URLConnection from which to get the data
     * @return The new Reader
     * @throws Exception
     */
    @Nonnull
    abstract XmlCursor openReader( URLConnection urlConnection ) throws Exception;

    /**
     * Determines the data files to parse. It uses the 'file' setting of the datasource configuration.
     * 
     * @param datasource the datasource with the file settings.
     * @return the paths to the data files.
     * @throws ReportException
     */
    @Nonnull
    private ArrayList<String> getFilePaths( Datasource datasource ) throws ReportException {
        DataSourceConfiguration configuration = datasource.getDataSourceConfiguration();
        if( configuration == null ){
            throw ReportExceptionFactory.createReportException( ErrorCode.NoDataFile, datasource.getDataSourceConfigurationName() );
        }
        String filePath = configuration.getProperty( "file" );
        // A missing or empty 'file' property is reported as NoDataFile.
        if( filePath != null && !filePath.isEmpty() ){
            return super.getPathNames( datasource, filePath );
        }
        throw ReportExceptionFactory.createReportException( ErrorCode.NoDataFile, configuration.getConfigurationName() );

    }

    /**
     * Collects all table sources of the tree.
     * 
     * @param schemaName the name of the schema
     * @param root the current node.
     * @param tableSourceInfos the tables that are found.
     */
    private void collectTableSources( String schemaName, XmlNode root,
            @Nonnull HashMap<String, TableSourceInfo> tableSourceInfos ) {
        // A node becomes a table if it has at least one leaf child. child ensures the node is put
        // only once. Tables are keyed by name, so a later node with the same name replaces an
        // earlier one.
        TableSourceInfo child = null;
        for( XmlNode elem : root.getChildren() ){
            if( elem.getChildCount() == 0 ){
                if( child == null ){
                    child = new TableSourceInfo( null, schemaName, root.getName(), 0 );
                    tableSourceInfos.put( child.getName(), child );
                }
            }else{
                collectTableSources( schemaName, elem, tableSourceInfos );
            }
        }
    }

    /**
     * @param root is the root of the given tree
     * @param name is the name of the table node
     * @return the columns of the table or null if the table was not found
     */
    @Nullable
    private ArrayList<ColumnInfo> findColumns( XmlNode root, String name ) {
        if( name.equals( root.getName() ) ){
            ArrayList<ColumnInfo> result = new ArrayList<>();
            // Only leaf children become columns; children that have children of their own are
            // skipped.
            for( XmlNode elem : root.getChildren() ){
                if( elem.getChildCount() == 0 ){
                    int type = elem.getType();
                    result.add( new ColumnInfo( elem.getName(), type ) );
                }
            }
            return result;
        }
        // The search is depth-first and the first node with a matching name wins.
        for( XmlNode elem : root.getChildren() ){
            if( elem.getChildCount() > 0 ){
                ArrayList<ColumnInfo> result = findColumns( elem, name );
                if( result != null ){
                    return result;
                }
            }
        }
        return null;
    }
}
