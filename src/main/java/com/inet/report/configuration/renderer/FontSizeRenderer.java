/*
 * Shows a font size property as a labelled input box measured in pixels, while the box itself
 * holds the value in twips. Pixels are converted to twips when the component is built, and twips
 * are converted back to pixels whenever the box reports a new twips value. Changes reach the
 * presenter through valueChanged and valueChangedConfirmed on three paths: a twips change while
 * this renderer owns focus, the text box losing focus, and a one-shot 500 ms timer started when
 * the text box gains focus. renderComponent0 creates the input box, so it must run before
 * setEnabled or setToolTipText, which both use it.
 */
package com.inet.report.configuration.renderer;

import com.inet.report.config.structure.model.client.Unit;
import com.inet.report.config.structure.model.properties.FontSizeProperty;
import com.inet.report.configuration.util.ClientListValidator;
import com.inet.report.configuration.util.GUIUtils;
import com.inet.report.configuration.view.CategoryView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * RendererClass to show a fontSizeProperty in the gui
 */
public class FontSizeRenderer extends BaseRenderer<Number> {

    private static final long serialVersionUID = 1L;

    private final FontSizeProperty property;
    private UnitInputBox unitInput;
    private JLabel lblPropertyName;
    /**
     * This is a delayed commit that reports the value as changed and confirmed when it fires.
     * triggerTimer restarts it and losing focus stops it.
     */
    private Timer delayTimer = new Timer(500, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent event)
        {
            valueChanged(true);
            valueChangedConfirmed();
        }
    });

    /**
     * @param property the font size property to render
     * @param presenter the presenter of the category
     */
    public FontSizeRenderer(final FontSizeProperty property, final CategoryView.Presenter presenter) {
        super(property, presenter);
        this.property = property;

        // Without this the timer would fire every 500 ms and commit again and again while the box
        // keeps focus.
        delayTimer.setRepeats(false);

        lblPropertyName = new JLabel(property.getLabel());
        lblPropertyName.setName("SelectRenderer_lblPropertyName");
    }

    @Override
    protected JComponent renderComponent0()
    {
        // set layout
        setLayout(GUIUtils.getDefaultTwoColumnLayout());

        // input
        unitInput = new UnitInputBox();
        unitInput.setUnit(Unit.PIXEL);
        double valueInPx = property.getValue().doubleValue();
        // The property stores pixels, so the value is scaled by twips per pixel and rounded to the
        // nearest whole twip; for example 12.5 px becomes round(12.5 × Unit.PIXEL.getTwips()).
        unitInput.setTwips((int)Math.round(Unit.PIXEL.getTwips() * valueInPx));

        // add elements
        add(lblPropertyName, "0,0");
        add(unitInput, "1,0");

        // bind
        bind();

        // set labelFor
        lblPropertyName.setLabelFor(unitInput);

        // add input validation
        unitInput.getTextBox().setValidator(new ClientListValidator<Number>(property.getClientValidators(), property)
        {
            @Override
            public String isValid(String value)
            {
                // validate the pixel value of the current twips instead of the raw text
                return super.isValid(Double.toString(Unit.PIXEL.convertTwipsToUnit(unitInput.getTwips())));
            }
        });

        return this;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.configuration.renderer.BaseRenderer#setEnabled(boolean)
     */
    @Override
    public void setEnabled(final boolean enabled)
    {
        super.setEnabled(enabled);
        lblPropertyName.setEnabled(enabled);
        unitInput.setEnabled(enabled);

    }

    @Override
    public void setToolTipText(String toolTip)
    {
        super.setToolTipText(toolTip);
        lblPropertyName.setToolTipText(toolTip);
        unitInput.setToolTipText(toolTip);
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.configuration.renderer.Renderer#getLabelElement()
     */
    @Override
    public JLabel getLabelElement()
    {
        return lblPropertyName;
    }

    private void bind()
    {
        unitInput.getTextBox().addFocusListener(new FocusAdapter()
        {

            @Override
            public void focusGained(FocusEvent e)
            {
                triggerTimer();
            }

            @Override
            public void focusLost(FocusEvent e)
            {
                // Stops any pending delayed commit so it cannot fire again after the value has
                // already been committed here.
                delayTimer.stop();
                valueChanged();
                valueChangedConfirmed();
            }
        });
        unitInput.addPropertyChangeListener("twips", new PropertyChangeListener()
        {

            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                Object newValue = evt.getNewValue();
                // Only Integer values are converted back to pixels and stored as a float; any
                // other new value leaves the property unchanged but still reaches the commit check
                // below.
                if (newValue instanceof Integer)
                {
                    Integer twipsValue = (Integer)newValue;
                    property.setValue((float)Unit.PIXEL.convertTwipsToUnit(twipsValue));
                }
                // commit the change immediately only while this renderer owns the focus
                if (isFocusOwner())
                {
                    valueChanged();
                    valueChangedConfirmed();
                }
            }
        });
    }

    protected void triggerTimer()
    {
        if (delayTimer.isRunning())
        {
            delayTimer.stop();
        }
        // The timer was already stopped above, so if the text box lost focus in the meantime no
        // delayed commit is scheduled.
        if (!unitInput.getTextBox().isFocusOwner())
        {
            return;
        }
        delayTimer.start();
    }

}
