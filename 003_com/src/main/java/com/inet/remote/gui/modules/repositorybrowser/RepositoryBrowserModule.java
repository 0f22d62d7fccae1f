/*
 * Builds the repository browser screen: a resizable split pane with a directory tree beside a
 * resource view, plus HTML help chosen by locale. createContentPane applies the current
 * configuration to the RepositoryManager, resets the shared RepositoryBrowserState and the message
 * bundle, builds the layout through initLayout, then runs checkRepository. checkRepository shows
 * an error or information dialog for a missing plus license, missing library classes, an expired
 * license or an absent repository. It rebuilds the tree when the active repository differs from
 * the one last seen, and it runs again whenever the content pane receives a
 * "module_refresh_requested" input. rebuildTree creates a fresh tree and view over the same state
 * object.
 */
package com.inet.remote.gui.modules.repositorybrowser;

import com.inet.lib.util.IOFunctions;
import com.inet.remote.gui.GuiModule;
import com.inet.remote.gui.ModuleAccess;
import com.inet.remote.gui.RemoteApplication;
import com.inet.remote.gui.StaticImageReference;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.echo2.PreventSelectionSplitPane;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.directorytree.RepositoryDirectoryPane;
import com.inet.remote.gui.modules.repositorybrowser.view.ResourceViewModel;
import com.inet.remote.gui.template.TemplateLayout;
import com.inet.report.LicenseCheck;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.permissions.PermissionDefinition;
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

public class RepositoryBrowserModule implements GuiModule {

    /**
     * Replaced on each createContentPane; it holds the split pane and is passed as the parent of
     * every MessageDialog.
     */
    private ContentPane mainPane;

    private Grid helpGrid;

    private MessageBundle messages;

    /**
     * Shared by the tree and the resource view built in rebuildTree. createContentPane replaces
     * it, and the unconditional rebuildTree in initLayout wires the new instance in.
     */
    private RepositoryBrowserState state = new RepositoryBrowserState();

    /**
     * The active repository seen by the last checkRepository run; comparing against it decides
     * whether the tree is rebuilt.
     */
    private Repository currentRepository = null;

    private PreventSelectionSplitPane splitPane;

