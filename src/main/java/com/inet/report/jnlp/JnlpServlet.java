/*
 * Serves JNLP launch files and library metadata for the remote designer client. service first
 * answers two parameter-only queries, a space-separated list of library jars and an XML map from
 * package name to jar, both built by scanning the lib and WEB-INF/lib directories, before any
 * login check. Other requests pass user setup, an optional login prompt and a license and
 * permission check; then the last URI segment picks a stored descriptor, which is filled with
 * query arguments, cookies, codebase, icons and properties. The generated XML is sent plain or,
 * for names ending in .jnlp.app, placed inside a zip bundle.
 */
package com.inet.report.jnlp;

import com.inet.report.permissions.RemoteWebUserInfo;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.config.ConfigurationManager;
import com.inet.http.PluginServlet;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.fs.ResourceFile;
import com.inet.report.BaseUtils;
import com.inet.report.LicenseKeyChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.Utils;
import com.inet.report.config.checker.SystemPermissionChecker;
import com.inet.config.ConfigKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.permissions.Permission;
import com.inet.report.util.BaseLocator;
import com.inet.report.util.ServletUtils;
import com.inet.report.util.WebUtils;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The jnlp servlet for webui
 */
public class JnlpServlet extends HttpServlet implements PluginServlet {

    /**
     * Query parameters with one of these names, either bare or as name=value, are dropped from the
     * application arguments; for example context=x or http_server is never passed on.
     */
    private static final String[] PROXY_PARAMS = new String[] {"http_server_port", "http_server", "application_context", "context"};

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getPathSpec() {
        // The descriptor name is read from the last URI segment, so a request ending in
        // /jnlp/designer.jnlp selects the stored descriptor named designer.
        return "/jnlp";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        // super.init must run first so that getServletContext, used later in getLibJarProperty,
        // can reach this config.
        super.init(config);
        ServletUtils.loadConfigurationFromWebXml(config);
        Utils.initClearReports();
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Binds the request locale to the current thread so messages and error pages built while
        // handling this request use it.
        Msg.setThreadLocale(request);

        // Both parameter queries return here without creating a web user or checking permissions.
        // Keys are the relative ../lib/ paths joined by single spaces, for example "../lib/a.jar
        // ../lib/sub/b.jar", in HashMap iteration order.
        if (request.getParameter("getjnlplibrarylist") != null) // List of all library jars
        {
            HashMap<String, File> jars = getLibJarProperty();
            StringBuilder sbList = new StringBuilder();
            for (String key : jars.keySet()) {
                if (sbList.length() > 0) {
                    sbList.append(' ');
                }
                sbList.append(key);
            }
            // The text is encoded before the headers are set so that Content-Length counts bytes,
            // not characters.
            byte[] content = sbList.toString().getBytes("UTF-8");
            com.inet.shared.servlet.ServletUtils.checkLastModified(request, response, System.currentTimeMillis());

            response.setContentType("text/plain");
            response.setContentLength(content.length);
            response.setStatus(HttpServletResponse.SC_OK);

            ServletOutputStream out = response.getOutputStream();
            out.write(content);
            out.flush();
            return;
        }
        if (request.getParameter("getlibpackages") != null) // Create a list of all lib packages
        {
            // The XML is written with storeToXML in UTF-8, which matches the charset declared in
            // the content type below.
            Properties properties = createLibPackageList();
            com.inet.shared.servlet.ServletUtils.checkLastModified(request, response, System.currentTimeMillis());

            response.setContentType("text/xml; charset=UTF-8");
            response.setStatus(HttpServletResponse.SC_OK);

            ServletOutputStream out = response.getOutputStream();
            properties.storeToXML(out, null, "UTF-8");
            out.flush();
            return;
        }

        // Everything from here on runs inside try so the finally block releases the thread's web
        // user info on every return, including the early login and forbidden exits.
        try {
            // create web user info first in order to activate the built in login functionality
            if (!WebUserInfoFactory.createWebUserInfo(request, response)) {
                // the request was redirected so finish this
                return;
            }

            // With authentication enabled, a remote user without a name is asked for login data
            // and the request ends; otherwise a null session user is replaced by the dummy user so
            // the permission check gets an object.
            WebUserInfo webUserInfo = WebUserInfoFactory.getSessionWebUserInfo();
            if (isAuthenticationActivated()) {
                if ((webUserInfo.getWebUserName() == null) && (webUserInfo instanceof RemoteWebUserInfo)) {
                    // user not logged in, send response to client, with request for login data
                    Properties p = new Properties();
                    RemoteWebUserInfo remoteUser = (RemoteWebUserInfo)webUserInfo;
                    remoteUser.requestLoginData(request, response, p, null);
                    return;
                }
            } else {
                if (webUserInfo == null) {
                    webUserInfo = WebUserInfoFactory.DUMMY_WEBUSERINFO;
                }
            }

            // Both a plus license and the remote designer permission are required; if either
            // fails, a 403 engine error page is rendered using the request's context properties.
            if (!LicenseKeyChecker.getInstance().isPlusVersion() || !SystemPermissionChecker.checkAccess(webUserInfo, Permission.INTERFACE_REMOTEDESIGNER)) {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                ServletOutputStream out = response.getOutputStream();
                ReportException reportException = ReportExceptionFactory.createReportException(ErrorCode.forbidden);
                Properties props = new Properties();
                ServletUtils.setContextProperties(request, props);
                WebUtils.sendEngineErrorPage(request, response, reportException, out, props);
                return;
            }

            // From here on, the URI, query, headers and URL are read from the possibly wrapped
            // request, so the file name and codebase follow what that request reports.
            HttpServletRequest proxyrequest = ProxyHttpServletRequest.wrapRequestIfNeeded(request);
            int lastSlashPos = -1;
            String pathInfo = proxyrequest.getRequestURI();
            String filename = null;
            boolean appified = false;
            if (pathInfo != null) {
                lastSlashPos = pathInfo.lastIndexOf('/');
                if (lastSlashPos != -1) {
                    String lastSegment = pathInfo.substring(lastSlashPos + 1);

                    // cut of .jnlp from filename at cut it
                    int pos = lastSegment.toLowerCase().lastIndexOf(".jnlp");
                    // Trace: a segment "designer.jnlp" gives filename "designer";
                    // "designer.jnlp.app" also gives "designer" because lastIndexOf finds ".jnlp",
                    // and it sets appified. A segment without ".jnlp" leaves filename null, which
                    // leads to the 404 below.
                    if (pos != -1) {
                        filename = lastSegment.substring(0, pos);
                    }
                    appified = lastSegment.toLowerCase().lastIndexOf(".jnlp.app") != -1;
                }

            }
            JnlpDescription jnlp = null;
            if (filename != null) {
                // Lookup is an exact, case-sensitive map match, so an unknown name returns null
                // and produces a 404 that shows the URI.
                jnlp = JnlpStore.getStore().getDescriptor(filename);
            }
            if (jnlp != null) {
                // Query parameters with the jnlp. prefix are collected here as property elements
                // instead of application arguments.
                List<Property> propertyParams = new ArrayList<Property>();
                JnlpApplication application = jnlp.getApplication();
                // The application belongs to the descriptor held in the store, so setArguments
                // below replaces the argument list of that shared instance on every request.
                if (application != null) {
                    List<String> arguments = new ArrayList<String>();
                    String query = proxyrequest.getQueryString();
                    if (query != null) {
                        // Each parameter is split on '='; the first part is decoded as the name
                        // and each later part is appended as "=" plus its decoded value, so
                        // a=b%20c gives the argument "a=b c". The flag carries over to the next
                        // parameter: "--open&x%20y" gives the arguments "--openUTF8encoded" and
                        // "x%20y", the latter left undecoded.
                        String[] params = query.split("&");
                        boolean isUTF8encoded = false;
                        for (String s : params) {
                            String[] pair = s.split("=");
                            // the parameter following --open is kept in its encoded form
                            String param = s;
                            for (int i = 0; i < pair.length; i++) {
                                String param2;
                                if (i == 0) {
                                    param2 = pair[i];
                                    if (isUTF8encoded) {
                                        isUTF8encoded = false;
                                    } else {
                                        if ("--open".equals(param2)) {
                                            isUTF8encoded = true;
                                            param2 = "--openUTF8encoded";
                                            pair[i] = param2;
                                        }
                                        param = EncodingFunctions.decodeUrlParameter(pair[i]);
                                    }
                                } else {
                                    // A name with the jnlp. prefix becomes a Property holding the
                                    // decoded value and yields no argument; for example
                                    // jnlp.mode=x adds property jnlp.mode with value x.
                                    if (param != null && param.startsWith("jnlp.")) {
                                        propertyParams.add(new Property(param, EncodingFunctions.decodeUrlParameter(pair[i])));
                                        param = null;
                                    } else {
                                        param += "=" + EncodingFunctions.decodeUrlParameter(pair[i]);
                                    }
                                }
                            }
                            // A null param means the parameter was turned into a property;
                            // otherwise it is added unless it matches one of the proxy parameter
                            // names.
                            if (param != null) {
                                boolean addparam = true;
                                for (String p : PROXY_PARAMS) {
                                    if (param.equals(p) || param.startsWith(p + "=")) {
                                        addparam = false;
                                        break;
                                    }
                                }
                                if (addparam) {
                                    arguments.add(param);
                                }
                            }
                        }
                    }
                    // The raw Cookie header is appended as one last argument, Cookie=<header>;
                    // generateJnlpContent escapes &, < and > in every argument.
                    String cookieHeader = proxyrequest.getHeader("Cookie");
                    if (cookieHeader != null) {
                        arguments.add("Cookie=" + cookieHeader);
                    }
                    application.setArguments(arguments);
                }
                // The codebase is the request URL up to and including its last slash, so a URL
                // ending in /jnlp/designer.jnlp gives one ending in /jnlp/, against which relative
                // hrefs such as ../core/ resolve.
                String codebase = proxyrequest.getRequestURL().toString();
                lastSlashPos = codebase.lastIndexOf('/');
                if (lastSlashPos != -1) {
                    codebase = codebase.substring(0, lastSlashPos + 1);
                }
                jnlp.setCodebase(codebase);
                // Three icon entries make generateJnlpContent emit one information block per OS,
                // each with title, vendor and icon; later requests overwrite the same keys, so the
                // count stays at three.
                jnlp.setIcon("Linux", "../client/favicon.ico");
                jnlp.setIcon("Windows", "../client/favicon.ico");
                jnlp.setIcon("Mac", "../client/favicon.icns");
                // Properties from the query come first, followed by jnlp.codebase.
                // generateJnlpContent sets the descriptor's properties to null after rendering, so
                // they must be set again before each generation.
                List<Property> properties = new ArrayList<Property>();
                properties.addAll(propertyParams);
                properties.add(new Property("jnlp.codebase", codebase));
                jnlp.setProperties(properties);
                // By the servlet contract getSession() creates a session when none exists, so
                // sessionData is normally ";jsessionid=<id>", which extension resources append to
                // their href.
                HttpSession session = proxyrequest.getSession();

                String sessionData = "";
                if (session != null) {
                    sessionData = ";jsessionid=" + session.getId();
                }

                String content = jnlp.generateJnlpContent(sessionData);

                if (content != null) {
                    // The bytes are UTF-8, matching the encoding declared in the XML prolog, and
                    // Content-Length uses their count.
                    byte[] data = content.getBytes("UTF-8");
                    // The bundled zip is tried first. It returns false before setting any header
                    // when no template zip exists, so the plain JNLP can still be sent with a
                    // clean response.
                    if (appified) {
                        boolean isSent = sendJnlpFileAppified(response, filename, data);
                        if (!isSent) {
                            // second chance without appified renamming. Just return jnlp with .app
                            response.setContentType("application/x-java-jnlp-file");
                            response.setContentLength(data.length);
                            response.setStatus(HttpServletResponse.SC_OK);

                            response.getOutputStream().write(data);
                        }
                    } else {
                        response.setContentType("application/x-java-jnlp-file");
                        response.setContentLength(data.length);
                        response.setStatus(HttpServletResponse.SC_OK);

                        response.getOutputStream().write(data);
                    }
                }
            } else {
                // String.valueOf inside sendNotFoundError renders a null URI as "null".
                sendNotFoundError(response, pathInfo);
            }
        } finally {
            // Runs after every path that entered the try block, including exceptions, so the next
            // request on this thread does not see this user.
            WebUserInfoFactory.destroyWebUserInfo();
        }
    }

