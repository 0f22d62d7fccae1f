/*
 * Wraps a DataSourceManager panel in a modal dialog with a header and Close and Help buttons. Each
 * execute overload, one for a Frame owner and one for a Dialog owner, builds the dialog and blocks
 * until it is disposed. Nothing is returned, because edits happen inside the manager's tabs.
 * Close, Escape and the window frame all simply dispose the dialog, while Help opens a help topic
 * and leaves the dialog open.
 */
package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.LaF;
import com.inet.report.config.datasource.DataSourceConfiguration;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Dialog to show the DataSourceManager
 *
 */
public class DataSourceManagerDialog extends JDialog implements ActionListener
{
    private DialogUtils dialogUtils = DialogUtils.getInstance( Locale.getDefault() );

    private JButton closeButton;

    private JButton helpButton;

    /**
     * Passed on to the DataSourceManager to preselect its tab; null selects nothing.
     */
    private DataSourceConfiguration configuration;
    
    private DataSourceManagerDialog(Frame owner, DataSourceConfiguration dsc)
    {
        // Modal, so execute blocks until dispose.
        super(owner,true);
        this.configuration = dsc;
        buildLayout();
    }

    private DataSourceManagerDialog(Dialog owner, DataSourceConfiguration dsc)
    {
        super(owner,true);
        this.configuration = dsc;
        buildLayout();
    }
    
    public static void execute(Frame owner, DataSourceConfiguration dsc)
    {
        // Returns only after the dialog has been closed.
        new DataSourceManagerDialog(owner, dsc).setVisible(true);
    }
    
    public static void execute(Dialog owner, DataSourceConfiguration dsc)
    {
        new DataSourceManagerDialog(owner, dsc).setVisible(true);
    }
    
    private void buildLayout()
    {
        Container contentPane = getContentPane();
        contentPane.setLayout( new BorderLayout() );
        setTitle( dialogUtils.getMsg( "dsm.title" ) );
        JPanel panel = new JPanel(new BorderLayout());
        
        Icon icon = dialogUtils.getIcon( "defaultDriver.png" );
        panel.add( LaF.createNorthPanel( dialogUtils.getMsg( "dsm.subtitle" ), dialogUtils.getMsg( "dsm.description" ), icon ), BorderLayout.NORTH );
        
        // Created with init true, so its tabs are built right away.
        panel.add( new DataSourceManager( configuration, true ), BorderLayout.CENTER );
        
        JPanel panel1 = new JPanel();
        panel1.setBorder(LaF.getBorder(1));
        panel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        closeButton = new JButton(dialogUtils.getMsg( "close" ));
        closeButton.setName( "inet.lib.close" );
        panel1.add(closeButton);
        helpButton = new JButton( dialogUtils.getMsg( "help" ) );
        helpButton.setName( "inet.lib.help" );
        panel1.add(helpButton);
        panel.add(panel1, BorderLayout.SOUTH);
        
        contentPane.add(panel, BorderLayout.CENTER);
        closeButton.addActionListener(this);
        helpButton.addActionListener(this);
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Escape from any focused component inside the panel closes the dialog.
        panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, "escape");
        panel.getActionMap().put("escape", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });
        // Enter activates Close.
        getRootPane().setDefaultButton(closeButton);
        
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        LaF.center(this);
    }

    @SuppressWarnings("nls")
    @Override
    public void actionPerformed( ActionEvent e )
    {
        Object source = e.getSource();
        if(source == closeButton)
        {
            dispose();
        }
        else if(source == helpButton)
        {
            // Help leaves this dialog open.
            HelpDialog.showTopic(this,"DataSourceManager");
        }
    }
}
