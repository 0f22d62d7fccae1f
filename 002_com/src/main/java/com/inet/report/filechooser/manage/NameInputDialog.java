/*
 * Builds a modal Swing dialog that asks for a name and hands the result to a NameEditTask through
 * an OkAction. The constructor creates the dialog, the OK and Cancel buttons and the Escape
 * binding, then calls the overridable layoutContent hook before packing, positioning and
 * optionally showing it. Subclasses such as KeywordDialog replace the content and getResult
 * together. On OK, OkAction reads getResult and runs the task, while Cancel and Escape only
 * dispose the dialog.
 */
package com.inet.report.filechooser.manage;

import com.inet.lib.core.LibBase;
import com.inet.lib.util.SwingFunctions;
import com.inet.report.filechooser.selection.FileSelection;
import com.inet.report.filechooser.utils.NameValidator;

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
 * Dialog to input a name for a edit task.
 */
public class NameInputDialog
{

    private final String message;

    private final String initialText;

    /**
     * Created only by the default layoutContent; a subclass that overrides layoutContent leaves
     * this null and therefore must override getResult too.
     */
    private JTextField textField;

    private AbstractAction okAction;

    /**
     * Package-private because OkAction reads it directly to pass the window to the edit task and
     * to lock it.
     */
    JDialog dialog;

    private FileSelection selectionState;

    private final boolean autoComplete;

    private NameValidator autoCompleter;

    /**
     * create modal dialog
     * 
     * @param title
     * @param msg
     * @param initialText
     * @param parent
     * @param task
     * @param autocompletion 
     * @param selectionState the selection state of the file chooser
     */
    public NameInputDialog( String title, String msg, String initialText, Component parent, NameEditTask task, boolean autocompletion, FileSelection selectionState )
    {
        // Always passes visible as true, so on a modal dialog this constructor returns only after
        // the dialog has been closed.
        this( title, msg, initialText, parent, task, true, autocompletion, selectionState );
    }

    /**
     * create modal dialog
     * 
     * @param title
     * @param msg
     * @param initialText
     * @param parent
     * @param task
     * @param visible
     * @param autocompletion
     * @param selectionState
     */
    public NameInputDialog( String title, String msg, String initialText, Component parent, NameEditTask task, boolean visible, boolean autocompletion, FileSelection selectionState )
    {
        message = msg;
        this.initialText = initialText;
        autoComplete = autocompletion;
        this.selectionState = selectionState;

        // The window around parent, whether a dialog or a frame, becomes the owner.
        dialog = new JDialog( SwingUtilities.getWindowAncestor( parent ), title );
        dialog.setModal( true );

        JPanel contentPane = (JPanel)dialog.getContentPane();
        contentPane.setLayout( new BorderLayout() );
        contentPane.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );

        final JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT, 0, 0 ) );
        contentPane.add( buttonPanel, BorderLayout.SOUTH );

        // Created before layoutContent runs so the content can wire it, such as the text field's
        // Enter listener or KeywordDialog's empty-editor shortcut.
        okAction = new OkAction( this, task );

        AbstractAction cancelAction = new AbstractAction()
        {
            {
                // Instance initializer of the anonymous action sets its label and command key at
                // construction.
                putValue( Action.NAME, LibBase.getInstance().msg( "inet.lib.cancel" ) );
                putValue( Action.ACTION_COMMAND_KEY, "ROLLBACK" ); //$NON-NLS-1$
            }

            @Override
            public void actionPerformed( ActionEvent e )
            {
                dialog.dispose();
            }
        };

        JButton ok = new JButton( okAction );
        ok.setName( "inet.lib.ok" );
        JButton cancel = new JButton( cancelAction );
        cancel.setName( "inet.lib.cancel" );

        JButton[] buttons = new JButton[] { ok, cancel };
        // sortButtons may reorder the array; the loop then adds the buttons in that order with a
        // 10-pixel strut between neighbours, so two buttons give button, strut, button.
        SwingFunctions.sortButtons( buttons );
        for( int i = 0; i < buttons.length; i++ )
        {
            JButton button = buttons[i];
            if( i > 0 )
            {
                buttonPanel.add( Box.createHorizontalStrut( 10 ) );
            }
            buttonPanel.add( button );
        }

        // Runs after the buttons exist and before pack, so whatever the hook adds counts toward
        // the packed size.
        layoutContent( contentPane );

        // Escape works while focus is anywhere inside the content pane and reuses the same cancel
        // action, which only disposes the dialog.
        contentPane.getInputMap( JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "cancel" );
        contentPane.getActionMap().put( "cancel", cancelAction );

        // Packing first gives the dialog its final size, which setLocationRelativeTo needs for
        // centering; with a null parent the dialog keeps its default location.
        dialog.pack();
        // position
        if( parent != null )
        {
            if( parent.getParent() instanceof JViewport && parent.getParent().getParent() instanceof JScrollPane )
            {
                // do not center the dialog about the table but about the scroll pane of the table
                dialog.setLocationRelativeTo( parent.getParent().getParent() );
            }
            else
            {
                dialog.setLocationRelativeTo( parent );
            }
        }

        if( visible )
        {
            // On this modal dialog the call blocks until the dialog is disposed or hidden.
            dialog.setVisible( visible );
        }
    }

    public String getMessage()
    {
        return message;
    }

    /**
     * Returns the text unchanged when it has any non-blank character, else null: "  a " yields "
     * a ", "   " yields null.
     */
    protected Object getResult()
    {
        String result = textField.getText();
        if( result.trim().length() > 0 )
        {
            return result;
        }
        return null;
    }

    protected void layoutContent( final JPanel contentPanel )
    {
        final JPanel formPane = new JPanel( new GridBagLayout() );
        formPane.add( new JLabel( message ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );

        textField = new JTextField();
        // A null initial text leaves the field empty.
        if( initialText != null )
        {
            textField.setText( initialText );
        }
        // Enter in the field fires the same OK action as the button.
        textField.addActionListener( getOkAction() );
        formPane.add( textField, new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
        contentPanel.add( formPane, BorderLayout.CENTER );

        textField.requestFocus();
        // Selecting all lets the first keystroke replace the initial text.
        textField.selectAll();

        // Autocompletion is attached only for the plain text field; a subclass overriding this
        // method skips it whatever flag it passed.
        if( autoComplete )
        {
            autoCompleter = new NameValidator( textField, false );
            autoCompleter.addListener();
        }
    }

    /**
     * Exposed so content built by subclasses can trigger the commit path.
     */
    public AbstractAction getOkAction()
    {
        return okAction;
    }

    public FileSelection getSelectionState()
    {
        return selectionState;
    }

    /**
     * Return the dialog to close or hide it.
     * 
     * @return The dialog.
     */
    public JDialog getDialog()
    {
        return dialog;
    }
}
