/*
 * Renders a password property in a masked password field. The stored value is loaded into the
 * field when it is created, and the typed characters are read back as the entered value.
 */
package com.inet.report.configuration.renderer;

import com.inet.report.config.structure.model.properties.PasswordTextProperty;
import com.inet.report.configuration.view.CategoryView;

import javax.swing.JPasswordField;

/**
 * Renderer for password properties
 */
public class PasswordRenderer extends AbstractInputBoxRenderer<String> {

    private static final long serialVersionUID = 1L;
    private JPasswordField field;

    /**
     * Constructor
     *
     * @param property ConfigProperty Property that should be rendered
     * @param presenter The presenter of the category
     */
    public PasswordRenderer(PasswordTextProperty property, CategoryView.Presenter presenter )
    {
        super(property, presenter);
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.configuration.renderer.AbstractInputBoxRenderer#createTextComponent()
     */
    @Override
    protected JPasswordField createTextComponent()
    {
        // The field is kept so that getEnteredValue and setToolTipText can read it, which means
        // createTextComponent must have run before either of them.
        field = new JPasswordField();
        field.setText(getProperty().getValue());
        return field;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.configuration.renderer.AbstractInputBoxRenderer#getEnteredValue()
     */
    @Override
    protected String getEnteredValue()
    {
        // getPassword returns a char array, which is turned into a String here as the value to
        // store.
        return new String(field.getPassword());
    }

    /**
     * @see com.inet.report.configuration.renderer.BaseRenderer#setToolTipText(java.lang.String)
     */
    @Override
    public void setToolTipText(String toolTip)
    {
        super.setToolTipText(toolTip);
        field.setToolTipText(toolTip);
    }
}
