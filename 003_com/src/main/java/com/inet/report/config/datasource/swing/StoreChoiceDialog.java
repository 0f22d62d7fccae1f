package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.InetTitlePanel;
import com.inet.lib.swing.LaF;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

/**
 * Displays a choice where to store a data source configuration.
 */
public class StoreChoiceDialog extends JDialog implements ActionListener
{
	private LocalizedMessages messages = LocalizedMessages.getInstance(Locale.getDefault());
	private JButton okButton = new JButton(messages.getMsg("ok"));
	private JRadioButton runOnceButton = new JRadioButton(messages.getMsg("rds.runonce"));
	private JRadioButton systemStoreButton = new JRadioButton(messages.getMsg("rds.systemstore"));
	private JRadioButton userStoreButton = new JRadioButton(messages.getMsg("rds.userstore"));
	private JRadioButton tempStoreButton = new JRadioButton(messages.getMsg("rds.tempstore"));
	private DataSourceConfiguration configuration;
	
    
    /**
     * Display a dialog to set the way to store the given data source configuration.
     * Returns only when the dialog is finished.
     * @param parent the parent frame
     * @param inConfiguration the configuration to store
     * @return the given configuration
     */
	public static DataSourceConfiguration showStoreDialog(Frame parent, DataSourceConfiguration inConfiguration)
	{
		// The dialog is modal, so this blocks until it is disposed; the same instance is returned
		// whether OK saved it or the window was closed.
		new StoreChoiceDialog(parent, inConfiguration).setVisible(true);
		return inConfiguration;
	}
	
    
    /**
     * Constructor with parent.
     * @param parent the parent frame
     * @param inConfiguration the configuration to store
     */
	private StoreChoiceDialog(Frame parent, DataSourceConfiguration inConfiguration)
	{
		// true makes the dialog modal, which showStoreDialog relies on to block until the choice
		// is made.
		super(parent, true);
		configuration = inConfiguration;
        buildLayout();
	}
	
    
	/**
	 * Decides whether configurations can be stored to the system and user store
	 * and creates the layout of the dialog
	 */
	private void buildLayout()
	{
		// Check whether the system and user area can be used
		systemStoreButton.setEnabled(ConfigurationManager.isWriteable(1));
		// These store numbers must stay in step with the ones passed to
		// saveDataSourceConfiguration in actionPerformed for the same buttons.
		userStoreButton.setEnabled(ConfigurationManager.isWriteable(2));
		
		// create a button group so only one radio button can be selected
		final ButtonGroup buttonGroup = new ButtonGroup();
		// The order of adding is the order the up and down actions walk, so keep it the same as
		// the order the buttons are added to the box.
		buttonGroup.add(runOnceButton);
		buttonGroup.add(systemStoreButton);
		buttonGroup.add(userStoreButton);
		buttonGroup.add(tempStoreButton);
		
		// add nextselection and previoussselection for up/down
		// keys
		AbstractAction nextselection = new AbstractAction()
		{
			private static final long serialVersionUID = 1L;

			@SuppressWarnings("unchecked")
			public void actionPerformed(ActionEvent e)
			{
				// Selects the first enabled button after the selected one, skipping disabled
				// stores. On the last enabled button nothing happens; there is no wrap-around.
				boolean isSelected = false;
				Enumeration<AbstractButton> en = buttonGroup.getElements();
				while (en.hasMoreElements())
				{
					AbstractButton button = en.nextElement();
					if (isSelected && button.isEnabled()) 
					{
						// Focus and selection move together, so the arrow key changes the choice
						// and not just the focus.
						button.requestFocus();
						button.setSelected(true);
						return;
					}
					if (button.isSelected())
						isSelected = true;
				}
			}
		};
		
		AbstractAction previousselection = new AbstractAction()
		{
			private static final long serialVersionUID = 1L;

			@SuppressWarnings("unchecked")
			public void actionPerformed(ActionEvent e)
			{
				// Tracks the last enabled button seen before the selected one. If the selected
				// button is the first enabled one, nothing changes.
				AbstractButton lastEnabledButton = null;
				Enumeration<AbstractButton> en = buttonGroup.getElements();
				while (en.hasMoreElements())
				{
					AbstractButton button = en.nextElement();
					if (button.isSelected() && lastEnabledButton != null) 
					{
						lastEnabledButton.requestFocus();
						lastEnabledButton.setSelected(true);
						return;
					}
					// look for the enabled button before current one
					if (button.isEnabled())
						lastEnabledButton = button;
				}
			}
		};
		
		runOnceButton.getActionMap().put("nextSelection", nextselection);
		systemStoreButton.getActionMap().put("nextSelection", nextselection); 
		userStoreButton.getActionMap().put("nextSelection", nextselection);
		tempStoreButton.getActionMap().put("nextSelection", nextselection);
		
		runOnceButton.getActionMap().put("previousSelection", previousselection);
		systemStoreButton.getActionMap().put("previousSelection", previousselection); 
		userStoreButton.getActionMap().put("previousSelection", previousselection);
		tempStoreButton.getActionMap().put("previousSelection", previousselection);
		
		// getInputMap() is the focused-component map, so the arrow keys only act while one of the
		// radio buttons has focus.
		KeyStroke downkey = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
		runOnceButton.getInputMap().put(downkey, "nextSelection");
		systemStoreButton.getInputMap().put(downkey, "nextSelection");
		userStoreButton.getInputMap().put(downkey, "nextSelection");
		tempStoreButton.getInputMap().put(downkey, "nextSelection");
		
		KeyStroke upkey = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
		runOnceButton.getInputMap().put(upkey, "previousSelection");
		systemStoreButton.getInputMap().put(upkey, "previousSelection");
		userStoreButton.getInputMap().put(upkey, "previousSelection");
		tempStoreButton.getInputMap().put(upkey, "previousSelection");
		
		// per default use the configuration only once
		runOnceButton.setSelected(true);
		
		setTitle(messages.getMsg("dsm.title"));
		Icon icon = messages.getIcon("defaultDriver.png");
		// configuration must not be null here, because its name fills the description text.
		InetTitlePanel northPanel = LaF.createNorthPanel(messages.getMsg("rds.subtitle"),
				 messages.getMsgWithArg("rds.description", configuration.getConfigurationName()), icon);
		
        Box box   = Box.createVerticalBox();
        JPanel    buttonPanel = new JPanel();
        
        box.setBorder(BorderFactory.createEmptyBorder( 10, 10, 10, 10));        
        box.add(runOnceButton);
        box.add(systemStoreButton);
        box.add(userStoreButton);
        box.add(tempStoreButton);
        
        buttonPanel.setBorder( LaF.getBorder( 1 ) );
        buttonPanel.setLayout( new FlowLayout(FlowLayout.RIGHT, 10, 10) );
        buttonPanel.add( okButton );

        getContentPane().setLayout( new BorderLayout() );
        getContentPane().add( northPanel, BorderLayout.NORTH );
        getContentPane().add( box, BorderLayout.CENTER );
        getContentPane().add( buttonPanel, BorderLayout.SOUTH );
        
        okButton.addActionListener( this );
        // Pressing Enter anywhere in the dialog triggers OK.
        getRootPane().setDefaultButton( okButton );
        
        // Closing the window saves nothing, the same as leaving run once selected.
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
        
        LaF.center( this );		
	}
	
	
	/**
	 * Called if a button is pressed. This will implemented by the {@link ActionListener}-interface.
	 * 
	 * @param event the event
	 */
    public void actionPerformed( ActionEvent event )
    {
        if (event.getSource() == okButton)
        {
        	// Run once stores nothing; the dialog just closes and the configuration is used as it
        	// is.
        	if (!runOnceButton.isSelected())
        	{
        		if (systemStoreButton.isSelected())
        			DataSourceConfigurationManager.saveDataSourceConfiguration(configuration, 1);
        		else if (userStoreButton.isSelected())
        			DataSourceConfigurationManager.saveDataSourceConfiguration(configuration, 2);
        		else if (tempStoreButton.isSelected())
        			DataSourceConfigurationManager.saveDataSourceConfiguration(configuration, 4);
        	}
            // Disposing ends the modal loop, so showStoreDialog returns.
            dispose();
        }
    }
}
