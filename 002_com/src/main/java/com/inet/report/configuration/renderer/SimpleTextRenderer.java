package com.inet.report.configuration.renderer;

import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.configuration.util.ValidatedTextField;
import com.inet.report.configuration.view.CategoryView;

import java.io.Serializable;

import javax.swing.JComponent;

/**
 * {@link PropertyRenderer} for a simple text property as text box in the configuration category.
 */
public class SimpleTextRenderer extends TextBoxRenderer
{

    /**
     * Assigned in createTextField, which the superclass constructor calls. It must keep having no
     * initializer, or the assignment would be reset after super returns.
     */
    private ValidatedTextField textField;

    /**
     * @param property The text property for which we want to create a renderer.
     * @param context The DialogContext of the dialog to use by the renderer.
     */
    public SimpleTextRenderer( ConfigProperty property, CategoryView.DialogContext context )
    {
        super( property, context );
    }

    /**
     * Creates the text field used by the renderer.
     *
     * @return The resulting text field
     */
    protected ValidatedTextField createTextField()
    {
        textField = new ValidatedTextField();
        textField.setAdjusting( true );
        // The property value must be a String here, otherwise this cast throws ClassCastException.
        textField.setText( (String)this.getProperty().getValue() );
        textField.setAdjusting( false );
        return textField;
    }

    /**
     * Gets the text value from the property's editor.
     *
     * @return The text to set to the property.
     */
    protected String getTextValue()
    {
        return textField.getText();
    }

    @Override
    public void setToolTipText( String string )
    {
        super.setToolTipText( string );
        textField.setToolTipText( string );
    }

    @Override
    protected Serializable getEditorValue()
    {
        // The raw text is passed through unconverted, so every edit is written to the property.
        return getTextValue();
    }

    @Override
    protected JComponent createEditor2()
    {
        return createTextField();
    }
}
