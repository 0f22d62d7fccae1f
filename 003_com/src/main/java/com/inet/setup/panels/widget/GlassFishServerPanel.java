/*
 * A titled box with one labelled text field for a GlassFish server name, filled in with the given
 * default. The whole widget hides itself when told that the installation is remote. getServerName
 * returns the trimmed text.
 */
package com.inet.setup.panels.widget;

import com.inet.setup.GUIUtils;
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

/**
 * Widget to input the GlassFish server name.
 */
public class GlassFishServerPanel extends JPanel {

    private final InstallerFrame    parent;

    private final String            defaultServer;


    private JLabel lblGlassFishServer;
    private JTextField txtGlassFishServerName;

    /**
     * Creates a new instance.
     *
     * @param parent        the installer frame providing the language pack
     * @param defaultAdress the initial server name
     */
    public GlassFishServerPanel(InstallerFrame parent, String defaultAdress) {
        this.parent = parent;
        this.defaultServer = defaultAdress;
        setLayout(new BorderLayout());
        add(createPathPanel(), BorderLayout.CENTER);
    }


    /**
     * The panel is hidden only when the argument equals "true" ignoring case. "TRUE" hides it,
     * while "yes" or null shows it.
     */
    public void isRemoteInstallation(String isRemoteInstallation){
        setVisible(!"true".equalsIgnoreCase(isRemoteInstallation));
    }


    /**
     * Erzeugt das Panel zur Eingabe der Serveradresse
     */
    private JPanel createPathPanel() {

        JPanel pnl = new JPanel();
        pnl.setLayout(new GridBagLayout());
        // The titled border sits on the inner panel; the outer one only centres it in a
        // BorderLayout.
        pnl.setBorder(BorderFactory.createTitledBorder(parent.langpack.getString("GlassFishPanel.defaultServer")));


        txtGlassFishServerName = new JTextField ();
        txtGlassFishServerName.setText(defaultServer);
        txtGlassFishServerName.setName("txtGlassFishServerName");



        lblGlassFishServer = new JLabel(parent.langpack.getString("GlassFishPanel.server")+":");

        lblGlassFishServer.setName("lblGlassFishServer");
        lblGlassFishServer.setLabelFor(txtGlassFishServerName);
        // The label takes column 0 with no horizontal weight. The field spans columns 1 and 2 with
        // weight 1, so it takes all the extra width.
        pnl.add(lblGlassFishServer, new GridBagConstraints(0, 0, 1, 1, 0.0d, 1.0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0));
        pnl.add(txtGlassFishServerName, new GridBagConstraints(1, 0, 2, 1, 1.0d, 1.0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0));

        return pnl;
    }


    /**
     * liefert alle Komponenten die für die Breite mit beachtet werden sollen
     * @return ArrayList<JComponent>
     */
    public ArrayList<JComponent> getComponentsForWidthCalculation() {

        // Only the label counts toward width alignment, not the text field.
        ArrayList<JComponent> comp = new ArrayList<JComponent>();
        comp.add(lblGlassFishServer);
        return comp;
    }


    /**
     * Liefert den Servernamen zurück
     */
    public String getServerName() {
        // Surrounding spaces are removed, so " host " becomes "host".
        return txtGlassFishServerName.getText().trim();
    }


}
