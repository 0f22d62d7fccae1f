/*
 * Base for renderers that edit a property in a row made of a label, a text field and an optional
 * extra button. Typing pushes each non-null entered value in through setValue and restarts a 500
 * ms one-shot timer. When the timer fires, or when the field loses focus, the change is committed
 * through valueChanged and valueChangedConfirmed. Subclasses supply the text component, the value
 * extraction and optionally the button. createButton and createTextComponent run inside this
 * constructor, before a subclass's own fields are set.
 */
package com.inet.report.configuration.renderer;

import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.MultiLineTextProperty;
import com.inet.report.config.structure.model.validator.client.ClientValidator;
import com.inet.report.configuration.util.ClientListValidator;
import com.inet.report.configuration.util.FormattedTextBox;
import com.inet.report.configuration.util.GUIUtils;
import com.inet.report.configuration.view.CategoryView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.Serializable;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Base renderer for properties edited in an input box.
 *
 * @param <T> the value type of the presented ConfigProperty.
 */
public abstract class AbstractInputBoxRenderer<T extends Serializable> extends BaseRenderer<T>
{

    private static final long serialVersionUID = 1L;

    /** the to value to be edited */
    private JComponent txtProperty;

    /** the label of this renderer */
    private JLabel lblProperty = new JLabel( "" );

    /** the delay for update */
    private Timer delayTimer;

    /** the optional button beside the text component */
    private Component additionalButton;

    /**
     * creates a new AbstractInputBoxRenderer
     */
    public AbstractInputBoxRenderer( ConfigProperty<T> metaData, CategoryView.Presenter presenter )
    {
        super( metaData, presenter );

        // Fires once, 500 ms after the last restart; typing "abc" with 200 ms between keys
        // restarts it twice and commits only once, 500 ms after "c".
        delayTimer = new Timer( 500, new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                valueChanged( true );
                valueChangedConfirmed();
            }
        } );

        delayTimer.setRepeats( false );
        // The button is created before the layout is chosen because its presence decides between
        // the three-column and the two-column layout.
        additionalButton = createButton();
        setOpaque( false );

        if( additionalButton != null )
        {
            setLayout( GUIUtils.getDefaultThreeColumnLayout() );

            boolean multiLine = false;
            if( metaData instanceof MultiLineTextProperty )
            {
                multiLine = ((MultiLineTextProperty)metaData).isMultiValue();
            }

            // For a multi-value text property the button sits at NORTH of a wrapper panel, so it
            // keeps its preferred height at the top of the cell.
            if( multiLine )
            {//edit-button on top.
                JPanel panelWithAlignedButton = new JPanel( new BorderLayout() );
                panelWithAlignedButton.setOpaque( false );
                panelWithAlignedButton.add( additionalButton, BorderLayout.NORTH );
                add( panelWithAlignedButton, "2,0" );
            }
            else
            {
                add( additionalButton, "2,0" );
            }
        }
        else
        {
            setLayout( GUIUtils.getDefaultTwoColumnLayout() );
        }

        // Replaces the placeholder label from the field initializer; cells "0,0" and "1,0" hold
        // the label and the field, and "2,0" holds the button.
        lblProperty = new JLabel( metaData.getLabel() );
        lblProperty.setName( "TextBoxRenderer_lblProperty" );
        add( lblProperty, "0,0" );

        txtProperty = createTextComponent();
        txtProperty.setName( "TextBoxRenderer_txtProperty" );
        add( txtProperty, "1,0" );

        lblProperty.setLabelFor( txtProperty );
        GUIUtils.applyBaseLine( lblProperty, txtProperty );

        if( !metaData.getClientValidators().isEmpty() )
        {//there are some clientValidators
            List<ClientValidator<T>> validators = new ArrayList<ClientValidator<T>>();
            for( ClientValidator val : metaData.getClientValidators() )
            {
                validators.add( val );
            }

            // All client validators are wrapped in one ClientListValidator, but only a
            // FormattedTextBox can take it; other components get no client validation here.
            ClientListValidator<T> clv = new ClientListValidator<T>( validators, metaData );
            if( txtProperty instanceof FormattedTextBox )
            {
                ((FormattedTextBox)txtProperty).setValidator( clv );
            }

        }

        // Called last because the listeners need txtProperty and delayTimer to exist.
        bind();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setToolTipText( String text )
    {
        super.setToolTipText( text );

        if( additionalButton instanceof JComponent )
        {
            ((JComponent)additionalButton).setToolTipText( text );
        }

        // The instanceof check also skips the call while txtProperty is still null, so a call
        // before createTextComponent has run does not fail.
        if( txtProperty instanceof JComponent )
        {
            txtProperty.setToolTipText( text );
        }
    }

    /**
     * returns the edit button the button to put into the headline
     *
     * @return JComponent :default null
     */
    public Component createButton()
    {
        return null;
    }

    /**
     * returns the format used for the text field
     *
     * @return Format default null
     */
    protected Format getTextFormat()
    {
        return null;
    }

    /**
     * returns the text field component
     *
     * @return JComponent
     */
    protected abstract JComponent createTextComponent();

    /**
     * extract the current entered value
     *
     * @return T entered value
     */
    protected abstract T getEnteredValue();

    /**
     * bind the components to the UI eventing
     */
    protected void bind()
    {
        txtProperty.addFocusListener( new FocusAdapter()
        {
            @Override
            public void focusLost( FocusEvent e )
            {
                // Stops a pending timer so that leaving the field commits once, immediately, and
                // not again 500 ms later.
                delayTimer.stop();
                valueChanged();
                valueChangedConfirmed();
            }
        } );

        DocumentListener docList = new DocumentListener()
        {
            @Override
            public void removeUpdate( DocumentEvent e )
            {
                // A null from getEnteredValue leaves the last value in place, but the timer is
                // still restarted.
                final T enteredValue = getEnteredValue();
                if( enteredValue != null )
                {
                    setValue( enteredValue );
                }
                triggerTimer();
            }

            @Override
            public void insertUpdate( DocumentEvent e )
            {
                final T enteredValue = getEnteredValue();
                if( enteredValue != null )
                {
                    setValue( enteredValue );
                }
                triggerTimer();
            }

            @Override
            public void changedUpdate( DocumentEvent e )
            {
                final T enteredValue = getEnteredValue();
                if( enteredValue != null )
                {
                    setValue( enteredValue );
                }
                triggerTimer();
            }
        };

        // A FormattedTextBox takes the listener through its own method and a plain JTextComponent
        // through its document; any other component gets no document listener and commits only on
        // focus loss.
        if( txtProperty instanceof FormattedTextBox )
        {
            ((FormattedTextBox)txtProperty).addDocumentListener( docList );
        }
        else if( txtProperty instanceof JTextComponent )
        {
            ((JTextComponent)txtProperty).getDocument().addDocumentListener( docList );
        }
    }

    /**
     * resets the timer
     */
    protected void triggerTimer()
    {
        if( delayTimer.isRunning() )
        {
            delayTimer.stop(); //Reset the timer.
        }
        // Document changes while the field lacks focus, such as text set from code, stop any
        // pending timer but start no new one, so they are not committed as user edits.
        if( !txtProperty.isFocusOwner() ) //No real Value-Entery yet.
        {
            return;
        }
        delayTimer.start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent renderComponent0()
    {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        txtProperty.setEnabled( enabled );
        lblProperty.setEnabled( enabled );
        // The button is optional and is null when createButton returned null.
        if( additionalButton != null )
        {
            additionalButton.setEnabled( enabled );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JLabel getLabelElement()
    {
        return lblProperty;
    }
}//end class
