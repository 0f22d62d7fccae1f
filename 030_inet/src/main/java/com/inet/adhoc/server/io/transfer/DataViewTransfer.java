package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.DataViewVO;
import com.inet.adhoc.base.model.SumPageDataVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.server.EngineLoader;
import com.inet.adhoc.server.ISessionData;
import com.inet.adhoc.server.handler.FieldResolver;
import com.inet.adhoc.server.model.CustomDataView;
import com.inet.report.BaseUtils;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.ReportException;

import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.SuppressFBWarnings;

/**
 * Provides datasource information for the session.
 */
public class DataViewTransfer extends AdhocRequestHandler
{
	
	/**
	 * The session storage
	 */
	private final ISessionData session;
	
	/**
	 * True while loading the wizard
	 */
	private final boolean loadMode;
	
	/**
	 * Creates a new instance of DataViewTransfer
	 * 
	 * @param sessionData
	 *            the session data object to update with the user choices.
	 * @param loadMode
	 *            True while loading the wizard
	 */
	public DataViewTransfer(ISessionData sessionData, boolean loadMode)
	{
		this.session = sessionData;
		this.loadMode = loadMode;
	}
	
	/**
	 * Update the page according to the user choices for the page.
	 */
	@Override
	@SuppressFBWarnings(value={"URLCONNECTION_SSRF_FD"}, justification="caller must check")
	public boolean applyChangesToPage(Page page, VO userChoices, PageUpdater pageUpdater)
			throws SessionLoadException
	{
		if (userChoices == null)
		{
			return false;
		}
		if (userChoices instanceof CustomDataView)
		{
			// in load mode we need to clear the chosen dataview if the fields are changed
			// while the designer is loading
			if (loadMode && ((CustomDataView) userChoices).getURL() == null)
			{
				// The first non-null field list of the Column, Filter, Groups, Chart or Crosstab
				// pages is used; they are all set to the same list below.
				VOList fields = (VOList) pageUpdater.getPageData(PageType.Column);
				if (fields == null)
				{
					fields = (VOList) pageUpdater.getPageData(PageType.Filter);
				}
				if (fields == null)
				{
					fields = (VOList) pageUpdater.getPageData(PageType.Groups);
				}
				if (fields == null)
				{
					fields = (VOList) pageUpdater.getPageData(PageType.Chart);
				}
				if (fields == null)
				{
					fields = (VOList) pageUpdater.getPageData(PageType.Crosstab);
				}
				VOList dataViewFields = new VOList(((CustomDataView) userChoices).getFields());
				if (!dataViewFields.equals(fields))
				{
					// Clearing the choice makes the user pick the data view again once its fields
					// no longer match the loaded fields.
					page.setUserChoices(null);
				}
			}
			// check the password for the dataview
			else if (Boolean.valueOf(pageUpdater.getCustomData().getProperty("allowPasswordCheck", "true")))
			{
				CustomDataView dataView = (CustomDataView) userChoices;
				String dataSourceKey = dataView.getDataSourceKey(session);
				// dataview password
				if (dataSourceKey != null
						&& !pageUpdater.isPreview()
						&& session.getPassword(((CustomDataView) userChoices).getKey()) == null)
				{
					URL url = dataView.getURL();
					try
					{
						Engine engine = EngineLoader.loadEngine(url, "java", null);
						// The choice is set before the connection test, so it stays even if the
						// test fails later.
						page.setUserChoices(userChoices);
						// check the password by creating a connection
						Datasource ds = engine.getDatabaseTables().getDatasource(dataSourceKey);
						if (ds != null)
						{
							try
							{
								// An SQLException from the connection is passed on so that it
								// raises the password error like a failure to load the engine.
								Connection con = ds.getConnection();
								if (con != null)
								{
									con.close();
								}
							}
							catch (SQLException e)
							{
								throw e;
							}
						}
					}
					catch (Exception e)
					{
						// On the Report page a load failure is ignored and the method goes on to
						// set the fields.
						if (page.getPageType() != PageType.Report)
						{
							throw new SessionLoadException(e, pageUpdater.getUserLocale(),
									ErrorCodes.errorPasswordRequired, dataSourceKey);
						}
					}
				}
			}
		}
		VOList fields = null;
		// Any choice that is not a CustomDataView must still be a DataViewVO or the cast fails.
		DataViewVO dvo = (DataViewVO) userChoices;
		if (pageUpdater.isPreview())
		{
			// Preview gets an empty field list for every page.
			fields = new VOList();
		}
		else
		{
			fields = new VOList(dvo.getFields());
		}
		// All field pages share one list instance, which the load-mode comparison above relies on.
		pageUpdater.setPageData(PageType.Column, fields);
		pageUpdater.setPageData(PageType.Filter, fields);
		pageUpdater.setPageData(PageType.Groups, fields);
		pageUpdater.setPageData(PageType.Chart, fields);
		pageUpdater.setPageData(PageType.Crosstab, fields);
		SumPageDataVO sumPageData = new SumPageDataVO();
		sumPageData.setFields(fields.getVOList());
		pageUpdater.setPageData(PageType.Summary, sumPageData);
		return true;
	}
	
