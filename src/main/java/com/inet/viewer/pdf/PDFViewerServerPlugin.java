/*
 * Registers the PDF viewer's web resources and servlets with the plugin manager. registerExtension
 * bundles pdf.js modules, client scripts, translations and stylesheets into named combined files
 * under the "remotegui" module. PDFViewerServlet lists four of these names for its page:
 * pdfviewer.worker.mjs, pdfviewer.dep.mjs, pdfviewer.viewer.mjs and pdfviewer.app.js. Registration
 * then branches on other plugins: reporting installs a renderer that also serves requests, its
 * absence installs a standalone viewer servlet, drive adds a context menu with script and sprites,
 * and theme adds LESS and CSS resources. The init, reset and restart hooks are empty, so all setup
 * happens here.
 */
package com.inet.viewer.pdf;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.http.PluginServlet;
import com.inet.logging.LogManager;
import com.inet.permissions.Permission;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension;
import com.inet.theme.server.ThemeResource;
import com.inet.viewer.pdf.api.PDFViewerScriptResource;
import com.inet.viewer.pdf.drive.PDFViewerContextMenuExtension;
import com.inet.viewer.pdf.renderer.PDFViewerRendererFactory;
import com.inet.viewer.pdf.renderer.PDFViewerRequestHandler;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plugin Instance.
 *
 */
@PluginInfo(id = "pdfviewer",
    version = "26.4.321",
    group = "system;reporting;integration",
    dependencies = "remotegui",
    optionalDependencies = "reporting;help;drive;theme",
    packages = "com.inet.viewer.pdf.api",
    external = "",
    internal = "pdfjs-dist.jar",
    initAfter = "",
    icon = "",
    flags = "")
public class PDFViewerServerPlugin implements ServerPlugin
{

    /**
     * Messages from the property file
     */
    public static final I18nMessages MSG  = new I18nMessages( "com.inet.viewer.pdf.structure.i18n.ConfigStructure",
                                                              PDFViewerServerPlugin.class );

