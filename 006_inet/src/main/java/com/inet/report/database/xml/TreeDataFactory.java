/*
 * Reads tree-shaped data files into report tables. The configured file names are tried in order,
 * each is opened through a URL connection and turned into tokens by the format-specific
 * createTokenSource, and a TreeParser subclass parses the tokens. Table and column discovery parse
 * only a sample with RowLimitedParser and then walk the resulting node tree. Table data uses
 * TableResultBuilder, which stops after the first row and reads the remaining rows lazily from the
 * same token source through its result set.
 */
package com.inet.report.database.xml;

import com.inet.report.DatabaseField;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SummaryFieldUtils;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.RelativePathDataFactory;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;
import com.inet.report.i18n.ReportErrorCode;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Abstract implementation of the {@link TableDataFactory} supporting the Json and XML data format.
 */
public abstract class TreeDataFactory extends RelativePathDataFactory
{

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public Map<String, TableSourceInfo> getTableSourceInfos( @Nonnull Datasource datasource, String sourceName ) throws ReportException
  {
    HashMap<String, TableSourceInfo> map = new HashMap<String, TableSourceInfo>();
    // RowLimitedParser stops once 1000 elements with children have ended, so tables and columns
    // that first appear later in the data are not discovered.
    TreeParser parser = new RowLimitedParser();
    TreeNode rootNode = parseTree( datasource, parser );
    // The root element name serves as the schema name of every table found.
    collectTableInfos( rootNode.getName(), rootNode, map );
    return map;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public List<ColumnInfo> getColumns( @Nonnull Datasource datasource, String sourceName, String schemaName, String tableSourceName, int sourceType )
          throws ReportException
  {
    TreeParser parser = new RowLimitedParser();
    TreeNode rootNode = parseTree( datasource, parser );
    // A null schema skips this check; otherwise it must equal the root name, ignoring case.
    if( schemaName != null && !schemaName.equalsIgnoreCase( rootNode.getName() ) )
    {
      throw ReportExceptionFactory.createReportException( ReportErrorCode.TableNotFound, schemaName + '.' + tableSourceName );
    }
    // The search is depth-first and returns the columns of the first node with exactly this table
    // name, or null when none matches.
    ArrayList<ColumnInfo> infos = collectColumns( rootNode, tableSourceName );
    if( infos == null )
    {
      throw ReportExceptionFactory.createReportException( ReportErrorCode.TableNotFound, tableSourceName );
    }
    return infos;
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public TableData getTableSourceData( @Nonnull TableSource table, ArrayList<DatabaseField> tableFields ) throws ReportException
  {
    int size = tableFields.size();
    String[] fieldNames = new String[size];
    for( int i = 0; i < size; i++ )
    {
      DatabaseField field = tableFields.get( i );
      fieldNames[i] = field.getShortName();
    }

    // Index 1 holds the schema and index 2 the table name, as TableResultBuilder expects.
    String[] sourceItems = DatabaseUtils.parseSourceName( getConfiguration(), table.getDatabaseIdentifier() );

    Datasource datasource = table.getDatasource();
    TableResultBuilder parser = new TableResultBuilder( sourceItems, fieldNames );
    // The returned tree is ignored: TableResultBuilder ends this first parse after one row, and
    // getResultSet and next continue reading from the token source left open here.
    parseTree( datasource, parser );

    try
    {
      ResultSet resultSet = parser.getResultSet();
      return new TableData( resultSet );
    }
    catch( Exception e )
    {
      throw ReportExceptionFactory.createReportExceptionWithCause( e );
    }
  }

  /**
   * Each name is tried in turn and the first one that opens and parses is returned; when every
   * name fails, only the last exception is reported.
   */
  private TreeNode parseTree( @Nonnull Datasource datasource, @Nonnull TreeParser parser ) throws ReportException
  {
    ArrayList<String> fileNames = getDataFileNames( datasource );

    parser.setLocale( SummaryFieldUtils.getEngine( datasource ).getLocale() );
    Exception lastException = null;
    for( String name : fileNames )
    {
      try
      {
        URL url;
        try
        {
          // A name that is not a valid URL, such as a plain path, is retried with a file: prefix.
          url = new URL( name );
        }
        catch( MalformedURLException ex )
        {
          // seems to be a plain file name
          url = new URL( "file:" + name );
        }
        TokenSource tokenSource = createTokenSource( url.openConnection() );

        parser.setTokenSource( tokenSource );
        TreeNode parse = parser.parse();
        return parse;
      }
      catch( Exception ex )
      {
        lastException = ex;
      }
    }
    if( lastException != null )
    {
      throw ReportExceptionFactory.createReportExceptionWithCause( lastException );
    }
    // Reached only with an empty name list, because every loop pass either returns or records an
    // exception.
    throw new IllegalStateException( "No data file found." );
  }

  @Nonnull
  abstract TokenSource createTokenSource( URLConnection urlConnection ) throws Exception;

  @Nonnull
  private ArrayList<String> getDataFileNames( Datasource datasource ) throws ReportException
  {
    DataSourceConfiguration dataSourceConfiguration = datasource.getDataSourceConfiguration();
    if( dataSourceConfiguration == null )
    {
      throw ReportExceptionFactory.createReportException( ReportErrorCode.NoDataFile, datasource.getDataSourceConfigurationName() );
    }
    String file = dataSourceConfiguration.getProperty( "file" );
    if( file == null || file.isEmpty() )
    {
      throw ReportExceptionFactory.createReportException( ReportErrorCode.NoDataFile, dataSourceConfiguration.getConfigurationName() );
    }

    return super.getPathNames( datasource, file );
  }

  /**
   * A node becomes a table when at least one of its children is a leaf, and children that have
   * children of their own are searched recursively. For example, root json holding people with
   * leaves name and age yields one table people in schema json. Entries are keyed by name, so a
   * later node with the same name replaces an earlier one.
   */
  private void collectTableInfos( String rootName, TreeNode node, @Nonnull HashMap<String, TableSourceInfo> infos )
  {
    TableSourceInfo info = null;

    Collection<TreeNode> children = node.getChildren();
    for( TreeNode child : children )
    {
      if( child.getChildCount() != 0 )
      {
        collectTableInfos( rootName, child, infos );
      }
      else
      { // only one table info is added to the list, with all the columns
        if( info == null )
        {
          info = new TableSourceInfo( null, rootName, node.getName(), 0 );
          infos.put( info.getName(), info );
        }
      }
    }
  }

  @Nullable
  private ArrayList<ColumnInfo> collectColumns( TreeNode node, String tableName )
  {
    if( tableName.equals( node.getName() ) )
    {
      ArrayList<ColumnInfo> infos = new ArrayList<ColumnInfo>();
      Collection<TreeNode> children = node.getChildren();
      for( TreeNode child : children )
      {
        // Only leaf children become columns; getType runs type detection on the sampled values.
        if( child.getChildCount() == 0 )
        {
          int type = child.getType();
          infos.add( new ColumnInfo( child.getName(), type ) );
        }
      }
      return infos;
    }
    else
    {
      Collection<TreeNode> children = node.getChildren();
      for( TreeNode child : children )
      {
        if( child.getChildCount() > 0 )
        {
          ArrayList<ColumnInfo> list = collectColumns( child, tableName );
          if( list != null )
          {
            return list;
          }
        }
      }
      return null;
    }
  }
}
