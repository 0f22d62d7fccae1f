/*
 * Titled panel with one text field for a servlet context, filled in with a default. The field
 * drops characters not allowed in file names as they are typed or pasted. isValidated reports an
 * empty context to the owning panel and returns the field so it can be focused.
 */
package com.inet.setup.panels.widget;

import com.inet.setup.GUIUtils;
import com.inet.setup.panels.AbstractPanel;
import com.izforge.izpack.installer.InstallerFrame;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ContextPanel extends JPanel implements Selectable {

	private final InstallerFrame parent;
	
	private JLabel lblServletContext;
	
	private JTextField txtServletContext;
	
	final private String defaultContext;

	private final AbstractPanel absPanel;

	public ContextPanel(InstallerFrame parent, String defaultContext, AbstractPanel absPanel) {
		this.parent = parent;
		this.defaultContext = defaultContext;
		this.absPanel = absPanel;
		this.setLayout(new BorderLayout());
		this.add(createContextPanel(), BorderLayout.CENTER);
	}

	private JPanel createContextPanel() {
		JPanel pnl = new JPanel();
		// the panels layout
		pnl.setLayout(new GridBagLayout());
		pnl.setBorder(BorderFactory.createTitledBorder(parent.langpack.getString("ServletPanel.servletContext")));
		
		// components
		lblServletContext = new JLabel(parent.langpack.getString(absPanel.getClass().getSimpleName() + ".servletContext") + ":");
		lblServletContext.setName("lblServletContext");
		
		txtServletContext = new JTextField();
		txtServletContext.setName("txtServletContext");
		txtServletContext.setDocument(new javax.swing.text.PlainDocument(){
            // Removes / \ : * ? " < > | from multi-character inserts and ignores a single such
            // character.
            public void insertString(int offs, String str, javax.swing.text.AttributeSet attr) throws javax.swing.text.BadLocationException{
                if (str.length()>1){//Paste from Clipboard
                    str = str.replaceAll("[\\/\\\\:\\*\\?\"<>\\|]","");
                    super.insertString(offs, str, attr);
                }else if (!str.matches("[\\/\\\\:\\*\\?\"<>\\|]")){//Insert typed character
                    super.insertString(offs, str, attr);
                }
            }
		});
		// setText also passes through the filtered document, so a default such as "/reports" is
		// stored as "reports".
		txtServletContext.setText(defaultContext);

		lblServletContext.setLabelFor(  txtServletContext );
		
		// set the components on the panel
		pnl.add(lblServletContext, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0));
		pnl.add(txtServletContext, new GridBagConstraints(1, 1, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0));
		
		return pnl;
	}
	
	/**
	 * Returns only the label, so callers measure just its width.
	 */
	public ArrayList<JComponent> getComponentsForWidthCalculation() {
		ArrayList<JComponent> comp = new ArrayList<JComponent>();
		comp.add(lblServletContext);
		return comp;
	}

	public String getContext() {
		return txtServletContext.getText().trim();
	}
	
	public JComponent isValidated() {
		// A hidden panel always passes validation.
		if(!this.isVisible()) {
			return null;
		}
		// An empty or whitespace-only context shows the noServletContext error and returns the
		// field to focus.
		if(this.getContext().trim().length()==0){
			absPanel.emitError(parent.langpack.getString("installer.error"), parent.langpack.getString("installer.noServletContext"));
			return this.txtServletContext;
		} else if(this.getContext().trim().matches("[\\/\\\\:\\*\\?\"<>\\|]")) {
			absPanel.emitError(parent.langpack.getString("installer.error"), parent.langpack.getString("installer.noServletContext"));
			return this.txtServletContext;
		}
		return null;
	}

}
