package com.inet.report.configuration.renderer;

import com.inet.report.config.structure.model.properties.PasswordTextProperty;
import com.inet.report.configuration.view.CategoryView;

import java.io.Serializable;

import javax.swing.JComponent;
import javax.swing.JPasswordField;

/**
 * Renders a password in password masked format.
 * 
 */
public class PasswordTextRenderer extends TextBoxRenderer {

    private JPasswordField passwordField;

    /**
     * Creates a new instance of {@link PasswordTextRenderer}
     * 
     * @param property the property to render
     * @param viewContext gives access to context information for this renderer
     */
    public PasswordTextRenderer( PasswordTextProperty property, CategoryView.DialogContext viewContext ) {
        super( property, viewContext );
    }

    /**
     * Creates the password field and fills it with the current property value.
     * 
     * @return the new password field
     */
    protected JPasswordField createPasswordField() {
        passwordField = new JPasswordField();
        // The property value is cast to String, so a non-String value throws ClassCastException.
        passwordField.setText( (String) getProperty().getValue() );
        return passwordField;
    }

    /**
     * Returns the password currently entered.
     * 
     * @return the entered password
     */
    protected String getPasswordText() {
        // getPassword returns a char array. It is turned into a String here to serve as the
        // Serializable editor value.
        return new String( passwordField.getPassword() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setToolTipText( String text ) {
        super.setToolTipText( text );
        // Also set on the field so the tooltip shows over the input itself.
        passwordField.setToolTipText( text );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Serializable getEditorValue() {
        return getPasswordText();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JComponent createEditor2() {
        return createPasswordField();
    }

}
