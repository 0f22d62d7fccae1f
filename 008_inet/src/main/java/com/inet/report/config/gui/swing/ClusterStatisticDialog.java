/*
 * Shows a modal dialog with per-node cluster statistics, fetched through ClusterStatistic using
 * the controller's validator server name and a cluster id parsed from text. The constructor builds
 * the whole window, fills it once through refreshStatistics and then blocks in setVisible until
 * the dialog is disposed. Each fetch yields one string row per node: the combo box lists the nodes
 * by the first cell of each row, and showNodeStatistics copies the remaining cells into the
 * labels. Refresh, Close, Help and the combo box all report to actionPerformed, which tells them
 * apart by component type and name.
 */
package com.inet.report.config.gui.swing;

import com.inet.lib.swing.InetTitlePanel;
import com.inet.lib.swing.LaF;
import com.inet.report.config.i18n.Localizer;
import com.inet.report.config.util.ClusterStatistic;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * Dialog contains the Cluster Statistic informations
 * <p>
 */


public class ClusterStatisticDialog implements ActionListener{

    /**
     * Owned by the controller's main frame and disposed by Close, by Escape or by the window's
     * close box.
     */
    private JDialog dialog;
    /**
     * Supplies the main frame used for parenting, centering, cursors and help, and the validator
     * used for the license check and the server name.
     */
    private ConfigurationDialog controller;

    private JPanel gridPanel;
    /**
     * Next free GridBag row; addStatisticRow uses it for both cells of a row and then advances it,
     * so rows appear in the order of the calls.
     */
    private int   rowIndex = 0;

    /**
     * Holds one entry per node, and its selection picks the row that showNodeStatistics displays;
     * when there is no data it holds a single message entry instead.
     */
    private JComboBox nodeCombo;

    private JLabel    nodeIpLabel, nodeStartTimeLabel, brokenConnectionsLabel,
                       clusterErrorsLabel, localPageRequestsLabel, locallyExecutedLabel,
                       allClientRequestsLabel, maximumActiveLabel, activeRenderingLabel;
    private JButton refreshButton,closeButton,helpButton;

    /**
     * Kept as raw text and parsed again on every refresh, not at construction.
     */
    private String clusterIdText;
    /**
     * Last fetched statistics, one array per node: cell 0 is the node name, 1 the IP, 2 the start
     * time in milliseconds, and 3 to 9 the remaining label values. Null before a fetch and after a
     * failed one.
     */
    private String[][] statisticsRows;

    /**
     * Constructor
     * @param controller  reference to the owner

     */
    public ClusterStatisticDialog(ConfigurationDialog controller, String clusterIdText ) {
        this.controller = controller;
        this.clusterIdText=clusterIdText;
        // Because the dialog is modal, this call returns only after the user closes it.
        buildDialog();
    }

