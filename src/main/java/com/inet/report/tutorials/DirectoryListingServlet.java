/*
 * Serves static files under a fixed folder of the web application, or a plain-text listing of a
 * folder's entries, one per line, when the request names the folder itself (only its root unless
 * recursive is set). The request path is appended to the folder, and the result must pass the file
 * filter before it is sent as a file. The location is resolved through BaseLocator's base
 * directory, falling back to the servlet context's real path when that is null. Any path that
 * cannot be resolved, any rejected path and any IOException end in the "file not exist" response.
 */
package com.inet.report.tutorials;

import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.ResourceFile;
import com.inet.report.BaseUtils;
import com.inet.report.i18n.Msg;
import com.inet.report.util.BaseLocator;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.shared.servlet.ServletUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet for returning static files of a specified folder within a web application, users can also get a list
 * of files within the folder by requesting the folder itself (or any sub folder if recursive).
 */
public class DirectoryListingServlet extends HttpServlet {
    /**
     * Prefix joined directly to the request path info, so it must not end with '/' or the joined
     * path would contain "//".
     */
    private final String folder;
    private final boolean recursive;
    /**
     * Applied both when serving a single file and when choosing which entries appear in a listing.
     */
    private final FileFilter fileFilter;

    /**
     * @param folder       a folder below the context root of a web applications, should start with '/', must not end with
     *                     '/'
     * @param recursive    <code>true</code> if files will be search recursively
     * @param fileFilter   only file that accepted by this filter can be requested and be listed in the output
     */
    public DirectoryListingServlet(String folder, boolean recursive, FileFilter fileFilter) {
        this.folder = folder;
        this.recursive = recursive;
        this.fileFilter = fileFilter;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {
        // Sets the message locale from the request before anything can fail, so an error page uses
        // the caller's language.
        Msg.setThreadLocale(request);
        request = ProxyHttpServletRequest.wrapRequestIfNeeded(request);
        String sPath = request.getPathInfo();

        // A null path info or any ".." segment skips straight to the "file not exist" response.
        if (sPath != null && !containsParentSegment(sPath)) {
            try {
                // For example, folder "/samples" and path info "/a.rpt" give "/samples/a.rpt";
                // path info "/" gives "/samples/", the only form that reaches the listing branch
                // when recursive is false.
                sPath = folder + sPath;
                if (fileFilter.accept(new File(sPath))) {
                    ResourceFile resource = BaseLocator.getBaseDirectory();
                    if (resource != null) {
                        resource = resource.createChild(sPath);
                    } else {
                        // getRealPath returns null when the container cannot map the path to the
                        // file system, e.g. for an unpacked WAR, which leaves the resource null.
                        String realPath = getServletContext().getRealPath(sPath);
                        if (realPath != null) {
                            resource = new FileResourceFile(realPath);
                        } else {
                            resource = null;
                        }
                    }
                    if (resource != null) {
                        ServletUtils.sendStaticContent(resource.getURL(), request, response);
                        return;
                    }
                }
                // Also reached when the filter rejected the path or no resource was found, so a
                // folder path is first tried as a file and then listed.
                if (sPath.equals(folder + "/") || recursive) {
                    ResourceFile directory = BaseLocator.getBaseDirectory();
                    if (directory != null) {
                        directory = directory.createChild(sPath);
                    } else {
                        String realPath = getServletContext().getRealPath(sPath);
                        if (realPath != null) {
                            directory = new FileResourceFile(realPath);
                        } else {
                            directory = null;
                        }
                    }
                    // A missing or non-directory target falls through to the "file not exist"
                    // response.
                    if (directory != null && directory.isDirectory()) {
                        ArrayList<String> files = getFiles(directory, directory);
                        // convert to string
                        StringBuilder builder = new StringBuilder();
                        for (String file : files) {
                            if (builder.length() > 0) {
                                builder.append("\n");
                            }
                            builder.append(file);
                        }
                        response.setContentType("text/plain");
                        // The builder gives no trailing newline; an empty folder yields a body of
                        // length zero.
                        byte[] data = builder.toString().getBytes();
                        response.setContentLength(data.length);
                        response.getOutputStream().write(data);
                        return;
                    }
                }
            } catch (IOException e) {
                // The exception is swallowed (only logged in debug mode) so the client still
                // receives the "file not exist" response below.
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug(e);
                }
            }
        }

        ServletUtils.sendFileNotExist(request, response);
    }

    private static boolean containsParentSegment(String path) {
        // Splits on both '/' and '\\', so "a\\..\\b" is caught as well as "a/../b".
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists only the direct children of file; subfolders are not descended into, so a recursive
     * client must request each listed subfolder to see its content.
     */
    private ArrayList<String> getFiles(ResourceFile file, ResourceFile base) {
        ArrayList<String> files = new ArrayList<String>();
        String baseURI = new File(base.getAbsolutePath()).toURI().toString();
        ResourceFile[] list = file.listFiles();
        if (list != null) {
            for (ResourceFile resourceFile : list) {
                File f = new File(resourceFile.getAbsolutePath());
                // Directories are listed regardless of the filter when recursive is set, so they
                // can be requested next.
                if (fileFilter.accept(f) || (recursive && resourceFile.isDirectory())) {
                    // Makes the name relative by removing the base URI text: base
                    // "file:/app/samples/" and child "file:/app/samples/a.rpt" give "a.rpt".
                    String name = f.toURI().toString().replace(baseURI, "");
                    if (name.startsWith("/")) {
                        name = name.substring(1);
                    }
                    files.add(name);
                }
            }
        }
        return files;
    }
}
