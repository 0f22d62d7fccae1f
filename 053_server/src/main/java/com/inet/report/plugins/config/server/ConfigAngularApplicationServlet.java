/*
 * Serves the configuration web application at the path given to the constructor and registers the
 * handlers that answer its service calls. init adds twenty-one handler instances through
 * addServiceMethod, and the owning plugin calls it only after it has created and registered this
 * servlet. Every GET answers with the page template built from createModuleMetaData. That metadata
 * points at the bundled index.html and lists the two script bundles the plugin registers under the
 * same names.
 */
package com.inet.report.plugins.config.server;

import com.inet.annotations.InternalApi;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.report.plugins.config.server.handler.d;
import com.inet.report.plugins.config.server.handler.e;
import com.inet.report.plugins.config.server.handler.f;
import com.inet.report.plugins.config.server.handler.g;
import com.inet.report.plugins.config.server.handler.h;
import com.inet.report.plugins.config.server.handler.i;
import com.inet.report.plugins.config.server.handler.j;
import com.inet.report.plugins.config.server.handler.k;
import com.inet.report.plugins.config.server.handler.l;
import com.inet.report.plugins.config.server.handler.m;
import com.inet.report.plugins.config.server.handler.n;
import com.inet.report.plugins.config.server.handler.o;
import com.inet.report.plugins.config.server.handler.p;
import com.inet.report.plugins.config.server.handler.q;
import com.inet.report.plugins.config.server.handler.r;
import com.inet.report.plugins.config.server.handler.s;
import com.inet.report.plugins.config.server.handler.t;
import com.inet.report.plugins.config.server.handler.u;
import com.inet.report.plugins.config.server.handler.v;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

/**
 * AngularApplicationServlet implementation for the configuration module.
 */
@InternalApi
public class ConfigAngularApplicationServlet extends AngularApplicationServlet
{

    /**
     * @param path {@inheritDoc}
     */
    public ConfigAngularApplicationServlet( String path )
    {
        super( path );
    }

    /**
     * Registers all ConfigurationService handler.
     */
    public void init()
    {
        // Adds one instance of each handler class. Two of them are written with their full package
        // name because the simple names c and b are not imported in this file.
        addServiceMethod( new p() );
        addServiceMethod( new q() );
        addServiceMethod( new l() );
        addServiceMethod( new v() );
        addServiceMethod( new t() );
        addServiceMethod( new j() );
        addServiceMethod( new k() );
        addServiceMethod( new m() );
        addServiceMethod( new u() );
        addServiceMethod( new com.inet.report.plugins.config.server.handler.c() );
        addServiceMethod( new s() );
        addServiceMethod( new e() );
        addServiceMethod( new d() );
        addServiceMethod( new o() );
        addServiceMethod( new f() );
        addServiceMethod( new g() );
        addServiceMethod( new i() );
        addServiceMethod( new h() );
        addServiceMethod( new r() );
        addServiceMethod( new com.inet.report.plugins.config.server.handler.b() );
        addServiceMethod( new n() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleGet( HttpServletRequest req, HttpServletResponse resp, String reportID,
                              HashMap<String, String> restParams ) throws IOException
    {
        // The report ID and REST parameters are ignored, so every GET returns the same template.
        // Null is passed as the third argument, and fresh metadata is built on each call.
        AngularContentService.serveTemplate( req, resp, null, createModuleMetaData() );
    }

    @Override
    protected ModuleMetaData createModuleMetaData()
    {
        // The template is the index.html found on the classpath relative to this class;
        // getResource yields null if that resource is absent.
        ModuleMetaData meta = new ModuleMetaData( getPath(),
                                                  getClass().getResource( "/com/inet/report/plugins/config/client/index.html" ) );
        meta.setPWAEnabled( true );
        // These names match the combined files configApp.js and configAppExtras.js that
        // ConfigServerPlugin registers for remotegui, so renaming one side alone breaks the link.
        meta.addJsPath( "configApp.js" );
        meta.addJsPath( "configAppExtras.js" );
        return meta;
    }
}
