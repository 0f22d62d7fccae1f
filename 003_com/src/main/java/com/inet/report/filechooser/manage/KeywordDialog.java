/*
 * Lets the user edit the keywords of the files selected in the selection model, inside the modal
 * input dialog. The superclass constructor calls the overridden buildContent, which fills a
 * KeywordArea with the selected files. On OK, that area itself goes to the result handler as the
 * input value. Closing the window saves the keywords back into the selection model.
 */
package com.inet.report.filechooser.manage;

import com.inet.report.filechooser.keywords.KeywordArea;
import com.inet.report.filechooser.selection.SelectionModel;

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
 * An input dialog for editing the keywords of the selected files.
 */
public class KeywordDialog extends InputDialog {

    private KeywordArea keywordPanel;

    /**
     * @param title the title
     * @param message a message for the input
     * @param parent the parent component
     * @param callbackAction the callback action 
     * @param state the selection
     */
    public KeywordDialog( String title, String message, Component parent, ResultHandler callbackAction, SelectionModel state ) {
        // Passes an empty initial value and true for autocompletion. The chained constructor shows
        // the modal dialog at once, so this call blocks until the dialog is closed.
        super( title, message, "", parent, callbackAction, true, state );
    }

    @Override
    protected Object getInputValue() {
        // The value is the whole KeywordArea, not text. Null is returned only before buildContent
        // has run.
        if( keywordPanel != null ) {
            return keywordPanel;
        }
        return null;
    }

    @Override
    @SuppressWarnings("serial")
    protected void buildContent( JPanel panel ) {
        panel.setPreferredSize( new Dimension( 400, 270 ) );

        JLabel ml = new JLabel( getMessage() );
        ml.setBorder( new EmptyBorder( 0, 0, 10, 0 ) );
        panel.add( ml, BorderLayout.NORTH );

        keywordPanel = new KeywordArea( true, getSelectionState() );
        keywordPanel.setFiles( Arrays.asList( getSelectionState().getSelectedFiles() ) );
        keywordPanel.getKeywordInput().getEditor().addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                Object ev = e.getSource();
                // Enter in an empty keyword editor commits the dialog through the OK action. Enter
                // with text in the editor does not commit here.
                if( ev instanceof JTextField && ((JTextField)ev).getText().length() == 0 ) {
                    getOkAction().actionPerformed( e );
                }
            }
        } );

        panel.add( keywordPanel, BorderLayout.CENTER );
        
        // buildContent runs from the superclass constructor after the dialog exists, so the
        // ancestor of its content pane is the dialog itself.
        Window win = SwingUtilities.getWindowAncestor( panel );
        if( win != null ) {
            win.setName( "ufc_keyworddialog" );
            win.addWindowListener( new WindowAdapter() {

                @Override
                public void windowClosed( WindowEvent e ) {
                    // Cancel and Escape also dispose the dialog, so they reach this save as well.
                    super.windowClosed( e );
                    // the Keywords must also be stored in State when the dialog was done
                    getSelectionState().saveKeywords( keywordPanel );
                }
            } );
        }
    }
}