    /**
     * Creates a new instance of RepositoryBrowserModule
     */
    public RepositoryBrowserModule() {
        final ApplicationInstance app = ApplicationInstance.getActive();
        messages = new MessageBundle(app == null ? Locale.getDefault() : app.getLocale(), "com.inet.remote.gui.modules.repositorybrowser.LanguageResources");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return messages.getMsg("gui.label.description");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getIconPath() {
        return "/com/inet/remote/gui/template/images/mod_repositorybrowser.gif";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return messages.getMsg("gui.label.moduletitle");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath() {
        return "/repositorybrowser";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInternal() {
        return false;
    }

    @Override
    public PermissionDefinition getPermission() {
        return PermissionDefinition.MODULE_REPOSITORYBROWSER;
    }

    /**
     * Gets the internal ContentPane.
     *
     * @param moduleAccess
     *            the module access object for delivering data for the module
     * @return The ContentPane.
     */
    @Override
    public ContentPane createContentPane(ModuleAccess moduleAccess) {
        // apply the current configuration
        RepositoryManager rm = RepositoryManager.getInstance();
        if (rm != null) {
            rm.applyConfiguration(ConfigurationManager.getInstance().getCurrent());
        }
        final ApplicationInstance app = ApplicationInstance.getActive();
        state = new RepositoryBrowserState();
        // Reloaded here so the texts follow the locale active when the pane is built, not the one
        // at construction.
        messages = new MessageBundle(app == null ? Locale.getDefault() : app.getLocale(), "com.inet.remote.gui.modules.repositorybrowser.LanguageResources");
        mainPane = new ContentPane() {
        	
            @Override
            public void processInput(String inputName, Object inputValue) {
                if ("module_refresh_requested".equals(inputName)) {
                    checkRepository();
                } else {
                    super.processInput(inputName, inputValue);
                }
            }
        };

        // Order matters: helpGrid must exist before initLayout adds the help to it, and initLayout
        // creates splitPane, which checkRepository may pass to rebuildTree.
        helpGrid = new Grid();
        initLayout();
        checkRepository();

        if (app == null) {
            return null;
        }
        TemplateLayout pane = ((RemoteApplication) app).getTemplateManager().getTemplateLayout();
        pane.setHelpVisible(true);
        pane.setContent(mainPane);
        pane.setHelpContent(helpGrid);
        pane.setHeader(messages.getMsg("gui.label.moduletitle"), messages.getMsg("gui.label.moduletitle"), this);
        return pane;
    }

    private void checkRepository() {
        // A disabled module shows no dialog and leaves currentRepository unchanged.
        if (ModuleAccess.isModuleDisabled(this)) {
            return;
        }

        // check if the fulltext search dependencies are OK (exceptionAtOpenRep = true if missing libs)
        boolean exceptionAtOpenRep = false;
        // Each probed class must load; the first one missing jumps to the catch and marks the
        // installation as incomplete.
        try{
        	Class.forName("org.apache.lucene.index.IndexReader");
        	Class.forName("org.compass.core.Compass");
        	Class.forName("org.apache.commons.logging.Log");
        	Class.forName("com.bradmcevoy.common.Path");
        	Class.forName("com.bradmcevoy.http.MiltonUtils");
        	Class.forName("eu.medsea.mimeutil.MimeUtil");
        	Class.forName("org.slf4j.Logger");
        	Class.forName("org.slf4j.impl.SimpleLogger");
        }
        catch(ClassNotFoundException e)
        {
        	exceptionAtOpenRep = true;
        }
        
        // get the active repository
        Repository r = RepositoryManager.getInstance().getActive();

        // error messages
        if (!LicenseCheck.hasPlusLicense()) {
            // At most one dialog appears, for the first matching case in this order: no plus
            // license, missing classes, expired license, then a missing or non-existent
            // repository.
            new MessageDialog(messages.getMsg("gui.label.error"), messages.getMsg("error.pluslicense"),
                              2, mainPane);
        } else if (exceptionAtOpenRep) {
            new MessageDialog(messages.getMsg("gui.label.error"), messages.getMsg("error.repositoryinstallation"),
                              2, mainPane);
        } else if (LicenseCheck.isExpired((short) 0)) {
            new MessageDialog(messages.getMsg("gui.label.error"), messages.getMsg("error.licenseexpired"),
                              2, mainPane);
        } else if (r == null || !r.exists()) {
            new MessageDialog(messages.getMsg("gui.label.information"), messages.getMsg("error.norepository"),
                              0, mainPane);
        }
        // refresh the tree if something changed.
        if (r == null && currentRepository != null || currentRepository == null && r != null
                || r != null && currentRepository != null && !r.getUri().equals(currentRepository.getUri())) {
            // Rebuilds when exactly one of r and currentRepository is null, or when both are set
            // with different URIs. For example, null to A rebuilds, A to B rebuilds, and A to A or
            // null to null keeps the tree.
            rebuildTree();
        }
        // update the current repository
        currentRepository = r;
    }

    private void initLayout() {
        Class<RepositoryBrowserModule> cls = RepositoryBrowserModule.class;
        Locale locale = ApplicationInstance.getActive().getLocale();
        // Load help from file. Allows language specific help
        String nameComponent = "RepositoryBrowser";
        // Help lookup for a de_DE locale, for example: RepositoryBrowser_de_DE.html, then
        // RepositoryBrowser_de.html, then RepositoryBrowser.html, each resolved relative to this
        // class's package. If none is found, the help grid stays empty.
        InputStream fis = cls.getResourceAsStream(nameComponent + "_" + locale.getLanguage() + "_" + locale.getCountry()
                + ".html");
        // If fis is null, not language and country specific help is available. Try with language specific help.
        if (fis == null) {
            fis = cls.getResourceAsStream(nameComponent + "_" + locale.getLanguage() + ".html");
        }
        // If fis is null, no language and country specific help is available. Use the default help.
        if (fis == null) {
            fis = cls.getResourceAsStream(nameComponent + ".html");
        }

        if (fis != null) {
            try {
                String help = IOFunctions.readAsciiString(fis);
                fis.close();
                // Set target to _blank for external links.
                help = help.replaceAll("<a\\s+href=\"(http://.*?)>", "<a href=\"$1 target=\"_blank\">");
                DirectHtml label = new DirectHtml(help);
                helpGrid.add(label);
                // Scrolling is set only if helpGrid already sits in a ContentPane; when called
                // from createContentPane, it is attached later by setHelpContent.
                Component parent = helpGrid.getParent();
                if (parent instanceof ContentPane) {
                    ((ContentPane) parent).setVerticalScroll(new Extent(0));
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        splitPane = new PreventSelectionSplitPane();
        splitPane.setOrientation(3);
        // The tree side starts 200 px wide, and the user can drag the 2 px separator.
        splitPane.setSeparatorPosition(new Extent(200, Extent.PX));
        splitPane.setStyleName("repositorybrowser.splitpane");
        splitPane.setResizable(true);
        splitPane.setSeparatorWidth(new Extent(2));
        mainPane.add(splitPane);
        rebuildTree();
    }

    private void rebuildTree() {
        // Clears the old tree and view so the pane holds only the two new children added below.
        splitPane.removeAll();

        // Both get the same state object, so they share the selection through it; the view starts
        // on the repository selected in the tree.
        ResourceViewModel detailView = new ResourceViewModel(state, messages);
        RepositoryDirectoryPane directoryTree = new RepositoryDirectoryPane(state, true, messages);
        splitPane.add(directoryTree);
        splitPane.add(detailView);
        detailView.showRepository(directoryTree.getSelectedRepository());
    }

    public static ResourceImageReference getImageReference(String name) {
        // Images come from the repositorybrowser subfolder of the template images, with name
        // appended unchanged.
        return new StaticImageReference("/com/inet/remote/gui/template/images/repositorybrowser/" + name);
    }
}
