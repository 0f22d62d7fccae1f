/*
 * Shows a title label, a validate button and a status label for a ValidateSettingsProperty. The
 * button's ValidateButtonListener reads this renderer's package-private fields to run the check
 * and report the result.
 */
package com.inet.report.configuration.renderer;

import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.ValidateSettingsProperty;
import com.inet.report.configuration.util.SwingUtils;
import com.inet.report.configuration.view.CategoryView;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The Class ValidateSettingsRenderer.
 */
public class ValidateSettingsRenderer extends AbstractPropertyRenderer<String>
{

    /**
     * Package-private so that ValidateButtonListener can read the property type and its parent
     * category.
     */
    ValidateSettingsProperty property;

    /**
     * Null until createEditor builds it, so setEnabled must not be called before createEditor.
     */
    JLabel statusLabel;

    JButton validateButton;

    /**
     * Created with empty text and returned by getLabel2 as the row's label.
     */
    private JLabel titleLabel = new JLabel();

    /**
     * The Constructor.
     *
     * @param property the property
     * @param context the context
     */
    public ValidateSettingsRenderer( ValidateSettingsProperty property, CategoryView.DialogContext context )
    {
        super( property, context );
        this.property = property;

    }

    @Override
    protected JComponent createEditor()
    {
        setLayout( SwingUtils.createLabelValueLayout() );
        add( titleLabel, "0,0" );
        JPanel buttonContainer = new JPanel();
        buttonContainer.setOpaque( false );
        buttonContainer.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        statusLabel = new JLabel( MsgAdmin.getInstance().getMsg( "validateNotValidated" ) );
        // Keeps a 10-pixel gap on each side of the status text, so it does not touch the button.
        statusLabel.setBorder( new EmptyBorder( 0, 10, 0, 10 ) );
        validateButton = new JButton( MsgAdmin.getInstance().getMsg( "validateButton" ) );
        validateButton.addActionListener( new ValidateButtonListener( this ) );
        buttonContainer.add( validateButton );
        buttonContainer.add( statusLabel );
        add( buttonContainer, "1,0" );
        return this;
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        validateButton.setEnabled( enabled );
        statusLabel.setEnabled( enabled );
    }

    @Override
    public JLabel getLabel2()
    {
        return titleLabel;
    }
}
