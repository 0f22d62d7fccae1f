/*
 * Registers remote printing with the server. registerExtension creates one PrintJobManager and
 * hands it to the four service-method handlers, the users-and-groups field and, when the task
 * planner is loaded, the printer provider, so all of them share the same instance. It also
 * registers the UI module and its servlet. It bundles scripts, message resources, templates and
 * styles into combined files for the remote GUI and the HTML viewer, and for the PDF viewer,
 * users-and-groups manager and theme when those plugins are present. Viewer bundles get a
 * generated script holding the user's permission flag, and init later links the remote printing
 * field to group types in the background.
 */
package com.inet.report.remoteprinting;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.file.FileCombiner.RuntimeData;
import com.inet.http.PluginServlet;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.remoteprinting.handler.CancelPrintJobHandler;
import com.inet.report.remoteprinting.handler.JobListHandler;
import com.inet.report.remoteprinting.handler.PrinterListHandler;
import com.inet.report.remoteprinting.handler.StartPrintJobHandler;
import com.inet.report.remoteprinting.taskplanner.RemotePrinterProvider;
import com.inet.report.remoteprinting.usersandgroups.ui.fieldgroups.RemotePrintingGroupField;
import com.inet.report.remoteprinting.usersandgroups.ui.fieldgroups.RemotePrintingPanelDefinition;
import com.inet.report.remoteprinting.usersandgroups.ui.fields.RemotePrintingField;
import com.inet.report.renderer.html.viewer.HTMLViewerScriptResource;
import com.inet.taskplanner.server.api.action.print.PrinterProvider;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociation;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.viewer.pdf.api.PDFViewerScriptResource;
import com.inet.theme.server.ThemeResource;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

/**
 * Internal plugin that allows the report engine to print directly on Server.
 */
@PluginInfo(id = "remoteprinting",
    dependencies = "reporting;remotegui",
    optionalDependencies = "htmlviewer.toolbar;taskplanner;pdfviewer;theme",
    packages = "com.inet.report.remoteprinting",
    icon = "com/inet/report/remoteprinting/resources/img/remoteprinting_48.png",
    flags = "optional;helpdesk",
    group = "reporting;system",
    version = "26.10.216")
public class RemotePrintingPlugin implements ServerPlugin {

    /**
     * Field to configure remote printing for user accounts
     */
    public static final RemotePrintingField REMOTEPRINTING_FIELD = new RemotePrintingField();

    /**
     * Url path for the angular-ui module
     */
    public static final String MODULE_PATH = "/serverprint";

    /**
     * The logger of this module.
     */
    public static final Logger LOGGER = LogManager.getLogger("RemotePrinting");

    /**
     * client (remoteGui) res.
     */
    public static final I18nMessages CLIENT_MSG =
        new I18nMessages("com.inet.report.remoteprinting.i18n.LanguageResources", RemotePrintingPlugin.class);

    /**
     * server (htmlViewer) res.
     */
    protected static final I18nMessages HTML_VIEWER_MSG =
        new I18nMessages("com.inet.report.remoteprinting.resources.i18n.HTMLViewerLanguageResources",
            RemotePrintingPlugin.class);

    /**
     * Server side of Users and Groups res.
     */
    public static final I18nMessages USERSANDGROUPS_MSG =
        new I18nMessages("com.inet.report.remoteprinting.usersandgroups.ui.i18n.LanguageResources",
            RemotePrintingPlugin.class);

    /**
     * Set in registerExtension and passed to every handler, field and provider built there; it
     * stays null until then.
     */
    private PrintJobManager handlers;

    @Override
    public void registerHelp(HelpProviderContainer helpProviderContainer) {
        // Adds a help provider under the usersandgroups key, restricted to holders of the
        // users-and-groups manager permission; no extra string arguments are passed.
        helpProviderContainer.add(new HelpProviderImpl("usersandgroups", 9221,
            new Permission[] { UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER }) {
        }, new String[0]);
    }

