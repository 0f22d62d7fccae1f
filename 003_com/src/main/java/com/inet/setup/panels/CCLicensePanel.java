/*
 * Shows the license text in a read-only HTML pane with two radio buttons and ties the installer's
 * Next button to whether the agree button is selected. initPanelGUI creates the components that
 * panelActivate and isValidated read, so it must run before them. On activation, Next is locked
 * unless agree is already selected. Each button click calls isValidated, which locks or unlocks
 * Next. In a HEADLESS run where disagree is selected, it exits the installer instead.
 */
package com.inet.setup.panels;

import com.inet.html.InetHtmlEditorKit;
import com.inet.setup.GUIUtils;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.ResourceManager;

import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

/**
 * A panel that shows the license agreement and asks the user to accept it.
 */
public class CCLicensePanel extends AbstractPanel implements ActionListener
{

    /**
     * All fields are created in initPanelGUI and stay null until then, while panelActivate and
     * isValidated read the radio buttons.
     */
    private JEditorPane paneLicense;
    private JRadioButton btnAgreeYes;
    private JRadioButton btnAgreeNo;
    private JLabel lblReadCareful;
    private JScrollPane scrollLicense;
    private JPanel localPanel;

    /**
     * Creates a new instance.
     * 
     * @param parent the parent installer frame
     * @param idata the installation data
     */
    public CCLicensePanel(InstallerFrame parent, InstallData idata)
    {
        // The title comes from the language pack heading key, and the image path names the icon
        // resource passed to the base panel.
        super(parent, idata, parent.langpack.getString("CCLicensePanel.heading"), null, null,
              "com/inet/setup/images/Legal48.png");
    }

    @Override
    public void panelActivate()
    {
        idata.getStatHandler().notifyPanelActivation(this);
        super.panelActivate();
        // Checks the agree button instead of always locking, so returning to this panel after
        // agreeing leaves Next usable.
        if (!btnAgreeYes.isSelected())
        {
            parent.lockNextButton();
        }
    }

    @Override
    public boolean isValidated()
    {
        // Disagreement ends the installer only when the HEADLESS installer variable equals true,
        // ignoring case. Otherwise disagreement just keeps Next locked below.
        if (btnAgreeNo.isSelected() && "true".equalsIgnoreCase(idata.getVariable("HEADLESS")))
        {
            parent.exit(); // we can't work like this
            return false;
        }
        if (btnAgreeYes.isSelected())
        {
            parent.unlockNextButton();
        }
        else
        {
            parent.lockNextButton();
        }
        return super.isValidated() == btnAgreeYes.isSelected(); // valid only if the base validation matches the agreement state
    }

    @Override
    public JPanel initPanelGUI()
    {
        localPanel = new JPanel();
        localPanel.setBorder(BorderFactory.createEmptyBorder());
        localPanel.setLayout(new GridBagLayout());

        lblReadCareful = new JLabel(parent.langpack.getString("CCLicensePanel.info") + ":");
        localPanel.add(lblReadCareful, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, GUIUtils.INSETS_TOP, 0, 0));

        URL url = null;
        try
        {
            // Any lookup failure is swallowed, which leaves url null for setPage below.
            url = ResourceManager.getInstance().getURL("eng.license.html");
        }
        catch (Exception ex)
        {
        }

        paneLicense = new JEditorPane();
        paneLicense.setEditorKitForContentType("text/html", new InetHtmlEditorKit());
        paneLicense.setMargin(new Insets(2, 2, 2, 2));
        paneLicense.setEditable(false);
        paneLicense.setContentType("text/html");
        // Clears the bindings of the pane's keymap, so keystrokes bound there no longer act on the
        // license text.
        paneLicense.getKeymap().removeBindings();

        try
        {
            // An IOException while loading only prints its stack trace, and the panel is still
            // built around the pane.
            paneLicense.setPage(url);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        scrollLicense = new JScrollPane(paneLicense);
        scrollLicense.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
        // Row 2 is the only row with weighty 1.0, so the scrolled license text takes all the spare
        // height.
        localPanel.add(scrollLicense, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, GUIUtils.INSETS_MIDDLE, 0, 0));

        btnAgreeYes = new JRadioButton(parent.langpack.getString("CCLicensePanel.agree"), false);
        // Disagree starts selected, so the user must actively choose agree. Without a display,
        // that preselection is dropped and neither button starts selected.
        btnAgreeNo = new JRadioButton(parent.langpack.getString("CCLicensePanel.notagree"), true);
        btnAgreeYes.addActionListener(this);
        btnAgreeNo.addActionListener(this);
        if (GraphicsEnvironment.isHeadless())
        {
            btnAgreeNo.setSelected(false);
        }

        // The group makes the two buttons exclusive, so selecting one clears the other.
        final ButtonGroup grpAgree = new ButtonGroup();
        grpAgree.add(btnAgreeYes);
        grpAgree.add(btnAgreeNo);

        localPanel.add(btnAgreeYes, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, GUIUtils.INSETS_MIDDLE_ZERO, 0, 0));
        localPanel.add(btnAgreeNo, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, GUIUtils.INSETS_BOTTOM, 0, 0));

        return localPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Each click on either button revalidates, so the Next lock follows the selection at once.
        // The boolean result is ignored here.
        isValidated();
    }

}
