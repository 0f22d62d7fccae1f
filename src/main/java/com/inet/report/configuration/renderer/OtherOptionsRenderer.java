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
 * A renderer which includes an delete button for deleting an {@link OtherOptionsProperty} if it is not deleted.
 */
public class OtherOptionsRenderer extends TextBoxRenderer {

    /**
     * @param property the property to render
     * @param presenter the presenter of the category
     */
    public OtherOptionsRenderer(ConfigProperty<String> property, CategoryView.Presenter presenter)
    {
        super(property, presenter);
    }

    /**
     * Renders the component if the property is a {@link OtherOptionsProperty} an it is not deleted.
     *
     * @return The JComponent for the property or <code>null</code> if the property is not an {@link OtherOptionsProperty} or is deleted.
     */
    @Override
    public JComponent renderComponent0()
    {
        // Returning null hides the row, either for a deleted option or for a property that is not
        // an OtherOptionsProperty.
        ConfigProperty<?> property = getProperty();
        if (property instanceof OtherOptionsProperty && !((OtherOptionsProperty)property).isDeleted())
        {
            return super.renderComponent0();
        }
        return null;
    }

    /**
     * Creates the delete button for this renderer.
     */
    @Override
    public Component createButton()
    {
        return ButtonFactory.createPlainButton(getDeleteAction());
    }

    /**
     * This creates the action for which the user triggers if he want to delete this renderer. The action will mark the {@link OtherOptionsProperty} as deleted and the renderer will not be shown.
     *
     * @return The action for deleting this property.
     */
    private Action getDeleteAction()
    {
        // The action has an empty name and shows only the remove icon.
        return new AbstractAction("", ConfigIcons.getIcon("button_remove_16.png"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Deletion only sets a flag; the refresh re-renders the category, and
                // renderComponent0 then returns null for the deleted property.
                ConfigProperty<?> property = getProperty();
                if (property instanceof OtherOptionsProperty)
                {
                    ((OtherOptionsProperty)property).setDeleted(true);
                }
                getPresenter().refresh();
            }
        };
    }
}
