/*
 * Builds the repository browser page. createContent applies the current configuration to the
 * repository registry, lays out a resizable split pane with a directory tree on the left and a
 * view container on the right, and wraps the result in a template pane whose description area
 * shows a localized help page. The tree and the view share one RepositoryModel, so a selection in
 * one reaches the other through the model's listener lists rather than through direct references.
 * License and repository connection problems are reported in message dialogs, but the page is
 * built and returned in every case.
 */
package com.inet.remote.gui.modules.repositorybrowser;

import com.inet.remote.gui.GuiApplication;
import com.inet.remote.gui.Module;
import com.inet.remote.gui.ModuleHost;
import com.inet.remote.gui.echo2.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.directorytree.DirectoryTree;
import com.inet.remote.gui.modules.repositorybrowser.view.ViewContainer;
import com.inet.remote.gui.template.TemplatePane;
import com.inet.report.ColumnNames;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.gui.swing.StartCM;
import com.inet.report.parser.RFReader;
import com.inet.report.permissions.Permission;
import com.inet.report.repository.CcRepositoryRegistry;
import com.inet.report.repository.Repository;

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
import nextapp.echo2.app.SplitPane;

/**
 * The module for functionality of the repository browser.
 */
public class RepositoryBrowserModule implements Module
{

    private ContentPane contentPane;

    private Grid grid;

    private MessageBundle resources;

    /**
     * Created once per module instance and handed to both the tree and the view container in
     * createLayout; it is the only link between them.
     */
    private RepositoryModel model = new RepositoryModel();

