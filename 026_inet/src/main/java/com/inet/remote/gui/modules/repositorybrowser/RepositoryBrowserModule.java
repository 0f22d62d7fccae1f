/*
 * Provides the repository browser as an Echo-based module: it reports a localized name and
 * description, icons, its route and the permission it requires, and it builds its screen on
 * request. getContent hands off to createContent, which makes a fresh model and content pane and
 * fills a split pane with a directory tree and a repository view that share that model. It then
 * checks the license and repository state and inserts the pane into the active application's
 * current template. The remembered repository lets a state check rebuild the tree and view only
 * when the active repository appears, disappears or moves to another location.
 */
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
import com.inet.remote.gui.modules.repositorybrowser.actions.RefreshViewAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.RefreshTreeAction;
import com.inet.remote.gui.modules.repositorybrowser.directorytree.DirectoryTree;
import com.inet.remote.gui.modules.repositorybrowser.view.RepositoryView;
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
 * The MainApp of the RepositoryBrowser
 */
public class RepositoryBrowserModule implements IModule {

    /**
     * Recreated on every createContent call; it parents the split pane and every message dialog,
     * so it must be assigned before buildSplitPane or updateRepositoryState runs.
     */
    private ContentPane contentPane;

    /**
     * Shared by the tree, the view and both refresh actions; createContent replaces it so each
     * built screen starts from its own model.
     */
    private RepositoryBrowserModel repositoryModel = new RepositoryBrowserModel();

    /**
     * Active repository seen by the last completed state check, kept across createContent calls on
     * the same module instance; null until a check finds one.
     */
    private Repository repository = null;

    private PreventSelectionSplitPane splitPane;

    /**
     * @return the description for the module route.
     */
    @Override
    public String getDescription() {
        // Resolves text with the calling thread's client locale, unlike createContent, which uses
        // the Echo application's locale.
        Msg msg = Msg.getInstance(ClientLocale.getThreadLocale(), "com.inet.remote.gui.modules.repositorybrowser.LanguageResources", getClass().getClassLoader());
        return msg.getMsg("gui.label.description");
    }

    /**
     * @return the path of the module icon
     */
    @Override
    public String getIconUrl() {
        return "/com/inet/remote/gui/template/images/mod_repository_70.png";
    }

    /**
     * Returns the module icon for the requested size
     *
     * @param size the requested icon size
     * @return URL
     */
    @Override public URL getBigIconUrl(int size) {
        // Picks the smallest bundled image at least as large as the request, e.g. 40 gives the 48
        // image, 100 gives the 128 image, and any size up to 32, including zero or negative, gives
        // the 32 image.
        if(size <= 32) {
            return getClass().getResource("/com/inet/remote/gui/angular/weblib/inet/img/repository_32.png");
        } else if(size <= 48) {
            return getClass().getResource("/com/inet/remote/gui/angular/weblib/inet/img/repository_48.png");
        } else {
            return getClass().getResource("/com/inet/remote/gui/angular/weblib/inet/img/repository_128.png");
        }
    }

    /**
     * @return the name for the module route
     */
    @Override
    public String getName() {
        Msg msg = Msg.getInstance(ClientLocale.getThreadLocale(), "com.inet.remote.gui.modules.repositorybrowser.LanguageResources", getClass().getClassLoader());
        return msg.getMsg("gui.label.moduletitle");
    }

    /**
     * @return the route to this module
     */
    @Override
    public String getPath() {
        return "/repositorybrowser.embedded";
    }

    /**
     * @return always true
     */
    @Override
    public boolean isInternal() {
        return true;
    }

    /**
     * @return the required permission for this module
     */
    @Override
    public Permission getRequiredPermission() {
        return RepositoryServerPlugin.MODULE_REPOSITORYBROWSER;
    }

    /**
     * Creates the contentPane.
     *
     * @return the template or null if the current active application is null
     */
    public ContentPane createContent(final ModuleManager moduleManager) {
        // May be null outside an Echo request; then messages fall back to the JVM default locale
        // and no template is returned.
        final ApplicationInstance app = ApplicationInstance.getActive();

        repositoryModel = new RepositoryBrowserModel();

        final Msg msg = new Msg(app == null ? Locale.getDefault() : app.getLocale(), "com.inet.remote.gui.modules.repositorybrowser.LanguageResources", getClass().getClassLoader());

        contentPane = new ContentPane() {
            @Override
            public void processInput(String inputName, Object inputValue) {
                // On a refresh input the state check runs first, so a changed repository rebuilds
                // the tree and view before both refresh actions act on the shared model; the
                // actions get a null event.
                if("module_refresh_requested".equals(inputName)) {
                    updateRepositoryState(msg);
                    new RefreshTreeAction(repositoryModel).actionPerformed(null);
                    new RefreshViewAction(repositoryModel).actionPerformed(null);
                } else {
                    super.processInput(inputName, inputValue);
                }
            }
        };

        // On a first build with an active repository, the remembered repository is still null, so
        // the state check repopulates the split pane a second time right after buildSplitPane
        // filled it.
        buildSplitPane(msg);
        updateRepositoryState(msg);

        // The pane and its state check are still built, but without an application there is no
        // template to insert it into.
        if(app == null) {
            return null;
        }

        // Assumes the active Echo application is a MainRemoteApplication; any other type fails
        // this cast.
        MainRemoteApplication mainApp = (MainRemoteApplication)app;
        DefaultTemplate template = mainApp.getTemplateProvider().getCurrentTemplate();
        template.setLayout(true);
        template.insertContent(contentPane);
        // The same localized title is passed for both title arguments, together with this module.
        template.setTitle(msg.getMsg("gui.label.moduletitle"), msg.getMsg("gui.label.moduletitle"), this);

        return template;
    }

