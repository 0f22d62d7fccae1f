/*
 * Resolves the GWT RPC serialization policy for a request by mapping the module base URL onto the
 * resource path of the module found for that request. The policy file is then read through the
 * context class loader. If no policy is found, RemoteServiceServlet's own lookup is used.
 */
package com.inet.gwt.common.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.SerializationPolicyLoader;
import com.inet.report.SkipDotNetCapitalizing;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

@SkipDotNetCapitalizing
public abstract class GWTServiceServlet extends RemoteServiceServlet {

    private ModuleLoader moduleLoader;

    /**
     * 
     * @param moduleLoader for loading modules information
     */
    public GWTServiceServlet(ModuleLoader moduleLoader) {
        super();
        this.moduleLoader = moduleLoader;
    }

    @Override
    protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest request, String moduleBaseURL, String strongName) {
        SerializationPolicy serializationPolicy = loadSerializationPolicy(this, request, moduleBaseURL, strongName);
        // A null result, whether from a missing module, a missing file or a parse error, falls
        // back to the inherited lookup.
        if (serializationPolicy == null) {
            //use original logic
            return super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
        }
        return serializationPolicy;
    }

    /**
     * Returns null when the module path lies outside the context path, when no module matches the
     * request, or when the policy file is missing or cannot be read or parsed.
     */
    SerializationPolicy loadSerializationPolicy(HttpServlet servlet, HttpServletRequest request, String moduleBaseURL, String strongName) {
        SerializationPolicy serializationPolicy = null;

        // The request can tell you the path of the web app relative to the
        // container root.
        String contextPath = request.getContextPath();

        String modulePath = null;
        if (moduleBaseURL != null) {
            try {
                // Only the path part of the URL is used; a malformed URL is logged and leaves
                // modulePath null.
                modulePath = new URL(moduleBaseURL).getPath();
            } catch (MalformedURLException ex) {
                // log the information, we will default
                servlet.log("Malformed moduleBaseURL: " + moduleBaseURL, ex);
            }
        }

        // The module path must begin with the servlet's context path; otherwise the mismatch is
        // only logged and null is returned.
        if (modulePath == null || !modulePath.startsWith(contextPath)) {
            String message = "ERROR: The module path requested, " + modulePath
                    + ", is not in the same web application as this servlet, " + contextPath
                    + ".  Your module may not be properly configured or your client and server code maybe out of date.";
            servlet.log(message);
        } else {
            // Strip off the context path from the module base URL. It should be a
            // strict prefix.
            String filterPath = modulePath.substring(contextPath.length());
            // Without a module there is no package to look in, so null is returned at once.
            IModule module = moduleLoader.findModule(request);
            if (module == null) {
                return null;
            }
            // replaceFirst treats the servlet path and the module context as regular expressions.
            // Example: module path "/app/rpc/mod/" with context path "/app" gives "/rpc/mod/";
            // removing servlet path "/rpc" and context "/mod" leaves "/".
            String path = filterPath.replaceFirst(request.getServletPath(), "");
            path = path.replaceFirst(module.getContext(), "");
            // Example: package "com.example.mod" becomes "com/example/mod", which gives
            // "com/example/mod/" combined with "/".
            String packge = module.getPackageName().replaceAll("\\.", "/");
            String serializationPolicyPath = packge + path;

            // Open the RPC resource file read its contents.
            String serializationPolicyFilePath = SerializationPolicyLoader.getSerializationPolicyFileName(serializationPolicyPath + strongName);
            // Looked up on the thread's context class loader, so the file must be on that loader's
            // classpath.
            InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(serializationPolicyFilePath);

            try {
                if (is != null) {
                    try {
                        // A null list is passed for classes that cannot be loaded, so none of them
                        // are collected.
                        serializationPolicy = SerializationPolicyLoader.loadFromStream(is, null);
                    } catch (ParseException e) {
                        servlet.log("ERROR: Failed to parse th e policy file '" + serializationPolicyFilePath + "'", e);
                    } catch (IOException e) {
                        servlet.log("ERROR: Could not read the policy file '" + serializationPolicyFilePath + "'", e);
                    }
                } else {
                    String message = "ERROR: The serialization policy file '" + serializationPolicyFilePath
                            + "' was not found; did you forget to include it in this deployment?";
                    servlet.log(message);
                }
            } finally {
                // The stream is closed in all cases, and an error while closing is ignored.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // Ignore this error
                    }
                }
            }
        }
        return serializationPolicy;
    }

    /**
     * @return the RPC context of this servlet
     */
    public abstract String getRpcContext();

}
