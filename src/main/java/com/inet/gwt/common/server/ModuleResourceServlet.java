/*
 * Delivers the files of a module from the classpath for a request. serve finds the module through
 * the loader and takes the file path from the path info after its first segment, defaulting to the
 * module's entry file. Paths with a ".." segment are rejected, and the rest are looked up under
 * the module's package directory. HTML pages are rewritten by serveHtmlPage before sending, other
 * files are streamed only if their extension passes resourceFilter, and images and stylesheets not
 * found in the package fall back to serveResource at the classpath root. Failures, including
 * NullPointerException and IOException, give false instead of an exception.
 */
package com.inet.gwt.common.server;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.i18n.Msg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Implementation of a servlet to deliver resources
 */
public class ModuleResourceServlet extends HttpServlet {

    private final ModuleLoader loader;

    /**
     * Whitelist of extensions for files streamed from a module package; names are lowercased
     * first, so "LOGO.PNG" passes too.
     */
    private final FileFilter resourceFilter = new FileFilter() {

        private String[] extensions = new String[] {".html", ".js", ".rpc", ".css", ".gif", ".png", ".jpg", ".svg"};

        @Override
        public boolean accept(File f) {
            if (f != null) {
                String filename = f.getName().toLowerCase();
                for (String ext : extensions) {
                    if (filename.endsWith(ext)) {
                        return true;
                    }

                }
            }
            return false;
        }
    };

    /**
     * Create a new servlet with an implementation of a {@link ModuleLoader}
     * 
     * @param loader the implementation
     */
    public ModuleResourceServlet(ModuleLoader loader) {
        this.loader = loader;
    }

    /**
     * Delivers the requested resource of a module
     * 
     * @param req information about the request
     * @param resp the response to write that to
     * @return true, if we were able to provide a resource as response
     */
    public boolean serve(HttpServletRequest req, HttpServletResponse resp) {
        try {
            IModule module = loader.findModule(req);
            if (module == null) {
                return false;
            }
            String url = "";
            // For path info "/mod/css/app.css" the next slash is at index 4, so url becomes
            // "css/app.css"; for "/mod" there is none and url stays empty.
            int u2 = req.getPathInfo().indexOf('/', 1);
            if (u2 > -1) {
                url = req.getPathInfo().substring(u2 + 1);
            }
            if (url.isEmpty()) {
                url = module.getEntryFilename();
            }
            // Checked before any lookup, so no request path can step above the package directory.
            if (hasParentSegment(url)) {
                return false;
            }
            String classpath;
            URL resource;
            // Framework files skip the module package lookup and can only be served by the static
            // fallback below.
            if (url.startsWith("com/inet/gwt/")) {
                // a resource of the gwt framework itself
                resource = null;
                classpath = url;
            } else {
                // A package "a.b" with url "app.html" gives the classpath name "a/b/app.html".
                classpath = module.getPackageName().replaceAll("\\.", "/") + "/" + url;
                resource = Thread.currentThread().getContextClassLoader().getResource(classpath);
            }
            if (resource == null) {
                // This extension list differs from resourceFilter: ".js" or ".html" never use the
                // root-level fallback.
                if (isStaticResource(url)) {
                    return serveResource(url, resp);
                }
                return false;
            }

            // The MIME type is set before either branch, so HTML pages and streamed files both get
            // it.
            resp.setContentType(getServletContext().getMimeType(resource.getPath()));
            // serveHtmlPage either returns true or throws, so an HTML page never reaches the
            // extension filter.
            if (classpath.endsWith(".html") && serveHtmlPage(req, resp, resource)) {
                return true;
            }

            if (!resourceFilter.accept(new File(url))) {
                return false;
            }
            InputStream in = resource.openStream();
            IOFunctions.copyData(in, resp.getOutputStream());
            in.close();
            return true;
        } catch (NullPointerException e) {
            return false;
        } catch (IOException e) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(e);
            }
            return false;
        }
    }

    private static boolean hasParentSegment(String url) {
        // Backslashes count as separators and segments are trimmed, so "a\ .. /b" is flagged as
        // well.
        for (String part : url.replace('\\', '/').split("/")) {
            if ("..".equals(part.trim())) {
                return true;
            }
        }
        return false;
    }

    private boolean isStaticResource(String url) {
        return url.endsWith(".css") || url.endsWith(".bmp") || url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".gif") || url.endsWith(".png")
                || url.endsWith(".tif");
    }

    /**
     * Reads the whole page into memory as UTF-8 text before rewriting it.
     */
    private boolean serveHtmlPage(HttpServletRequest req, HttpServletResponse resp, URL resource) throws IOException, UnsupportedEncodingException {
        InputStream in = resource.openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOFunctions.copyData(in, out);
        String page = new String(out.toByteArray(), "UTF-8");
        String templatePath = null;
        // A String "template" attribute in the session overrides the default template path.
        HttpSession session = req.getSession();
        if (session != null) {
            Object attribute = session.getAttribute("template");
            if (attribute instanceof String) {
                templatePath = (String)attribute;
            }
        }

        String defaultTemplate = "com/inet/gwt/template/default/default";
        if (templatePath == null) {
            templatePath = defaultTemplate;
        } else {
            // The "template.package" prefix applies only to a template path taken from the
            // session, never to the default.
            String setPackage = System.getProperty("template.package");
            if (setPackage != null) {
                templatePath = setPackage + templatePath;
            }
        }
        // Group 1 is the whole href, group 2 the suffix after "default"; for
        // "x/default/default_dark.css" group 2 is "_dark.css".
        Matcher matcher = Pattern.compile("rel=\"stylesheet\" href=\"([^\"]*?/default/default(.*\\.css))\"").matcher(page);
        while (matcher.find()) {
            String cssPath = matcher.group(2);
            // The chosen template's variant wins, then the default template's; if neither exists
            // on the classpath the href is left as is.
            if (Thread.currentThread().getContextClassLoader().getResource(templatePath + cssPath) != null) {
                page = page.replaceAll(matcher.group(1), templatePath + cssPath);
            } else if (Thread.currentThread().getContextClassLoader().getResource(defaultTemplate + cssPath) != null) {
                page = page.replaceAll(matcher.group(1), defaultTemplate + cssPath);
            }
        }
        // Lets the page carry the request locale without knowing it when it is written.
        page = page.replace("%locale%", Msg.getThreadLocale().toString());
        String base = req.getRequestURL() == null ? "" : req.getRequestURL().toString();
        if (base.endsWith(".html")) {
            base = base.substring(0, base.lastIndexOf('/') + 1);
        } else if (!base.endsWith("/")) {
            base += '/';
        }
        // The base element makes relative links in the page resolve against the module directory
        // rather than the request path.
        page = page.replace("<head>", "<head>\n<base href=\"" + base + "\" />");
        // A missing parameter gives "false"; only "true" in any case gives "true".
        page = page.replace("%cr:embedded%", Boolean.valueOf(req.getParameter("embedded")).toString());
        IOFunctions.copyData(new ByteArrayInputStream(page.getBytes("UTF-8")), resp.getOutputStream());
        in.close();
        return true;
    }

    private boolean serveResource(String url, HttpServletResponse resp) throws IOException {
        // Looks the raw url up from the classpath root, not under the module package.
        URL resource = Thread.currentThread().getContextClassLoader().getResource(url);
        if (resource == null) {
            return false;
        }

        resp.setContentType(getServletContext().getMimeType(resource.getPath()));
        InputStream in = resource.openStream();
        IOFunctions.copyData(in, resp.getOutputStream());
        in.close();
        return true;
    }

}
