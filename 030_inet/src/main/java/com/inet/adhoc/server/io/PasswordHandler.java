/*
 * Checks whether a password opens the data source behind the session's current data source or data
 * view choice. handleRequest decrypts the submitted password and resolves a
 * DataSourceConfiguration, first from the Datasource page and otherwise from a custom data view,
 * using findDataSource to load the view's report when no registered configuration matches. The
 * password is tested only when the configuration needs one: validatePassword applies it to a
 * temporary copy built by createTempConfiguration and copyConfiguration, then removes that copy. A
 * failed check returns KEY_PASSWORD_REQUIRED with the source name; a passing one stores the
 * password in the session under the resolved key.
 */
package com.inet.adhoc.server.io;

import com.inet.adhoc.base.model.DataViewVO;
import com.inet.adhoc.base.model.DatasourceVO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Response;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.ISessionData;
import com.inet.adhoc.server.model.CustomDataView;
import com.inet.adhoc.server.visualdb.VLCommandClient;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.i18n.ReportErrorCode;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Random;

import javax.annotation.SuppressFBWarnings;

/**
 * Handles the password Request
 */
public class PasswordHandler implements RequestHandler
{
	
	/**
	 * The session data
	 */
	private final ISessionData sessionData;
	
	/**
	 * Create a new instance of PasswordHandler.
	 * 
	 * @param sessionData
	 *            the session data
	 */
	public PasswordHandler(ISessionData sessionData)
	{
		this.sessionData = sessionData;
	}
	
	/**
	 * Checks the password for the chosen data source and returns the response.
	 */
	@Override
	public IResponse handleRequest(IRequest request) throws ResponseException
	{
		DataSourceConfiguration dsc = null;
		String password = null;
		String key = null;
		String sourceName = null;
		boolean valid = false;
		// If the property is absent, password stays null and any required validation runs with a
		// null password.
		if (request.getProperties() != null && request.getProperties().containsKey("KEY_PASSWORD"))
		{
			password = VLCommandClient.decrypt(request.getProperties().get("KEY_PASSWORD").toString());
		}
		
		// A choice on the Datasource page takes precedence; the DataView page is consulted only
		// when that page or its choice is missing.
		final Page datasourcePage = sessionData.getPage(PageType.Datasource);
		if (datasourcePage != null && datasourcePage.getUserChoices() != null)
		{
			DatasourceVO userChoice = (DatasourceVO) datasourcePage.getUserChoices();
			key = userChoice.getName();
			sourceName = userChoice.getName();
			dsc = DataSourceConfigurationManager.getDataSource(key);
			// When unknown data sources are permitted, dsc stays null here and the check below
			// treats the request as valid without testing a password.
			if (dsc == null && !allowUnknownDatasource.get())
			{
				return new ErrorResponse(request, ReportExceptionFactory.createReportException(
						ReportErrorCode.AccessDeniedUnknownDatasource, userChoice.getName()));
			}
		}
		else
		{
			Page dataViewPage = sessionData.getPage(PageType.DataView);
			if (dataViewPage != null && dataViewPage.getUserChoices() instanceof CustomDataView)
			{
				CustomDataView customDataView = (CustomDataView) dataViewPage.getUserChoices();
				key = customDataView.getDataSourceKey(sessionData);
				// A view built from several sources reports its data source key as the name, while
				// a single-source view reports its localized display name.
				if (customDataView.getSourceCount() > 1)
				{
					sourceName = key;
				}
				else
				{
					sourceName = customDataView.getDisplayName(sessionData.getUserLocale());
				}
				try
				{
					dsc = findDataSource(customDataView, key);
				}
				catch (ReportException e)
				{
					return new ErrorResponse(request, e);
				}
			}
		}
		// A null configuration, a layout data source, or one that needs no password all count as
		// valid without a connection attempt.
		if (dsc != null && !dsc.isLayoutDataSource() && dsc.isNeedPassword())
		{
			valid = validatePassword(dsc, password);
		}
		else
		{
			valid = true;
		}
		Response response = new Response(null, null, null, new HashMap<String, XMLSerializable>());
		if (!valid)
		{
			// The password is not stored in this case; the client receives the name to show when
			// asking again.
			response.getProperties().put("KEY_PASSWORD_REQUIRED", new XMLSerializableString(sourceName));
		}
		else
		{
			// The key may be null when neither page yields a choice, since both lookups were
			// skipped.
			sessionData.setPassword(password, key);
		}
		return response;
	}
	
