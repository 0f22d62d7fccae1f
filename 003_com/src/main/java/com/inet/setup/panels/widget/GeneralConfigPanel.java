/*
 * A titled box of general server settings: a port field and checkboxes for remote and adhoc
 * activation, both checked at first. Whether this is a server installation is kept only as the
 * visibility of the port controls. addComponents rebuilds the TableLayout from that state, so the
 * port row shrinks to zero height when the controls are hidden. isValidated checks the port,
 * reports errors through the owning AbstractPanel and returns the failing field or null. Toggling
 * the remote checkbox is passed on to the registered listeners as an ActionEvent whose command is
 * "true" or "false".
 */
package com.inet.setup.panels.widget;

import com.inet.setup.panels.AbstractPanel;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.ResourceManager;
import com.izforge.izpack.installer.ResourceNotFoundException;
import com.izforge.izpack.util.Debug;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Widget with the general server settings: port, remote activation and adhoc activation.
 */
public class GeneralConfigPanel extends JPanel implements Selectable, Controllable {

    private static final long serialVersionUID = 1L;


    /**
     * Written back into the field by isValidated when the port is empty.
     */
    private final String defaultPort;

    private final InstallerFrame parent;


    private JLabel lblPort;
    private JTextField txtPort;

    private JLabel lblActivateRemote;
    private JCheckBox chkboxActivateRemote;

    private JLabel lblActivateAdhoc;
    private JCheckBox chkboxActivateAdhoc;


    /**
     * Receives validation errors. Its simple class name also picks the language key for the port
     * label.
     */
    private final AbstractPanel absPanel;

    /**
     * Registered only on the remote checkbox.
     */
    private LocalBehavior localBehavior = new LocalBehavior();

    /**
     * Notified each time the remote checkbox is toggled.
     */
    private ArrayList<ActionListener> listener = new ArrayList<ActionListener>();

    public GeneralConfigPanel(InstallerFrame parent,String defaultPort, AbstractPanel absPanel) {

        this.parent = parent;

        this.defaultPort = defaultPort;

        this.absPanel = absPanel;

        setBorder(BorderFactory.createTitledBorder(parent.langpack.getString("CCConfigPanel.general")));


        // The key is the owning panel's simple class name plus ".port"; for a class named FooPanel
        // it reads "FooPanel.port".
        lblPort = new JLabel(parent.langpack.getString(absPanel.getClass().getSimpleName()+".port") + ":");
        txtPort = new JTextField(defaultPort);

        // The replacement document drops any insert that contains a non-digit. Pasting "80a"
        // inserts nothing, while "8080" goes in.
        txtPort.setDocument(new PlainDocument()
        {
            @Override
            public void insertString(int offs, String str, AttributeSet attributes) throws BadLocationException
            {


                if(str.matches("[0-9]*"))
                {
                    super.insertString(offs, str, attributes);
                }

            }
        });
        // setDocument replaced the document that held the constructor's text, so the default must
        // be set again, this time through the digit filter.
        txtPort.setText(defaultPort);
        txtPort.setName("txtPort");
        lblPort.setLabelFor(txtPort);

        chkboxActivateRemote = new JCheckBox();
        chkboxActivateRemote.setSelected(true);
        chkboxActivateRemote.setName("chkboxActivateRemote");
        chkboxActivateRemote.addActionListener(localBehavior);
        lblActivateRemote = new JLabel(parent.langpack.getString("CCConfigPanel.remote.activate") + ":");
        lblActivateRemote.setLabelFor(chkboxActivateRemote);

        chkboxActivateAdhoc = new JCheckBox();
        chkboxActivateAdhoc.setName("chkboxActivateAdhoc");
        chkboxActivateAdhoc.setSelected(true);
        lblActivateAdhoc = new JLabel(parent.langpack.getString("AdhocActivationPanel.activateAdhoc") + ":");
        lblActivateAdhoc.setName("lblActivateAdhoc");
        lblActivateAdhoc.setLabelFor(chkboxActivateAdhoc);


        // Runs last because addComponents places components that must already exist.
        addComponents();

    }


