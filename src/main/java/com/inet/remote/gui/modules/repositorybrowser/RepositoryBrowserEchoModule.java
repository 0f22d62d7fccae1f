package com.inet.remote.gui.modules.repositorybrowser;

import com.inet.http.servlet.ClientLocale;
import com.inet.permissions.Permission;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.MainRemoteApplication;
import com.inet.remote.gui.ModuleManager;
import com.inet.remote.gui.StaticImageReference;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.echo2.PreventSelectionSplitPane;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.actions.GoToRootFolderAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.OpenFolderAction;
import com.inet.remote.gui.modules.repositorybrowser.directorytree.DirectoryTreePane;
import com.inet.remote.gui.modules.repositorybrowser.view.ResourceListView;
import com.inet.remote.gui.template.DefaultTemplate;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.RepositoryServerPlugin;

import java.net.URL;
import java.util.Locale;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.ResourceImageReference;

/**
 * The class holding the repository browser module and its main gui (directory tree, resource view). This
 * Module is internal.
 */
public class RepositoryBrowserEchoModule implements IModule
{

    private ContentPane contentPane;

    /**
     * The state of the selections in the trees for the model.
     */
    private RepositoryBrowserState state = new RepositoryBrowserState();

    private Repository repository = null;

    private PreventSelectionSplitPane splitPane;

    @Override
    public String getDescription()
    {
        return Msg.getInstance( ClientLocale.getThreadLocale(), "com.inet.remote.gui.modules.repositorybrowser.LanguageResources",
                                getClass().getClassLoader() ).getMsg( "gui.label.description" );
    }

    @Override
    public String getIconUrl()
    {
        return "/com/inet/remote/gui/template/images/mod_repository_70.png";
    }

    @Override
    public URL getBigIconUrl( int size )
    {
        if( size <= 32 )
        {
            return getClass().getResource( "/com/inet/remote/gui/angular/weblib/inet/img/repository_32.png" );
        }
        else if( size <= 48 )
        {
            return getClass().getResource( "/com/inet/remote/gui/angular/weblib/inet/img/repository_48.png" );
        }
        return getClass().getResource( "/com/inet/remote/gui/angular/weblib/inet/img/repository_128.png" );
    }

    @Override
    public String getName()
    {
        return Msg.getInstance( ClientLocale.getThreadLocale(), "com.inet.remote.gui.modules.repositorybrowser.LanguageResources",
                                getClass().getClassLoader() ).getMsg( "gui.label.moduletitle" );
    }

    @Override
    public String getPath()
    {
        return "/repositorybrowser.embedded";
    }

    @Override
    public boolean isInternal()
    {
        return true;
    }

    @Override
    public TYPE getType()
    {
        return IModule.TYPE.ECHO;
    }

    @Override
    public Permission getRequiredPermission()
    {
        return RepositoryServerPlugin.MODULE_REPOSITORYBROWSER;
    }

    @Override
    public String getColor()
    {
        return "#D8A720";
    }

    @Override
    public Object getContent( ModuleManager manager )
    {
        return buildContent( manager );
    }

    /**
     * A fresh state is created on each build, so any listeners from an earlier content tree are
     * dropped.
     */
    public ContentPane buildContent( ModuleManager loginModule )
    {
        ApplicationInstance app = ApplicationInstance.getActive();

        // The state of the selections in the trees for the model.
        state = new RepositoryBrowserState();

        // Falls back to the JVM default locale when there is no active Echo application.
        Msg msg = new Msg( app == null ? Locale.getDefault() : app.getLocale(),
                           "com.inet.remote.gui.modules.repositorybrowser.LanguageResources", getClass().getClassLoader() );

        contentPane = new ContentPane()
        {
            @Override
            public void processInput( String inputName, Object inputValue )
            {
                // A refresh re-checks the repository, then goes back to the root folder and
                // reopens it, so the view matches the repository that is currently active.
                if( "module_refresh_requested".equals( inputName ) )
                {
                    checkRepository( msg );
                    new GoToRootFolderAction( state ).actionPerformed( null );
                    new OpenFolderAction( state ).actionPerformed( null );
                }
                else
                {
                    super.processInput( inputName, inputValue );
                }
            }
        };

        // Creates the GUI for the tree views for the folders and files.
        createLayout( msg );

        // Checks the repository and rebuilds the panes if the repository has changed.
        checkRepository( msg );

        // Without an active application there is no template to insert into. The content pane is
        // still built, but null is returned.
        if( app == null )
        {
            return null;
        }
        DefaultTemplate defaultTemplate = ( (MainRemoteApplication)app ).getTemplateProvider().getCurrentTemplate();
        defaultTemplate.setLayout( true );
        defaultTemplate.insertContent( contentPane );

        defaultTemplate.setTitle( msg.getMsg( "gui.label.moduletitle" ), msg.getMsg( "gui.label.moduletitle" ), this );

        return defaultTemplate;
    }

