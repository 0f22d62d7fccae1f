package com.inet.report.configuration.renderer;

import com.inet.report.config.structure.model.properties.NumberProperty;
import com.inet.report.configuration.util.FormattedTextBox;
import com.inet.report.configuration.view.CategoryView;

import java.text.Format;
import java.text.NumberFormat;

/**
 * Renderer class for {@link NumberProperty}
 */
public class NumberRenderer extends AbstractInputBoxRenderer<Number> {

    private static final long serialVersionUID = 1L;
    /** The input component to use for this renderer. */
    private FormattedTextBox numericTextField;

    /**
     * @param property the number property to render
     * @param presenter the presenter of the category
     */
    public NumberRenderer(NumberProperty property, CategoryView.Presenter presenter) {
        super(property, presenter);
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.configuration.renderer.AbstractInputBoxRenderer#createTextComponent()
     */
    @Override
    protected FormattedTextBox createTextComponent()
    {
        // set input box text format
        numericTextField = new FormattedTextBox(getTextFormat(), getProperty().getDefaultValue());

        // set value for textBox
        numericTextField.setValue(((NumberProperty)getProperty()).getValue());

        return numericTextField;

    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.configuration.renderer.AbstractInputBoxRenderer#getEnteredValue()
     */
    @Override
    protected Number getEnteredValue()
    {
        // parse textField value
        Object value = numericTextField.getValue();
        // Input the integer format cannot parse gives a non-Number value, and this method then
        // returns null.
        if (value instanceof Number)
        {
            return (Number)value;
        }

        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.configuration.renderer.AbstractInputBoxRenderer#getTextFormat()
     */
    @Override
    protected Format getTextFormat()
    {
        NumberFormat numberFormat;
        // Only whole numbers are accepted, so fractional property values cannot be entered or
        // shown exactly.
        numberFormat = NumberFormat.getIntegerInstance();
        return numberFormat;
    }

    /**
     * @see com.inet.report.configuration.renderer.BaseRenderer#setToolTipText(java.lang.String)
     */
    @Override
    public void setToolTipText(String toolTip)
    {
        // This requires createTextComponent to have run first, because numericTextField is null
        // until then.
        super.setToolTipText(toolTip);
        numericTextField.setToolTipText(toolTip);
    }

}