    /**
      * Build the Dialog showing the rows and buttons.
      */
    private void buildDialog() {
        dialog = new JDialog(controller.getMainFrame());
        dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        dialog.setTitle(Localizer.translate("clusterstatistic.title"));
        Container contentPane = dialog.getContentPane();

        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);
        // Binding on the content pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes F1 and Escape
        // work whichever child has focus.
        InputMap inputMap = ((JComponent) contentPane).getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        inputMap.put(keyStroke, "f1");
        ((JComponent) contentPane).getActionMap().put("f1", new AbstractAction() {
          public void actionPerformed(ActionEvent ae) {
              HelpDisplay.showHelp(controller.getMainFrame(), "ClusterStatisticDialog");
          }
        });
        keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        inputMap.put(keyStroke, "escape");
        ((JComponent) contentPane).getActionMap().put("escape", new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                // Escape has the same effect as the Close button.
                dialog.dispose();
            }
        });

        contentPane.setLayout(new BorderLayout());

        InetTitlePanel titlePanel = new InetTitlePanel();
        titlePanel.setTitle(Localizer.translate("clusterstatistic.title"));
        titlePanel.setDescription(Localizer.translate("clusterstatistic.subtitle"));
        titlePanel.setIcon(Main.getIcon("cluster_32.png"));
        contentPane.add(titlePanel, BorderLayout.NORTH);

        // button panel
        JPanel buttonPanel  = new JPanel();
        buttonPanel.setBorder(LaF.getBorder(1));
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT,10,10));

        refreshButton = new JButton(Localizer.translate("global.refresh"));
        // actionPerformed compares these component names, not the translated captions, to decide
        // which action to run.
        refreshButton.setName("refresh");
        refreshButton.addActionListener(this);
        buttonPanel.add(refreshButton ) ;

        closeButton = new JButton(Localizer.translate("global.close"));
        closeButton.setName("close");
        closeButton.addActionListener(this);
        buttonPanel.add(closeButton ) ;

        helpButton = new JButton(Localizer.translate("global.help"));
        helpButton.setName("help");
        helpButton.addActionListener(this);
        buttonPanel.add(helpButton ) ;

        contentPane.add(buttonPanel, BorderLayout.SOUTH ) ;

        // main panel
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        gridPanel = new JPanel(new GridBagLayout());

        // nodes
        nodeCombo = new JComboBox();
        // The listener is attached before any items are added, so selection changes caused by
        // filling the combo can also reach actionPerformed.
        nodeCombo.addActionListener(this);
        nodeCombo.setName("clusterNodes");
        // Placeholder entry that the first successful refresh replaces.
        nodeCombo.addItem(Localizer.translate("clusterstatistic.noNodeConnected")) ;
        // The combo takes grid row 0; the nine label rows follow in the same order that
        // showNodeStatistics reads cells 1 to 9.
        addStatisticRow(nodeCombo, "clusterstatistic.clusterNodes");

        nodeIpLabel = new JLabel("..."); //$NON-NLS-1$
        addStatisticRow(nodeIpLabel, "clusterstatistic.nodeIpAddress");

        nodeStartTimeLabel = new JLabel("..."); //$NON-NLS-1$
        addStatisticRow(nodeStartTimeLabel, "clusterstatistic.nodeStartTime");

        brokenConnectionsLabel = new JLabel("..."); //$NON-NLS-1$
        addStatisticRow(brokenConnectionsLabel, "clusterstatistic.brokenNodeConnections");

        activeRenderingLabel = new JLabel("..."); //$NON-NLS-1$
        addStatisticRow(activeRenderingLabel,  "clusterstatistic.activeRenderingReports");

        maximumActiveLabel = new JLabel("..."); //$NON-NLS-1$
        addStatisticRow(maximumActiveLabel, "clusterstatistic.maximumActiveReports");

        allClientRequestsLabel = new JLabel("..."); //$NON-NLS-1$
        addStatisticRow(allClientRequestsLabel, "clusterstatistic.allClientRequests");

        locallyExecutedLabel = new JLabel("..."); //$NON-NLS-1$
        addStatisticRow(locallyExecutedLabel, "clusterstatistic.locallyExecutedRequests");

        localPageRequestsLabel = new JLabel("..."); //$NON-NLS-1$
        addStatisticRow(localPageRequestsLabel, "clusterstatistic.localPageRequests");

        clusterErrorsLabel = new JLabel("..."); //$NON-NLS-1$
        addStatisticRow(clusterErrorsLabel, "clusterstatistic.clusterErrors");


        mainPanel.add(gridPanel, BorderLayout.NORTH);
        // The empty filler in CENTER absorbs extra height, so the grid stays at the top with its
        // natural row heights.
        mainPanel.add(new JPanel(), BorderLayout.CENTER);

        contentPane.add(mainPanel, BorderLayout.CENTER);

        dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // set default close button and as default button set close button
        dialog.getRootPane().setDefaultButton(closeButton);

        // Modal, so the setVisible(true) call below blocks the constructor until dispose.
        dialog.setModal(true);
        dialog.pack();
        JFrame parent = controller.getMainFrame();
        // Centers the dialog on the parent, for example x = 100 + 800/2 − 300/2 = 350 for a parent
        // at x 100 that is 800 wide and a dialog 300 wide; y is computed the same way. pack must
        // run first so that the dialog size is known.
        dialog.setLocation(parent.getLocation().x+parent.getWidth()/2-dialog.getWidth()/2,
                parent.getLocation().y+parent.getHeight()/2-dialog.getHeight()/2);
        // Data is loaded before the dialog is shown, because once the modal setVisible call starts
        // it does not return until the dialog closes.
        refreshStatistics();
        dialog.setVisible(true);
    }



    /**
     * Adds a row to the grid bag table format.
     *
     * @param comp
     *            The component to be added.
     * @param id
     *            The localisation text id.
     */
    private void addStatisticRow(JComponent comp, String id) {
        JLabel label = new JLabel( Localizer.translateLabel( id ) );
        // The caption sits in column 0 with no horizontal weight, while the component in column 1
        // has weightx 1.0 and takes all extra width. Every row except row 0 gets a 10-pixel top
        // gap, and the caption also gets a 10-pixel right gap.
        gridPanel.add(label, new GridBagConstraints(0, rowIndex, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(rowIndex == 0 ? 0 : 10, 0, 0, 10),
                0, 0));
        gridPanel.add(comp, new GridBagConstraints(1, rowIndex, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(rowIndex == 0 ? 0 : 10, 0, 0, 0), 0, 0));
        rowIndex++;
    }


    /**
     * Refresh the statistics table.
     */
    private void refreshStatistics(){
        // For the whole fetch, which runs on the calling thread, both windows show a wait cursor
        // and the buttons are disabled.
        dialog.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
        controller.getMainFrame().setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
        closeButton.setEnabled(false);
        refreshButton.setEnabled(false);
        helpButton.setEnabled(false);
        String clusterId=null;
        // Fallback cluster id, used when clusterIdText is null or not an integer; the parse
        // failure is ignored.
        int id=27893;
        try{
            id = new Integer(clusterIdText).intValue();

        }
        catch (Exception e) {
            //not a number, use default;
        }
        // An invalid license ends the refresh with a RuntimeException, which propagates to the
        // constructor or to actionPerformed.
        if (!controller.getValidator().isLicenseValid()){
            throw new java.lang.RuntimeException("licensekey not valid");

        }
        String name = controller.getValidator().getServerName();

        // Without a server name nothing is fetched, the node list keeps its previous entries and
        // only the cursors are reset below.
        if (name != null)
            {
            nodeCombo.removeAllItems();
            // Cleared before fetching so that a failed fetch leaves null rather than the previous
            // data.
            statisticsRows=null;

            ClusterStatistic clusterStatistic = null;
            try{
                clusterStatistic = new ClusterStatistic(id,name);
                statisticsRows = clusterStatistic.getStatistics();
            }
            catch (Exception e){
                // On any fetch failure the combo shows only an error entry, and the labels keep
                // whatever they showed before.
                dialog.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
                nodeCombo.addItem(Localizer.translate("clusterstatistic.errorInGettingStatistic"));
            }

            // statisticsRows is assigned before items are added, so any selection event fired
            // while adding already sees the new data.
            if(statisticsRows != null)
            for( int i = 0; i < statisticsRows.length; i++ ) {
                nodeCombo.addItem(statisticsRows[i][0]) ;
            }
            if (statisticsRows != null && statisticsRows.length > 0){
                // Explicitly selecting and showing index 0 fills the labels even if adding the
                // items fired no selection event.
                nodeCombo.setSelectedIndex( 0 );
                showNodeStatistics( nodeCombo.getSelectedIndex() );
            }
            // An empty result lists a no-node message and puts dashes in every label.
            if(statisticsRows != null && statisticsRows.length == 0) {
                nodeCombo.addItem(Localizer.translate("clusterstatistic.noNodeConnected"));
                nodeIpLabel.setText("---");
                nodeStartTimeLabel.setText("---");
                brokenConnectionsLabel.setText("---");
                clusterErrorsLabel.setText("---");
                localPageRequestsLabel.setText("---");
                locallyExecutedLabel.setText("---");
                allClientRequestsLabel.setText("---");
                maximumActiveLabel.setText("---");
                activeRenderingLabel.setText("---");
             }

            // The buttons are re-enabled only on this path, after a fetch attempt.
            closeButton.setEnabled(true);
            refreshButton.setEnabled(true);
            helpButton.setEnabled(true);

        }
        dialog.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
        controller.getMainFrame().setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
    }


    /**
     * Shows statistic informations of the selected node.
     *
     * @param selectedIndex
     *            the index from the node selection combo box.
     */
    private void showNodeStatistics(int selectedIndex ) {
        // Ignores −1 (empty combo or no selection), null rows and indexes past the array, since
        // combo events can arrive while the items are changing.
        if (selectedIndex >= 0 && statisticsRows != null)
            if (selectedIndex < statisticsRows.length) {
                nodeIpLabel.setText( statisticsRows[selectedIndex][1] );
                java.sql.Date d = null;
                try {
                    // Cell 2 is parsed as epoch milliseconds and formatted with the default
                    // locale's date-time format; text that is not numeric, or is null, leaves the
                    // start time blank.
                    long start = Long.parseLong( statisticsRows[selectedIndex][2] );
                    d = new java.sql.Date( start );
                    nodeStartTimeLabel.setText( java.text.DateFormat.getDateTimeInstance().format( d ) );
                } catch ( Exception e ) {
                    nodeStartTimeLabel.setText(""); //$NON-NLS-1$
                }
                // Cells 3 to 9 are shown verbatim, in the order of the grid rows below the start
                // time.
                brokenConnectionsLabel.setText( statisticsRows[selectedIndex][3] );
                activeRenderingLabel.setText( statisticsRows[selectedIndex][4] );
                maximumActiveLabel.setText( statisticsRows[selectedIndex][5] );
                allClientRequestsLabel.setText( statisticsRows[selectedIndex][6] );
                locallyExecutedLabel.setText( statisticsRows[selectedIndex][7] );
                localPageRequestsLabel.setText( statisticsRows[selectedIndex][8] );
                clusterErrorsLabel.setText( statisticsRows[selectedIndex][9] );

            }

    }



    /**
     * Handles the buttons and the node selection.
     *
     * @param e {@link ActionEvent} to handle
     */
    public void actionPerformed( ActionEvent e ) {
        // Buttons are distinguished by the names set in buildDialog, so changing a caption does
        // not affect dispatch.
        if(e.getSource() instanceof JButton) {
        JButton source = (JButton)e.getSource();
        if (source.getName().equals( "close" ))
            dialog.dispose();
        if (source.getName().equals( "refresh" ))
            refreshStatistics();
        if (source.getName().equals( "help" ))
            HelpDisplay.showHelp(controller.getMainFrame(), "ClusterStatisticDialog");
        }
        // Shows the statistics of the newly selected node; getSelectedIndex returns −1 for an
        // empty combo, and showNodeStatistics ignores that value.
        if(e.getSource() instanceof JComboBox) {

                showNodeStatistics( ((JComboBox)e.getSource()).getSelectedIndex() );
                return;
        }
    }
}
