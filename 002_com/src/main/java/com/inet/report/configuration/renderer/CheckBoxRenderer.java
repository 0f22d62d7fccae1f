package com.inet.report.configuration.renderer;

import com.inet.report.config.structure.model.properties.SimpleBooleanProperty;
import com.inet.report.configuration.util.SwingUtils;
import com.inet.report.configuration.view.CategoryView.DialogContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * The renderer for properties represented by boolean. It uses a check box as editor.
 */
public class CheckBoxRenderer extends AbstractPropertyRenderer<Boolean> {

    private JCheckBox checkBox;

    private JLabel label = new JLabel( "" );

    /**
     * Creates a new instance.
     *
     * @param property the property to display.
     */
    public CheckBoxRenderer( SimpleBooleanProperty property, DialogContext editorContext ) {
        super( property, editorContext );
        setLayout(SwingUtils.createLabelValueLayout());

        String propertyName = property.getLabel();
        // A null value is shown unchecked.
        boolean currentValue = property.getValue() != null ? property.getValue().booleanValue() : false;
        checkBox = new JCheckBox(propertyName, currentValue );
        checkBox.setOpaque( false );

        // The label in column 0 stays empty. The check box itself carries the property name in
        // column 1.
        add( label, "0,0" );
        add( checkBox, "1,0" );

        label.setName("checkboxrenderer_label");
        checkBox.setName("checkboxrenderer_checkbox");
        bindCheckBox(property);
    }

    private void bindCheckBox( final SimpleBooleanProperty booleanProperty ) {
        checkBox.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                // Stores the value first so that validation and the change notification both see
                // the new state.
                booleanProperty.setValue( checkBox.isSelected() );
                valueChanged();
                notifyChanged();
            }
        } );
    }

    /**
     * Returns this panel as the editor for the property.
     */
    @Override
    public JComponent createEditor() {
        // The panel itself is the editor, so getComponent wraps this panel.
        return this;
    }

    /**
     * Sets the component and its check box to the enabled or disabled status.
     *
     * @param disabled true to set the state enabled, otherwise false
     */
    @Override
    public void setEnabled( boolean disabled ) {
        super.setEnabled( disabled );
        checkBox.setEnabled( disabled );
    }

    /**
     * Gets the label that is used by the renderer to display the property name.
     *
     * @return the label
     */
    @Override
    public JLabel getLabel2() {
        return label;
    }

    /**
     * Displays a descriptional text for the renderer.
     *
     * @param text the text
     */
    @Override
    public void setToolTipText( String text ) {
        super.setToolTipText( text );
        // The check box covers most of the panel, so it gets the same tooltip.
        checkBox.setToolTipText( text );
    }
}
