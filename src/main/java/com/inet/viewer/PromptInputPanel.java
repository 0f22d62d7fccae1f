/*
 * Builds the editor for one prompt value and gives callers one API over four editor kinds: a
 * password field, an editable combo box, a multi-select box or a plain text field. The constructor
 * stores the flags, and initComponents picks the kind once and records it in type. It also keeps
 * inputField, the component that is laid out, and textField, the text component inside it. Later
 * methods branch on type or multiSelect to reach the right component. Single-value editors are
 * wrapped in a NullValuePanel, which then owns the no-value state and supplies getText.
 */
package com.inet.viewer;

import java.awt.BorderLayout;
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
 * The panel for editing the prompt value.
 */
public class PromptInputPanel extends JPanel
{
    /**
     * The editor actually added to the panel: a combo box, a MultiSelectBox or the text field
     * itself.
     */
    private JComponent inputField;
    /**
     * Text component behind every editor kind: the password field, the combo's editor, the
     * multi-select box's text field or the plain field; it is set on every path through
     * initComponents.
     */
    private JTextField textField;
    /**
     * Editor kind chosen in initComponents: 0 combo box, 1 plain text field, 2 password field, 3
     * multi-select box.
     */
    private int type = 0;
    private final int dataType;
    /**
     * Wraps the single-value editor; stays null when multiSelect is set, so getText and
     * setPromptValue avoid it in that case.
     */
    private NullValuePanel decorator;
    private final boolean required, multiSelect;

    /**
     * @param choices true to offer a list of choices
     * @param password password protected
     * @param dataType data type
     * @param required required
     * @param multiSelect allow to enter more then one value
     */
    public PromptInputPanel( boolean choices, boolean password, int dataType, boolean required, boolean multiSelect )
    {
        this.dataType = dataType;
        this.required = required;
        this.multiSelect = multiSelect;

        initComponents( choices, password );
    }

