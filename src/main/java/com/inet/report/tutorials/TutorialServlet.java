package com.inet.report.tutorials;

import com.inet.http.PluginServlet;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Delivers the tutorial files (*.tut) of the folder "tutorials" of the web application and lists the folder.
 */
public class TutorialServlet extends DirectoryListingServlet implements PluginServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Create the servlet for the folder "/tutorials" without its sub folders.
     */
    public TutorialServlet() {
        super( "/tutorials", false, new FileFilter() {
            @Override
            public boolean accept( File pathname ) {
                return pathname.getName().toLowerCase().endsWith( ".tut" );
            }
        } );
    }

    @Nonnull
    @Override
    public String getPathSpec() {
        return "/tutorials";
    }

    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        super.service( request, response );
    }
}