    @Override
    public void registerExtension(ServerPluginManager spm) {
        // The same module instance is used for the registration and for both permission scripts,
        // so the flag they write is always checked against the permission this module requires.
        PrintingModule module = new PrintingModule();

        // Must exist before the handlers below are constructed, since each of them receives it.
        handlers = new PrintJobManager();
        spm.register(IModule.class, module);
        spm.register(PluginServlet.class, new RemotePrintingPermissions());

        // register service methods for client
        spm.register(ServiceMethod.class, new StartPrintJobHandler(handlers));
        spm.register(ServiceMethod.class, new CancelPrintJobHandler(handlers));
        spm.register(ServiceMethod.class, new JobListHandler(handlers));
        spm.register(ServiceMethod.class, new PrinterListHandler(handlers));

        // add client srcipts
        CombinedFile rp = new CombinedFile("application/x-javascript; charset=utf-8");
        // The client scripts are added in a fixed sequence from app.js to remoteprinting.js. The
        // bundle is published as remoteprinting.js, the same name the servlet's module page adds
        // as its script path.
        rp.add(RemotePrintingPlugin.class, "resources/js/app.js");
        rp.add(RemotePrintingPlugin.class, "resources/js/remoteprinting.model.js");
        rp.add(RemotePrintingPlugin.class, "resources/js/remoteprinting.factory.js");
        rp.add(RemotePrintingPlugin.class, "resources/js/remoteprinting.renderer.js");
        rp.add(RemotePrintingPlugin.class, "resources/js/remoteprinting.js");
        rp.addMessages(CLIENT_MSG);

        spm.register(CombinedFileDescription.class,
            new CombinedFileDescription("remotegui", "remoteprinting.js", rp));

        // add buttons and model to HTMLViewer
        HTMLViewerScriptResource htmlViewer =
            HTMLViewerScriptResource.fileDescription(getClass().getResource("resources/js/htmlviewer.js"));
        // Loads the same bundle name as HTML_VIEWER_MSG, but created with this plugin instance
        // instead of the class.
        htmlViewer.getCombinedFile().addMessages(new I18nMessages(
            "com.inet.report.remoteprinting.resources.i18n.HTMLViewerLanguageResources", this));
        // Appends the permission flag script to the HTML viewer bundle, so the viewer's script can
        // read whether the user may print remotely.
        htmlViewer.getCombinedFile().addRuntimeData(createPermissionScript(module));
        spm.register(HTMLViewerScriptResource.class, htmlViewer);

        // add buttons and model to PDFViewer
        spm.runIfPluginLoaded("pdfviewer", new Executable() {

            @Override
            public void execute() {
                // The PDF viewer bundle takes its own entry script plus the shared model, factory
                // and renderer scripts, but not app.js or remoteprinting.js.
                PDFViewerScriptResource pdfViewerFile = PDFViewerScriptResource.fileDescription(getClass(),
                    "resources/js/pdfviewer.angular.js", "resources/js/remoteprinting.model.js",
                    "resources/js/remoteprinting.factory.js", "resources/js/remoteprinting.renderer.js");
                pdfViewerFile.getCombinedFile().addRuntimeData(createPermissionScript(module));
                pdfViewerFile.getCombinedFile().addMessages(HTML_VIEWER_MSG);
                pdfViewerFile.getCombinedFile().addMessages(CLIENT_MSG);
                spm.register(PDFViewerScriptResource.class, pdfViewerFile);
                // Provides the PDF viewer's remote printing HTML template to the remote GUI as
                // pdfviewer.remoteprinting.html; like the rest of this block, it is registered
                // only through the pdfviewer check.
                CombinedFile pdfViewerTemplate = new CombinedFile("text/html; charset=utf-8");
                pdfViewerTemplate.add(getClass(), "resources/pdfviewer.html");
                spm.register(CombinedFileDescription.class,
                    new CombinedFileDescription("remotegui", 100, "pdfviewer.remoteprinting.html",
                        pdfViewerTemplate));
            }

        });

        // add to usersandgroups if it exists
        spm.register(UserGroupField.class, REMOTEPRINTING_FIELD);
        // The field and the group field are registered whether or not the users-and-groups manager
        // is present; only its renderer script and template depend on that plugin below.
        spm.register(FieldDefinition.class,
            new RemotePrintingGroupField("remoteprinting", 100, handlers));
        // The users-and-groups renderer script and template are bundled only when the manager
        // plugin is loaded. The renderer goes into remotegui.lib.js together with the
        // users-and-groups messages.
        if (spm.isPluginLoaded("usersandgroupsmanager")) {
            CombinedFile rprg = new CombinedFile("application/x-javascript; charset=utf-8");
            rprg.add(RemotePrintingPlugin.class, "usersandgroups/ui/RemotePrintingRenderer.js");
            rprg.addMessages(USERSANDGROUPS_MSG);
            spm.register(CombinedFileDescription.class,
                new CombinedFileDescription("remotegui", 500, "remotegui.lib.js", rprg));
            CombinedFile rpgt = new CombinedFile("text/html; charset=utf-8");
            rpgt.add(RemotePrintingPlugin.class, "usersandgroups/ui/RemotePrintingTemplate.html");
            spm.register(CombinedFileDescription.class,
                new CombinedFileDescription("remotegui", 100, "usersandgroups/RemotePrintingTemplate.html", rpgt));
        }

        // The task planner gets a printer provider built on the same job manager as the client
        // handlers.
        if (spm.isPluginLoaded("taskplanner")) {
            spm.register(PrinterProvider.class, new RemotePrinterProvider(handlers));
        }

        // register theme file for client
        spm.runIfPluginLoaded("theme", new Executable() {

            @Override
            public void execute() {
                // With the theme plugin loaded, the module's LESS stylesheet is registered as a
                // theme resource for the remote GUI.
                spm.register(ThemeResource.class, new ThemeResource("remotegui",
                    getClass().getResource("/com/inet/report/remoteprinting/resources/css/remoteprinting.less")));
            }

        });

        // The plain CSS is registered into defaulttheme.css for the remote GUI regardless of
        // whether the theme plugin is present.
        CombinedFile cssstyles = new CombinedFile("text/css");
        cssstyles.add(getClass(), "/com/inet/report/remoteprinting/resources/css/remoteprinting.css");
        spm.register(CombinedFileDescription.class,
            new CombinedFileDescription("remotegui", 108, "defaulttheme.css", cssstyles));

        // Publishes the printer view template to the remote GUI as remoteprinting.printer.html.
        CombinedFile viewpage = new CombinedFile("text/html; charset=utf-8");
        viewpage.add(getClass(), "/com/inet/report/remoteprinting/resources/remoteprinting.printer.html");
        spm.register(CombinedFileDescription.class,
            new CombinedFileDescription("remotegui", 109, "remoteprinting.printer.html", viewpage));

    }

