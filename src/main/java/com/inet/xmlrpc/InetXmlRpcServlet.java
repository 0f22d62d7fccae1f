/*
 * Exposes report, server and repository handlers over XML-RPC and puts a login and permission
 * check in front of every request. init registers the three handlers with the inherited XML-RPC
 * server under their names, so a call such as report.getPromptFields is routed to ReportHandler.
 * service builds the per-request user info, answers with 403 if the user lacks the XML-RPC
 * permission, and only then passes the request to the superclass. doGet instead serves an HTML
 * reference page built from a template resource and the annotations on the API interfaces.
 */
package com.inet.xmlrpc;

import com.inet.report.BaseUtils;
import com.inet.report.config.checker.SystemPermissionChecker;
import com.inet.report.permissions.Permission;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.repository.RepositoryManager;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import redstone.xmlrpc.XmlRpcServlet;

public class InetXmlRpcServlet extends XmlRpcServlet implements Servlet {

  /**
   * Template resource, looked up relative to this class's package by getResourceAsStream.
   */
  private static final String APIREF_HTML = "apiref.html";

  /**
   * Performs initialization of the servlet. Is called only once before requests
   * will be processed.
   *
   * @param config
   *          ServletConfig
   * @throws ServletException
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    ReportHandler reportHandler = new ReportHandler();
    ServerHandler serverHandler = new ServerHandler();
    // Each handler's name becomes the method prefix clients use, so "report" yields calls like
    // report.getSummaryInfo.
    getXmlRpcServer().addInvocationHandler(reportHandler.getHandlerName(), reportHandler);
    getXmlRpcServer().addInvocationHandler(serverHandler.getHandlerName(), serverHandler);
    // The active repository is read once here and kept by the handler; if it is null, init still
    // succeeds and each repository call later fails with IllegalStateException.
    RepositoryHandler repositoryHandler = new RepositoryHandler(RepositoryManager.getInstance().getActiveRepository());
    getXmlRpcServer().addInvocationHandler(repositoryHandler.getRpcContext(), repositoryHandler);
  }

  /**
   * Authenticates and authorizes the user
   *
   * @param req
   * @param resp
   * @throws ServletException
   * @throws IOException
   */
  @Override
  public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    try {
      // A false result means no user could be established; this method then returns without
      // writing anything to the response itself.
      WebUserInfo userInfo = WebUserInfoFactory.createWebUserInfo(req, resp) ? WebUserInfoFactory.getSessionWebUserInfo() : null;
      if (userInfo == null) {
        return;// not authorized
      }
      boolean interfaceReports = SystemPermissionChecker.checkAccess(userInfo, Permission.INTERFACE_XMLRPC);
      if (!interfaceReports) {
        resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
        resp.setContentType("text/html; charset=utf-8");
        PrintWriter out = resp.getWriter();
        out.write("User does not have XML-RPC permissions!");
        out.flush();
        out.close();
        return;
      }
      super.service(req, resp);
    } finally {
      // Runs on every exit path, including both early returns and exceptions from super.service,
      // so the user info is always released.
      WebUserInfoFactory.destroyWebUserInfo();
    }
  }

  /**
   * Shows some information about the available service-calls methods.
   *
   * @param req
   *          HttpServletRequest
   * @param resp
   *          HttpServletResponse
   * @throws ServletException
   * @throws IOException
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    resp.setContentType("text/html; charset=utf-8");
    PrintWriter out = resp.getWriter();
    String htmlText = getResourceAsString(APIREF_HTML);
    // Example: if the context path is "/app", hostport becomes the host and port string followed
    // by "/app", which then replaces the {%HOST:PORT%} marker.
    String hostport = ProxyHttpServletRequest.getHttpServerPort(req).toString();
    String context = ProxyHttpServletRequest.getContextPath(req);
    if (context != null) {
      hostport += context;
    }
    String htmltTextReplaced = htmlText.replace("{%HOST:PORT%}", hostport);
    StringBuilder allMethods = new StringBuilder();
    // add all interface functions to the table
    for (Class<?> apiClass : apiClasses) {
      Method[] methods = apiClass.getDeclaredMethods();
      // Reset for each API class, so each interface's rows start unshaded and then alternate:
      // three methods give plain, odd, plain.
      boolean odd = false;
      for (Method m : methods) {
        allMethods.append("<tr" + (odd ? " class=\"odd\"" : "") + ">\n");
        odd = !odd;

        // add the method name
        String methodName = "";
        // Methods without XmlRpcName or XmlRpcDescription still get a row, with an empty cell.
        XmlRpcName mxname = m.getAnnotation(XmlRpcName.class);
        if (mxname != null) {
          methodName = mxname.value();
        }
        allMethods.append("<td>" + methodName + "</td>");

        String description = "";
        XmlRpcDescription mxdesc = m.getAnnotation(XmlRpcDescription.class);
        if (mxdesc != null) {
          description = mxdesc.value();
        }
        allMethods.append("<td>" + description + "</td>");

        String returnValue = "";
        XmlRpcType xType = m.getAnnotation(XmlRpcType.class);
        String retTypeString;
        if (xType != null) {
          retTypeString = xType.value();
        } else {
          // return type unknown (array or struct?)
          retTypeString = "UNKNOWN";
        }
        allMethods.append("<td>" + retTypeString + "</td>");
        allMethods.append("</tr>\n");
      }
    }
    // add table of all functions
    out.println(htmltTextReplaced.replace("<!-- %APIDATA% -->", allMethods.toString()));
    out.close();
  }

  /**
   * Reads the whole resource into one string, decoded with the platform default charset; readLine
   * drops line terminators, so lines are joined directly. A missing resource is logged and
   * replaced by a bare page that still holds the APIDATA marker.
   */
  private String getResourceAsString(String name) throws IOException {
    InputStream apiIn = getClass().getResourceAsStream(name);
    if (apiIn == null) {
      BaseUtils.error("cannot find " + name + "!!!");
      return "<html><head></head><body><!-- %APIDATA% --></body></html>";
    }
    BufferedReader bufferedApirefReader = new BufferedReader(new InputStreamReader(apiIn));
    String lineApiRef = null;
    StringBuilder apiRefTxt = new StringBuilder();
    while ((lineApiRef = bufferedApirefReader.readLine()) != null) {
      apiRefTxt.append(lineApiRef);
    }
    String htmlText = apiRefTxt.toString();
    apiIn.close();
    return htmlText;
  }

  /**
   * Interfaces whose declared methods doGet lists; they are the types implemented by the three
   * handlers registered in init.
   */
  private static final Class<?>[] apiClasses = new Class<?>[] { InetXmlRpcReport.class, InetXmlRpcServer.class,
                                                                InetXmlRpcRepository.class, };

}