	/**
	 * Valid if navigation to the next page is possible.
	 */
	@Override
	public void canAdvanceFromPage(Page currentPage, Locale loc, PageUpdater navig)
			throws SessionLoadException
	{
		// Only custom data views may move on when data view mode is on.
		if (((DataViewVO) currentPage.getUserChoices()) instanceof CustomDataView)
		{
			// nothing to check for custom data views
		}
		else if (navig.isDataViewMode())
		{
			throw new SessionLoadException(loc, ErrorCodes.requiresDBView);
		}
	}
	
	/**
	 * Initialize the current page.
	 */
	@Override
	public void initPage(Page page, PageUpdater pageUpdater, boolean designerMode)
			throws SessionLoadException
	{
		// Only an empty list is an error, and only when no upload can supply a datasource; a null
		// list is left to preparePage.
		if (page.getPageData() != null && ((VOList<DataViewVO>) page.getPageData()).getSize() == 0)
		{
			// check if the upload is available
			if (!pageUpdater.isUploadAvailable())
			{
				String msg;
				if (designerMode)
				{
					msg = Msg.getMsg(pageUpdater.getUserLocale(), "error.noDatasourceWizard");
				}
				else
				{
					msg = Msg.getMsg(pageUpdater.getUserLocale(), "error.noDatasource");
				}
				throw new SessionLoadException(new IllegalStateException(msg), pageUpdater.getUserLocale(), ErrorCodes.noDatasource);
			}
		}
	}
	
	/**
	 * Prepares the list of DataViews for the page
	 */
	@Override
	public void preparePage(Page page, PageUpdater pageUpdater, boolean designerMode) throws SessionLoadException
	{
		if (pageUpdater.isPreview())
		{
			return;
		}
		// custom data views with fields are only added if they are ready
		if (page.getPageData() == null)
		{
			// The list is built only once per page, since later calls see the page data already
			// set.
			List<DataViewVO> listDataViews = pageUpdater.getDBViews();
			List<DataViewVO> autoDataViews = new ArrayList<DataViewVO>();
			FieldResolver fieldResolver = new FieldResolver();
			for (DataViewVO dv : listDataViews)
			{
				// The lock stops two sessions from resolving the fields of the same shared data
				// view at the same time.
				synchronized (dv)
				{
					// Views whose fields cannot be resolved are logged and left out of the list.
					if (dv.getFields() == null || dv.getFields().size() == 0)
					{
						try
						{
							// resolve the fields of the dataview
							dv.setFields(fieldResolver.resolveFields(dv, pageUpdater.getUserLocale()));
							autoDataViews.add(dv);
						}
						catch (ReportException e1)
						{
							BaseUtils.error(e1);
						}
					}
					else if (!(dv instanceof CustomDataView) || ((CustomDataView) dv).isReady())
					{
						autoDataViews.add(dv);
					}
				}
			}
			page.setPageData(new VOList(autoDataViews));
		}
	}
	
	@Override
	public void prepareChanges(Page changes, PageUpdater changeUpdater)
	{
		if (changes == null || changeUpdater == null)
		{
			return;
		}
		// Custom data views are kept as chosen since they are not in the shared view list.
		if (changes.getUserChoices() instanceof CustomDataView)
		{
			return;
		}
		// update the user choice with a datasource that is in the list of available datasources
		for (DataViewVO dv : (List<DataViewVO>) changeUpdater.getDBViews())
		{
			if (dv.equals(changes.getUserChoices()))
			{
				// The equal instance from the available list replaces the client's copy so the
				// session shares its resolved fields.
				changes.setUserChoices(dv);
				break;
			}
		}
	}
	
}
