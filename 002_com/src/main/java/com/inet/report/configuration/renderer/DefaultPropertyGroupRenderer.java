package com.inet.report.configuration.renderer;

import com.inet.report.config.structure.model.properties.DefaultPropertyGroup;
import com.inet.report.configuration.view.CategoryView.DialogContext;

import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A renderer for a property group. It displays the group name as a bold label.
 */
public class DefaultPropertyGroupRenderer extends AbstractPropertyRenderer<String> implements PropertyRenderer {

    /**
     * Bold variant of the default label font, derived once when the class loads.
     */
    private final static Font labelFont = new JLabel().getFont().deriveFont(Font.BOLD);
    private JLabel nameLabel;

    /**
     * Creates a new instance.
     *
     * @param property the property to display.
     */
    public DefaultPropertyGroupRenderer( DefaultPropertyGroup property, DialogContext editorContext ) {
        super( property, editorContext );

        // Leading alignment with no gaps, so only the bold name shows.
        setLayout( new FlowLayout( FlowLayout.LEADING, 0, 0 ) );

        nameLabel = new JLabel( property.getLabel() );
        nameLabel.setFont(labelFont);
        nameLabel.setName("defaultpropertygrouprenderer_label");
        add(nameLabel);
    }

    @Override
    public JComponent createEditor() {
        return this;
    }

    /**
     * Returns the component without the message panel, so this group never shows validation
     * messages, even though showValidation still fills the hidden panel.
     */
    @Override
    protected JComponent wrapWithHeader( JComponent property ) {
        // we do not want the messages here...
        // since this element is only a label...
        // and we do have the child elements.
        return property;
    }

    @Override
    public void setEnabled( boolean disabled ) {
        super.setEnabled( disabled );
        nameLabel.setEnabled( disabled );
    }
}
