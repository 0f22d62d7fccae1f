package com.inet.report.configuration.renderer;

import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.configuration.util.FormattedTextBox;
import com.inet.report.configuration.view.CategoryView;

/**
 * Renderer-class which shows the property with a a textfield
 */
public class TextBoxRenderer extends AbstractInputBoxRenderer<String> {

    private static final long serialVersionUID = 1L;
    private FormattedTextBox field;

    /**
     * Create a textfield-based renderer
     * @param property The ConfigProperty which should be rendered
     * @param presenter The presenter of the category
     */
    public TextBoxRenderer( ConfigProperty<String> property, CategoryView.Presenter presenter ) {
        super(property, presenter);
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.configuration.renderer.AbstractInputBoxRenderer#createTextComponent()
     */
    @Override
    protected FormattedTextBox createTextComponent()
    {
        field = new FormattedTextBox();
        // Silent insert keeps the initial text from counting as a user edit; it is turned off
        // again so that later typing is reported.
        field.setInsertSilent(true);
        field.setText(getProperty().getValue());
        field.setInsertSilent(false);
        return field;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.configuration.renderer.AbstractInputBoxRenderer#getEnteredValue()
     */
    @Override
    protected String getEnteredValue()
    {
        // The text is returned unchanged, so an empty field yields an empty string, not null.
        return field.getText();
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
