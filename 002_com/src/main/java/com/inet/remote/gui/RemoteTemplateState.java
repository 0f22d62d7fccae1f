/*
 * Chooses an XML style sheet resource by name, loads it through the updateable class loader and
 * installs it on the active application instance. It then keeps a ContentTemplate configured with
 * the embedded, description and help flags. Because of that side effect, the constructor must run
 * while an ApplicationInstance is active.
 */
package com.inet.remote.gui;

import com.inet.remote.gui.style.XmlStyleSheet;
import com.inet.remote.gui.template.ContentTemplate;
import com.inet.report.BaseUtils;

import java.io.InputStream;
import java.io.Serializable;

import nextapp.echo2.app.ApplicationInstance;

public class RemoteTemplateState implements Serializable {

    private ContentTemplate template;

    public RemoteTemplateState(ModuleManager moduleManager, boolean embedded, boolean showHelp,
            boolean showDescription, String templateStyle) {
        // A null or empty name falls back to the default sheet. A name without ".xml", checked
        // case-insensitively, gets it appended: "dark" becomes "dark.xml", while "Dark.XML" stays
        // unchanged.
        if (templateStyle == null || templateStyle.length() == 0) {
            templateStyle = "remoteInterfaceStyles.xml";
        }
        if (!templateStyle.toLowerCase().endsWith(".xml")) {
            templateStyle = templateStyle + ".xml";
        }

        ClassLoader loader = BaseUtils.getUpdateableClassLoader();
        InputStream inStream = loader.getResourceAsStream(templateStyle);
        XmlStyleSheet styleSheet = new XmlStyleSheet(inStream);
        ApplicationInstance.getActive().setStyleSheet(styleSheet);

        template = new ContentTemplate(moduleManager);
        template.setEmbedded(embedded);
        template.setShowDescription(showDescription);
        template.setShowHelp(showHelp);
    }

    /**
     * @return the template
     */
    public ContentTemplate getTemplate() {
        // The template is prepared again on every call, before it is returned.
        template.prepare();
        return template;
    }

}
