package com.inet.report;

import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

/**
 * This class is the call back interface between the Java Servlet and the ReportBuilder. Inherit or call this class to
 * build a report Servlet. It intercept the http call to pass it in a simple manner to the REP engine. This class is
 * thread safe when it does not implements <code>javax.servlet.SingleThreadModel</code>.
 */
public abstract class ReportServletJSP extends ReportServlet implements HttpJspPage
{
  /**
   * This flag indicates that the subclass is declared as single thread model.
   */
  private final boolean singleThreaded;


  /**
   * Reserve space for the Html page parameters. This is a global container variable only used when the subclass
   * is declared as <code>javax.servlet.SingleThreadModel</code>
   */
  @SuppressWarnings("WeakerAccess")
  public java.util.Properties props = new Properties();

  /**
   * Constructor for ReportServletJSP
   */
  public ReportServletJSP()
  {
    singleThreaded = this instanceof SingleThreadModel;
  }

  /**
   * Initialize the servlet parameters
   *
   * @param config ServletConfig
   * @throws ServletException in case of errors.
   */
   public void init( ServletConfig config ) throws ServletException
  {
    super.init(config);
  }//init


    /**
     * Initialize servlet for JSP
     */


  public void jspInit()
  {
    try
    {
      init(getServletConfig());
    }//try
    catch (ServletException e)
    {
      ReportLogger.logTrace(e);
    }//catch
  }//jspInit


  public void jspDestroy()
  {
    super.destroy();
  }//jspDestroy


  /**
   * Handle the Html Page cration request.
   *
   * @param props    Properties
   * @param request  HttpServletRequest
   * @param response HttpServletResponse
   * @throws Exception in case of errors.
   */

  @Override
  public void doWriteHtmlPage(Properties props, HttpServletRequest request, HttpServletResponse response)
	      throws Exception
  {

    Content pcontent = (Content)props.get("_content");
    props.remove("_content");
    response.setContentType("text/html");

    if (props.getProperty("report", "").endsWith(".jsp"))
    {
      props.put("report", "");
    }//if (props.getProperty("report","").endsWith(".jsp"))

    String reportParams = ReportLogger.getRelevantParams(props);


    props.put("report", new StringBuffer().append(props.getProperty("http_server_port")).append(pcontent.requestUri).append("?")
                                          .append(reportParams).toString());

    try
    {
      checkHtmlPageProperties(props);
    }//try
    catch (Throwable e)
    {

      ReportLogger.logError("Could not check HTML properties:");
      ReportLogger.logTrace(e);
    }//catch


    if (ReportLogger.isLoggingEnabled())
    {
      ReportLogger.listProperties(props, "about to send html page");
    }//if (ReportLogger.isLoggingEnabled())
    request.setAttribute("props", props);
    if (singleThreaded)
    {
      this.props = props;
    }//if (singleThreaded)
    _jspService(request, response);
  }//doWriteHtmlPage

}
