/*
 * Shows the installer's summary page: on activation it fetches an HTML summary of the install
 * choices from SummaryProcessor and shows it in a read-only, scrollable editor pane under an info
 * label. While the page is active the Next button carries the install label, and deactivation puts
 * the normal next label back.
 */
package com.inet.setup.panels;

import com.inet.html.InetHtmlEditorKit;
import com.inet.setup.GUIUtils;
import com.inet.textui.Group;
import com.inet.textui.PanelGroup;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.util.SummaryProcessor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Panel which contains the summerize of install status
 */

public class CCSummaryPanel extends AbstractPanel

{
    private static final long serialVersionUID = 1485228792747443743L;

    private JPanel localPanel;

    private JLabel lblPanelInfo;

    private JEditorPane paneSummary;

    private JScrollPane scrollSummary;

    private String summary;

    /**
     * The constructor.
     * 
     * @param parent The parent.
     * @param idata The installation data.
     */
    public CCSummaryPanel(InstallerFrame parent, InstallData idata)
    {
        super(
            parent,
            idata,
            parent.langpack.getString("CCSummaryPanel.heading"),
            null,
            null,
            "com/inet/setup/images/Summary48.png"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Indicates wether the panel has been validated or not
     * 
     * @return the result of the super class
     */

    @Override
    public boolean isValidated()
    {
        return super.isValidated();
    }

    @Override
    public void panelActivate()
    {
        idata.getStatHandler().notifyPanelActivation(this);
        // Recomputed on each activation so the summary reflects changes made on earlier pages.
        summary = SummaryProcessor.getSummary(idata, parent);
        super.panelActivate();
        updateSummary(summary);
        // Turns the Next button into the install button for this page only; panelDeactivate undoes
        // it.
        parent.setNextButtonText(parent.langpack.getString("InstallPanel.install")); //$NON-NLS-1$
    }

    /**
     * Needs paneSummary, which exists only after initPanelGUI has run.
     */
    private void updateSummary(String s)
    {
        paneSummary.setText(s);
    }

    @Override
    public void panelDeactivate()
    {
        parent.setNextButtonText(parent.langpack.getString("installer.next")); //$NON-NLS-1$
        super.panelDeactivate();
    }

    @Override
    public JPanel initPanelGUI()
    {
        localPanel = new JPanel();
        localPanel.setLayout(new GridBagLayout());

        lblPanelInfo = new JLabel(parent.langpack.getString("CCSummaryPanel.info"));
        // The label sits in row 0 and stretches only horizontally; the scroll pane in row 1 takes
        // all extra space through weighty 1.0 and fill BOTH.
        localPanel.add(
            lblPanelInfo,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.INSETS_TOP_HALF, 0, 0));

        paneSummary = new JEditorPane();
        paneSummary.setEditorKitForContentType("text/html", new InetHtmlEditorKit());
        paneSummary.setMargin(new Insets(2, 2, 2, 2));
        paneSummary.setEditable(false);
        paneSummary.setContentType("text/html");
        // A charset meta tag in the summary HTML is then ignored instead of making the pane
        // restart loading the document with that charset.
        paneSummary.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        paneSummary.setText(summary);
        paneSummary.getKeymap().removeBindings();
        scrollSummary = new JScrollPane(paneSummary);
        localPanel.add(
            scrollSummary,
            new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, GUIUtils.INSETS_BOTTOM, 0, 0));
        return localPanel;
    }

    /**
     * Returns the panels group for displaying in a text based UI
     * @return The group.
     */
    @Override
    public Group getTextUiGroup()
    {
        // The text UI gets an empty panel group, so it shows no summary content.
        return new PanelGroup(new JPanel());
    }
}
