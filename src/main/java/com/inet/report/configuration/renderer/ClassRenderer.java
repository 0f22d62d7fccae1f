package com.inet.report.configuration.renderer;

import com.inet.report.config.structure.model.properties.ClassProperty;
import com.inet.report.configuration.util.CommaLineBreakKeyAdapter;
import com.inet.report.configuration.util.FormattedTextBox;
import com.inet.report.configuration.view.CategoryView;

/**
 * Renderer for {@link ClassProperty}. The class renderer displays the entered data with
 * a given separator.
 * 
 * @see FormattedTextBox
 * 
 */
public class ClassRenderer extends AbstractInputBoxRenderer<String>
{

    /**
     * Created in createTextComponent, which must run before getEnteredValue reads it.
     */
    private FormattedTextBox textBox;
    
    /**
     * Creates a new renderer
     * 
     * @param property the property to render
     * @param presenter The parent presenter
     */
    public ClassRenderer(ClassProperty property, CategoryView.Presenter presenter)
    {
        super(property, presenter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected FormattedTextBox createTextComponent()
    {
        // The multi-value flag decides how FormattedTextBox formats the entries. The key adapter
        // handles separators as the user types.
        boolean multiValue = ((ClassProperty) getProperty()).isMultiValue();
        textBox = new FormattedTextBox(multiValue);
        textBox.addKeyListener(new CommaLineBreakKeyAdapter());
        // The stored value is read as a String.
        textBox.setText(getProperty().getValue());
        return textBox;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getEnteredValue()
    {
        return textBox.getText();
    }
}
