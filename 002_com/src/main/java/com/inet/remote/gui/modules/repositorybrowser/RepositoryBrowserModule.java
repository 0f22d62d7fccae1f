/*
 * Provides the repository browser Echo module. getContent builds a fresh state, bundle, content
 * pane and help grid, then puts a resizable split pane, holding a directory tree and a content
 * view that share one RepositoryBrowserState, into the application's content template.
 * checkRepository runs on every build and on every "module_refresh_requested" input. It shows at
 * most one error or information dialog, for the first failing check, and rebuilds the split pane
 * when the active repository appears, disappears or changes location. The order in getContent
 * matters: contentPane and grid must exist before initContent fills them, and splitPane must exist
 * before checkRepository may rebuild it.
 */
package com.inet.remote.gui.modules.repositorybrowser;

import com.inet.lib.util.IOFunctions;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.ModuleManager;
import com.inet.remote.gui.RemoteApplication;
import com.inet.remote.gui.StaticImageReference;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.echo2.PreventSelectionSplitPane;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.actions.GoToRootFolderAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.RefreshAction;
import com.inet.remote.gui.modules.repositorybrowser.directorytree.DirectoryTreePanel;
import com.inet.remote.gui.modules.repositorybrowser.view.BrowserContentPane;
import com.inet.remote.gui.template.ContentTemplate;
import com.inet.report.BaseUtils;
import com.inet.report.LicenseManager;
import com.inet.report.permissions.Permission;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;

import echopointng.DirectHtml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.ResourceImageReference;

/**
 * This module provides a repository view.
 *
 */
public class RepositoryBrowserModule implements IModule {

    /**
     * Created anew by each getContent; the dialogs from checkRepository attach to it.
     */
    private ContentPane contentPane;

    /**
     * Replaced on every getContent, so a new build starts with no folder, no resource and no
     * listeners.
     */
    private RepositoryBrowserState state = new RepositoryBrowserState();

    /**
     * Holds the help HTML shown in the template's help area.
     */
    private Grid grid;

    /**
     * Set by setLocale and overwritten in getContent with the active application's locale;
     * getDescription and getName need it to be set.
     */
    private MessageBundle resources;

    /**
     * The repository seen by the previous check; null before the first check and while none is
     * active.
     */
    private Repository currentRepository = null;
    /**
     * Created once per initContent; rebuildSplitPane only swaps its children.
     */
    private PreventSelectionSplitPane splitPane;

    @Override
    public String getDescription() {
        return resources.getMsg( "gui.label.description" );
    }

    @Override
    public String getIconUrl() {
        return "/com/inet/remote/gui/template/images/mod_repository_70.png";
    }

    @Override
    public String getBigIconUrl() {
        return "angular/lib/inet/img/repository_128.png";
    }

    @Override
    public String getName() {
        return resources.getMsg( "gui.label.moduletitle" );
    }

    @Override
    public String getPath() {
        return "/repositorybrowser";
    }

    @Override
    public boolean isInternal() {
        return false;
    }

    @Override
    public Permission getRequiredPermission() {
        return Permission.MODULE_REPOSITORYBROWSER;
    }

    @Override
    public ContentPane getContent( ModuleManager moduleManager ) {
        ApplicationInstance ai = ApplicationInstance.getActive();
        // A new state means panels from an earlier build no longer share events with the new ones.
        state = new RepositoryBrowserState();
        resources = new MessageBundle( ai == null ? Locale.getDefault() : ai.getLocale(), "com.inet.remote.gui.modules.repositorybrowser.LanguageResources" );
        contentPane = new ContentPane() {
            @Override
            public void processInput( String name, Object value ) {
                if( "module_refresh_requested".equals( name ) ) {
                    // The check runs first, so any rebuild of the panels happens before the
                    // root-folder and refresh actions run on the shared state.
                    checkRepository();
                    new GoToRootFolderAction( state ).actionPerformed( null );
                    new RefreshAction( state ).actionPerformed( null );
                } else {
                    super.processInput( name, value );
                }
            }
        };
        // The grid must exist before initContent adds the help HTML to it.
        grid = new Grid();
        initContent();
        checkRepository();
        // Without an active application null is returned, where ErrorModule returns an empty pane.
        if( ai == null ) {
            return null;
        } else {
            ContentTemplate ct = ((RemoteApplication)ai).getTemplateState().getContentTemplate();
            // Help is made visible, with the help grid as its content.
            ct.setHelpVisible( true );
            ct.setContent( contentPane );
            ct.setHelpContent( grid );
            ct.setModuleInfo( resources.getMsg( "gui.label.moduletitle" ),
                              resources.getMsg( "gui.label.moduletitle" ), this );
            return ct;
        }
    }

