/*
 * Builds the option list of tables, views and stored procedures offered for a data source. The
 * qualified source name is split into a factory prefix and a key, which choose where table
 * metadata comes from: a configured data source or a file uploaded in the current user's session.
 * Entries are sorted into the three groups by type, procedures only after they pass verification,
 * and each group is added under its own heading key with the optional name filter. Any failure is
 * logged and then passed to ErrorCode.throwAny.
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
import com.inet.report.adhoc.server.dataview.file.FileSessionListener;
import com.inet.report.adhoc.server.renderer.RendererMessages;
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
 * Handles the selection of tables/views/procedures
 *
 */
public class TablesSelectionMethod extends ServiceMethod<TablesSelectionRequest, SelectOptionResult>
{

	/**
	 * @param req the http-request
	 * @param resp the http-response
	 * @param parameters a TablesSelectionRequest object
	 * @return a SelectOptionResult object with the options of all tables, views and procedures
	 */
	public SelectOptionResult listTables( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
	                                      TablesSelectionRequest parameters ) throws IOException
	{
		List<SelectOption> selectOptions = getTableOptions( parameters.getDataSourceName(), parameters.getFilter() );
		// The total sent with the options is simply the list size, so every match is returned at
		// once.
		return new SelectOptionResult( selectOptions.size(), selectOptions );
	}

	/**
	 * Returns a list of all tables, views and procedures for given data source
	 *
	 * @param dataSourceName the name of the data source
	 * @param nameFilter an optional string for filtering the report sources
	 * @return the SelectOption-Elements of all tables, views and procedures
	 */
	public static List<SelectOption> getTableOptions( @Nonnull String dataSourceName, @Nullable String nameFilter )
	{
		List<SelectOption> list = new ArrayList<>();
		try
		{
			// Splits at the first colon, e.g. "datasource:Sales" gives factory "datasource" and
			// key "Sales". A name without a colon makes substring throw, which the Throwable catch
			// below logs and rethrows.
			int index = dataSourceName.indexOf( ':' );
			String dataViewFactory = dataSourceName.substring( 0, index );
			String dataSourceKey = dataSourceName.substring( index + 1 );

			List<SelectOption> tables = new ArrayList<>();
			List<SelectOption> views = new ArrayList<>();
			List<SelectOption> procedures = new ArrayList<>();
			for( TableSourceInfo tsi : getTableSourceInfos( dataViewFactory, dataSourceKey ) )
			{
				final String tableName = tsi.getTable();
				switch( tsi.getType() )
				{
					case 0: // table
						// Option values carry the kind as a prefix, so a table ORDERS becomes
						// value "table:ORDERS" with label "ORDERS".
						tables.add( new SelectOption( "table:" + tableName, tableName ) );
						break;
					case 10: // view
						views.add( new SelectOption( "view:" + tableName, tableName ) );
						break;
					case 20: // stored procedure
						try
						{
							// Procedures that fail verification are logged at debug level and left
							// out, so one bad procedure does not fail the whole list.
							DataSourceHandler.verifyProcedure( dataSourceName, tableName, null );
							procedures.add( new SelectOption( "procedure:" + tableName, tableName ) );
						}
						catch( ClientMessageException | ReportException e )
						{
							AdHocServerPlugin.LOGGER.debug( e );
						}
						break;
					default:
						// ignore unknown types
						break;
				}
			}
			// Groups are added in fixed order: tables, then views, then procedures, each under its
			// own message key.
			FieldHandler.addOptions( list, tables, "source.datasources.tables", nameFilter );
			FieldHandler.addOptions( list, views, "source.datasources.views", nameFilter );
			FieldHandler.addOptions( list, procedures, "source.datasources.procedures", nameFilter );
			return list;
		}
		catch( ClientMessageException e )
		{
			AdHocServerPlugin.LOGGER.debug( e );
			// Client messages are logged only at debug level, while unexpected errors in the
			// branch below are logged as errors before being rethrown.
			throw ErrorCode.throwAny( e );
		}
		catch( Throwable e )
		{
			AdHocServerPlugin.LOGGER.error( e );
			throw ErrorCode.throwAny( e );
		}
	}

	/**
	 * Selects the metadata source by factory prefix. An unknown prefix raises
	 * IllegalArgumentException, which the caller's Throwable branch logs and rethrows.
	 */
	private static Collection<? extends TableSourceInfo> getTableSourceInfos( @Nonnull String dataViewFactory,
	                                                                          @Nonnull String dataSourceKey )
		throws ReportException
	{
		switch( dataViewFactory )
		{
			case "datasource":
				return DataSourceDataView.listTableSourceInfos( dataSourceKey );
			case "uploadedfilewithtables":
				GUID guid = GUID.valueOf( dataSourceKey );
				if( guid == null )
				{
					// A key that is not a valid GUID and a file not found for this user give the
					// same message, so the client sees one file-no-longer-exists case.
					throw new ClientMessageException( RendererMessages.MSG.getMsg( "uploadedfile.fileNoLongerExists" ) );
				}
				GUID userId = UserManager.getInstance().getCurrentUserAccountID();
				FileSessionListener sessionListener = FileSessionListener.getInstance();
				// The file is looked up by both the GUID and the current user's account ID.
				FileSessionListener.StoredFile file = sessionListener.findFile( guid, userId );
				if( file == null )
				{
					throw new ClientMessageException( RendererMessages.MSG.getMsg( "uploadedfile.fileNoLongerExists" ) );
				}
				return file.getTableSourceInfos();
			default:
				throw new IllegalArgumentException( "Unsupported data view factory: " + dataViewFactory );
		}
	}

	@Override
	public String getMethodName()
	{
		return "adhoc.property.source.tables";
	}

	@Override
	public short getMethodType()
	{
		return 1;
	}

	@Override
	public SelectOptionResult invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
	                                  TablesSelectionRequest parameters ) throws IOException
	{
		return listTables( req, resp, parameters );
	}

}
