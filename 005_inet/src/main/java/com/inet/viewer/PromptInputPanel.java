/*
 * Builds the input control for one prompt and hides its kind behind one API. The constructor
 * chooses a password field, a multi-value field, a combo box with an editable text editor, or a
 * plain text field, and records the choice in type. Single-valued kinds are wrapped in a
 * PromptEditor that tracks the empty state. The later methods branch on type and multiValued to
 * cast inputComponent correctly. textField is set for every kind to the component that receives
 * typing, which callers reach through getTextField and addDocumentListener.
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
 * Panel with the input component of a prompt: a password field, a combo box, a multi value field or a text field.
 */
public class PromptInputPanel extends JPanel {

    private JComponent inputComponent;
    private JTextField textField;
    /**
     * Kind of inputComponent: 0 combo box, 1 text field, 2 password field, 3 multi-value field;
     * every cast in this class relies on this mapping.
     */
    private int type = 0;
    private final int maxLength;
    private PromptEditor editorWrapper;
    private final boolean allowEmpty;
    private final boolean multiValued;


    public PromptInputPanel( boolean hasChoices, boolean needPassword, int maxLength, boolean allowEmpty, boolean multiValued ) {
        super();
        this.maxLength = maxLength;
        this.allowEmpty = allowEmpty;
        this.multiValued = multiValued;
        init( hasChoices, needPassword );
    }

