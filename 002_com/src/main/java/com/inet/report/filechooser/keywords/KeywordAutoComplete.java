package com.inet.report.filechooser.keywords;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * 
 * autocompletion for a combobox based on keywords
 * 
 */
public class KeywordAutoComplete implements KeyListener
{

    /** Our JComboBox */
    private JComboBox comboBox;

    /** Estimate is based on this model */
    private KeywordListModel comboModel;

    /**
     * The original "delete-previous" action of the combobox editor which takes care of Backspace in the text field.
     */
    private Action previousDeleteAction;

    /**
     * Create a new KeywordAutoComplete instance and decorate the ComboBoxEditor to provide autocompletion support.
     * 
     * @param comboBox The JComboBox to be decorated
     */
    public KeywordAutoComplete( JComboBox comboBox )
    {
        this.comboBox = comboBox;
        // The combo box model must be a KeywordListModel and is kept for the life of this
        // listener. A new model needs a new instance.
        this.comboModel = (KeywordListModel)comboBox.getModel();
        JTextField textField = (JTextField)comboBox.getEditor().getEditorComponent();

        // Due to the delete action implementation, we have to fix editor's behavior when Backspace was pressed.
        previousDeleteAction = textField.getActionMap().get( "delete-previous" );
        // Backspace first removes the suggested tail and then one typed character. With "ab" typed
        // and the suggestion "c" selected, the result is "a".
        textField.getActionMap().put( "delete-previous", new AbstractAction()
        {
            @Override
            public void actionPerformed( ActionEvent ae )
            {
                // remove the autocompleted selection first, then run the original action
                ( (JTextField)KeywordAutoComplete.this.comboBox.getEditor().getEditorComponent() ).replaceSelection( "" );
                previousDeleteAction.actionPerformed( ae );
            }
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void keyPressed( KeyEvent e )
    {
        // Do nothing here.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void keyReleased( KeyEvent e )
    {
        // These keys skip completion, so Enter and Escape act on the text as it is.
        if( e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_ENTER
                || e.getKeyCode() == KeyEvent.VK_ESCAPE )
            return;

        String prefix = comboBox.getEditor().getItem().toString();
        // An exact match is left as it is, without filtering or changing the popup.
        if( comboModel.getIndexOf( prefix ) >= 0 )
        {
            // There is an exact match and nothing to do because to avoid a strange behavior with focus.
            return;
        }

        // Remember caret and selection, they are restored after filtering.
        JTextField textField = (JTextField)comboBox.getEditor().getEditorComponent();
        int userCaretPosition = textField.getCaretPosition();
        int selectionStart = textField.getSelectionStart();
        int selectionEnd = textField.getSelectionEnd();

        comboModel.filterTags( prefix );
        if( comboBox.isPopupVisible() )
        {
            comboBox.hidePopup();
        }
        if( comboModel.getSize() > 0 )
        {
            comboBox.showPopup();
        }
        // On an empty model this is null, so the typed text is restored below.
        Object itemFound = comboModel.getElementAt( 0 );
        if( itemFound != null && prefix.length() > 0 )
        {
            // Example: for "re" typed and a first match of "report", the text becomes "report"
            // with "port" selected. The next keystroke then overwrites the suggestion.
            textField.setText( itemFound.toString() );
            textField.setCaretPosition( itemFound.toString().length() );
            textField.moveCaretPosition( userCaretPosition );
        }
        else
        {
            // Reset to the user's comboValue.
            textField.setText( prefix );
            textField.setCaretPosition( userCaretPosition );
            if( selectionStart >= 0 && selectionEnd >= 0 )
            {
                textField.select( selectionStart, selectionEnd );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void keyTyped( KeyEvent e )
    {
    }
}