    /**
     * Creates a new instance for browser module.
     */
    public RepositoryBrowserModule()
    {
        // Without an active application instance, such as when the module is constructed outside a
        // request, the JVM default locale is used for the message bundle.
        ApplicationInstance app = ApplicationInstance.getActive();
        resources = new MessageBundle( app == null ? Locale.getDefault() : app.getLocale(),
                                       "com.inet.remote.gui.modules.repositorybrowser.LanguageResources" );//$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription()
    {
        return resources.getText( "gui.label.description" );//$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    public String getIcon()
    {
        return "/com/inet/remote/gui/template/images/mod_repositorybrowser.gif";//$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    public String getTitle()
    {
        return resources.getText( "gui.label.moduletitle" );//$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    public String getPath()
    {
        return "/repositorybrowser";//$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    public boolean isVisible()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public Permission getPermission()
    {
        return Permission.REP_BROWSER;
    }

    /**
     * {@inheritDoc}
     */
    public ContentPane createContent( ModuleHost host )
    {
        CcRepositoryRegistry registry = CcRepositoryRegistry.getInstance();
        if( registry != null )
        {
            registry.applyConfiguration( ConfigurationManager.getInstance().getCurrent() );
        }
        
        ApplicationInstance app = ApplicationInstance.getActive();
        
        // contentPane and grid must exist before createLayout runs, because it adds the help text
        // to grid and the split pane to contentPane.
        contentPane = new ContentPane();

        grid = new Grid();
        createLayout();

        
        Repository rep = CcRepositoryRegistry.getInstance().getActiveLocation();
        // The checks are exclusive and run in order: a missing plus license wins over an expired
        // one, and the repository connection is checked only when the license passes. None of them
        // stops the layout that was already built above.
        if (!ColumnNames.hasPlusLicense())
        {
            new MessageDialog( resources.getText( "gui.label.error" ),//$NON-NLS-1$ 
                               resources.getText( "error.pluslicense" ),//$NON-NLS-1$
                               0, 500, null );
        }
        else if (ColumnNames.isExpired((short)0))
        {
            new MessageDialog( resources.getText( "gui.label.error" ),//$NON-NLS-1$ 
                               resources.getText( "error.licenseexpired" ),//$NON-NLS-1$
                               0, 400, null );
        }
        else if (rep == null || !rep.isConnected())
        {
            new MessageDialog( resources.getText( "gui.label.information" ),//$NON-NLS-1$ 
                    resources.getText( "error.norepository" ),//$NON-NLS-1$
                    1, 550, null );
        
         }

        
        // The active application is cast to GuiApplication, so this method works only inside that
        // application type. The help grid goes to the template's description area and the split
        // pane to its content area.
        TemplatePane template = ( ( GuiApplication )app ).getTemplateProvider().createTemplatePane();
        template.setHeaderExpanded( true );
        template.setContent( contentPane );
        template.setDescription( grid );
        template.setHeader( resources.getText( "gui.label.moduletitle" ), null, this );//$NON-NLS-1$

        return template;
    }

    /**
     * Fills the description grid with the localized help page and adds the split pane
     * with the directory tree and the view to the content pane.
     */
    private void createLayout()
    {
        // The help page is looked up as a resource next to StartCM, from most to least specific.
        // For a de_CH locale that is RepositoryFilechooser_de_CH.html, then
        // RepositoryFilechooser_de.html, then RepositoryFilechooser.html. If none is found the
        // grid stays empty.
        Class resFileClass = StartCM.class;
        Locale loc = ApplicationInstance.getActive().getLocale();
        String clazz = "RepositoryFilechooser";
        String fileLangLandVariant = clazz + "_" + loc.getLanguage() + "_" + loc.getCountry() + ".html";
        InputStream is = resFileClass.getResourceAsStream( fileLangLandVariant );
        if( is == null )
        {
            String fileLangVariant = clazz + "_" + loc.getLanguage() + ".html";
            is = resFileClass.getResourceAsStream( fileLangVariant );
        }       
        if( is == null )
        {
            is = resFileClass.getResourceAsStream( clazz + ".html" );
        }
        if( is != null )
        {
            try
            {
                // The whole stream is read and closed, then decoded at once with the platform
                // default charset.
                String buf = new String( RFReader.toByteArray( is ) );
                DirectHtml titleText = new DirectHtml( buf.toString().replaceAll( "<a\\s+href=\"(http://.*?)>", "<a href=\"$1 target=\"_blank\">" ) );
                grid.add( titleText );
                Component component = grid.getParent();
                // scroll only the contentPane not the complete Page
                if ( component instanceof ContentPane ) {
                    ( (ContentPane) component ).setVerticalScroll( new Extent( 0 ) );
                }
            }
            catch( FileNotFoundException e )
            {
                // Read failures are only printed; the page is still built, without help text.
                e.printStackTrace();
            }
            catch( IOException ie )
            {
                ie.printStackTrace();
            }
        }
        
        // The tree gets a 200 pixel leading pane and the view the trailing one; the 2 pixel
        // separator can be dragged.
        SplitPane splitPane = new SplitPane( SplitPane.ORIENTATION_HORIZONTAL_LEADING_TRAILING, new Extent( 200, Extent.PX ) );
        splitPane.setStyleName( "repositorybrowser.splitpane" );//$NON-NLS-1$
        splitPane.setResizable( true );
        splitPane.setSeparatorWidth( new Extent( 2 ) );
        contentPane.add( splitPane );

        ViewContainer viewContainer = new ViewContainer( model, resources );
        DirectoryTree tree = new DirectoryTree(model, true, resources);
        splitPane.add( tree );
        splitPane.add( viewContainer );
        // Seeds the view with whatever folder the tree has selected right after construction,
        // since no selection event has fired yet at this point.
        viewContainer.showFolder( tree.getSelectedFolder() );
    }

    /**
     * Creates image referenz.
     *
     * @param imageName the image name.
     * @return the image referenz.
     */
    public static ResourceImageReference createImageReference( String imageName )
    {
        // Resolves a name against the browser image folder, e.g. "folder.gif" becomes
        // /com/inet/remote/gui/template/images/repositorybrowser/folder.gif.
        return new ResourceImageReference( "/com/inet/remote/gui/template/images/repositorybrowser/" + imageName );//$NON-NLS-1$
    }

}
