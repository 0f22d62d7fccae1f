package com.inet.remote.gui;

import com.inet.remote.gui.style.ApplicationStyleSheet;
import com.inet.remote.gui.template.TemplatePane;

import nextapp.echo2.app.ApplicationInstance;

/**
 * This creates the layout for the page.
 */
public class PageLayout {

    private TemplatePane template;

    /**
     * Sets the style sheet of the application and creates the template.
     * 
     * @param manager the module manager
     */
    public PageLayout(ModuleHost manager) {

        ApplicationStyleSheet style = new ApplicationStyleSheet();
        ApplicationInstance.getActive().setStyleSheet( style );

        template = new TemplatePane( manager );
    }

    /**
     * Get the template of the page
     * 
     * @return the template
     */
    public TemplatePane getTemplate() {
        return template;
    }

}