    /**
     * Checks the repository. Will create a new GUI if the repository has changed. Will show a message dialog if the
     * license is not sufficient or the repository root folder does not exist.
     * 
     * @param msg {@link Msg} for language strings
     */
    private void checkRepository( final Msg msg )
    {
        // stop if a redirect to the access denied page is done
        if( ModuleManager.checkForRedirectToAccessDenied( this ) )
        {
            return;
        }
        // isInstalled always ends up true, so the installation-error branch is never taken.
        boolean isInstalled = false;
        try
        {
            isInstalled = true;
        }
        catch( Throwable th1 )
        {
            AngularApplicationServlet.LOGGER.error( th1 );
        }

        Repository repository = RepositoryManager.getInstance().getActiveRepository();

        // The dialogs are checked in priority order: an invalid license, then a non-Plus license,
        // then an installation problem, then a missing repository root. Only the first of these
        // that applies is shown.
        LicenseKeyInfo key = new LicenseKeyInfo( null );
        if( !key.isValid() )
        {
            new MessageDialog( msg.getMsg( "gui.label.error" ), key.getErrorMessage(), 2,
                               contentPane );
        }
        else if( !key.isPlus() )
        {
            new MessageDialog( msg.getMsg( "gui.label.error" ), msg.getMsg( "error.pluslicense" ),
                               2, contentPane );
        }
        else if( !isInstalled )
        {
            new MessageDialog( msg.getMsg( "gui.label.error" ), msg.getMsg( "error.repositoryinstallation" ),
                               2, contentPane );
        }
        else if( repository == null || repository.getRoot() == null || !repository.getRoot().exists() )
        {
            new MessageDialog( msg.getMsg( "gui.label.information" ), msg.getMsg( "error.norepository" ),
                               0, contentPane );
        }

        // The panes are rebuilt only when a repository appears, disappears, or changes location.
        // Comparing by location means a new instance at the same location counts as unchanged.
        boolean changed = ( repository == null && this.repository != null )
            || ( this.repository == null && repository != null )
            || ( repository != null && this.repository != null
                && !repository.getLocation().equals( this.repository.getLocation() ) );
        if( changed )
        {
            refreshPanes( msg );
        }
        // The repository is stored after the comparison, so the next check compares against this
        // one.
        this.repository = repository;
    }

    /**
     * Creates the main layout. The main structure is a splitpane with the tree and the table.
     * 
     * @param msg {@link Msg} for language strings
     */
    private void createLayout( Msg msg )
    {
        // create the split pane for the tree view and the resource view.
        splitPane = new PreventSelectionSplitPane();
        splitPane.setOrientation( 3 );
        // separator at 200 pixels
        splitPane.setSeparatorPosition( new Extent( 200, Extent.PX ) );
        splitPane.setStyleName( "repositorybrowser.splitpane" );
        // the splitpane can be resized
        splitPane.setResizable( true );
        // split is 2 pixels wide
        splitPane.setSeparatorWidth( new Extent( 2 ) );
        contentPane.add( splitPane );

        // refreshPanes needs splitPane to exist, so it must run after the split pane has been
        // created and added.
        refreshPanes( msg );
    }

    /**
     * Creates two panes with the tree and view.
     * 
     * @param msg {@link Msg} for language strings
     */
    private void refreshPanes( Msg msg )
    {
        // Old panes are removed before new ones are added. A split pane holds two children, the
        // tree and then the view.
        splitPane.removeAll();
        ResourceListView viewPane = new ResourceListView( state, msg );
        DirectoryTreePane treePane = new DirectoryTreePane( state, true, msg );
        splitPane.add( treePane );
        splitPane.add( viewPane );
        // The view starts by showing whichever folder the new tree has selected.
        viewPane.loadFolder( treePane.getSelectedFolder() );
    }

    /**
     * Creates a static image reference for an image in the repository browser image folder.
     * 
     * @param relativePath the path relative to the repository browser image folder
     * @return a static image reference for the image
     */
    public static ResourceImageReference repositoryImage( String relativePath )
    {
        return new StaticImageReference( "/com/inet/remote/gui/template/images/repositorybrowser/" + relativePath );
    }

}
