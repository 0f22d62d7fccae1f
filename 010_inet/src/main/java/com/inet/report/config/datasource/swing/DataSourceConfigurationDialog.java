/*
 * Shows a modal dialog in which the user picks one data source configuration, and hands that
 * choice back to the caller. The static execute builds the dialog and blocks in setVisible until
 * the dialog is disposed. It then reads back the configuration field, which the OK button, an
 * action from the editor, Escape or Cancel overwrite just before disposing. Confirming a
 * configuration that needs a password, when none is set and none is saved, first asks for it
 * through PasswordDialog. Cancelling that prompt, pressing Cancel or pressing Escape all make
 * execute return null.
 */
package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.LaF;
import com.inet.report.config.datasource.DataSourceConfiguration;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * Editor for editing one data source to use it for a report
 */
public class DataSourceConfigurationDialog extends JDialog implements ActionListener
{
    private JButton okButton;
    private JButton cancel;
    private DataSourceEditor editor;
    /**
     * Starts as the configuration passed in and becomes the result of execute; null means nothing
     * was chosen.
     */
    private DataSourceConfiguration configuration;
    /**
     * Optional text appended to the localized title; null leaves the title unchanged.
     */
    private String suffix;
    
    
    private DataSourceConfigurationDialog(Frame owner, DataSourceConfiguration dsc, String suffix)
    {
        // Modal, so setVisible in execute does not return until the dialog is disposed.
        super(owner,true);
        this.configuration = dsc;
        this.suffix = suffix;
        buildLayout();
    }
    
    public static DataSourceConfiguration execute(Frame owner, DataSourceConfiguration dsc, String suffix)
    {
        DataSourceConfigurationDialog dialog = new DataSourceConfigurationDialog(owner, dsc, suffix);
        dialog.setVisible(true);
        // Read after the modal loop ends, so it holds whatever the last handler stored: the
        // confirmed selection, null on cancel, or the original argument if the window was closed
        // through its frame.
        return dialog.configuration;
    }
    
    private void buildLayout()
    {
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        DialogUtils instance = DialogUtils.getInstance(Locale.getDefault());
        String msg = instance.getMsg("dscd.title");
        if(suffix != null)
        {
            msg += suffix;
        }
        setTitle(msg);
        JPanel panel = new JPanel(new BorderLayout());
        
        Icon icon = instance.getIcon("defaultDriver.png");
        panel.add(LaF.createNorthPanel(instance.getMsg("dscd.subtitle"), instance.getMsg("dscd.description"), icon), BorderLayout.NORTH);
        editor = new DataSourceEditor(true);
        // Preselects the incoming configuration in the editor; with null no preselection is made.
        if(configuration != null)
        {
            editor.selectConfiguration(configuration);
        }
        editor.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(editor, BorderLayout.CENTER);
        
        JPanel panel1 = new JPanel();
        panel1.setBorder(LaF.getBorder(1));
        panel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        // OK goes to the right of Cancel on macOS or when the look and feel asks for it; e.g.
        // os.name "Mac OS X" lowercases to "mac os x" and matches.
        boolean yesLast = System.getProperty("os.name", "").toLowerCase().startsWith( "mac" ) || UIManager.getBoolean("OptionPane.isYesLast");
        okButton = new JButton(instance.getMsg("ok"));
        okButton.setName("config.datasource.ok");
        cancel = new JButton(instance.getMsg("cancel"));
        if( yesLast )
        {
            panel1.add(cancel);
            panel1.add(okButton);
        }
        else
        {
            panel1.add(okButton);
            panel1.add(cancel);
        }
        panel.add(panel1, BorderLayout.SOUTH);
        
        contentPane.add(panel, BorderLayout.CENTER);
        okButton.addActionListener(this);
        cancel.addActionListener(this);
        // An action from the editor is handled exactly like a click on OK, see actionPerformed.
        editor.addActionListener(this);
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Escape works from any focused child of the panel and acts like Cancel.
        panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, "escape");
        panel.getActionMap().put("escape", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                configuration = null;
                dispose();
            }
        });
        // Enter in the dialog triggers OK.
        getRootPane().setDefaultButton(okButton);
        
        // Closing through the window frame disposes without touching configuration, so execute
        // then returns the configuration it was given.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        LaF.center(this);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent event)
    {
        Object source = event.getSource();
        // OK and editor actions both confirm the editor's current selection.
        if(source == okButton || source == editor )
        {
            DataSourceConfiguration selectedConfiguration = editor.getSelectedConfiguration();
            if(selectedConfiguration != null)
            {
                String password = selectedConfiguration.getPassword();
                // Prompts only when no password is set, the password is not saved with the
                // configuration, and the configuration requires one; an empty string counts as no
                // password.
                if((password == null || password.equals("")) && !selectedConfiguration.isSavePassword() && selectedConfiguration.isNeedPassword())
                {
                    String s = PasswordDialog.execute(this, selectedConfiguration.getConfigurationName());
                    if(s == null)
                    {
                        // Cancelling the password prompt cancels the whole selection, so execute
                        // returns null.
                        selectedConfiguration = null;
                    }
                    else
                    {
                        // Stores the typed password on the selected configuration object itself
                        // before it is returned.
                        selectedConfiguration.setPassword(s);
                    }
                }
            }
            // A null selection from the editor passes through unchanged as the result.
            configuration = selectedConfiguration;
            dispose();
        }
        else if(source == cancel)
        {
            configuration = null;
            dispose();
        }
    }
}
