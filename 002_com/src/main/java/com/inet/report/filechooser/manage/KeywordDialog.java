/*
 * A NameInputDialog whose content is a KeywordArea filled from the file chooser's selection
 * instead of a text field, so the OK action receives that area as its result. The area is built
 * inside layoutContent, which the superclass constructor calls, and a window listener removes it
 * from the selection state's listeners when the dialog closes.
 */
package com.inet.report.filechooser.manage;

import com.inet.report.filechooser.keywords.KeywordArea;
import com.inet.report.filechooser.selection.FileSelection;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Dialog to input a name for a edit task. Shows component for keywords.
 */
public class KeywordDialog extends NameInputDialog {

    /**
     * Assigned in layoutContent during the superclass constructor; because the field has no
     * initializer, Java does not reset it after super returns, whereas an explicit "= null" would
     * wipe it.
     */
    private KeywordArea keywordPanel;

    /**
     * create modal dialog
     * 
     * @param title
     * @param msg
     * @param parent
     * @param task
     * @param selectionState the selection state of the file chooser
     */
    public KeywordDialog( String title, String msg, Component parent, NameEditTask task, FileSelection selectionState )
    {
        super( title, msg, "", parent, task, true, selectionState );
    }

    /**
     * Returns the keyword area itself rather than a string, so the edit task gets the component to
     * read keywords from; null only before layoutContent has run.
     */
    @Override
    protected Object getResult()
    {
        if( keywordPanel != null )
        {
            return keywordPanel;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void layoutContent( JPanel contentPane )
    {
        contentPane.setPreferredSize( new Dimension( 400, 270 ) );
        JLabel message = new JLabel( getMessage() );
        message.setBorder( new EmptyBorder( 0, 0, 10, 0 ) );
        contentPane.add( message, BorderLayout.NORTH );

        keywordPanel = new KeywordArea(true, getSelectionState() );

        // The area starts with every file currently in the selection state.
        keywordPanel.setFiles( Arrays.asList( getSelectionState().getFiles() ) );

        keywordPanel.getKeywordBox().getEditor().addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                Object source = e.getSource();
                // Enter in the keyword editor commits the dialog only when the editor is empty;
                // Enter on non-empty text does not trigger OK.
                if( source instanceof JTextField && ((JTextField)source).getText().length() == 0 )
                {
                    getOkAction().actionPerformed( e );
                }
            }
        } );
        contentPane.add( keywordPanel, BorderLayout.CENTER );

        // The content pane already belongs to the dialog created in the superclass constructor, so
        // this finds that dialog even before it is shown.
        Window wind = SwingUtilities.getWindowAncestor( contentPane );
        if( wind != null )
        {
            wind.setName( "ufc_keyworddialog" );
            wind.addWindowListener( new WindowAdapter()
            {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public void windowClosed( WindowEvent e )
                {
                    super.windowClosed( e );
                    // Runs after dispose, for example via Cancel or Escape, so the keyword area
                    // stops being a selection listener once the dialog is gone.
                    getSelectionState().removeListener( keywordPanel );
                }
            } );
        }
    }

}
