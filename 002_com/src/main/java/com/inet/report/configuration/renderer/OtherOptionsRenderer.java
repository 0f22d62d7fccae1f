package com.inet.report.configuration.renderer;

import com.inet.lib.swing.ButtonFactory;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.OtherOptionsProperty;
import com.inet.report.configuration.icons.ConfigIcons;
import com.inet.report.configuration.view.CategoryView;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Renderer for other options properties. Adds a button to delete a config entry
 * to the row in the property table.
 * 
 */
public class OtherOptionsRenderer extends SimpleTextRenderer {

    /**
     * Creates a new instance of {@link OtherOptionsRenderer}
     * 
     * @param property the property to render
     * @param viewContext gives access to context information for this renderer
     */
    public OtherOptionsRenderer( ConfigProperty<String> property, CategoryView.DialogContext viewContext ) {
        super( property, viewContext );
    }

    /**
     * {@inheritDoc}
     * @return null for non-{@link OtherOptionsProperty}s or deleted entries
     */
    @Override
    public JComponent createEditor() {
        // Deleted entries and other property types get no editor.
        ConfigProperty<String> property = getProperty();
        if (property instanceof OtherOptionsProperty && !((OtherOptionsProperty)property).isDeleted()) {
            return super.createEditor();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component createAuxComponent() {
        // The extra component in the row is an icon button that removes this entry.
        return ButtonFactory.createPlainButton(createRemoveAction());
    }

    private Action createRemoveAction() {
        // Empty text, so the button shows only the icon.
        return new AbstractAction( "", ConfigIcons.getIcon("button_remove_16.png")) {

            @Override
            public void actionPerformed( ActionEvent e ) {
                ConfigProperty<String> property = getProperty();
                // For other property types the click only refreshes.
                if (property instanceof OtherOptionsProperty) {
                    ((OtherOptionsProperty)property).setDeleted(true);
                }
                // The refresh runs in every case. Afterwards, createEditor returns null for an
                // entry flagged as deleted.
                getEditorContext().refresh();
            }
        };
    }

}
