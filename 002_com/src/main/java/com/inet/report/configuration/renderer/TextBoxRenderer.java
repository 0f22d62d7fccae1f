package com.inet.report.configuration.renderer;

import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.MultiLineTextProperty;
import com.inet.report.config.structure.model.validator.client.ClientValidator;
import com.inet.report.configuration.util.SwingUtils;
import com.inet.report.configuration.util.ValidatedTextField;
import com.inet.report.configuration.util.ValidatorList;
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
 * Abstract superclass of all renderers, using a standard text box additionaly to the standard label component.
 * 
 * @param <T> Type of the underlying property.
 */
public abstract class TextBoxRenderer<T extends Serializable> extends AbstractPropertyRenderer<T> {

    private JComponent editor;

    private JLabel label = new JLabel( "" );

    /**
     * Single-shot timer (set in the constructor) that fires 500 ms after the last edit while the
     * editor has focus. Each document change restarts it, so validation and notifyChanged only run
     * once typing pauses.
     */
    private Timer delayTimer = new Timer( 500, new ActionListener() {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            showValidation( true );
            notifyChanged();
        }
    } );

    private Component auxComponent;

    @Override
    public void setToolTipText( String string )
    {
        super.setToolTipText( string );
        if (auxComponent instanceof JComponent)
        {
            ((JComponent)auxComponent).setToolTipText( string );
        }
        if (editor instanceof JComponent)
        {
            ((JComponent)editor).setToolTipText( string );
        }
    }

    /**
     * Creates the TextBoxRenderer instance.
     * 
     * @param property The property to display and edit.
     * @param context The parent dialog context.
     */
    public TextBoxRenderer( ConfigProperty<T> property, CategoryView.DialogContext context )
    {
        super( property, context );
        // Without this the timer would repeat every 500 ms and keep notifying after a single edit.
        delayTimer.setRepeats( false );

        // Called from the constructor, so an override runs before the subclass's own field
        // initializers and constructor body. It may use only state set up by this superclass, such
        // as the property.
        auxComponent = createAuxComponent();
        setOpaque( false );
        if (auxComponent != null)
        {
            setLayout( SwingUtils.createLabelValueButtonLayout() );
            boolean multiValue = false;
            if (property instanceof MultiLineTextProperty)
            {
                multiValue = ((MultiLineTextProperty)property).isMultiValue();
            }
            // For multi-value properties the aux component is pinned to the top of a panel, so it
            // stays at the first line beside a taller editor.
            if (multiValue)
            {
                JPanel panel = new JPanel( new BorderLayout() );
                panel.setOpaque( false );
                panel.add( auxComponent, BorderLayout.NORTH );
                add( panel, "2,0" );
            }
            else
            {
                add( auxComponent, "2,0" );
            }
        }
        else
        {
            setLayout( SwingUtils.createLabelValueLayout() );
        }

        // Replaces the empty placeholder label from the field initializer.
        label = new JLabel( property.getLabel() );
        label.setName( "TextBoxRenderer_lblProperty" );
        add( label, "0,0" );

        // Also called from the constructor. A subclass field assigned in here must have no
        // initializer of its own, or the initializer resets it once this constructor returns.
        editor = createEditor2();
        editor.setName( "TextBoxRenderer_txtProperty" );
        add( editor, "1,0" );
        label.setLabelFor( editor );

        SwingUtils.alignLabelBaseline( label, editor );

        //Add client side validator
        if (!property.getClientValidators().isEmpty())
        {
            // Every client validator is cast unchecked to a String validator. A validator of
            // another type fails only when it is run against the text.
            List<ClientValidator<String>> list = new ArrayList<ClientValidator<String>>();
            for (ClientValidator<?> clientValidator : property.getClientValidators() )
            {
                list.add( (ClientValidator<String>)clientValidator );
            }
            final ValidatorList<String> validator = new ValidatorList<String>( list, property );
            // Only a ValidatedTextField editor receives the validators; other editors stay
            // unvalidated.
            if (editor instanceof ValidatedTextField)
            {
                ((ValidatedTextField)editor).setValidator( validator );
            }
        }

        // Must run after the editor exists, because bind attaches listeners to it.
        bind();
    }

    /**
     * Creates an auxiliary component to be placed in an additional column after the value component. Can be used for buttons, etc.
     * 
     * @return The method returns null by default
     */
    @SuppressWarnings("static-method")
    public Component createAuxComponent()
    {
        return null;
    }

    /**
     * Gets the format used for interpreting the text box value. The default implementation returns no format and thus the value is not
     * formatted.
     * 
     * @return A text box format. Null means no formatting.
     */
    protected Format createFormat()
    {
        return null;
    }

    /**
     * Creates the main editor component used to display and edit the underlying property.
     * 
     * @return The editor component created by the subclass.
     */
    protected abstract JComponent createEditor2();

    /**
     * Gets the text value from the editor and converts it into the value used by the underlying property.
     * 
     * @return The value entered by the user. Can be null, if the type does not support this null value. Be aware that returned value is
     *         not necessarily equal with the property.
     */
    abstract protected T getEditorValue();

    /**
     * Binds the change listening.
     */
    protected void bind()
    {
        editor.addFocusListener( new FocusAdapter() {

            @Override
            public void focusLost( FocusEvent fe )
            {
                // Leaving the field commits at once. Stopping the pending timer keeps it from
                // firing a second, later notification.
                delayTimer.stop();
                valueChanged();
                notifyChanged();
            }
        } );
        DocumentListener changeListener = new DocumentListener() {

            @Override
            public void removeUpdate( DocumentEvent e )
            {
                // Null means the text could not be turned into a value. The property then keeps
                // its previous value, but the delay timer is still restarted.
                T value = getEditorValue();
                if (value != null)
                {
                    setValue( value );
                }
                restartDelayTimer();
            }

            @Override
            public void insertUpdate( DocumentEvent e )
            {
                T value = getEditorValue();
                if (value != null)
                {
                    setValue( value );
                }
                restartDelayTimer();
            }

            @Override
            public void changedUpdate( DocumentEvent e )
            {
                T value = getEditorValue();
                if (value != null)
                {
                    setValue( value );
                }
                restartDelayTimer();
            }
        };
        // Only text editors get the change listener. Any other editor reports changes only through
        // the focus listener.
        if (editor instanceof ValidatedTextField)
        {
            ((ValidatedTextField)editor).addDocumentListener( changeListener );
        }
        else if (editor instanceof JTextComponent)
        {
            ((JTextComponent)editor).getDocument().addDocumentListener( changeListener );
        }

    }

    /**
     * Starts the delay timer.
     */
    protected void restartDelayTimer()
    {
        // Stopping before starting makes the 500 ms count from the latest change, not the first
        // one.
        if (delayTimer.isRunning())
        {
            delayTimer.stop();
        }
        // Do not start the timer if the editor is not focused!
        if (!editor.isFocusOwner())
        {
            // Changes made while the editor is unfocused still reach the property through
            // setValue, but they trigger no delayed validation or notification.
            return;
        }

        delayTimer.start();
    }

    @Override
    public JComponent createEditor()
    {
        // The renderer panel itself is handed to the category as the editor.
        return this;
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        editor.setEnabled( enabled );
        label.setEnabled( enabled );
        if (auxComponent != null)
        {
            auxComponent.setEnabled( enabled );
        }
    }

    @Override
    public JLabel getLabel2()
    {
        return label;
    }
}
