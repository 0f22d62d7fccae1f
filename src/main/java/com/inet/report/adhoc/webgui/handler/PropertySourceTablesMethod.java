/*
 * Lists the tables, views and stored procedures of a data source as grouped select options. invoke
 * passes the source name and filter to listTables, which splits the name into type and ID.
 * resolveTableSources fetches the table infos from the uploaded-file cache or from a configured
 * data source. listTables sorts the entries into three lists by type code, and
 * SourceOptionsHandler.addSourceGroup appends each list under its label key, applying the filter.
 */
package com.inet.report.adhoc.webgui.handler;

import com.inet.error.ErrorCode;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.ReportException;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.dataview.datasource.DataSourceDataView;
import com.inet.report.adhoc.server.dataview.file.UploadedFileCache;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.adhoc.webgui.handler.data.TablesSelectionRequest;
import com.inet.report.database.TableSourceInfo;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ServiceMethod for getting the tables for a the data source property.
 */
public class PropertySourceTablesMethod extends ServiceMethod<TablesSelectionRequest, SelectOptionResult>
{
  /**
   * {@inheritDoc}
   */
  @Override
  public SelectOptionResult invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res,
                                    TablesSelectionRequest data ) throws IOException
  {
    List<SelectOption> tables = listTables( data.getDataSourceName(), data.getFilter() );
    return new SelectOptionResult( tables.size(), tables );
  }

  public static List<SelectOption> listTables( @Nonnull String dataSrcName, @Nullable String filter )
  {
    List<SelectOption> options = new ArrayList<>();
    try
    {
      // The name is split at the first colon, so "datasource:Sales" gives type "datasource" and ID
      // "Sales". A name without a colon makes substring throw, and that exception is logged at
      // error level and rethrown.
      int colon = dataSrcName.indexOf( ':' );
      String type = dataSrcName.substring( 0, colon );
      String name = dataSrcName.substring( colon + 1 );
      List<SelectOption> tables = new ArrayList<>();
      List<SelectOption> views = new ArrayList<>();
      List<SelectOption> procedures = new ArrayList<>();
      for( TableSourceInfo table : resolveTableSources( type, name ) )
      {
        String tableName = table.getTable();
        switch( table.getType() )
        {
          case 0: // table
            // Option values carry a kind prefix while labels show the plain name, so a table and a
            // view that share a name stay distinct.
            tables.add( new SelectOption( "table:" + tableName, tableName ) );
            break;
          case 10: // view
            views.add( new SelectOption( "view:" + tableName, tableName ) );
            break;
          case 20: // stored procedure
            //check if we can read the columns to find out if this will throw an exception
            try
            {
              // A procedure is offered only if its columns load. If loading throws, the exception
              // is logged at debug level and the procedure is left out. Entries of any other type
              // code are ignored.
              ColumnOptionsHandler.loadColumnOptions( dataSrcName, tableName, null );
              procedures.add( new SelectOption( "procedure:" + tableName, tableName ) );
            }
            catch( ClientMessageException | ReportException e )
            {
              AdHocServerPlugin.LOGGER.debug( e );
            }
            break;
            default:
              break;
        }
      }
      // Groups are appended in a fixed order: tables, then views, then procedures.
      SourceOptionsHandler.addSourceGroup( options, tables, "source.datasources.tables", filter );
      SourceOptionsHandler.addSourceGroup( options, views, "source.datasources.views", filter );
      SourceOptionsHandler.addSourceGroup( options, procedures, "source.datasources.procedures", filter );
      return options;
    }
    catch( ClientMessageException e )
    {
      // Client-facing errors are logged only at debug level, while unexpected ones below are
      // logged as errors; both are rethrown through ErrorCode.throwAny.
      AdHocServerPlugin.LOGGER.debug( e );
      throw ErrorCode.throwAny( e );
    }
    catch( Throwable e )
    {
      AdHocServerPlugin.LOGGER.error( e );
      throw ErrorCode.throwAny( e );
    }
  }

  private static Collection<? extends TableSourceInfo> resolveTableSources( @Nonnull String type, @Nonnull String id )
      throws ReportException
  {
    Collection<? extends TableSourceInfo> tables;
    switch( type )
    {
      case "uploadedfilewithtables":
        // An ID that does not parse as a GUID gets the same "file no longer exists" message as a
        // cache miss.
        GUID uuid = GUID.valueOf( id );
        if( uuid == null )
        {
          throw new ClientMessageException( RendererHelper.messages.getMsg( "uploadedfile.fileNoLongerExists" ) );
        }
        // The current user's account ID is passed with the file ID to the cache lookup.
        GUID accountId = UserManager.getInstance().getCurrentUserAccountID();
        UploadedFileCache.UploadedFileEntry entry = UploadedFileCache.getInstance().findFile( uuid, accountId );
        if( entry == null )
        {
          throw new ClientMessageException( RendererHelper.messages.getMsg( "uploadedfile.fileNoLongerExists" ) );
        }
        tables = entry.getTables();
        break;
      case "datasource":
        tables = DataSourceDataView.getTableSourceInfos2( id );
        break;
      default:
        // Type prefixes other than the two above are rejected. listTables logs this at error
        // level.
        throw new IllegalArgumentException( "Unsupported data view factory: " + type );
    }
    return tables;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "adhoc.property.source.tables";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getMethodType()
  {
    return 1;
  }

}