    /**
     * Client-side translations; registerExtension attaches them to the combined pdfviewer.app.js
     * file so the browser code receives them with the scripts.
     */
    public static final I18nMessages CLIENT_MSG = new I18nMessages( "com.inet.viewer.pdf.client.i18n.PDFViewer",
                                                              PDFViewerServerPlugin.class );

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer hpc )
    {
        // The anonymous subclass adds no members and only instantiates HelpProviderImpl inline;
        // the provider is filed under "reporting".
        hpc.add( new HelpProviderImpl( "javaviewer", 4186, new Permission[] { null } )
        {
        }, "reporting" );
    }

    /**
     * Each resource is registered as a CombinedFileDescription keyed by module and file name. The
     * pdfjs-dist version string appears in every webjar path below and is also passed to
     * WasmServlet, so all of these must change together when the bundled library changes.
     */
    @Override
    public void registerExtension( final ServerPluginManager spm )
    {
        // Serves as the anchor class for every resource lookup, including the lookups made inside
        // the anonymous Executable classes below.
        Class<?> curClass = getClass();

        final FileCombiner.CombinedFile depPdfJs;
        depPdfJs = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
        // The pdf.js core module is added before the Angular module, which makes up the combined
        // pdfviewer.dep.mjs.
        depPdfJs.add( curClass, "/META-INF/resources/webjars/pdfjs-dist/5.4.624/build/pdf.min.mjs" );
        depPdfJs.add( curClass, "/com/inet/viewer/pdf/client/pdfviewer.angular.mjs" );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription("remotegui", "pdfviewer.dep.mjs", depPdfJs));

        // Combined Worker
        final FileCombiner.CombinedFile workerPdfJs;
        // The pdf.js worker is kept in a file of its own, pdfviewer.worker.mjs, rather than being
        // merged into the dep bundle.
        workerPdfJs = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
        workerPdfJs.add( curClass, "/META-INF/resources/webjars/pdfjs-dist/5.4.624/build/pdf.worker.mjs" );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription("remotegui", "pdfviewer.worker.mjs", workerPdfJs));

        // Combined Viewer
        final FileCombiner.CombinedFile viewerPdfJs;
        viewerPdfJs = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
        viewerPdfJs.add(curClass, "/META-INF/resources/webjars/pdfjs-dist/5.4.624/web/pdf_viewer.mjs");
        spm.register( CombinedFileDescription.class, new CombinedFileDescription("remotegui", "pdfviewer.viewer.mjs", viewerPdfJs));

        // Serve wasm from /META-INF/resources
        spm.register(PluginServlet.class, new WasmServlet("5.4.624"));

        // Combined tile
        final FileCombiner.CombinedFile js = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );

        // The four viewer scripts are added in this fixed order: model, factory, renderer and
        // Angular glue.
        js.add( curClass, "/com/inet/viewer/pdf/client/js/pdfviewer.model.js" );
        js.add( curClass, "/com/inet/viewer/pdf/client/js/pdfviewer.factory.js" );
        js.add( curClass, "/com/inet/viewer/pdf/client/js/pdfviewer.renderer.js" );
        js.add( curClass, "/com/inet/viewer/pdf/client/js/pdfviewer.angular.js" );

        // create CombinedFile with all needed js files (viewer client)
        FileCombiner.CombinedFile combinedfile = js;

        // add translation messages
        combinedfile.addMessages( CLIENT_MSG );

        // Nothing is fetched when this is registered. Each getDataStream call builds a new
        // FileCombiner from the PDFViewerScriptResource extensions that spm holds at that moment.
        // It returns null when no combined file results or when reading it throws, in which case
        // the IOException is logged.
        combinedfile.addRuntimeData( new FileCombiner.RuntimeData()
        {

            @Override
            public InputStream getDataStream()
            {
                FileCombiner combined = new FileCombiner( "pdfviewer.app.js", spm.get( PDFViewerScriptResource.class ) );
                FileCombiner.CombinedFile combinedextension = combined.getCombinedFile( "pdfviewer.app.js" );
                if( combinedextension != null )
                {
                    try
                    {
                        return combinedextension.getStream();
                    }
                    catch( IOException e )
                    {
                        LogManager.getApplicationLogger().error( e );
                    }
                }
                return null;
            }
        } );

        // Without the theme plugin, the default CSS registered below is the only styling. With
        // reporting loaded, a second description under this same name pdfviewer.app.js is
        // registered, carrying pdfviewer.reporting.js.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription("remotegui", "pdfviewer.app.js", combinedfile));

        // The viewer LESS file and the pdf.js viewer CSS become theme resources only when the
        // theme plugin is loaded.
        if( spm.isPluginLoaded( "theme" ) )
        {
            spm.register( ThemeResource.class, new ThemeResource( 100, "remotegui",
                                                                    curClass.getResource( "/com/inet/viewer/pdf/client/pdfviewer.angular.less" ) ) );
            // needed css for the viewer
            spm.register( ThemeResource.class, new ThemeResource( 100, "remotegui",
                    curClass.getResource( "/META-INF/resources/webjars/pdfjs-dist/5.4.624/web/pdf_viewer.css" ) ) );
        }

        // add default theme (non less based)
        FileCombiner.CombinedFile cssfile = new FileCombiner.CombinedFile( "text/css" );
        // Registered whether or not the theme plugin is present, so with theme loaded both this
        // plain CSS and the theme resources exist.
        cssfile.add( curClass, "/com/inet/viewer/pdf/client/pdfviewer.angular.css" );
        // needed css for the viewer
        cssfile.add( curClass, "/META-INF/resources/webjars/pdfjs-dist/5.4.624/web/pdf_viewer.css" );
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 100, "defaulttheme.css", cssfile));

        CombinedFileDescription details;

        // tile details
        FileCombiner.CombinedFile detailshtml = new FileCombiner.CombinedFile( "text/html; charset=utf-8" );

        // Unlike the other resources, this path and the embedded script path have no leading
        // slash.
        detailshtml.add( curClass,  "client/pdfviewer.details.html" );
        details = new CombinedFileDescription("remotegui", 100, "pdfviewer.details.html", detailshtml);
        spm.register( CombinedFileDescription.class, details );

        // tile details
        FileCombiner.CombinedFile detailsjs = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );

        detailsjs.add( curClass,  "client/js/pdfviewer.embedded.js" );
        details = new CombinedFileDescription("remotegui", 100, "pdfviewer.embedded.js", detailsjs);
        spm.register( CombinedFileDescription.class, details );
        
        // A single PDFViewerRequestHandler instance is registered both inside the renderer factory
        // and as a servlet, so rendering and request handling share one object.
        spm.runIfPluginLoaded( "reporting", new Executable()
        {

            @Override
            public void execute()
            {
                // install the PDF renderer, needed to write PDFs
                PDFViewerRequestHandler pdfRendererImpl = new PDFViewerRequestHandler();
                spm.register( RendererFactory.class, new PDFViewerRendererFactory( pdfRendererImpl ));
                spm.register( PluginServlet.class, pdfRendererImpl);
                // create CombinedFile with additional js files (reporting)
                FileCombiner.CombinedFile combinedfile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
                combinedfile.add( curClass, "/com/inet/viewer/pdf/client/js/pdfviewer.reporting.js" );
                spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "pdfviewer.app.js", combinedfile));
            }
        });
        // When reporting is not loaded, the standalone PDFViewerServlet serves the viewer page at
        // /pdfviewer instead of the reporting handler.
        if( !spm.isPluginLoaded( "reporting" ) )
        {
            spm.register( PluginServlet.class, new PDFViewerServlet() );
        }

        spm.runIfPluginLoaded( "drive", new Executable()
        {
            @Override
            public void execute()
            {

                // Drive additions are only made when remotegui is loaded as well: the drive script
                // with its own translations, the context menu entry, and the sprite CSS.
                if( spm.isPluginLoaded( "remotegui" ))
                {
                    FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile( "application/javascript; charset=utf-8" );
                    combinedFile.add( curClass, "/com/inet/viewer/pdf/drive/js/drive.js" );
                    combinedFile.addMessages( new I18nMessages( "com.inet.viewer.pdf.drive.i18n.LanguageResources", curClass ) );
                    spm.register( CombinedFileDescription.class,
                                                  new CombinedFileDescription( "remotegui", "drive.js", combinedFile ) );

                    spm.register( ContextMenuExtension.class, new PDFViewerContextMenuExtension() );

                    FileCombiner.CombinedFile cssFile = new FileCombiner.CombinedFile( "text/css" );
                    cssFile.add( getClass(), "/com/inet/viewer/pdf/drive/css/sprites.css" );

                    // Adds another contribution to defaulttheme.css with the value 108, compared
                    // with 100 for the viewer's own stylesheet.
                    spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 108, "defaulttheme.css", cssFile ) );

                    // The sprites LESS file is nested here, so it is registered only when drive,
                    // remotegui and theme are all loaded.
                    spm.runIfPluginLoaded( "theme", new Executable()
                    {
                        @Override
                        public void execute()
                        {
                            spm.register( ThemeResource.class,
                                          new ThemeResource( "remotegui", getClass().getResource( "/com/inet/viewer/pdf/drive/css/sprites.less" ) ) );
                        }
                    } );
                }
            }
        });
    }

}
