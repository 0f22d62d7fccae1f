/*
 * Edits a class property as text in a validated text field. The base text-box renderer gets the
 * field from createEditor2 and reads the current text through getEditorValue.
 */
package com.inet.report.configuration.renderer;

import com.inet.report.config.structure.model.properties.ClassProperty;
import com.inet.report.configuration.util.InputKeyListener;
import com.inet.report.configuration.util.ValidatedTextField;
import com.inet.report.configuration.view.CategoryView.DialogContext;

import java.io.Serializable;

import javax.swing.JComponent;

/**
 * A renderer for simple text input.
 */
public class TextRenderer extends TextBoxRenderer {

    /**
     * Assigned only in createTextField, so getTextValue needs the editor to exist first.
     */
    private ValidatedTextField textField;

    /**
     * Creates a new instance.
     *
     * @param property the property to display
     */
    public TextRenderer( ClassProperty property, DialogContext editorContext ) {
        super( property, editorContext);
    }

    @SuppressWarnings( "unchecked" )
    protected ValidatedTextField createTextField() {
        // The property's multi-value flag decides the field's mode.
        textField = new ValidatedTextField( ((ClassProperty)getProperty()).isMultiValue() );
        textField.addKeyListener(new InputKeyListener());
        textField.setText( (String)getProperty().getValue() );
        return textField;
    }

    /**
     * Returns the raw text without trimming.
     */
    protected String getTextValue() {
        return textField.getText();
    }

    @Override
    protected Serializable getEditorValue() {
        return getTextValue();
    }

    @Override
    protected JComponent createEditor2() {
        return createTextField();
    }
}
