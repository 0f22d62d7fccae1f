package com.inet.report.configuration.renderer;

import com.inet.report.config.structure.model.properties.SimpleBooleanProperty;
import com.inet.report.configuration.util.GUIUtils;
import com.inet.report.configuration.view.CategoryView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Renderer for a {@link SimpleBooleanProperty} containing a {@link JCheckBox}.
 * 
 */
public class CheckBoxRenderer extends BaseRenderer<Boolean>
{

    private static final long serialVersionUID = 1L;

    private JCheckBox checkbox;
    
    /**
     * An empty label in column 0 keeps the check box in the value column of the two-column layout.
     * It is also returned as this renderer's label element.
     */
    private JLabel lblDummy = new JLabel("");

    /**
     * Creates a new renderer with a check box
     * @param property the property to manage, the label and the boolean state of the checkbox will
     * be read from this
     * @param presenter the view which is using this category
     */
    public CheckBoxRenderer(final SimpleBooleanProperty property, CategoryView.Presenter presenter)
    {
        super(property, presenter);
        setLayout(GUIUtils.getDefaultTwoColumnLayout());
        String label = property.getLabel();
        // A null value is shown as unchecked.
        boolean sel = property.getValue() != null ? property.getValue() : false;

        checkbox = new JCheckBox(label, sel);
        checkbox.setOpaque( false );
        add(lblDummy, "0,0");
        add(checkbox, "1,0");
        lblDummy.setName("checkboxrenderer_label");
        checkbox.setName("checkboxrenderer_checkbox");

        bind(property);
    }

    private void bind(final SimpleBooleanProperty property)
    {
        checkbox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The value is stored first, then validated, then the presenter re-checks
                // conditions that may depend on it.
                property.setValue(checkbox.isSelected());
                valueChanged();
                valueChangedConfirmed();
            }
        });
    }


    /**
     * {@inheritDoc}
     */
    public JComponent renderComponent0()
    {
        // The renderer is its own component. The check box and the dummy label were added in the
        // constructor.
        return this;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        checkbox.setEnabled(enabled);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public JLabel getLabelElement()
    {
        return lblDummy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setToolTipText( String text )
    {
        super.setToolTipText( text );
        // Mirrored to the check box because it covers this panel, so the panel's own tooltip would
        // rarely appear.
        checkbox.setToolTipText( text );
    }

    
}
