package com.inet.report.filechooser.manage;

import com.inet.lib.core.LibBase;
import com.inet.lib.util.SwingFunctions;
import com.inet.report.filechooser.selection.SelectionModel;
import com.inet.report.filechooser.utils.AutoCompletion;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * A modal dialog that asks for a text value.
 */
public class InputDialog {
    /** The input field */
    private JTextField inputField;
    
    /** The message for the input */
    private final String message;
    
    /** The initial value for the input */
    private final String initValue;
    
    /** The OK action */
    private AbstractAction okAction;

    /** The dialog */
    JDialog dialog;
    
    private SelectionModel selectionState;
    
    private final boolean autoComplete;
    
    private AutoCompletion completer;
    
    /**
     * @param title the title
     * @param message a message for the input
     * @param initValue the initial value for the input
     * @param parent the parent component
     * @param callbackAction the callback action 
     * @param autoComplete true, if autocompletion should be used
     * @param state the selection
     */
    public InputDialog( String title, String message, String initValue, Component parent, ResultHandler callbackAction, boolean autoComplete, SelectionModel state ) {
        this(title, message, initValue, parent, callbackAction, true, autoComplete, state);
    }

    /**
     * @param title the title
     * @param message a message for the input
     * @param initValue the initial value for the input
     * @param parent the parent component
     * @param callbackAction the callback action 
     * @param show show the dialog immediately
     * @param autoComplete true, if autocompletion should be used
     * @param state the selection
     */
    public InputDialog( String title, String message, String initValue, Component parent, ResultHandler callbackAction, boolean show, boolean autoComplete, SelectionModel state ) {
        this.message = message;
        this.initValue = initValue;
        this.autoComplete = autoComplete;
        selectionState = state;

        // The parent's window, whether a dialog or a frame, becomes the owner; a null parent gives a null owner.
        dialog = new JDialog( SwingUtilities.getWindowAncestor( parent ), title );
        // Being modal, setVisible at the end of the constructor blocks until the dialog is closed.
        dialog.setModal( true );

        JPanel panel = (JPanel)dialog.getContentPane();
        panel.setLayout( new BorderLayout() );
        panel.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );

        JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT, 0, 0 ) );
        panel.add( buttonPanel, BorderLayout.SOUTH );

        // The OK action must exist before buildContent, because subclasses and the text field
        // listener call getOkAction.
        okAction = new OkAction( this, callbackAction );
        AbstractAction cancelAction = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            {
                putValue( Action.NAME, LibBase.getInstance().msg( "inet.lib.cancel" ) );
                putValue( Action.ACTION_COMMAND_KEY, "ROLLBACK" );
            }

            public void actionPerformed( ActionEvent ev ) {
                dialog.dispose();
            }
        };
        JButton ok = new JButton( okAction );
        ok.setName( "inet.lib.ok" );
        JButton cancel = new JButton( cancelAction );
        cancel.setName( "inet.lib.cancel" );
        JButton[] b = new JButton[] { ok, cancel };
        // The platform decides the OK/Cancel order; a 10 pixel strut goes only between buttons,
        // never before the first.
        SwingFunctions.sortButtons( b );
        for( int i = 0; i < b.length; i++ ) {
            if( i > 0 ) {
                buttonPanel.add( Box.createHorizontalStrut( 10 ) );
            }
            buttonPanel.add( b[i] );
        }

        // Called from the constructor, so subclass fields that have initializers or are set in the
        // subclass constructor are not yet assigned here.
        buildContent( panel );

        // add escape shortcut
        panel.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "cancel" );
        panel.getActionMap().put( "cancel", cancelAction );

        // Pack before positioning so setLocationRelativeTo centres on the final size.
        dialog.pack();
        if( parent != null ) {
            // A parent inside a scroll pane viewport, such as a list, is centred on the scroll
            // pane rather than the possibly huge scrolled view.
            if( parent.getParent() instanceof JViewport && parent.getParent().getParent() instanceof JScrollPane ) {
                // position relative to the scroll pane that contains the parent
                dialog.setLocationRelativeTo( parent.getParent().getParent() );
            } else {
                dialog.setLocationRelativeTo( parent );
            }
        }

        // Callers that pass show=false must make the dialog visible themselves.
        if( show ) {
            dialog.setVisible( show );
        }
    }

    /**
     * Disposes the dialog and the autocompletion.
     */
    public void dispose() {
        // The completer exists only when autocompletion was requested and buildContent of this
        // class ran.
        if( completer != null ) {
            completer.uninstall();
        }
        dialog.dispose();
    }

    /**
     * @return String the initial value
     */
    public String getInitValue() {
        return initValue;
    }

    
    /**
     * @return String the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the value of this dialog
     */
    protected Object getInputValue() {
        String txt = inputField.getText();
        // Whitespace-only input counts as no value and yields null, but non-blank text is returned
        // untrimmed.
        if( txt.trim().length() > 0 ) {
            return txt;
        }
        return null;
    }

    /**
     * Build the UI content
     */
    protected void buildContent( JPanel panel ) {
        JPanel inputPanel = new JPanel( new GridBagLayout() );
        inputPanel.add( new JLabel( message ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
        inputField = new JTextField();
        // A null initial value leaves the field empty.
        if( initValue != null )
            inputField.setText( initValue );
        // Enter in the field triggers OK.
        inputField.addActionListener( getOkAction() );
        inputPanel.add( inputField, new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
        panel.add( inputPanel, BorderLayout.CENTER );

        // Focus requests before the dialog is visible may not take effect.
        inputField.requestFocus();
        inputField.selectAll();

        if( autoComplete ) {
            completer = new AutoCompletion( inputField, false );
            completer.install();
        }
    }

    /**
     * @return the okAction
     */
    public AbstractAction getOkAction() {
        return okAction;
    }

    public SelectionModel getSelectionState() {
        return selectionState;
    }

    /**
     * Check for windows
     * 
     * @return true, if windows
     */
    public boolean isWindows() {
        try {
            // Any failure reading the property, such as a SecurityException, falls through to
            // false.
            return System.getProperty( "os.name", "" ).toLowerCase().indexOf( "windows" ) != -1;
        } catch( Throwable e ) {
            //ignore
        }
        return false;
    }

    public JDialog getDialog() {
        return dialog;
    }
}