    /**
     * For mac, generate a zip with the jnlp file inside named as the application name.
     *
     * @param response the servletResponse
     * @param jnlpName name of the jnlp
     * @param data of the jnlp
     * @return true if done
     */
    private boolean sendJnlpFileAppified(HttpServletResponse response, String jnlpName, byte[] data) throws IOException {
        // The template is a class-path resource next to this class; for example jnlpName
        // "designer" looks for designer.app.zip and writes the entry designer.jnlp.
        String appZipName = jnlpName + ".app.zip";
        String jnlpName2 = jnlpName + ".jnlp";
        URL appZip = getClass().getResource(appZipName);
        if (appZip == null) {
            return false;
        }
        String headerValue = "inline; filename=\"" + appZipName + "\"";
        response.setContentType("application/zip");
        response.setHeader("Content-disposition", headerValue);

        // The template is copied entry by entry into the response, with the JNLP entry replaced by
        // the generated data.
        ZipInputStream zis = new ZipInputStream(appZip.openStream());
        ZipOutputStream zout = new ZipOutputStream(response.getOutputStream());
        ZipEntry zipEntry;
        String codeSignatureZipEntry = null;
        boolean jnlpFileFound = false;
        while ((zipEntry = zis.getNextEntry()) != null) {
            if (zipEntry.isDirectory()) {
                // The first directory ending in .app/ sets where the JNLP belongs:
                // <bundle>.app/Contents/_CodeSignature/<name>.jnlp. Directory entries are copied
                // with no data.
                if (zipEntry.getName().endsWith(".app/") && codeSignatureZipEntry == null) {
                    codeSignatureZipEntry = zipEntry.getName() + "Contents/_CodeSignature/";
                }
                zout.putNextEntry(zipEntry);
                zout.closeEntry();
                continue;
            }

            // Before any .app/ directory has been seen, any entry whose name ends with the JNLP
            // name is replaced; after that, only the exact path under _CodeSignature, compared
            // case-insensitively, is replaced. A replaced entry keeps the template's extra field
            // and takes the new size.
            if ((codeSignatureZipEntry == null && zipEntry.getName().endsWith(jnlpName2))
                || zipEntry.getName().equalsIgnoreCase(codeSignatureZipEntry + jnlpName2)) {
                jnlpFileFound = true;
                ZipEntry entry = new ZipEntry(zipEntry.getName());
                entry.setExtra(zipEntry.getExtra());
                entry.setSize(data.length);
                zout.putNextEntry(entry);
                zout.write(data);
            } else {
                // Resetting the compressed size lets ZipOutputStream compute it while
                // recompressing; a copied header value that differs from the new result would
                // otherwise raise a ZipException.
                zipEntry.setCompressedSize(-1);
                zout.putNextEntry(zipEntry);
                int length;
                byte[] buffer = new byte[4096];
                while ((length = zis.read(buffer)) != -1) {
                    zout.write(buffer, 0, length);
                }
            }
            zout.closeEntry();
        }
        // If a bundle directory exists but no entry matched, the JNLP is added at the computed
        // _CodeSignature path. With no bundle directory and no match, the zip carries no JNLP
        // file.
        if (!jnlpFileFound && codeSignatureZipEntry != null) {
            // add jnlp 
            ZipEntry entry = new ZipEntry(codeSignatureZipEntry + jnlpName2);
            entry.setSize(data.length);
            zout.putNextEntry(entry);
            zout.write(data);
            zout.closeEntry();
        }
        // finish writes the zip's central directory but leaves the servlet output stream open for
        // the container to close.
        zout.flush();
        zout.finish();
        zis.close();
        return true;
    }

