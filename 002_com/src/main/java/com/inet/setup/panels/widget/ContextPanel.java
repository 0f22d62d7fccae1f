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
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Panel to select a servlet context.
 */
public class ContextPanel extends JPanel implements Selectable {

    private final InstallerFrame parent;
    private JLabel lblServletContext;
    private JTextField txtServletContext;
    private final String defaultContext;
    private final AbstractPanel absPanel;
    private final String panelTitle;
    /**
     * Shown by isValidated when the context does not match the allowed character set.
     */
    private String errorMsg = "";

    /**
     * Creates a panel which allows the user to select a servlet context
     * 
     * @param parent
     *            the InstallerFrame
     * @param defaultContext
     *            the default value
     * @param absPanel
     *            the installer panel
     * @param errorMsg the error message which will appear if a invalid context was entered
     */
    public ContextPanel(InstallerFrame parent, String defaultContext, AbstractPanel absPanel, String errorMsg) {

        this(parent, defaultContext, parent.langpack.getString("ServletPanel.servletContext"), absPanel, errorMsg);
    }
    
    /**
     * Creates a panel which allows the user to select a servlet context
     * 
     * @param parent
     *            the InstallerFrame
     * @param defaultContext
     *            the default value
     * @param absPanel
     *            the installer panel
     */
    public ContextPanel(InstallerFrame parent, String defaultContext, AbstractPanel absPanel) {

        this(parent, defaultContext, parent.langpack.getString("ServletPanel.servletContext"), absPanel, parent.langpack.getString("installer.noServletContext"));
    }

    /**
     * Creates a panel which allows the user to select a servlet context
     * 
     * @param parent
     *            the InstallerFrame
     * @param defaultContext
     *            the default value
     * @param panelTitle
     *            The title of the border
     * @param absPanel
     *            the installer panel
     */
    public ContextPanel(InstallerFrame parent, String defaultContext, String panelTitle, AbstractPanel absPanel){
        
        this(parent, defaultContext, panelTitle, absPanel, parent.langpack.getString("installer.noServletContext"));
    }

    /**
     * Creates a panel which allows the user to select a servlet context
     * 
     * @param parent
     *            the InstallerFrame
     * @param defaultContext
     *            the default value
     * @param panelTitle
     *            The title of the border
     * @param absPanel
     *            the installer panel
     * @param errorMsg the error message which will appear if a invalid context was entered
     */
    public ContextPanel(InstallerFrame parent, String defaultContext, String panelTitle, AbstractPanel absPanel, String errorMsg) {

        this.panelTitle = panelTitle;
        this.parent = parent;
        this.defaultContext = defaultContext;
        this.absPanel = absPanel;
        this.errorMsg = errorMsg;
        setLayout(new BorderLayout());
        add(createContextPanel(), BorderLayout.CENTER);
    }

    private JPanel createContextPanel() {

        JPanel pnl = new JPanel();
        pnl.setLayout(new GridBagLayout());
        pnl.setBorder(BorderFactory.createTitledBorder(panelTitle));

        // The label text is looked up by the simple class name of the wrapping panel, so each
        // panel class needs its own "<ClassName>.servletContext" entry in the langpack.
        lblServletContext = new JLabel(parent.langpack.getString(absPanel.getClass().getSimpleName() + ".servletContext") + ":");
        lblServletContext.setName("lblServletContext");
        txtServletContext = new JTextField();
        txtServletContext.setName("txtServletContext");
        
        // Allow only certain characters for the context
        txtServletContext.setDocument(new PlainDocument() {

            @Override 
            public void insertString(int offs, String str, AttributeSet attrs) 
                          throws BadLocationException {
                 
                 // is dealing with copy and paste from other sources
                 if (str.length() > 1){
                     // The same filter as the configuration name: pasted text is stripped to the
                     // allowed characters, and single characters outside the set are dropped.
                     str = str.replaceAll("[^\\$\\-_\\.\\+!'\\(\\),0-9a-zA-Z]", "");
                     super.insertString(offs, str, attrs);
                     return;
                 }
                 
                 // Allow only following characters
                 if(str.matches("[\\$\\-_\\.\\+!'\\(\\),0-9a-zA-Z]")){
                     super.insertString(offs, str, attrs);
                     return;
                 }
            }
        });
        // setText also passes through the filter, so a default context containing "/" is shown
        // without it.
        txtServletContext.setText(defaultContext);
        lblServletContext.setLabelFor(txtServletContext);

        pnl.add(lblServletContext, new GridBagConstraints(0, 1, 1, 1, 0, 1, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0));
        pnl.add(txtServletContext, new GridBagConstraints(1, 1, 2, 1, 1, 1, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0));

        return pnl;
    }

    /**
     * Return all components who should have exactly the same width
     * @return the components
     */
    public ArrayList<JComponent> getComponentsForWidthCalculation() {

        ArrayList<JComponent> comp = new ArrayList<JComponent>();
        comp.add(lblServletContext);
        return comp;
    }

    /**
     * Retrieves the {@link JTextField}.
     * 
     * @return the text field of the context
     */
    public JComponent getContextBox() {

        return txtServletContext;
    }

    /**
     * Retrieve the value from the input field
     * @return the value from the input field
     */
    public String getContext() {

        return txtServletContext.getText().trim();
    }

    @Override
    public JComponent isValidated() {

        // A hidden panel always validates, so an empty or bad context does not block a step where
        // the panel is not shown.
        if (!isVisible()) {
            return null;
        }
        // Requires at least one allowed character, so an empty context fails and errorMsg is
        // shown.
        if (!getContext().trim().matches("[\\$\\-_\\.\\+!'\\(\\),0-9a-zA-Z]+")) {
            absPanel.emitError(parent.langpack.getString("installer.error"), errorMsg);
            return txtServletContext;
        }
        return null;
    }
}