    private void checkRepository() {
        // When the access check redirects, nothing else runs: no dialog, no rebuild, and
        // currentRepository keeps its old value.
        if( ModuleManager.checkForRedirectToAccessDenied( this ) ) {
            return;
        }
        boolean depOk;
        // Throwable is caught because a missing library surfaces as NoClassDefFoundError, which is
        // an Error and not an Exception.
        try {
            DependencyChecker.checkDependencies();
            depOk = true;
        } catch( Throwable depError ) {
            // the installation is not correct
            BaseUtils.printStackTrace( depError );
            depOk = false;
        }
        
        // Read once, so the dialog choice and the change detection below see the same repository.
        Repository rep = RepositoryManager.getInstance().getActiveRepository();
        // The else-if chain shows at most one dialog, in priority order: plus license,
        // installation, expired trial, and finally a missing repository or root folder.
        if( !LicenseManager.getInstance().isPlusVersion() ) {
            new MessageDialog( resources.getMsg( "gui.label.error" ), resources.getMsg( "error.pluslicense" ), 2, contentPane );
        } else if( !depOk ) {
            new MessageDialog( resources.getMsg( "gui.label.error" ), resources.getMsg( "error.repositoryinstallation" ), 2, contentPane );
        } else if( LicenseManager.getInstance().isTrialExpired( (short)0 ) ) {
            // repository api license is expired -> show a dialog
            new MessageDialog( resources.getMsg( "gui.label.error" ), resources.getMsg( "error.licenseexpired" ), 2, contentPane );
        } else if( rep == null || rep.getRoot() == null || !rep.getRoot().exists() ) {
            // repository is null or root does not exist -> show a no repository configured dialog
            new MessageDialog( resources.getMsg( "gui.label.information" ), resources.getMsg( "error.norepository" ), 0, contentPane );
        }
        // A rebuild happens when the repository goes from none to some, from some to none, or
        // moves to another location; the same location keeps the existing panels and their
        // selection.
        if( (rep == null && currentRepository != null) //
                || (currentRepository == null && rep != null) //
                || (rep != null && currentRepository != null && !rep.getLocation().equals( currentRepository.getLocation() )) ) {
            rebuildSplitPane();
        }
        // Recorded even when a dialog was shown, so the next check compares against this
        // repository.
        currentRepository = rep;
    }

    private void initContent() {
        Class<RepositoryBrowserModule> clazz = RepositoryBrowserModule.class;
        Locale locale = ApplicationInstance.getActive().getLocale();
        String helpName = "RepositoryBrowser";
        // For a de_DE locale the lookup tries RepositoryBrowser_de_DE.html, then
        // RepositoryBrowser_de.html, then RepositoryBrowser.html, each relative to this class's
        // package; when no help file is found, the grid stays empty.
        InputStream helpIn = clazz.getResourceAsStream( helpName + "_" + locale.getLanguage() + "_" + locale.getCountry() + ".html" );
        if( helpIn == null ) {
            helpIn = clazz.getResourceAsStream( helpName + "_" + locale.getLanguage() + ".html" );
        }
        if( helpIn == null ) {
            helpIn = clazz.getResourceAsStream( helpName + ".html" );
        }
        if( helpIn != null ) {
            try {
                // The whole help file is read as one ASCII string before the stream is closed.
                String html = IOFunctions.readAsciiString( helpIn );
                helpIn.close();
                DirectHtml dh = new DirectHtml( html.replaceAll( "<a\\s+href=\"(http://.*?)>", "<a href=\"$1 target=\"_blank\">" ) );
                grid.add( dh );
                Component parent = grid.getParent();
                if( parent instanceof ContentPane ) {
                    ((ContentPane)parent).setVerticalScroll( new Extent( 0 ) );
                }
            } catch( FileNotFoundException e ) {
                e.printStackTrace();
            } catch( IOException e ) {
                e.printStackTrace();
            }
        }
        splitPane = new PreventSelectionSplitPane();

        splitPane.setOrientation( 3 );
        // The tree side starts 200 pixels wide and can be resized by dragging the 2 pixel
        // separator.
        splitPane.setSeparatorPosition( new Extent( 200, Extent.PX ) );
        splitPane.setStyleName( "repositorybrowser.splitpane" );
        splitPane.setResizable( true );
        splitPane.setSeparatorWidth( new Extent( 2 ) );
        contentPane.add( splitPane );
        // The first build of the tree and content panes; later rebuilds come only from
        // checkRepository.
        rebuildSplitPane();

    }

    private void rebuildSplitPane() {
        // Old panels are discarded, and new ones are built on the current state and resources.
        splitPane.removeAll();
        BrowserContentPane browserContentPane = new BrowserContentPane( state, resources );
        DirectoryTreePanel treePane = new DirectoryTreePanel( state, true, resources );
        splitPane.add( treePane );
        splitPane.add( browserContentPane );
        
        // The content view starts on the folder that the new tree has selected.
        browserContentPane.folderChanged( treePane.getSelectedFolder() );
    }

    /**
     * Gets the reference to a static resource in this module.
     *
     * @param resource The resource path.
     * @return The resource image reference.
     */
    public static ResourceImageReference getImageReference( String resource ) {
        // The name is appended to the module's image folder; for example "x.png" becomes
        // ".../images/repositorybrowser/x.png".
        return new StaticImageReference( "/com/inet/remote/gui/template/images/repositorybrowser/" + resource );
    }

    @Override
    public TYPE getType() {
        return TYPE.ECHO;
    }

    @Override
    public void setLocale( Locale locale ) {
        // A null locale falls back to the JVM default locale.
        resources = new MessageBundle( locale == null ? Locale.getDefault() : locale, "com.inet.remote.gui.modules.repositorybrowser.LanguageResources" );
    }
}