    /**
     * Shows a message for license or repository problems and rebuilds the split pane if the active repository changed
     */
    private void updateRepositoryState(Msg msg) {
        // When the user is redirected for lacking access, the method returns before the remembered
        // repository is updated.
        if(ModuleManager.checkForRedirectToAccessDenied(this)) {
            return;
        }
        boolean isRepositoryPluginInstalled = false;
        try {
            isRepositoryPluginInstalled = true;
        } catch (Throwable ex) {
            AngularApplicationServlet.LOGGER.error(ex);
        }
        Repository repository = RepositoryManager.getInstance().getActiveRepository();

        // The checks run in order and at most one dialog appears: an invalid license, then a
        // license that is not plus, then the plugin check, and finally an information dialog when
        // there is no repository or its root is missing or does not exist.
        LicenseKeyInfo licInfo = LicenseKeyInfo.getCurrent();
        if(!licInfo.isValid()) {
            new MessageDialog(msg.getMsg("gui.label.error"), licInfo.getErrorMessage(), 2, contentPane);
        } else if(!licInfo.isPlus()) {
            new MessageDialog(msg.getMsg("gui.label.error"), msg.getMsg("error.pluslicense"), 2, contentPane);
        } else if(!isRepositoryPluginInstalled) {
            new MessageDialog(msg.getMsg("gui.label.error"), msg.getMsg("error.repositoryinstallation"), 2, contentPane);
        } else if(repository == null || repository.getRoot() == null || !repository.getRoot().exists()) {
            new MessageDialog(msg.getMsg("gui.label.information"), msg.getMsg("error.norepository"), 0, contentPane);
        }

        // Repopulates when exactly one of the old and new repositories is null, or when both exist
        // with different locations; e.g. old location A and new B rebuilds, while two null
        // repositories or the same location leave the pane untouched.
        if((repository == null && this.repository != null) || (this.repository == null && repository != null) || (repository != null && this.repository != null && !repository.getLocation().equals(this.repository.getLocation()))) {
            populateSplitPane(msg);
        }

        this.repository = repository;
    }

    /**
     * Creates the components for the split pane
     */
    private void buildSplitPane(Msg msg) {
        // Builds the split pane once per content pane with a resizable 2-wide separator starting
        // 200 pixels in, then fills it.
        splitPane = new PreventSelectionSplitPane();
        splitPane.setOrientation(3);
        splitPane.setSeparatorPosition(new Extent(200, Extent.PX));
        splitPane.setStyleName("repositorybrowser.splitpane");
        splitPane.setResizable(true);
        splitPane.setSeparatorWidth(new Extent(2));
        contentPane.add(splitPane);

        populateSplitPane(msg);
    }

    /**
     * Fill the split pane components with the directory tree and the repository view
     */
    private void populateSplitPane(Msg msg) {
        // Drops the previous tree and view so the new pair, built on the current model, replaces
        // them rather than being appended.
        splitPane.removeAll();
        RepositoryView repositoryView = new RepositoryView(repositoryModel, msg);
        DirectoryTree directoryTree = new DirectoryTree(repositoryModel, true, msg);

        splitPane.add(directoryTree);
        splitPane.add(repositoryView);

        // Gives the view the tree component it sits beside.
        repositoryView.setDirectoryTree(directoryTree.getTree());
    }

    /**
     * Get image for buttons and toolbar icons
     *
     * @param fileName the filename of the image
     * @return the ImageReference
     */
    public static ResourceImageReference getImageReference(String fileName) {
        // Appends the file name to the fixed repository browser image folder, so "a.png" resolves
        // to /com/inet/remote/gui/template/images/repositorybrowser/a.png.
        return new StaticImageReference("/com/inet/remote/gui/template/images/repositorybrowser/" + fileName);
    }

    @Override
    public TYPE getType() {
        // Marks the content as Echo-based, matching the ContentPane that getContent returns.
        return TYPE.ECHO;
    }

    @Override
    public String getColor() {
        return "#D8A720";
    }

    @Override
    public Object getContent(ModuleManager moduleManager) {
        // Returns null when no Echo application is active.
        return createContent(moduleManager);
    }
}