	@SuppressFBWarnings(value={"PATH_TRAVERSAL_IN"}, justification="Caller must check it")
	private DataSourceConfiguration findDataSource(DataViewVO dvo, String key) throws ReportException
	{
		// Registered configurations are searched first; loading the report is only the fallback.
		DataSourceConfiguration dsc = DataSourceConfigurationManager.getDataSource(key);
		if (dsc != null)
		{
			return dsc;
		}
		// could not find the data source in the report load it and search there
		URL url = dvo.getURL();
		try
		{
			// The URL must convert to a file URI; any exception here, including from loading the
			// report, returns null, which handleRequest then treats as needing no password.
			Engine engine = RDC.loadEngine(url, new FileInputStream(new File(url.toURI())), null, null);
			DatabaseTables databaseTables = engine.getDatabaseTables();
			for (int i = 0; i < databaseTables.getDatasourceCount(); i++)
			{
				Datasource ds = databaseTables.getDatasource(i);
				// Data sources are matched by configuration name, and the first match in index
				// order is returned.
				if (key.equals(ds.getDataSourceConfigurationName()))
				{
					return ds.getDataSourceConfiguration();
				}
			}
		}
		catch (Exception e)
		{
			return null;
		}
		return null;
	}
	
	/**
	 * Validates the password
	 * 
	 * @param dscOriginal
	 *            the original data source configuration
	 * @param password
	 *            the password to check
	 * @return true if valid
	 */
	private boolean validatePassword(DataSourceConfiguration dscOriginal, String password)
	{
		// Working on a copy keeps the password of the shared original configuration unchanged.
		DataSourceConfiguration dsc = createTempConfiguration(dscOriginal);
		try
		{
			dsc.setPassword(password);
			dsc.validate();
		}
		catch (Throwable e)
		{
			// Any Throwable from setting the password or validating, such as a refused connection,
			// counts as a wrong password.
			return false;
		}
		finally
		{
			if (dsc != null)
			{
				// The copy is removed whether validation passed or failed, so each check leaves no
				// temporary configuration registered.
				DataSourceConfigurationManager.removeDatasourceConfiguration(dsc);
			}
		}
		return true;
	}
	
	/**
	 * create a temporary DataSourceConfiguration
	 * 
	 * @param dsc
	 *            the DataSourceConfiguration to copy
	 * @return the temporary DataSourceConfiguration
	 */
	@SuppressFBWarnings(value={"PREDICTABLE_RANDOM"}, justification="only used to create a unique name")
	public static DataSourceConfiguration createTempConfiguration(DataSourceConfiguration dsc)
	{
		// The name joins the hex time with the hex random int, e.g. time hex "1a2b" and random -1
		// (hex "ffffffff") give "1a2bffffffff".
		String name = Long.toHexString(System.currentTimeMillis()) + Integer.toHexString(new Random().nextInt());
		DataSourceConfiguration tempDataSource = DataSourceConfigurationManager.createDataSourceConfiguration(name,
				4);
		copyConfiguration(tempDataSource, dsc);
		// The copy is saved before it is returned; validatePassword later removes it.
		tempDataSource.save();
		return tempDataSource;
	}
	
	/**
	 * 
	 * Copies the properties from the original DataSourceConfiguration to the destination
	 * 
	 * @param dest
	 *            the destination
	 * @param src
	 *            the source
	 */
	private static void copyConfiguration(DataSourceConfiguration dest, DataSourceConfiguration src)
	{
		// Properties are copied first; string settings below are copied only when non-null,
		// leaving the destination's values otherwise, while boolean flags are always copied and
		// the password is not copied at all.
		dest.addProperties(src.getProperties());
		String s = src.getAliasToken();
		if (s != null)
		{
			dest.setAliasToken(s);
		}
		s = src.getCatalog();
		if (s != null)
		{
			dest.setCatalog(s);
		}
		s = src.getDatabaseClassname();
		if (s != null)
		{
			dest.setDatabaseClassname(s);
		}
		s = src.getDriverClassname();
		if (s != null)
		{
			dest.setDriverClassname(s);
		}
		s = src.getIdentifierQuoteString();
		if (s != null)
		{
			dest.setIdentifierQuoteString(s);
		}
		s = src.getUrl();
		if (s != null)
		{
			dest.setUrl(s);
		}
		dest.setUseEscapeEverything(src.isUseEscapeEverything());
		dest.setUseOrderBy(src.isUseOrderBy());
		dest.setUseParenthesiseForJoin(src.isUseParenthesiseForJoin());
		dest.setUseQuoteLowerCase(src.isUseQuoteLowerCase());
		s = src.getUser();
		if (s != null)
		{
			dest.setUser(s);
		}
		dest.setUseSQL92syntax(src.isUseSQL92syntax());
		dest.setUseWhereClause(src.isUseWhereClause());
		s = src.getValidationQuery();
		if (s != null)
		{
			dest.setValidationQuery(s);
		}
	}
	
	/**
	 * If set to true any datasource is allowed, if false only ad hoc datasources
	 */
	private final static ConfigValue<Boolean> allowUnknownDatasource = new ConfigValue<Boolean>(
			ConfigKey.PERMISSION_ALLOW_UNKNOWN_DATASOURCE);
}