    @SuppressWarnings("serial")
    private void init( boolean hasChoices, boolean needPassword ) {
        setLayout( new BorderLayout() );

        final KeyStroke ks_enter_plain = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 );
        // These four keystrokes are unbound from the text field's keymap below for single-valued
        // inputs, so the field's keymap no longer consumes them.
        final KeyStroke ks_enter_modifier = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, ViewerUtils.getShortcutKeyMask() );

        final KeyStroke ks_up = KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 );
        final KeyStroke ks_down = KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 );

        // Password field.
        if( needPassword ) {
            textField = new JPasswordField();
            inputComponent = textField;
            type = 2;
        } else if( hasChoices ) {
            if( isMultiValued() ) {
                MultiValueField multiField = new MultiValueField();
                textField = multiField.getTextField();
                inputComponent = multiField;
                new RealtimeValidationPopup( textField, null, maxLength, false );
                type = 3;
            } else {
                final JComboBox combo = new JComboBox();
                inputComponent = combo;
                textField = (JTextField)combo.getEditor().getEditorComponent();
                // Disabling the combo's editor text field disables the whole combo too, so its
                // arrow button follows the text field's state.
                textField.addPropertyChangeListener( "enabled", new PropertyChangeListener() {
                    @Override
                    public void propertyChange( PropertyChangeEvent evt ) {
                        combo.setEnabled( textField.isEnabled() );
                    }
                } );
                new RealtimeValidationPopup( textField, combo, maxLength, false ); // validation and popup show
                type = 0;
            }
        } else {
            textField = new JTextField();
            new RealtimeValidationPopup( textField, null, maxLength, false ); // validation
            inputComponent = textField;
            type = 1;
        }

        // The multi-value field is added without a PromptEditor, so editorWrapper stays null for
        // it; setValue and getText check multiValued before using the wrapper.
        if( isMultiValued() ) {
            add( inputComponent, BorderLayout.CENTER );
        } else {
            Keymap text_map = textField.getKeymap();
            text_map.removeKeyStrokeBinding( ks_enter_plain );
            text_map.removeKeyStrokeBinding( ks_enter_modifier );
            text_map.removeKeyStrokeBinding( ks_up );
            text_map.removeKeyStrokeBinding( ks_down );
            editorWrapper = new PromptEditor( textField, inputComponent );
            editorWrapper.setAllowEmpty( allowEmpty );
            add( editorWrapper, BorderLayout.CENTER );
        }
        textField.setName( "promptDialog.inputBox" );
    }

    @Override
    public boolean requestFocusInWindow() {
        // Only the combo and multi-value kinds are not JTextFields; every other kind is cast to
        // JTextField below.
        if( type == 0 || type == 3 ) {
            return inputComponent.requestFocusInWindow();
        }
        // Select the whole text, keeping its beginning visible.
        JTextField textField = (JTextField)inputComponent;
        // Putting the caret at the end and then moving it to 0 selects all text with the caret at
        // 0, so the field scrolls to show the start.
        textField.setCaretPosition( textField.getDocument().getLength() );
        textField.moveCaretPosition( 0 );
        return textField.requestFocusInWindow();
    }

    public void setDisplayWidth( int width ) {
        if( type == 0 ) {
            //Single valued JComboBox
            if( !isMultiValued() ) {
                try {
                    // An array of width elements is set as the prototype display value, so the
                    // combo sizes itself from this value instead of measuring its items; any
                    // exception is only logged.
                    Character[] array = new Character[width];
                    ( (JComboBox)inputComponent ).setPrototypeDisplayValue( array );
                } catch( Exception e ) {
                    ViewerUtils.printStackTrace( e );
                }
            }
        } else if( type != 3 ) {
            //not a MultiValueField
            ( (JTextField)inputComponent ).setColumns( width );
        }
    }


    public void addItem2( SinglePromptValue value ) {
        // Items apply only to the combo and multi-value kinds; for text and password fields the
        // value is dropped without notice.
        if( type == 0 ) {
            //Single valued JComboBox
            ( (JComboBox)inputComponent ).addItem( value );
        } else if( type == 3 ) {
            //MultiValueField
            ( (MultiValueField)inputComponent ).addValue( value );
        }
        //text field does not have items
    }

    public void setValue( SinglePromptValue value ) {
        if( isMultiValued() ) {
            textField.setText( value == null ? "" : value.toString() );
        } else {
            //set empty flag
            if( value == null || value.getValue() == null ) {
                if( allowEmpty ) {
                    editorWrapper.setEmpty( true );
                    return;
                }
            }
            editorWrapper.setEmpty( false );
            if( type == 0 ) {
                //Single valued JComboBox
                ( (JComboBox)inputComponent ).setSelectedItem( value );
            }
            if( type == 1 ) {
                //single-line JTextField
                ( (JTextField)inputComponent ).setText( value == null ? "" : value.toString() );
            }
        }
    }

    JTextField getTextField() {
        return textField;
    }

    public void setEditable( boolean editable ) {
        // Every kind except the combo ends up setting editability on textField, because
        // getTextField returns that same field.
        if( type == 0 ) {
            ( (JComboBox)inputComponent ).setEditable( editable );
        } else if( type == 3 ) {
            getTextField().setEditable( editable );
        } else {
            textField.setEditable( editable );
        }
    }

    public Object getValue() {
        if( type == 2 ) {
            return new String( ( (JPasswordField)inputComponent ).getPassword() );
        } else if( type == 0 ) {
            Object selected = ( (JComboBox)inputComponent ).getSelectedItem();
            // In an editable combo the typed text can differ from the selected item. The typed
            // text, read through the PromptEditor, is then returned as a String; otherwise the
            // selected item is returned, or an empty string when nothing is selected.
            if( textField != null && ( (JComboBox)inputComponent ).isEditable() && selected instanceof PromptValue
                && !selected.toString().equals( getText() ) ) {
                return getText();
            }
            return selected == null ? "" : selected;
        } else if( type == 3 ) {
            Object[] values = ( (MultiValueField)inputComponent ).getValues();
            // A single entry is returned as itself; zero or several entries are copied into a
            // Vector and wrapped in a MultiPromptValue, so an empty field yields an empty
            // MultiPromptValue.
            if( values.length == 1 ) {
                return values[0];
            } else {
                Vector vector = new Vector();
                vector.addAll( Arrays.asList( values ) );
                return new MultiPromptValue( vector, null, maxLength );
            }
        } else if( textField != null ) {
            return getText();
        } else if( type == 1 ) {
            return ( (JTextField)inputComponent ).getText();
        }
        return null;
    }

    public void addDocumentListener( DocumentListener listener ) {
        textField.getDocument().addDocumentListener( listener );
    }


    public String getText() {
        if( isMultiValued() ) {
            return getTextField().getText();
        } else {
            return editorWrapper.getText();
        }
    }

    /**
     * @return the multiValued
     */
    public boolean isMultiValued() {
        return multiValued;
    }
}