    /**
     * Gathers all library jars that should be offered to the jnlp client.
     *
     * @return A {@link HashMap} with relative directories as keys. The values are the corresponding {@link File} objects associated with the
     *         relative directory.
     */
    private HashMap<String, File> getLibJarProperty() {
        // Without a base directory the prefix is empty, so "lib" and "WEB-INF/lib" below resolve
        // against the working directory.
        ResourceFile basedir = BaseLocator.getBaseDirectory();
        String baseDirectory;
        if (basedir != null) {
            baseDirectory = basedir.getAbsolutePath() + File.separatorChar;
        } else {
            baseDirectory = "";
        }
        String libDirectory = "";
        // lib under the base directory is tried first, then the servlet context's real path for
        // lib. If neither is a directory, libDirectory stays empty and the scan is skipped.
        File libFile = new File(baseDirectory + 'l' + 'i' + 'b');
        if (!libFile.isDirectory()) {
            String libPath = getServletContext().getRealPath("l" + "i" + "b");
            if (libPath != null) {
                libFile = new File(libPath);
            }
        }
        if (libFile.isDirectory()) {
            libDirectory = libFile.getAbsolutePath();
        }

        HashMap<String, File> jarList = new HashMap<String, File>();

        if (libDirectory.length() > 0) {
            // Only file: URLs under libDirectory are kept. For example, with lib at /opt/x/lib,
            // the jar /opt/x/lib/sub/a.jar yields the key ../lib/sub/a.jar, using forward slashes
            // on every OS.
            for (URL url : BaseUtils.getLibDirectoryJars(libDirectory)) {
                if ("file".equalsIgnoreCase(url.getProtocol())) {
                    File f = IOFunctions.getFile(url);
                    String p = f.getPath();
                    if (p.startsWith(libDirectory)) {
                        p = p.substring(libDirectory.length());
                        if (p.startsWith(File.separator)) {
                            p = p.substring(1);
                        }
                        jarList.put("../lib/" + p.replace(File.separatorChar, '/'), f);
                    }
                }
            }
        }

        // Adds the jars of the WEB-INF/lib dir, except those already referenced by the
        // Class-Path of the ClearReports.jar located in this directory.
        String webInfDirectory = "";
        // WEB-INF/lib is located the same way, first under the base directory and then through the
        // servlet context.
        File webInfFile = new File(baseDirectory + 'W' + 'E' + 'B' + '-' + 'I' + 'N' + 'F' + '/' + 'l' + 'i' + 'b');
        if (!webInfFile.isDirectory()) {
            String libPath = getServletContext().getRealPath("WEB-INF/lib");
            if (libPath != null) {
                webInfFile = new File(libPath);
            }
        }
        if (webInfFile.isDirectory()) {
            webInfDirectory = webInfFile.getAbsolutePath();
        }

        // WEB-INF/lib jars are only added when that directory holds a ClearReports.jar whose
        // manifest has a Class-Path; otherwise engineJars stays null and none are listed.
        if (webInfDirectory.length() > 0) {
            Set<String> engineJars = null;
            File clearReportsJar = new File(webInfFile, "ClearReports.jar");
            if (clearReportsJar.isFile()) {
                try {
                    JarFile jarFile = new JarFile(clearReportsJar);
                    Manifest manifest = jarFile.getManifest();
                    Attributes attributes = manifest.getMainAttributes();
                    if (attributes != null) {
                        String value = attributes.getValue(Attributes.Name.CLASS_PATH);
                        if (value != null) {
                            // Joins line breaks that are followed by whitespace, so a wrapped name
                            // is not split in two.
                            value = value.replaceAll("\\r*\\n\\s+", ""); // Remove multiline <cr><lf><space><space>
                            engineJars = new HashSet<String>();
                            // Each space-separated entry is reduced to its last path segment and
                            // lower-cased, so lib/Foo.jar becomes foo.jar. An entry ending in /
                            // keeps its full text, and "." is dropped.
                            for (String s : value.split(" ")) {
                                if (s.length() == 0) {
                                    continue;
                                }
                                int pos = s.lastIndexOf('/');
                                if (pos >= 0 && pos < s.length() - 1) {
                                    s = s.substring(pos + 1);
                                }
                                if (!s.equals(".")) {
                                    engineJars.add(s.toLowerCase());
                                }
                            }
                        }
                    }
                    jarFile.close();
                } catch (IOException ex) {
                    // Only logged: if the jar cannot be opened, engineJars stays null and no
                    // WEB-INF/lib jars are listed.
                    BaseUtils.error(ex);
                }
            }
            if (engineJars != null) {
                for (URL url : BaseUtils.getLibDirectoryJars(webInfDirectory)) {
                    if ("file".equalsIgnoreCase(url.getProtocol())) {
                        File f = IOFunctions.getFile(url);
                        String p = f.getPath();
                        if (p.startsWith(webInfDirectory)) {
                            p = p.substring(webInfDirectory.length());
                            if (p.startsWith(File.separator)) {
                                p = p.substring(1);
                            }
                            // The match uses the lower-cased path relative to WEB-INF/lib, so a
                            // jar in a subdirectory is compared as sub/a.jar, not as a.jar. These
                            // keys share the ../lib/ prefix, so a duplicate key replaces the file
                            // found in lib.
                            if (engineJars.contains(p.toLowerCase())) {
                                continue; // skip jars that are contained in the Class-Path of ClearReports.jar
                            }
                            jarList.put("../lib/" + p.replace(File.separatorChar, '/'), f);
                        }
                    }
                }
            }
        }
        return jarList;
    }

