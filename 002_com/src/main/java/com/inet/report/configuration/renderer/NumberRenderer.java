package com.inet.report.configuration.renderer;

import com.inet.report.config.structure.model.properties.NumberProperty;
import com.inet.report.configuration.util.ValidatedTextField;
import com.inet.report.configuration.view.CategoryView;

import java.io.Serializable;
import java.text.Format;
import java.text.NumberFormat;

import javax.swing.JComponent;

/**
 * Allows to enter numbers based on any subclass of {@link Number}.
 * 
 */
public class NumberRenderer extends TextBoxRenderer {

    private ValidatedTextField numberField;

    /**
     * Creates a new instance of {@link NumberRenderer}.
     *  
     * @param property the property to render
     * @param viewContext gives access to context information for this renderer
     */
    public NumberRenderer( NumberProperty property, CategoryView.DialogContext viewContext ) {
        super( property, viewContext );
    }

    /**
     * Creates the input field and fills it with the current property value.
     * 
     * @return the new input field
     */
    protected ValidatedTextField createNumberField() {
        // The default value is cast to Number, so a property whose default is not a Number throws
        // ClassCastException here.
        numberField = new ValidatedTextField( createFormat(), (Number) getProperty().getDefaultValue() );
        numberField.setValue(getProperty().getValue());
        return numberField;
    }

    /**
     * Returns the number currently entered.
     * 
     * @return the entered number or null if the value is not a number
     */
    protected Number getNumberValue() {
        // The field can hold a non-Number value, for example after input that cannot be parsed.
        Object value = numberField.getValue();
        if( value instanceof Number) {
            return (Number) value;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Format createFormat() {
        // Integer-only format: parsing "12.7" yields 12, and formatting rounds half-even, so 2.5
        // shows as "2". Override this to allow fractional values.
        return NumberFormat.getIntegerInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setToolTipText( String text ) {
        super.setToolTipText( text );
        numberField.setToolTipText( text );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Serializable getEditorValue() {
        // Can be null when the entered text is not a number.
        return getNumberValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JComponent createEditor2() {
        return createNumberField();
    }

}
