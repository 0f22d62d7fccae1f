/*
 * Asks the user, in a modal dialog, whether a data source configuration whose name is already
 * taken should be ignored, renamed or overwritten, and whether that choice should be remembered.
 * The constructor builds and shows the dialog at once and blocks until it closes, so a caller
 * creates the object and then reads getResult and getRemembered. Every way out, whether a button,
 * Escape or the close box, disposes the dialog. Only the buttons and Escape write result and
 * remembered; the close box leaves them at 0 and false.
 */
package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.LaF;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * The dialog for asking the user what to do if a DataSource configuration already exists.
 */
public class ConfigAlreadyExistsDialog implements ActionListener
{

    private DialogUtils messages = DialogUtils.getInstance( Locale.getDefault() );

    private Component parent = null;

    private String configName;

    private JDialog dialog = null;

    private JButton ignoreButton;

    private JButton renameButton;

    private JButton overwriteButton;

    /**
     * Stays 0, meaning ignore, unless overwrite (1) or rename (2) is clicked.
     */
    private int result = 0;

    /**
     * Copied from the checkbox when a button or Escape ends the dialog; stays false when the close
     * box ends it or no dialog was shown.
     */
    private boolean remembered = false;

    private JCheckBox rememberCheckBox;

    /**
     * When false the checkbox is never added to the panel, so it cannot be ticked and remembered
     * always ends up false.
     */
    private boolean showRememberOption;

    /**
     * Create a new ConfigAlreadyExistsDialog.
     *
     * @param parent The parent component.
     */
    public ConfigAlreadyExistsDialog( Component parent, String configName, boolean showRemember )
    {
        this.parent = parent;
        this.configName = configName;
        this.showRememberOption = showRemember;
        // The dialog is shown from the constructor; since it is modal, construction does not
        // finish until the user has answered.
        showDialog();
    }

    /**
     * Display this dialog.
     */
    private void showDialog()
    {
        // A dialog is created only when the parent's window is a JDialog or a JFrame; otherwise
        // dialog stays null and the method returns without asking, leaving result at 0 and
        // remembered false.
        Window parentWin = SwingUtilities.getWindowAncestor( parent );
        if( parentWin instanceof JDialog )
        {
            JDialog pd = (JDialog)parentWin;
            dialog = new JDialog( pd );
        }
        if( parentWin instanceof JFrame )
        {
            JFrame pd = (JFrame)parentWin;
            dialog = new JDialog( pd );
        }
        if( dialog == null )
        {
            return;
        }
        dialog.setModal( true );
        dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
        dialog.setTitle( messages.getMsg( "dsc.configAlreadyExistsTitle" ) );
        JPanel cp = (JPanel)dialog.getContentPane();
        cp.setLayout( new BorderLayout() );

        Border emptyBorder = BorderFactory.createEmptyBorder( 10, 10, 10, 10 );

        JPanel msgPanel = new JPanel( new BorderLayout() );
        msgPanel.setBorder( emptyBorder );
        // The configuration name is passed to the message lookup so the localized text can include
        // it.
        JLabel messageLabel = new JLabel( messages.getMsg( "dsc.configAlreadyExists", configName ) );
        msgPanel.add( messageLabel, BorderLayout.CENTER );

        JPanel buttonPanel = new JPanel( new BorderLayout() );
        buttonPanel.setBorder( LaF.getBorder( 1, new Insets( 10, 10, 10, 10 ) ) );
        // The checkbox is always created because both handlers read it, even when it is not shown.
        rememberCheckBox = new JCheckBox( messages.getMsg( "dsc.rememberDecision" ) );
        if( showRememberOption )
        {
            buttonPanel.add( rememberCheckBox, BorderLayout.WEST );
        }
        JPanel dialogButtonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT, 5, 0 ) );
        ignoreButton = new JButton( messages.getMsg( "dsc.ignore" ) );
        ignoreButton.addActionListener( this );
        dialogButtonPanel.add( ignoreButton );
        renameButton = new JButton( messages.getMsg( "dsc.rename" ) );
        renameButton.addActionListener( this );
        dialogButtonPanel.add( renameButton );
        overwriteButton = new JButton( messages.getMsg( "dsc.overwrite" ) );
        overwriteButton.addActionListener( this );
        dialogButtonPanel.add( overwriteButton );
        buttonPanel.add( dialogButtonPanel, BorderLayout.EAST );

        cp.add( msgPanel, BorderLayout.CENTER );
        cp.add( buttonPanel, BorderLayout.SOUTH );

        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever button or checkbox has focus.
        InputMap inp = cp.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
        ActionMap ap = cp.getActionMap();

        inp.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "escape" );
        ap.put( "escape", new AbstractAction()
        {

            @Override
            public void actionPerformed( ActionEvent ae )
            {
                // Escape counts as ignore but still stores the checkbox state.
                result = 0;
                remembered = rememberCheckBox.isSelected();
                dialog.dispose();
            }
        } );

        // Pressing Enter triggers rename, the default choice.
        dialog.getRootPane().setDefaultButton( renameButton );
        dialog.pack();
        dialog.setLocationRelativeTo( parent );
        dialog.setVisible( true );
    }

    /**
     * Return the result: 0 for ignore (also on escape), 1 for overwrite and 2 for rename.
     */
    public int getResult()
    {
        return result;
    }

    /**
     * Return true if the user selected that this decision should be remembered (which makes no sense if RENAME was
     * selected...).
     *
     * @return true if the user selected that this decision should be remembered.
     */
    public boolean getRemembered()
    {
        return remembered;
    }

    /**
     * Called by the event source when an action event must be performed. The source sends an ActionEvent and the
     * listener must respond.
     *
     * @param e The object's ActionEvent.
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        // Buttons are told apart by identity, and the codes match getResult: ignore 0, overwrite
        // 1, rename 2.
        if( e.getSource().equals( ignoreButton ) )
        {
            result = 0;
        }
        else if( e.getSource().equals( overwriteButton ) )
        {
            result = 1;
        }
        else if( e.getSource().equals( renameButton ) )
        {
            result = 2;
        }
        // For any button the checkbox state is stored before closing; disposing ends the modal
        // wait in showDialog and so lets the constructor return.
        remembered = rememberCheckBox.isSelected();
        dialog.dispose();
    }
}
