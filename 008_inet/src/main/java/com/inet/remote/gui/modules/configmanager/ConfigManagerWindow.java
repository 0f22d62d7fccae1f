/*
 * Configuration manager module for the web GUI: it supplies its title, path and permission, and
 * builds a page inside the application's template pane. `createContent` creates the content pane
 * and the description grid that both views share, then shows the configuration list.
 * `showConfigurationList` and `showConfigurationDetails` each clear those two containers and fill
 * them with their own view, so they work only after `createContent` has run. The list view also
 * loads a localized HTML help page into the description grid.
 */
package com.inet.remote.gui.modules.configmanager;

import com.inet.remote.gui.GuiApplication;
import com.inet.remote.gui.Module;
import com.inet.remote.gui.ModuleHost;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.template.TemplatePane;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.gui.swing.StartCM;
import com.inet.report.permissions.Permission;

import echopointng.DirectHtml;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.SplitPane;

/**
 * Window, the user get when he wants to edit the configurations
 */
public class ConfigManagerWindow implements Module {

	/**
	 * Created in `createContent` and emptied and refilled by each view switch.
	 */
	private ContentPane contentPane;

    /**
     * Description area of the template pane; holds the help HTML in the list view and is passed to
     * `CategorySelectPane` in the details view.
     */
    private Grid contentGrid;

    /**
     * Bundle for Translation
     */
    private MessageBundle translator;

    /**
     * Constructor loads the translations for the current locale
     */
    public ConfigManagerWindow() {
        // Without an active application instance, for example outside a request, the JVM default
        // locale is used for the translations.
        ApplicationInstance app = ApplicationInstance.getActive();
        Locale lang;
        if (app == null) {
            lang = Locale.getDefault();
        } else {
            lang = app.getLocale();
        }
        translator = new MessageBundle(lang, "com.inet.report.config.i18n.LanguageResources");
    }

    @Override
    public String getTitle() {
        return translator.getText("config_select.title");
    }

    @Override
    public String getDescription() {
        // Returns a classpath path to an image rather than a text.
        return "/com/inet/remote/gui/template/images/mod_configmanager.gif";
    }

    @Override
    public String getName() {
        return translator.getText("global.configuration");
    }

    @Override
    public String getPath() {
        return "/configmanager";
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public Permission getPermission() {
        return Permission.REMOTECONFIG;
    }

    @Override
    public ContentPane createContent(ModuleHost host) {
        // Cast to `GuiApplication` below to reach the template pane, so this module needs that
        // application type.
        ApplicationInstance app = ApplicationInstance.getActive();
        contentPane = new ContentPane();
        contentGrid = new Grid();

        ConfigurationManager manager = ConfigurationManager.getInstance();
        // Must run after both containers above exist, because it clears and fills them.
        showConfigurationList(manager.getCurrent());

        TemplatePane pane = ( (GuiApplication)app ).getLayout().getTemplatePane();
        pane.setHeaderExpanded(true);
        pane.setContent(contentPane);
        pane.setDescription(contentGrid);
        pane.setHeader(translator.getText("config_select.frametitle"), null, this);

        return pane;
    }

    /**
     * show info-panel at the right side, get the configurations at the left side
     * @param currentConfiguration the current active configuration
     */
    protected void showConfigurationList(Configuration currentConfiguration) {

        contentPane.removeAll();
        contentGrid.removeAll();
        // Unlike the constructor, this reads the locale of the active instance with no fallback.
        Locale lang = ApplicationInstance.getActive().getLocale();

        java.lang.Class<?> cl = StartCM.class;
        String resource = "ConfigurationManagerGui";
        // Resources resolve relative to the `StartCM` class. For German in Germany the lookup
        // tries "ConfigurationManagerGui_de_DE.html", then "_de.html", then the unsuffixed name;
        // if none exist, no help text is added.
        InputStream is = cl.getResourceAsStream(resource + "_" + lang.getLanguage()+"_"+lang.getCountry()+".html");

        if (is == null) {
            is = cl.getResourceAsStream(resource + "_" + lang.getLanguage()+".html");
        }
        if (is == null) {
            is = cl.getResourceAsStream(resource + ".html");
        }

        if (is != null) {
            try {
                StringBuilder strbuilder = new StringBuilder();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Buffer is at least 1024 bytes; `available` only sizes it, and the loop reads
                // until end of stream.
                int count = is.available();
                byte[] buff = new byte[Math.max(count, 1024)];
                while((count = is.read(buff)) != -1)
                {
                    bytes.write(buff, 0, count);
                }
                is.close();
                // Bytes are decoded with the platform default charset.
                strbuilder.append(new String(bytes.toByteArray()));
                String extractedHtml = strbuilder.toString();

                // replace "http://" url to open in new window
                extractedHtml = extractedHtml.replaceAll("<a\\s+href=\"(http://.*?)>", "<a href=\"$1 target=\"_blank\">");
                DirectHtml label = new DirectHtml(extractedHtml);

                contentGrid.add(label);

                // If the grid sits directly in a content pane, its vertical scroll is reset to the
                // top for the new text.
                Component parent = contentGrid.getParent();
                if (parent instanceof ContentPane) {
                    ((ContentPane)parent).setVerticalScroll(new Extent(0));
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // split pane with the heading on top and the configurations below
        SplitPane split = new SplitPane(5);
        split.setStyleName("configmanager.subtitle");
        contentPane.add(split);

        ContentPane topPanel = new ContentPane();
        topPanel.setStyleName("configmanager.subtitle");
        Column column = new Column();
        topPanel.add(column);

        Label label = new Label(translator.getText("config_select.title"));
        label.setStyleName("heading2");
        column.add(label);

        column.add(new Label(translator.getText("config_select.subtitle")));

        split.add(topPanel);

        // The lower part of the split gets the tab pane, which receives this window, the
        // translator and the active configuration.
        split.add( new ConfigScopeTabPane(this, translator, currentConfiguration));

        // do not show additional info in the title, when user is in list of configs.
        ( (GuiApplication)ApplicationInstance.getActive()).getLayout().getTemplatePane().setHeader(translator.getText("config_select.frametitle"), null, this);
    }

    /**
     * Show info-Panel at the right side, tree-structure with categories at the left side
     * @param selectedConfiguration Configuration, the user had selected, before
     */
    protected void showConfigurationDetails(Configuration selectedConfiguration) {
        // Both containers are cleared, so the help text of the list view is removed and the grid
        // is handed over empty.
        contentPane.removeAll();
        contentGrid.removeAll();


        SplitPane split = new SplitPane(5);
        split.setStyleName("configmanager.subtitle");
        contentPane.add(split);

        ContentPane treePanel = new ContentPane();
        treePanel.setStyleName("configmanager.subtitle");
        split.add(treePanel);

        // The category pane gets the empty tree panel and the description grid to fill itself.
        split.add( new CategorySelectPane(this, translator, treePanel, contentGrid, selectedConfiguration));

        ( (GuiApplication)ApplicationInstance.getActive()).getLayout().getTemplatePane().setHeader(translator.getText("config_select.frametitle"), 
        		selectedConfiguration.getName() + (ConfigurationManager.getInstance().getCurrent().equals(selectedConfiguration) ? " " + translator.getText("config_select.activeConf") : ""), this );
    }

}