    /**
     * Returns runtime data whose content is rebuilt on every getDataStream call, so the permission
     * check runs when the stream is read rather than at registration. The result is UTF-8
     * JavaScript: a comment line followed by window.USER_HAS_REMOTE_PRINTING_PERMISSIONS = true;
     * or = false;, and only that literal varies.
     */
    final RuntimeData createPermissionScript(PrintingModule module) {
        return new RuntimeData() {
            @Override
            public InputStream getDataStream() {
                StringBuilder sb = new StringBuilder();
                sb.append("\n// Don't be smart about it, the server will check the permissions again.");

                sb.append("\nwindow.USER_HAS_REMOTE_PRINTING_PERMISSIONS = ");
                sb.append(SystemPermissionChecker.checkAccess(module.getRequiredPermission()) ? "true" : "false");
                sb.append(";\n");
                return new FastByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    /**
     * Runs on the common fork-join pool so init returns without waiting. For each group type
     * definition registered when the task runs, it adds a remote printing field panel and
     * associates the field key with that group type.
     */
    @Override
    public void init(ServerPluginManager spm) {
        // make sure the remoteprinting field of the users and groups is associated with all groups that exist
        ForkJoinPool.commonPool().execute(() -> {
            DynamicExtensionManager ext = DynamicExtensionManager.getInstance();
            // An immutable one-element set holding only the remote printing field's key, reused
            // for every association.
            Set<String> keys = Collections.singleton(REMOTEPRINTING_FIELD.getKey());
            for (GroupTypeDef extension : ext.get(GroupTypeDef.class)) {
                GroupType groupType = extension.getGroupType();
                ext.register(FieldPanelDefinition.class, new RemotePrintingPanelDefinition(groupType));
                ext.register(FieldAndGroupTypeAssociation.class, new FieldAndGroupTypeAssociation(groupType, keys));
            }
        });
    }

    /**
     * Nothing is reloaded or cleared on reset, and restart below is likewise empty.
     */
    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }
}
