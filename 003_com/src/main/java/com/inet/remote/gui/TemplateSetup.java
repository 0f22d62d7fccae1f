package com.inet.remote.gui;

import com.inet.remote.gui.style.ApplicationStyleSheet;
import com.inet.remote.gui.template.TemplateLayout;
import com.inet.report.BaseUtils;

import java.io.InputStream;
import java.io.Serializable;

import nextapp.echo2.app.ApplicationInstance;

/**
 * Holds a {@link TemplateLayout} created from the xml file contains the style elements for this session
 */
public class TemplateSetup implements Serializable {

    private TemplateLayout template;

    /**
     * Create a new TemplateSetup and load the style xml from the given path
     *
     * @param moduleManager module access
     * @param embed if the interface is embedded
     * @param showHelp if the help should be shown
     * @param showDescription if the description should be shown
     * @param templatePath path to the xml, if null or empty string the default style sheet will be used
     */
    public TemplateSetup(ModuleAccess moduleManager, boolean embed, boolean showHelp, boolean showDescription,
            String templatePath) {

        // A null or empty path falls back to the default style sheet resource.
        if (templatePath == null || templatePath.length() == 0) {
            templatePath = "remoteInterfaceStyles.xml";
        }
        // Appends the extension when it is missing, e.g. "blue" becomes "blue.xml"; "Blue.XML" is
        // kept as is.
        if (!templatePath.toLowerCase().endsWith(".xml")) {
            templatePath += ".xml";
        }
        // Loaded through the updateable class loader; a missing resource returns a null stream.
        InputStream ins = BaseUtils.getUpdateableClassLoader().getResourceAsStream(templatePath);
        ApplicationStyleSheet styleSheet = new ApplicationStyleSheet(ins);
        // Replaces the style sheet of the active application for this session.
        ApplicationInstance.getActive().setStyleSheet(styleSheet);
        template = new TemplateLayout(moduleManager);
        template.setEmbedded(embed);
        template.setDescriptionEnabled(showDescription);
        template.setAutoOpenHelp(showHelp);
    }

    /**
     * Updates the user label of the template and returns it.
     *
     * @return the template
     */
    public TemplateLayout getTemplate() {
        // Refreshes the user label on every call, so the label follows the current login.
        template.updateUserLabel();
        return template;
    }

}
