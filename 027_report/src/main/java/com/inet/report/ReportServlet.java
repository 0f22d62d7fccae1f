package com.inet.report;

import com.inet.report.cache.Cache;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.i18n.Msg;
import com.inet.report.schedule.Scheduler;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is the call back interface between the Java Servlet and the ReportBuilder. Inherit or call this class to build a report Servlet
 * It intercept the http call to pass it in a simple manner to the REP engine
 *
 */

public class ReportServlet extends HttpServlet implements PropertiesChecker
{

  private static String getSchemeBase(HttpServletRequest req){
    String result="http://";
    try {
      result = req.getScheme()+"://" ;
    } catch (Exception e) {

    }
    return result;
  }

    protected static ServletContext servletContext;


  /**
   * Field checker.
   */
  static private PropertiesChecker checker = null;

  /**
   * Constructor for ReportServlet
   */
  public ReportServlet()
  {
  }//ReportServlet

    /**
   * Initialize the servlet parameters
   *
   * @param config ServletConfig
   * @throws ServletException
   */
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);

    servletContext = config.getServletContext();


    ReportLogger.setForceReload(true);
    Scheduler.getInstance();

    if (!ReportLogger.isInitialized())
    {
      ReportLogger.initialize();
    }//if (!ReportLogger.isInitialized())
    
    // Set the default report properties checker 
    String pclNam = "PropertyChecker";  // default
    pclNam = ReportLogger.configProperties.getProperty(pclNam, pclNam).trim();
    try
    {
      if (pclNam.length() > 0)
      {
        checker = (PropertiesChecker)ReportLogger.loadClassByName(pclNam).newInstance();
        if (ReportLogger.isDetailEnabled())
        {
          ReportLogger.logDebug((Object) (new StringBuffer().append("[PropertiesChecker] using class \"").append(pclNam).append("\"").toString()));
        }//if (ReportLogger.isDetailEnabled())
      }//if (pclNam.length()>0)
    }//try
    catch (Throwable e)
    {
      if (!pclNam.equals("PropertyChecker"))
      {
        if (ReportLogger.isWarningEnabled())
        {
          ReportLogger.logError((new StringBuffer().append("[PropertiesChecker] could not load class \"").append(pclNam)
                                 .append("\" reason:").append(e.getClass().getName())).toString());
        }//if (ReportLogger.isWarningEnabled())
        if (ReportLogger.isErrorEnabled())
        {
          ReportLogger.logTrace((Object) e);
        }//if (ReportLogger.isErrorEnabled())
      }//if (!pclNam.equals("PropertyChecker"))
      else if (ReportLogger.isDetailEnabled())
      {
        ReportLogger.logDebug((Object) "[PropertiesChecker] no default PropertiesChecker found");
      }//if (ReportLogger.isDetailEnabled())

    }//catch
  }//init


  /**
   * Field promptFormat.
   */
  private final static NumberFormat promptFormat = new DecimalFormat( "prompt###" );


  /**
   * Destroy
   */
  public void destroy()
  {
    ReportLogger.resetLog();

    servletContext = null;


    super.destroy();
  }//destroy


  /**
   * Method doExecRequest.
   *
   * @param props    properties to initialisize and call the send
   * @param request  HttpServletRequest
   * @param response HttpServletResponse
   * @throws Exception
   */
  public void doExecRequest(Properties props, HttpServletRequest request, HttpServletResponse response) throws Exception
  {

    Content mContent = (Content)props.remove("_content");
    String method = request.getPathInfo();
    String servletPath = mContent.servletPath;
    applyReportProperty(props, servletPath + (method != null ? method : ""));
    ReportLogger.toClient(response, response.getOutputStream(), props, this, request);
  }//doExecRequest



  /**
   * creates the URL for the internal callback to the Engine
   *
   * @param props    properties to initialisize and call the send
   * @param request  HttpServletRequest
   * @param response HttpServletResponse
   * @throws Exception
   */
  public void doWriteHtmlPage(Properties props, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    ServletOutputStream sofstream = response.getOutputStream();
    Content mContent = (Content)props.remove("_content");
    response.setContentType("text/html");
    String reportParams = ReportLogger.getRelevantParams(props);
    props.put("report", new StringBuffer().append(props.getProperty("http_server_port")).append(mContent.requestUri).append("?").append(reportParams).toString());
    try
    {
      checkHtmlPageProperties(props);
    }//try
    catch (Exception e)
    {

      ReportLogger.logError("Could not check HTML properties:");
      ReportLogger.logTrace(e);
      throw new ReportException(String.valueOf(e.getMessage()), 0);
    }//catch
    ReportLogger.writeViewerHtml(response, sofstream, props, request.getContextPath());
  }//doWriteHtmlPage


  /**
   * check the client limit
   *
   * @param req HttpServletRequest
   * @throws ReportException
   */
  final static void checkClientLimit(HttpServletRequest req) throws ReportException
  {

    if (ReportLogger.getCacheMap() != null)
    {
      String clientIp = req.getRemoteAddr().toLowerCase();

      if (!ReportLogger.getCacheMap().containsKey(clientIp))
      {
        ReportLogger.getCacheMap().put(clientIp, clientIp);
      }//if (!clientlimit.containsKey(clientIp))
      if (ReportLogger.getCacheMap().size() > ReportLogger.getLicenseLevel())
      {
        ReportLogger.getCacheMap().remove(clientIp);
        Object[] param = new Object[]{ReportLogger.getLicenseName()};
        String msg = Engine.defaultMsg.getMsg("MaxClients", param);
        int errNo = Msg.getMsgNumber("MaxClients");
        throw new ReportException(msg, errNo);
      }//if (ReportLogger.getCacheMap().size()>ReportLogger.getLicenseLevel())
    }//if (clientlimit!=null)
  }//checkClientLimit


  /**
   * Method afterPropertiesStoredHook.
   *
   * @param req        HttpServletRequest
   * @param response   HttpServletResponse for content type header
   * @param properties the Properties which where stored in on
   * @throws ServletException overwrite this and rethrow an exception
   * @throws IOException      writer problems
   */
  public void afterPropertiesStoredHook(HttpServletRequest req, HttpServletResponse response, Properties properties) throws ServletException, IOException
  {
    Content content = new Content();
    content.schemeBase = getSchemeBase(req);

    content.serverName = req.getServerName();


    if (content.serverName != null)
    {
      content.serverName = content.serverName.trim();
    }//if (contect.serverName != null)
    content.serverPort = String.valueOf(req.getServerPort());

    content.servletPath = req.getServletPath();

    if (content.servletPath != null)
    {
      content.servletPath = content.servletPath.trim();
    }//if (content.servletPath != null)
     else
    {
      content.servletPath = "";
    }//else


    content.requestUri = req.getRequestURI();


    try
    {
      StringBuffer serverPort = new StringBuffer();
      serverPort.append(content.schemeBase);
      serverPort.append(content.serverName);
      serverPort.append(':').append(content.serverPort);
      ReportLogger.setServerPort(properties, serverPort.toString());
    }//try
    catch (Exception e)
    {
      // no need to handel this exception
      ReportLogger.logTrace(e);
    }//catch

    properties.put("_content", content);
  }//afterPropertiesStoredHook


  /**
   * Method checkProperties.
   *
   * @param props    Properties
   * @param obj1 Object
   * @throws ReportException in case of error.
   */
  public void checkProperties(Properties props, Object obj1) throws ReportException
  {
    checkProperties(props);
  }//checkProperties

  /**
   * Method checkProperties.
   *
   * @param props Properties
   * @throws ReportException in case of error.
   */
  public void checkProperties(Properties props) throws ReportException
  {

    if (checker != null)
    {
      checker.checkProperties(props, null);
    }//if (checker!=null)
  }//checkProperties

  /**
   * Method checkProperties.
   *
   * @param props Properties
   * @param eng   Engine
   * @param obj1  Object
   * @throws ReportException in case of error.
   */
  public void checkProperties(Engine eng, Properties props, Object obj1) throws ReportException
  {
    checkProperties(eng, props);
  }//checkProperties

  /**
   * Method checkProperties.
   *
   * @param eng   Engine
   * @param props Properties
   * @throws ReportException in case of error.
   */
  public void checkProperties(Engine eng, Properties props) throws ReportException
  {

    if (checker != null)
    {
      checker.checkProperties(eng, props, null);
    }//if (checker!=null)
    else
    {
      try
      {
        prepareDatasources(eng);
        int subReportCount = eng.getSubReportCount();
        for (int subReportIndex = 0; subReportIndex < subReportCount; subReportIndex++)
        {
          Engine subReport = eng.getSubReport(subReportIndex);
          prepareDatasources(subReport);
        }//for(int subReportIndex=0;subReportIndex<subReport;subReportIndex++)
      }//try
      catch (Exception e)
      {
        ReportLogger.logTrace(e);
      }//catch
    }//else
  }//checkProperties

  /**
   * Method checkHtmlPageProperties.
   *
   * @param props Properties
   * @throws ReportException
   */
  public void checkHtmlPageProperties(Properties props) throws ReportException
  {

    if (checker != null)
    {
      checker.checkHtmlPageProperties(props);
    }//if (checker!=null)
  }//checkHtmlPageProperties


  /**
   * Method findReportUrl.
   *
   * @param urlStr
   * @param portPar
   * @return URL
   */
  static URL findReportUrl(String urlStr, String portPar)
  {
    URL toReturn = ReportLogger.resolveUrl((String)null, urlStr);
    if (toReturn != null)
    {
      return toReturn;
    }//if (toReturn!=null)
    try
    {
      toReturn = ReportLogger.resolveUrl((String)null, servletContext.getResource("/" + urlStr).toString());
      if (toReturn != null)
      {
        return toReturn;
      }//if (toReturn!=null)
    }//try
    catch (Throwable e)
    {
    }//catch
    return ReportLogger.resolveUrlForReport(urlStr, portPar);
  }//findReportUrl

  /**
   * Method applyReportProperty.
   *
   * @param props               Properties
   * @param servletPathAndExtra String
   */
  private static void applyReportProperty(final Properties props, final String servletPathAndExtra)
  {
    String name = props.getProperty("report");
    boolean nameFromServletPathAndExtra = false;
    if (name == null)
    {
      if (servletPathAndExtra.toLowerCase().indexOf(".jsp") != -1)
      {
        return;
      }//if (servletPathAndExtra.toLowerCase().indexOf(".jsp")!=-1)
      nameFromServletPathAndExtra = true;
      name = servletPathAndExtra;
      props.setProperty("report", name);
    }//if (name==null)
    URL url = (URL)ReportLogger.reportUrlCache.get(name);
    try
    {
      if (url == null)
      {
        if (nameFromServletPathAndExtra)
        {
          url = servletContext.getResource(servletPathAndExtra);
          if (ReportLogger.isDetailEnabled())
          {
            ReportLogger.logDebug((Object) (new StringBuffer().append("looked in: ").append(servletPathAndExtra).append(" :").append(url).toString()));
          }//if (ReportLogger.isDetailEnabled())
        }//if (nameFromServletPathAndExtra)
        else
        {
          url = findReportUrl(name, props.getProperty("http_server_port"));
        }//else
      }//if (url==null)
    }//try
    catch (MalformedURLException e)
    {

      url = null;
    }//catch
    if (url == null)
    {
      return;
    }//if (url==null)
    if (ReportLogger.isDetailEnabled())
    {
      ReportLogger.logDebug((Object) (new StringBuffer().append("Found report URL ").append(name).append(" maps to:").append(url).toString()));
    }//if (ReportLogger.isDetailEnabled())
    ReportLogger.reportUrlCache.put(name, url);
    props.put("report", url.toString());
  }//applyReportProperty


  /**
   * The servlets implementation of service. Returns the output stream for the servlet
   *
   * @param req  is the REST Interface
   * @param resp is the response stream of the servlet
   * @throws ServletException
   * @throws IOException
   */
  public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    boolean init = req.getMethod().equals("PUT");

    Properties props = new Properties();

    for (Enumeration e = req.getParameterNames(); e.hasMoreElements();)
    {
      String key = (String)e.nextElement();
      String value = req.getParameter(key);
      // never write a password into the log
      String logValue = "password".equalsIgnoreCase(key) ? "***" : value;
      ReportLogger.logDebug((new StringBuffer()).append("Property:").append(key).append("=").append(logValue).toString());
      if (value != null)
      {
        props.put(key.toLowerCase(), value);
      }//if (value!=null)
    }//for (Enumeration e = req.getParameterNames();e.hasMoreElements();)
    try
    {
      ReportKeyFactory.decodeAll(props, true);
    }//try
    catch (Exception ex)
    {
      ReportLogger.logTrace(ex);
    }//catch
    String cookieHeader = req.getHeader("Cookie");
    if ((cookieHeader != null) && cookieHeader.length() > 0)
    {
      props.put("cookie", cookieHeader);
    }//if ((cookieHeader!=null) && cookieHeader.length()>0)
    String serverName = req.getServerName();
    if (serverName != null)
    {
      serverName = serverName.trim();
    }//if (serverName != null)
    String serverPort = String.valueOf(req.getServerPort());
    String contextPath = String.valueOf(req.getContextPath());
    String schemeBase =getSchemeBase(req);
    String http_server_base = new StringBuffer().append(schemeBase).append(serverName).append(":").append(serverPort).append(contextPath).toString();
    props.put("http_server_base", http_server_base);

    // the context is the normalized servlet path
    String servletPath = ReportServlet.getNormalizedServletPath(req); // can not be null
    props.put("context", servletPath);


    if (props.getProperty("locale", "").length() == 0 && req.getHeader("accept-language") != null)
    {
      props.put("locale", req.getHeader("accept-language"));
    }//if (props.getProperty("locale", "").length()<=0)

    // Handling of reportname for the frontend
    ReportLogger.resolveReportName(props);



    try
    {
      checkClientLimit(req);
      afterPropertiesStoredHook(req, resp, props);
      ReportLogger.listProperties(props, "after properties stored");
      props.put("clientadress", req.getRemoteAddr());

      for (int index5 = 0; index5 < ReportLogger.getRequestHandlers().size(); index5++)
      {
        if (((RequestHandler)ReportLogger.getRequestHandlers().get(index5)).acceptsRequest(props))
        {
          ((RequestHandler)ReportLogger.getRequestHandlers().get(index5)).handleRequest(null, req, resp, resp.getOutputStream(), props);
          return;
        }//if (((RequestHandler)ReportLogger.getRequestHandlers().get(index5)).acceptsRequest(props))
      }//for (int index5=0;index5<ReportLogger.getRequestHandlers().size();index5++)

      final boolean export = ReportLogger.applyExportFormat(props);



      if (init)
      {
        if (props.get("viewer") == null)
        {
          props.put("viewer", "java");  //OK for PUT request storing a server generated object to the cache
        }//if (props.get("viewer")==null)
        if (props.get("cmd") == null)
        {
          props.put("cmd", "get_pg");
        }//if (props.get("cmd")==null)
        if (req.getContentLength() == 0)
        {
          // Only fetch the report from the cache.
          serveCachedReport(req, resp, props);
          return;
        }//if (req.getContentLength()==0)
        handlePutRequest(req, resp, props);
        return;
      }//if (init)



      String password = props.getProperty("password", null);

      if (export)
      {
        doExecRequest(props, req, resp);
      }//if (export)
      else
      {
          if (password!=null){
              String encStr = RDC.encrypt(password);
              props.put("password", encStr);
          }
          doWriteHtmlPage(props, req, resp);
      }//else
    }//try
    catch (Exception e)
    {
      ReportLogger.logTrace(e);
      ReportLogger.sendEngineError(resp, e, resp.getOutputStream(), props);
    }//catch
  }//service

	/**
	 * Method handlePutRequest.
	 *
	 * @param req
	 * @param resp
	 * @param props
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void handlePutRequest(HttpServletRequest req, HttpServletResponse resp, Properties props)
	      throws IOException, ClassNotFoundException
	{
		// use input stream directly.
		ServletInputStream binaryIn = req.getInputStream();
		ObjectInputStream in = new ObjectInputStream(binaryIn);
		in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.**;com.inet.**;!*"));

		Engine engine = (Engine) in.readObject();

		try
		{
			for (Map.Entry<Object, Object> entry : props.entrySet())
			{
				try
				{
					int promptID;
					synchronized (promptFormat)
					{
						promptID = promptFormat.parse((String) entry.getKey()).intValue();
					}
					engine.setPrompt((String) entry.getValue(), promptID);
				}
				catch (Exception e)
				{
				}
			}
			prepareDatasources(engine);
			int subReportCount = engine.getSubReportCount();
			for (int subReportIndex = 0; subReportIndex < subReportCount; subReportIndex++)
			{
				Engine subReport = engine.getSubReport(subReportIndex);
				prepareDatasources(subReport);
			}
			engine.execute();

			Cache cache = Cache.getCache();
			@SuppressWarnings("resource")
			ReportCacheKey key = cache.createKey(props, this, req);

			cache.addEngine(engine, key);

			String pageCount = req.getHeader("getPageCount");
			if (pageCount != null)
			{
				int count = cache.getPageCountAndWait(key);
				resp.addHeader("pageCount", Integer.toString(count));
				return;
			}
			ReportLogger.writeReportResponse(resp, resp.getOutputStream(), key, props, this, req);
		}
		catch (PromptRequestWarning ex)
		{
			ServletOutputStream out = resp.getOutputStream();
			out.write(ErrorPageBuilder.errorPage(ex, props));
		}
		catch (ReportException e)
		{
			ReportLogger.logException(e);
			resp.addHeader("inetErrorCode", Integer.toString(e.getErrorCode()));
			resp.addHeader("inetErrorMessage", e.msg);
			resp.sendError(500, "PUT request failed: " + e.toString());
		}
		catch (Exception e)
		{
			ReportLogger.logException(e);
			resp.addHeader("inetErrorCode", e.toString());
			resp.addHeader("inetErrorMessage", e.getMessage());
			resp.sendError(500, "PUT request failed: " + e.toString());
		}
	}

	/**
	 * Method prepareDatasources.
	 *
	 * @param eng
	 * @throws Exception
	 */
	private static void prepareDatasources(Engine eng) throws Exception
	{
		DatabaseTables tables = eng.reportState.databaseTables;
		int datasources = tables.getDatasourceCount();
		for (int datasourceIndex = 0; datasourceIndex < datasources; datasourceIndex++)
		{
			Datasource datasource = tables.getDatasource(datasourceIndex);
			if (!datasource.hasValidConnection())
			{
				DatasourceConnector.connectDatasource(datasource, eng.reportState);
			}
		}
	}

	/**
	 * Method serveCachedReport.
	 *
	 * @param props
	 * @throws IOException
	 */
	private void serveCachedReport(HttpServletRequest req, HttpServletResponse resp, Properties props)
	      throws IOException
	{
		Cache cache = Cache.getCache();

		try
		{
			ReportCacheKey key = cache.createKey(props, this, req);
			if (cache.exists(key))
			{
				if ("rfsh".equals(props.getProperty("cmd")))
				{
					// Remove the object from the cache and do not restore it.
					cache.delete(props.getProperty("report"));
					resp.sendError(404);
					return;
				}//if ("rfsh".equals(props.getProperty("cmd")))
				String pageCount = req.getHeader("getPageCount");
				if (pageCount != null)
				{
					int count = cache.getPageCountAndWait(key);
					resp.addHeader("pageCount", Integer.toString(count));
					return;
				}//if (pageCount!=null)
				ReportLogger.writeReportResponse(resp, resp.getOutputStream(), key, props, this, req);
			}//if (cache.exists(key))
			else
			{
				resp.sendError(404);
			}//else
		}//try
		catch (KeyNotFoundException e)
		{
			resp.sendError(404);
		}//catch
		catch (ReportException e)
		{
			ReportLogger.logException(e);
			resp.addHeader("inetErrorCode", Integer.toString(e.getErrorCode()));
			resp.addHeader("inetErrorMessage", e.msg);
			resp.sendError(500, "PUT request failed: " + e.toString());
		}
		catch (Exception e)
		{
			ReportLogger.logException(e);
			resp.addHeader("inetErrorCode", e.toString());
			resp.addHeader("inetErrorMessage", e.getMessage());
			resp.sendError(500, "PUT request failed: " + e.toString());
		}
	}

    /**
     * returns the servlet path of the request, always starting with '/' if not empty
     * @param req the <i>HttpServletRequest</i> info
     * @return the servlet path
     */
    static String getNormalizedServletPath( HttpServletRequest req )
    {
        String servletPath = req.getServletPath();
        if ( servletPath == null )
        {
            servletPath = "";
        }
        if ( servletPath.length() > 0 && servletPath.charAt( 0 ) != '/' )
        {
            servletPath = "/" + servletPath;
        }//if (servletPath.length()>0 && servletPath.charAt(0)!='/')
        return servletPath;
    }//getNormalizedServletPath


  /**
   * class Content Current context for one servlet call on method level
   */
  final class Content
  {
    protected  String schemeBase;
    protected  String serverName;
    protected  String serverPort;
    protected  String servletPath;
    protected  String requestUri;
  }//Content
}// servlet class
