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
import javax.swing.WindowConstants;
import javax.swing.border.Border;

/**
 * Provides a dialog asking what to do if a datasource configuration exists for a database connection.
 */
public class ConfigConflictDialog  implements ActionListener
{

    /**
     * The dialog is built and shown modally from the constructor, so getResult and isRemembered
     * are only meaningful after the constructor returns.
     */
    private Component owner;
    private String configName;
    private JDialog dialog = null;
    private JButton ignoreButton;
    private JButton renameButton;
    private JButton overwriteButton;
    /**
     * Result codes: 0 ignore, 1 overwrite, 2 rename. It stays 0 if the window is closed or never
     * shown.
     */
    private int result = 0;
    private boolean remembered = false;
    private JCheckBox rememberCheckBox;
    private boolean showRememberOption;

    /**
     * Constructor.
     *
     *@param owner The owner of the dialog.
     *@param configName The name of the configuration for which the dialog is displayed.
     *@param showRememberOption True if a "remember my decision" option should be shown, false if not.
     */
    public ConfigConflictDialog(Component owner, String configName, boolean showRememberOption)
    {
        this.owner = owner;
        this.configName = configName;
        this.showRememberOption = showRememberOption;
        buildDialog();
    }

    /**
     * Builds the dialog.
     */
    private void buildDialog()
    {
        // The dialog is only created when the owner sits inside a JDialog or JFrame.
        Window rootDialogOrFrame = SwingUtilities.getWindowAncestor(owner);
        if( rootDialogOrFrame instanceof JDialog )
        {
            JDialog tempDialog = (JDialog)rootDialogOrFrame;
            dialog = new JDialog( tempDialog );
        }
        if (rootDialogOrFrame instanceof JFrame)
        {
            JFrame tempFrame = (JFrame)rootDialogOrFrame;
            dialog = new JDialog( tempFrame );
        }

        if( dialog == null )
        {
            // With no such window nothing is shown; the result stays 0 and remembered stays false.
            return;
        }

        dialog.setModal( true );
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setTitle( Resources.getMsg( "dsc.configAlreadyExistsTitle" ) );
        JPanel pane = (JPanel)dialog.getContentPane();

        pane.setLayout(new BorderLayout());

        Border border = BorderFactory.createEmptyBorder(10, 10, 10, 10);
        JPanel internalPanel = new JPanel(new BorderLayout());
        internalPanel.setBorder(border);

        JLabel dialogLabel =  new JLabel(Resources.formatMsg( "dsc.configAlreadyExists", configName ));
        internalPanel.add(dialogLabel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.setBorder( LaF.getBorder( 1, new Insets( 10, 10, 10, 10 ) ) );

        // The checkbox is always created, even when hidden, because both handlers read it.
        this.rememberCheckBox = new JCheckBox( Resources.getMsg( "dsc.rememberDecision" ) );
        if(showRememberOption)
        {
            buttonPanel.add(this.rememberCheckBox, BorderLayout.WEST);
        }


        JPanel dialogButtonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));

        this.ignoreButton = new JButton(Resources.getMsg( "dsc.ignore" ));
        ignoreButton.addActionListener(this);
        dialogButtonsPanel.add(ignoreButton);

        this.renameButton = new JButton(Resources.getMsg( "dsc.rename" ));
        renameButton.addActionListener(this);
        dialogButtonsPanel.add(renameButton);

        this.overwriteButton = new JButton(Resources.getMsg( "dsc.overwrite" ));
        overwriteButton.addActionListener(this);
        dialogButtonsPanel.add(overwriteButton);

        buttonPanel.add(dialogButtonsPanel, BorderLayout.EAST);

        pane.add(internalPanel, BorderLayout.CENTER);
        pane.add(buttonPanel, BorderLayout.SOUTH);

        // the escape key closes the dialog like the ignore button
        InputMap inputMap = pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = pane.getActionMap();
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        actionMap.put("escape", new AbstractAction()
        {
                   public void actionPerformed(ActionEvent e)
                   {
                       // Escape counts as ignore and still records the checkbox state.
                       result = 0;
                       remembered = rememberCheckBox.isSelected();

                       ConfigConflictDialog.this.dialog.dispose();

                   }
            }
        );

        // Enter chooses rename.
        dialog.getRootPane().setDefaultButton(renameButton);
        dialog.pack();

        dialog.setLocationRelativeTo(owner);
        // The dialog is modal, so this blocks until a button, Escape or the close box disposes it.
        dialog.setVisible(true);
    }

    /**
     * Returns the result - ignore, overwrite or rename - chosen by the user.
     *
     *@return How to continue: 0 to ignore, 1 to overwrite the existing configuration,
     *        2 to rename the new one.
     */
    public int getResult()
    {
        return this.result;
    }

    /**
     * Returns the reaction of the user regarding the "remember my decision" option.
     *
     *@return True if the user wants to remember the decision, false if not
     */
    public boolean isRemembered()
    {
        return this.remembered;
    }

    /**
     * Reacts on the different button pushes.
     */
    public void actionPerformed( ActionEvent e )
    {
        if( e.getSource().equals(this.ignoreButton) )
        {
            result = 0;
        }
        else if( e.getSource().equals(this.overwriteButton) )
        {
            result = 1;
        }
        else if( e.getSource().equals(this.renameButton) )
        {
            result = 2;
        }
        // Closing the window with the close box skips this, so remembered stays false.
        remembered = rememberCheckBox.isSelected();
        dialog.dispose();
    }
}