    /**
     * Create the components for editing the values.
     *
     * @param choices true to offer a list of choices
     * @param password defines the the editor should hide the password
     */
    private void initComponents( boolean choices, boolean password )
    {
        setLayout( new BorderLayout() );

        final KeyStroke enterKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 );
        final KeyStroke ctrlEnterKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, ViewerUtils.getMenuShortcutMask() );
        final KeyStroke upKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 );
        final KeyStroke downKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 );

        // Password wins over choices, so a password prompt never shows a list even when choices is
        // true.
        if( password )
        {
            JPasswordField passwordField = new JPasswordField();
            textField = passwordField;
            inputField = textField;
            type = 2;
        }
        else
        {
            if( choices )
            {
                if( isMultiSelect() )
                {
                    MultiSelectBox multiSelectField = new MultiSelectBox();
                    textField = multiSelectField.getTextField();
                    inputField = multiSelectField;

                    RealtimeValidationPopup realtimeValidationPopup =
                        new RealtimeValidationPopup( textField, null, dataType, false );
                    type = 3;
                }
                else
                {
                    final JComboBox combo = new JComboBox();
                    inputField = combo;
                    JTextField editorTextField = (JTextField)combo.getEditor().getEditorComponent();
                    textField = editorTextField;
                    // Mirrors the editor field's enabled state onto the combo, so disabling
                    // textField also disables the combo around it.
                    textField.addPropertyChangeListener( "enabled", new PropertyChangeListener()
                    {
                        @Override
                        public void propertyChange(PropertyChangeEvent evt) {
                            combo.setEnabled(textField.isEnabled());
                        }
                    } );

                    RealtimeValidationPopup realtimeValidationPopup = new RealtimeValidationPopup( textField, combo, dataType, false );
                    type = 0;
                }
            }
            else
            {
                JTextField editorTextField = new JTextField();
                textField = editorTextField;
                RealtimeValidationPopup realtimeValidationPopup = new RealtimeValidationPopup( textField, null, dataType, false );
                inputField = textField;
                type = 1;
            }
        }

        // The branch follows multiSelect, not type, so a password prompt with multiSelect set is
        // also added bare, without a NullValuePanel.
        if( isMultiSelect() )
        {
            add(inputField, BorderLayout.CENTER);
        }
        else
        {
            // Enter, menu-shortcut Enter, Up and Down are removed from the field's keymap, so the
            // field does not bind these keys itself.
            Keymap keymap = textField.getKeymap();
            keymap.removeKeyStrokeBinding( enterKeyStroke );
            keymap.removeKeyStrokeBinding( ctrlEnterKeyStroke );
            keymap.removeKeyStrokeBinding( upKeyStroke );
            keymap.removeKeyStrokeBinding( downKeyStroke );

            decorator = new NullValuePanel( textField, inputField );
            decorator.setNoValueButtonShown( !required );
            add( decorator, BorderLayout.CENTER );
        }

        textField.setName( "promptDialog.inputBox" );
    }

    /**
     * Try to set the focus to the editor component.
     */
    @Override
    public boolean requestFocusInWindow()
    {
        // Combo and multi-select boxes are focused as a whole; for text and password fields the
        // caret is put at the end and then moved to 0, which selects all text so typing replaces
        // it.
        if( type == 0 || type == 3 )
        {
            return inputField.requestFocusInWindow();
        }
        else
        {
            JTextField field = (JTextField)inputField;
            field.setCaretPosition( field.getDocument().getLength() );
            field.moveCaretPosition( 0 );
            return field.requestFocusInWindow();
        }
    }

    /**
     * Set the column of the editor component.
     *
     * @param columns number of columns
     */
    public void setColumns( int columns )
    {
        if( type == 0 )
        {
            if( !isMultiSelect() )
            {
                try
                {
                    // A prototype of columns null entries is handed to the combo for sizing; any
                    // exception it raises is only logged.
                    Character[] prototypeDisplayValue = new Character[columns];
                    ((JComboBox)inputField).setPrototypeDisplayValue( prototypeDisplayValue );
                }
                catch( Exception e )
                {
                    ViewerUtils.printStackTrace( e );
                }
            }
        }
        else if( type == 3 )
        {
            // no column support
        }
        else
        {
            ((JTextField)inputField).setColumns( columns );
        }
    }


    /**
     * Add an combobox entry.
     * @param value value to add
     */
    public void addChoice( TypedPromptValue value )
    {
        // Only list editors take choices; the call is ignored for plain text and password fields.
        if( type == 0 )
        {
            ((JComboBox)inputField).addItem( value );
        }
        else if( type == 3 )
        {
            ((MultiSelectBox)inputField).addItem( value );
        }
    }

    /**
     * @param value new value to view and edit
     */
    public void setPromptValue( TypedPromptValue value )
    {
        if( isMultiSelect() )
        {
            // The multi-select box is filled through its text field with the value's string; null
            // gives an empty text.
            textField.setText( value == null ? "" : value.toString() );
        }
        else
        {
            // Reads as (has a non-null value) or (optional). A required prompt given null, or a
            // value holding null, switches the panel to no value; an optional prompt given null
            // clears the no-value state and selects null or shows empty text. A password field
            // only gets the flag.
            if( value != null && value.getValue() != null || !required )
            {
                decorator.setNoValueSelected( false );

                if( type == 0 )
                {
                    ((JComboBox)inputField).setSelectedItem( value );
                }
                if( type == 1 )
                {
                    ((JTextField)inputField).setText( value == null ? "" : value.toString() );
                }
            }
            else
            {
                decorator.setNoValueSelected( true );
            }
        }
    }

    JTextField getInputField()
    {
        return textField;
    }

    /**
     * @param editable editable
     */
    public void setEditable( boolean editable )
    {
        if( type == 0 )
        {
            ((JComboBox)inputField).setEditable( editable );
        }
        else if ( type == 3 )
        {
            textField.setEditable( editable );
        }
        else
        {
            textField.setEditable( editable );
        }
    }

    /**
     * @return the object value without type information.
     */
    public Object getValue()
    {
        if( type == 2 )
        {
            return new String( ((JPasswordField)inputField).getPassword() );
        }
        if( type == 0 )
        {
            Object selectedItem = ((JComboBox)inputField).getSelectedItem();
            // In an editable combo, typed text wins over the selected PromptValue: if the item's
            // toString differs from getText, the raw text is returned instead of the item.
            if( textField != null && ((JComboBox)inputField).isEditable() )
            {
                if( selectedItem instanceof PromptValue )
                {
                    if( !((PromptValue)selectedItem).toString().equals( getText() ) )
                    {
                        return getText();
                    }
                }
            }
            // No selection is reported as an empty string rather than null.
            if( selectedItem == null )
            {
                selectedItem = "";
            }
            return selectedItem;
        }
        else if( type == 3 )
        {
            Object[] selectedValues = ((MultiSelectBox)inputField).getSelectedValues();
            // One selected entry is returned as is; zero or several are wrapped in a
            // PromptValueList of the prompt's dataType, so three entries give a list of three and
            // none gives an empty list.
            if( selectedValues.length == 1 )
            {
                return selectedValues[0];
            }
            Vector<Object> values = new Vector<Object>( );
            values.addAll( Arrays.asList( selectedValues ) );
            return new PromptValueList( values, null, dataType );
        }
        else
        {
            if( textField != null )
            {
                return getText();
            }
            if( type == 1 )
            {
                return ((JTextField)inputField).getText();
            }
        }
        return null;
    }

    /**
     * @param listener listener for value changes
     */
    public void addDocumentListener( DocumentListener listener )
    {
        // Listeners go on the text component's document, so they see typing in every editor kind,
        // including the combo's editor.
        textField.getDocument().addDocumentListener( listener );
    }

    /**
     * @return the string value of the current entered text
     */
    public String getText()
    {
        if( isMultiSelect() )
        {
            // Multi-select editors have no decorator, so their text is read from the field
            // directly.
            return getInputField().getText();
        }
        else
        {
            return decorator.getText();
        }
    }

    /**
     * @return true if the user can enter more than one value.
     */
    public boolean isMultiSelect()
    {
        return multiSelect;
    }
}