    /**
     * Generates a mapping of package names to the library jar that contains them.
     *
     * @return Properties with package names as keys and the relative jar paths as values
     */
    private Properties createLibPackageList() {
        // Each non-directory entry outside META-INF maps its package to the jar key; for example
        // com/x/A.class gives com.x, and a root-level file gives the empty key. A package found in
        // several jars keeps whichever jar HashMap iteration visits last.
        HashMap<String, File> fileList = getLibJarProperty();

        Properties result = new Properties();
        for (Map.Entry<String, File> entry : fileList.entrySet()) {
            String key = entry.getKey();
            // Keys not ending in .jar are skipped, as is any name ending in odbc.jar or jna.jar,
            // which also matches names such as myodbc.jar.
            if (key.endsWith(".jar") && !key.endsWith("odbc.jar") && !key.endsWith("jna.jar")) { // ODBC and JNA are skipped
                try {
                    ZipFile zip = new ZipFile(entry.getValue());
                    Enumeration<? extends ZipEntry> eEntries = zip.entries();
                    while (eEntries.hasMoreElements()) {
                        ZipEntry zipentry = eEntries.nextElement();
                        String name = zipentry.getName();
                        if (!name.startsWith("META-INF/") && !zipentry.isDirectory()) {
                            String value;
                            int pos = name.lastIndexOf('/');
                            if (pos >= 0) {
                                value = name.substring(0, pos);
                            } else {
                                value = "";
                            }
                            value = value.replace('/', '.');
                            result.setProperty(value, key);
                        }
                    }
                    zip.close();
                } catch (IOException ex) {
                    // An unreadable jar is only warned about; the other jars still contribute
                    // packages.
                    if (BaseUtils.isWarning()) {
                        BaseUtils.warning(ex);
                    }
                }
            }
        }
        return result;
    }

    private static boolean isAuthenticationActivated() {
        // Boolean.parseBoolean enables authentication only for "true" in any letter case; a null
        // or any other value leaves it off.
        String value = ConfigurationManager.getInstance().getCurrent().get(ConfigKey.SYSTEMPERMISSION_ENABLED.getKey());
        return Boolean.parseBoolean(value);
    }

    private static void sendNotFoundError(HttpServletResponse resp, String message)
            throws IOException {
        // Escapes the markup characters so the URI is shown as text in the HTML page.
        String text = String.valueOf(message).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        byte[] data = ("<h1>404 NOT FOUND " + text + "</h1>").getBytes();
        resp.setContentType("text/html");
        resp.setContentLength(data.length);
        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        resp.getOutputStream().write(data);
    }
}