    private void addComponents()
    {
        // Rebuilds the layout; the port row collapses to zero height without a server installation
        removeAll();
        // The rebuild runs again from setServerInstallation. removeAll keeps components from being
        // added twice.
        double gap = 10;
        double controlSize = TableLayout.PREFERRED, horizontalSpacing = 10, fill = TableLayout.FILL;

        // Columns are gap, label, spacing, info icon, spacing, a filling control column and gap.
        // Rows are the port row with its top gap, then the remote row and the adhoc row. Without a
        // server installation the first two rows are 0, so the remote row moves to the top.
        double[][] sizes =
                {
                        {gap, controlSize, horizontalSpacing, controlSize, horizontalSpacing,fill,gap},
                        {isServerInstallation() ? gap : 0, isServerInstallation() ? controlSize : 0, gap, controlSize, gap, controlSize,gap}
                };


        setLayout(new TableLayout(sizes));





        if(isServerInstallation()){
            add(lblPort,"1,1");
            add(txtPort,"5,1");
        }


        // If the resource cannot be loaded, the icon stays null and the info labels show only
        // their tooltips.
        ImageIcon imageIconResource = null;
        try
        {
            imageIconResource = ResourceManager.getInstance().getImageIconResource("com/inet/setup/images/Info12.png");
        }
        catch(ResourceNotFoundException e)
        {
            Debug.error(e);
        }
        catch(IOException e)
        {
            Debug.error(e);
        }

        // One icon instance is shared by both info labels.
        JLabel lblRemoteInfo = new JLabel(imageIconResource);
        lblRemoteInfo.setToolTipText(parent.langpack.getString("CCConfigPanel.activate_remote_info"));

        JLabel lblAdhocInfo = new JLabel(imageIconResource);
        lblAdhocInfo.setToolTipText(parent.langpack.getString("CCConfigPanel.activate_adhoc_info"));

        add(lblActivateRemote,"1,3");
        add(lblRemoteInfo, "3,3");
        add(chkboxActivateRemote,"5,3");


        add(lblActivateAdhoc,"1,5");
        add(lblAdhocInfo, "3,5");
        add(chkboxActivateAdhoc,"5,5");



    }

    public String getPort() {
        return txtPort.getText().trim();
    }

    public void setPort(String port) {
        txtPort.setText(port);
    }

    /**
     * Builds the port label from the given class name instead of the owning panel's class.
     */
    public void setPortLabel(String panelClassName) {
        lblPort.setText(parent.langpack.getString(panelClassName+".port")+ ":");
    }

    public void setAdhocSelected(boolean selected) {
        chkboxActivateAdhoc.setSelected(selected);
    }

    public boolean isAdhocSelected() {
        return chkboxActivateAdhoc.isSelected();
    }

    public boolean isActivateRemote() {
        return chkboxActivateRemote.isSelected();
    }

    public void setActivateRemote(boolean activateRemote) {
        chkboxActivateRemote.setSelected(activateRemote);
    }

    /**
     * Returns null when the panel is hidden or the port is valid; otherwise it returns the
     * component that should get focus.
     */
    public JComponent isValidated()
    {

        if(!isVisible()){
            return null;
        }

        // The trimmed text must contain only digits; otherwise an error is shown.
        if(!txtPort.getText().trim().matches("[0-9]*"))
        {
            absPanel.emitError(null, parent.langpack.getString("CCConfigPanel.onlyNumbersAllowed"));

            return txtPort;
        }

        // An empty field gets the default port back and returns the field without an error
        // message, so this validation call still fails.
        if(txtPort.getText().length() == 0)
        {
            txtPort.setText(defaultPort);
            return txtPort;
        }

        // The text is digits only and non-empty; BigInteger also takes digit strings too long
        // for an int.
        if(new BigInteger(txtPort.getText().trim()).compareTo(BigInteger.valueOf(65535)) > 0 || new BigInteger(txtPort.getText().trim()).signum() < 0)
        {
            // Example: "70000" is above 65535 and lands here, while "65535" and "0" both pass on
            // to null.
            absPanel.emitError(null, parent.langpack.getString("CCConfigPanel.maxNumbersAllowed"));
            return txtPort;
        }
        return null;
    }

    public void setServerInstallation(boolean isServerInstallation){
        txtPort.setVisible(isServerInstallation);
        // The visibility of these two controls is the stored server flag that isServerInstallation
        // reads back.
        lblPort.setVisible(isServerInstallation);
        //Spaltenanordnung muss auf 0 gesetzt werden falls nicht wieder die alten Breiten verwendet werden
        addComponents();
        repaint();
    }

    public boolean isServerInstallation(){
        return txtPort.isVisible();
    }

    /**
     * Returns only the three text labels. The port label is included even when it is hidden.
     */
    public ArrayList<JComponent> getComponentsForWidthCalculation() {

        ArrayList<JComponent> comp = new ArrayList<JComponent>();
        comp.add(lblPort);
        comp.add(lblActivateRemote);
        comp.add(lblActivateAdhoc);
        return comp;
    }

    public void addActionListener(ActionListener actionListener){
        listener.add(actionListener);
    }

    public boolean removeActionListener(ActionListener actionListener){
        return listener.remove(actionListener);
    }

    private class LocalBehavior implements ActionListener{

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Only the remote checkbox is handled. Each listener gets an event with this panel as
            // its source, id 0, and "true" or "false" as the selection state.
            if(e.getSource().equals(chkboxActivateRemote)){
                    for (ActionListener actionListener : listener) {
                        actionListener.actionPerformed(new ActionEvent(getPanel(),0,Boolean.toString(chkboxActivateRemote.isSelected())));
                    }
                }
            }






    }

    /**
     * Lets LocalBehavior pass the outer panel as the event source, since "this" inside the inner
     * class would be the listener itself.
     */
    public GeneralConfigPanel getPanel(){
        return this;
    }


}
