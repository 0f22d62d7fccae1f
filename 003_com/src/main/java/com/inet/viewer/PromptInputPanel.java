package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentListener;
import javax.swing.text.Keymap;

/**
 * Input panel for a single prompt value.
 */
public class PromptInputPanel extends JPanel
{
    private JComponent inputComponent;

    private JTextField textField;

    /** @see #getValue() */
    private int type = 0;

    private final int dataType;

    private NoValuePanel wrapper;

    private final boolean requiresValue;

    private final boolean customEditor;

    /**
     * Create a new instance of {@link PromptInputPanel}
     * 
     * @param enableSelection if true there will be a usable JComboBox in the Panel
     * @param masked true if the input value should be replaced by asteriks (*)
     * @param dataType the data type of the prompt
     * @param requiresValue whether or not a prompt value is mandatory
     * @param customEditor whether the custom multi selection editor is used
     */
    public PromptInputPanel( boolean enableSelection, boolean masked, int dataType, boolean requiresValue, boolean customEditor )
    {
        this.dataType = dataType;
        this.requiresValue = requiresValue;
        this.customEditor = customEditor;
        buildUi( enableSelection, masked );
    }

    /**
     * Builds one of four editors and records it in type: 0 is an editable JComboBox, 1 a plain
     * JTextField, 2 a JPasswordField and 3 a MultiSelectBox. Masking wins over enableSelection,
     * and type 3 needs both enableSelection and the custom editor flag.
     */
    private void buildUi( boolean enableSelection, boolean masked )
    {
        setLayout( new BorderLayout() );

        KeyStroke norm = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 );
        KeyStroke main = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, ViewerUtils.getShortcutKeyMask() );
        KeyStroke up = KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 );
        KeyStroke down = KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 );
        if( masked )
        {
            textField = new JPasswordField();
            inputComponent = textField;
            type = 2;
        }
        else if( enableSelection )
        {
            if( isCustomEditor() )
            {
                inputComponent = new MultiSelectBox();
                textField = ((MultiSelectBox)inputComponent).getTextField();
                new RealtimeValidationPopup( textField, null, dataType, false );
                type = 3;
            }
            else
            {
                final JComboBox box = new JComboBox();
                inputComponent = box;
                Component component = box.getEditor().getEditorComponent();
                textField = (JTextField)component;
                // The combo box follows the enabled state of its editor field, so enabling or
                // disabling the field returned by getInputField also enables or disables the whole
                // box.
                textField.addPropertyChangeListener( "enabled", new PropertyChangeListener()
                {
                    public void propertyChange( PropertyChangeEvent evt )
                    {
                        box.setEnabled( getInputField( PromptInputPanel.this ).isEnabled() );
                    }
                } );
                new RealtimeValidationPopup( textField, box, dataType, false );
                type = 0;
            }
        }
        else
        {
            textField = new JTextField();
            new RealtimeValidationPopup( textField, null, dataType, false );
            inputComponent = textField;
            type = 1;
        }

        // With the custom editor flag set, the component is added without a NoValuePanel and
        // wrapper stays null, so every later use of wrapper must sit behind an isCustomEditor
        // check.
        if( isCustomEditor() )
        {
            add( inputComponent, BorderLayout.CENTER );
        }
        else
        {
            // Enter, shortcut+Enter, Up and Down are unbound from the field's keymap so the text
            // field itself no longer acts on these keys.
            Keymap map = textField.getKeymap();
            map.removeKeyStrokeBinding( norm );
            map.removeKeyStrokeBinding( main );
            map.removeKeyStrokeBinding( up );
            map.removeKeyStrokeBinding( down );

            wrapper = new NoValuePanel( textField, inputComponent );
            // The no-value option is only offered for optional prompts; setValue depends on this
            // when it is given an empty value.
            wrapper.setNoValueVisible( !requiresValue );
            add( wrapper, BorderLayout.CENTER );
        }

        textField.setName( "promptDialog.inputBox" );
    }

    /**
     * {@inheritDoc}
     */
    public boolean requestFocusInWindow()
    {
        // Types 0 and 3 focus the container; types 1 and 2 are both JTextField instances, since
        // JPasswordField extends it.
        if( type == 0 || type == 3 )
        {
            return inputComponent.requestFocusInWindow();
        }
        else
        {
            // select the whole text with the caret ending at the beginning
            JTextField textfield = (JTextField)inputComponent;
            // Putting the caret at the end and then moving it to 0 selects the whole text with the
            // caret left at the start.
            textfield.setCaretPosition( textfield.getDocument().getLength() );
            textfield.moveCaretPosition( 0 );
            return textfield.requestFocusInWindow();
        }
    }

    public void setColumns( int columns )
    {
        if( type == 0 )
        {
            if( !isCustomEditor() )
            {
                try
                {
                    // A negative column count throws NegativeArraySizeException, which is caught
                    // here and only logged.
                    Character[] template = new Character[columns];
                    ((JComboBox)inputComponent).setPrototypeDisplayValue( template );
                }
                catch( Exception e )
                {
                    ViewerUtils.printStackTrace( e );
                }
            }
        }
        else if( type != 3 )
        {
            ((JTextField)inputComponent).setColumns( columns );
        }
    }

    /**
     * Adds a value to the selectable values.
     * 
     * @param v the value to add to the combo-box.
     */
    public void addItem2( DateValue v )
    {
        // Types 1 and 2 have no item list, so the value is ignored for them.
        if( type == 0 )
        {
            ((JComboBox)inputComponent).addItem( v );
        }
        else if( type == 3 )
        {
            ((MultiSelectBox)inputComponent).addItem( v );
        }
    }

    /**
     * Set value of inputfield
     * 
     * @param v value to set
     */
    public void setValue( DateValue v )
    {
        if( isCustomEditor() )
        {
            textField.setText( v == null ? "" : v.toString() );
        }
        else
        {
            // A null value, or one holding null, selects the no-value option and returns only for
            // optional prompts. Otherwise the option is cleared and the value is applied, and
            // type 2 is left unchanged.
            if( v == null || v.getValue() == null )
            {
                if( !requiresValue )
                {
                    wrapper.setNoValueSelected( true );
                    return;
                }
            }
            wrapper.setNoValueSelected( false );
            if( type == 0 )
            {
                ((JComboBox)inputComponent).setSelectedItem( v );
            }
            if( type == 1 )
            {
                ((JTextField)inputComponent).setText( v == null ? "" : v.toString() );
            }
        }
    }

    JTextField getTextField()
    {
        return textField;
    }

    /**
     * Set Editable
     * 
     * @param b true for editable
     */
    public void setEditable( boolean b )
    {
        if( type == 0 )
        {
            ((JComboBox)inputComponent).setEditable( b );
        }
        else if( type == 3 )
        {
            getTextField().setEditable( b );
        }
        else
        {
            textField.setEditable( b );
        }
    }

    /**
     * Gets the value of the selected object
     * 
     * @return value as String or PromptValue if exists
     */
    public Object getValue()
    {
        if( type == 2 )
        {
            // The password chars are copied into a new String.
            return new String( ((JPasswordField)inputComponent).getPassword() );
        }
        else if( type == 0 )
        {
            Object value = ((JComboBox)inputComponent).getSelectedItem();

            // If the box is editable and the user typed text that differs from the selected
            // PromptValue, the typed String is returned instead. A missing selection returns ""
            // rather than null.
            if( textField != null && ((JComboBox)inputComponent).isEditable() && value instanceof PromptValue
                && !value.toString().equals( getText() ) )
            {
                value = getText();
            }
            else if( value == null )
            {
                value = "";
            }
            return value;
        }
        else if( type == 3 )
        {
            Object[] values = ((MultiSelectBox)inputComponent).getSelectedValues();
            // A single selection is returned as is. Zero or several selections are wrapped in a
            // ListPromptValue, so nothing selected gives an empty list value.
            if( values.length == 1 )
            {
                return values[0];
            }
            else
            {
                Vector<Object> v = new Vector<Object>();
                v.addAll( Arrays.asList( values ) );
                return new ListPromptValue( v, null, dataType );
            }
        }
        else
        {
            // This branch is type 1; its text is read through getText, which goes via the no-value
            // wrapper.
            if( textField != null )
            {
                return getText();
            }

            if( type == 1 )
            {
                return ((JTextField)inputComponent).getText();
            }
        }
        return null;
    }

    /**
     * Adds a DocumentListener to this input-field
     * 
     * @param l the listener to add
     */
    public void addDocumentListener( DocumentListener l )
    {
        textField.getDocument().addDocumentListener( l );
    }

    public String getText()
    {
        // Without the custom editor, the text comes from the NoValuePanel and not directly from
        // the field.
        if( isCustomEditor() )
        {
            return getTextField().getText();
        }
        else
        {
            return wrapper.getText();
        }
    }

    /**
     * @return true if a custom editor should be used
     */
    public boolean isCustomEditor()
    {
        return customEditor;
    }

    /**
     * Returns the same field as getTextField and is usable from the anonymous listener and other
     * classes in the package.
     */
    static JTextField getInputField( PromptInputPanel panel )
    {
        return panel.textField;
    }

}
