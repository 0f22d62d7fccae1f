package com.inet.setup.panels;

import com.inet.setup.GUIUtils;
import com.inet.setup.panels.widget.ContextPanel;
import com.izforge.izpack.gui.ButtonFactory;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.util.Debug;
import com.izforge.izpack.util.OsVersion;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

public class ApachePanel extends AbstractPanel implements ActionListener, ListSelectionListener
{
    private static final long serialVersionUID = 1L;

    private JList                     listTable;
    private JButton                   btnSearch;

    private JTextField                txtSelectedHttpd;
    private JButton                   btnBrowse;
    private JPanel                    pnlSelectHTTPD;

    private FilteredVariables         filteredVariables;

    private JButton btnBrowseLinux;

    /**
     * Apache config locations.
     */
    private String[]                  possiblePaths = {"/etc/httpd.conf", "/etc/apache2/httpd.conf", "/opt/lampp/etc/httpd.conf"};

    private String                    selectedConf  = "";

    private ContextPanel              pnlVirtualDir;

    /** Validator result constants */
    private static final int ALIAS_OK = -1;

    private static final int CONTAINS_CC = 1;

    private static final int WARN_CC = 2;

    private static final int  CONTAINS_ALIAS = 3;
    
    private static final int  WARN_ALIAS     = 4;

    /**
     * The constructor.
     *
     * @param parent The parent.
     * @param idata The installation data.
     */
    public ApachePanel(InstallerFrame parent, InstallData idata)
    {
        super(parent, idata, parent.langpack.getString("ApachePanel.heading"), null, null, "com/inet/setup/images/Database48.png");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getRequiredVariables()
    {
        Map<String, String> variablesWithDefaults = super.getRequiredVariables();
        variablesWithDefaults.put("APACHEPHP_CONF_PATH", null);
        variablesWithDefaults.put("APACHEPHP_SERVLET_VERSION", null);
        variablesWithDefaults.put("SERVLET_REMOTE_INSTALL", null);
        variablesWithDefaults.put("APACHEPHP_VIRTUAL_DIRECTORY", null);
        return variablesWithDefaults;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void panelActivate()
    {
        idata.getStatHandler().notifyPanelActivation(this);

        // create the filtered map
        filteredVariables = readFilteredVariables(getRequiredVariables());

        super.panelActivate();
    }

    /**
     * Stores the entered values and puts them to the summary.
     */
    public void panelFinish()
    {
        // Store the path to the apache config file
        if(!"true".equalsIgnoreCase(filteredVariables.getVariable("SERVLET_REMOTE_INSTALL")))
            filteredVariables.setVariable("APACHEPHP_CONF_PATH", selectedConf);
        
        putToSummary(parent.langpack.getString("ApachePanel.file_open_title"), filteredVariables.getVariable("APACHEPHP_CONF_PATH"),1);
        // pnlVirtualDir is null for a remote install, where no virtual directory is collected.
        if(pnlVirtualDir!=null) {
            filteredVariables.setVariable("APACHEPHP_VIRTUAL_DIRECTORY", pnlVirtualDir.getContext());
            putToSummary(parent.langpack.getString("WindowsServicePanel.VirtualDir"), pnlVirtualDir.getContext(), 2);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValidated()
    {
        // Without a display the text field, if any, is the only source of the path, so it overrides
        // selectedConf; with a display it only does so when the field exists and differs from the
        // current selection, since on Unix the list sets selectedConf instead.
        if(GraphicsEnvironment.isHeadless() && txtSelectedHttpd != null) {
            selectedConf = txtSelectedHttpd.getText();
        } else if(txtSelectedHttpd!=null && ((selectedConf.length()==0 && txtSelectedHttpd.getText().length()>0) || !selectedConf.equalsIgnoreCase(txtSelectedHttpd.getText())))
            selectedConf = txtSelectedHttpd.getText();

        // For a remote install the local config file is neither required nor checked, and
        // validation goes straight to panelFinish.
        if(!"true".equalsIgnoreCase(filteredVariables.getVariable("SERVLET_REMOTE_INSTALL"))) {
            if (selectedConf.length()==0)
            {
                emitError(parent.langpack.getString("ApachePanel.emptyFieldsTitle"), parent.langpack.getString("ApachePanel.emptyFields"));
                if(txtSelectedHttpd != null)
                    txtSelectedHttpd.requestFocus();
                return false;
            }
            else if (!new File(selectedConf).exists())
            {
                emitError(parent.langpack.getString("ApachePanel.file_open_title"), parent.langpack.getString("ApachePanel.notExistFields"));
                if(txtSelectedHttpd != null)
                    txtSelectedHttpd.requestFocus();
                return false;
            }
            else if (!new File(selectedConf).canWrite())
            {
                emitError(parent.langpack.getString("ApachePanel.file_open_title"), parent.langpack.getString("ApachePanel.cantWriteFields"));
                if(txtSelectedHttpd != null)
                    txtSelectedHttpd.requestFocus();
                return false;
            }
            else
            {
                // Validate the virtual directory
                JComponent reselecet = null;
                // pnlVirtualDir is created in initPanelGUI only for local installs, so it is set
                // on this branch; isValidated returns the component to focus, or null when the
                // entry is valid.
                reselecet = pnlVirtualDir.isValidated();
                if(pnlVirtualDir != null && (reselecet != null)){
                    reselecet.requestFocus();
                    return false;
                }
                String virtualDir = pnlVirtualDir.getContext();
                // Check if the Apache httpd file already contains entries for the virtual directory
                int check = checkApache(selectedConf, virtualDir);
                // checkApache returns ALIAS_OK both when nothing matches and when the file cannot
                // be read, so an unreadable file never blocks the panel; only the four positive
                // constants reach the switch below.
                if(check!=ALIAS_OK){
                    // 47 = yes, 37 = yes/no choices, 49 = no
                    int askQuestion = 47;
                    switch(check)
                    {
                        case CONTAINS_CC:
                            askQuestion = askQuestion(parent.langpack.getString("ApachePanel.containsCC.title"),
                                parent.langpack.getString("ApachePanel.containsCC.msg", new String[] {selectedConf, virtualDir}),
                                37, 49);
                            break;
                        case WARN_CC:
                            emitNotification(parent.langpack.getString("ApachePanel.warnCC.title"),
                            parent.langpack.getString("ApachePanel.warnCC.msg", new String[] {selectedConf, virtualDir}));
                            break;
                        case CONTAINS_ALIAS:
                            askQuestion = askQuestion(parent.langpack.getString("ApachePanel.containsAlias.title"),
                                parent.langpack.getString("ApachePanel.containsAlias.msg", new String[] {selectedConf, virtualDir}),
                                37, 49);
                            break;
                        case WARN_ALIAS:
                            emitNotification(parent.langpack.getString("ApachePanel.warnAlias.title"),
                            parent.langpack.getString("ApachePanel.warnAlias.msg", new String[] {selectedConf, virtualDir}));
                            break;
                        default:
                            break;
                    }
                    // askQuestion stays 47 for the WARN_CC and WARN_ALIAS cases, which only
                    // notify, so those let the user continue; for the two CONTAINS cases any
                    // answer other than 47 keeps the panel open and moves focus to the context
                    // box.
                    if(askQuestion!=47) {                               
                        pnlVirtualDir.getContextBox().requestFocus();
                        return false;
                   }
                }
            }
        }
        // The values are stored and summarised only after all checks above have passed.
        panelFinish();
        return super.isValidated();
    }

    /**
     * Check the Apache file and verify if it contains alias commands that has the
     * same name as the parameter and if it contains correctly formatted comments.
     * The comments look like:
     * ### i-net Clear Reports clear START
     * Alias /clear/ "/…/Tomcat/webapps/clear/"
     * @param fileName the Apache file as absolute path
     * @param virtualDirectory the context name
     * @return ALIAS_OK if nothing was found or the file could not be read
     *         CONTAINS_CC if the Apache file already contains the start comment
     *         WARN_CC if the Apache file contains the start comment with a different case
     *         CONTAINS_ALIAS if the Apache file already contains the correctly formatted Alias directive
     *         WARN_ALIAS if the Apache file contains the Alias directive with a different case
     */
    private int checkApache(String fileName, String virtualDirectory)
    {
        FileReader reader;
        try
        {
            reader = new FileReader(fileName);
            BufferedReader r = new BufferedReader(reader);
            String line = r.readLine();
            // Line numbers start at 1 and are only used in the log output of lineChecker.
            int i = 1;

            // Read the whole file, line by line
            while(line != null){
                // Analyze the current line
                int rtValue = lineChecker(line, i, virtualDirectory);
                // Scanning stops at the first line with a positive result; a later line with a
                // different result is never reported.
                if(rtValue > 0 )
                    return rtValue;

                line = r.readLine();
                i++;
            }

            return ALIAS_OK;

        }
        catch (Exception e)
        {
            Debug.error(e, getClass());
        }
        return ALIAS_OK;
    }

    /**
     * @see ApachePanel#checkApache(String, String)
     * @param line the line to check
     * @param i the line number, used for logging
     * @param virtualDirectory the context name
     * @return one of the validator result constants, or 0 if the line contains nothing of interest
     */
    @SuppressWarnings("nls")
    protected int lineChecker(String line, int i, String virtualDirectory)
    {
        // The virtual directory is wrapped in \Q...\E so characters such as dots or slashes in the
        // context name are matched literally; the spaces between words may repeat or be absent,
        // e.g. "###i-net   Clear Reports clear START" matches for context "clear".
        String commentRex = "### *i-net *Clear Reports *\\Q" + virtualDirectory + "\\E *START";
        // The lower-case variant lets a line whose letters differ only in case still be found;
        // since the exact patterns are tried first, an exact match always wins over the WARN
        // result.
        String commentRexLC = "### *i-net *" + "Clear Reports".toLowerCase() + " *\\Q" + virtualDirectory.toLowerCase() + "\\E *start";

        // The alias must be followed by a slash and may carry anything after it, so for context
        // "clear" the line Alias /clear/ "/x/" matches but Alias /clearer/ does not.
        String aliasRex = "Alias */\\Q" + virtualDirectory + "\\E/.*";
        String aliasRexLC = "alias */\\Q" + virtualDirectory.toLowerCase() + "\\E/.*";

        // Order matters: the start comment is checked before the alias, and both exact checks
        // before the case-insensitive ones, so a line is reported with the strongest result that
        // fits.
        if(line.matches(commentRex))
        {
            Debug.log("CC " + i + " " + line, getClass());

            return CONTAINS_CC;
        }

        if(line.matches(aliasRex))
        {
            Debug.log("Alias " + i + " " + line, getClass());
            return CONTAINS_ALIAS;
        }

        if(line.toLowerCase().matches(commentRexLC))
        {
            Debug.log("cc " + i + " " + line, getClass());
            return WARN_CC;
        }

        if(line.toLowerCase().matches(aliasRexLC))
        {
            Debug.log("alias " + i + " " + line, getClass());
            return WARN_ALIAS;
        }

        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JPanel initPanelGUI()
    {
        JPanel pnl = new JPanel();
        pnl.setLayout(new GridBagLayout());

        // A remote install shows only an info text and a filler; no selection widgets are created,
        // so txtSelectedHttpd, listTable and pnlVirtualDir stay null.
        if("true".equalsIgnoreCase(filteredVariables.getVariable("SERVLET_REMOTE_INSTALL")))
        {
            String introText = parent.langpack.getString("ApachePanel.infoRemote");
            pnl.add(new JLabel(getMultilineLabel(introText)), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, GUIUtils.INSETS_TOP, 0, 0));

            // place an empty panel that takes the remaining space
            JPanel right = new JPanel();
            pnl.add(right, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, GUIUtils.INSETS_NULL, 0, 0));

            return pnl;
        }

        // Unix httpd.conf selection
        if(!OsVersion.IS_WINDOWS)
        {
            pnlSelectHTTPD = createHTTPDUnix(parent.langpack.getString("ApachePanel.intro"), parent.langpack.getString("ApachePanel.info"));
        }
        else
        {
            pnlSelectHTTPD = createHTTPDWindows(parent.langpack.getString("ApachePanel.introWindows"), parent.langpack.getString("ApachePanel.infoWindows"));
        }

        // for both windows and unix
        pnlVirtualDir = new ContextPanel(parent, filteredVariables.getVariable("APACHEPHP_VIRTUAL_DIRECTORY"), parent.langpack.getString("ApachePanel.virtualDir"), this, parent.langpack.getString("ApachePanel.noVirtualDir.msg"));

        // Add Betriebsystempanels to main panel
        pnl.add(pnlSelectHTTPD, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_TOP, 0, 0));
        pnl.add(pnlVirtualDir, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));
        // The empty panel with weighty 1.0 takes the remaining vertical space so the rows above
        // stay at the top.
        pnl.add(new JPanel(), new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, GUIUtils.INSETS_NULL, 0, 0));

        // The buttons exist together only when both were created in the same layout; otherwise no
        // width matching is done.
        if(btnBrowse!=null && btnSearch!=null) {
            recalcWidthForComponent(btnBrowse, btnSearch);
        }
        return pnl;
    }

    /**
     * Create the GUI for the apache config file selection for headless systems
     * @return the panel
     */
    private JPanel createHTTPDHeadless(){
        JPanel pnl = new JPanel();
        txtSelectedHttpd = new JTextField(filteredVariables.getVariable("APACHEPHP_CONF_PATH"));
        JLabel lblhttpd = new JLabel(parent.langpack.getString("ApachePanel.httpdSelectionText"));
        lblhttpd.setLabelFor(txtSelectedHttpd);
        pnl.add(lblhttpd);
        pnl.add(txtSelectedHttpd);
        return pnl;
    }
    /**
     * Create the GUI for the apache config file selection for Unix systems
     * @param introText the introductory text
     * @param infoText the comment text
     * @return the panel
     */
    private JPanel createHTTPDUnix(String introText, String infoText)
    {
        // Without a display a plain label and text field replace the list, so on a headless Unix
        // system the path comes from txtSelectedHttpd, not listTable.
        if(GraphicsEnvironment.isHeadless())
            return createHTTPDHeadless();
        JPanel pnl = new JPanel();
        pnl.setLayout(new GridBagLayout());
        pnl.setBorder(BorderFactory.createTitledBorder(parent.langpack.getString("ApachePanel.httpdSearch")));
        listTable = new JList(new DefaultListModel());
        listTable.setName("ApachePanel_listTable"); //$NON-NLS-1$
        listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        listTable.addListSelectionListener(this);
        listTable.setMinimumSize(new Dimension(100,100));

        JScrollPane scrollPane = new JScrollPane(listTable);
        scrollPane.setMinimumSize(new Dimension(100,100));

        // Only the fixed candidate paths that exist are listed; no search is started here.
        for(int i = 0; i < possiblePaths.length; i++)
        {
            try
            {
                // Automatically search for possible apache config files
                if(new File(possiblePaths[i]).exists())
                    ((DefaultListModel) listTable.getModel()).addElement(possiblePaths[i]);
            }
            catch (Throwable thr)
            {
                thr.printStackTrace();}
            finally
            {
                // The first entry is selected as soon as one exists, which through valueChanged
                // also sets selectedConf.
                if (listTable.getModel().getSize() > 0)
                    listTable.setSelectedIndex(0);
            }
        }


        btnSearch = new JButton(parent.langpack.getString("ApachePanel.automatic_search_button"));
        btnSearch.setName("ApachePanel_btnSearch"); //$NON-NLS-1$
        btnSearch.addActionListener(this);

        btnBrowseLinux = ButtonFactory.createButton(parent.langpack.getString("ApachePanel.browse"), parent.icons.getImageIcon("open"), idata.buttonsHColor); //$NON-NLS-1$ //$NON-NLS-2$
        btnBrowseLinux.setName("ApachePanel_btnBrowseLinux"); //$NON-NLS-1$
        btnBrowseLinux.addActionListener(this);

        pnl.add(new JLabel(getMultilineLabel(introText)), new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE, 0, 0));
        pnl.add(scrollPane,
                new GridBagConstraints(0, 1, 1,2, 1.0, 1.0, GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH, GUIUtils.removeGap(GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 3, 10), 0, 0));
        pnl.add(btnBrowseLinux,
                new GridBagConstraints(1, 1, 1,1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0));
        pnl.add(btnSearch,
                new GridBagConstraints(1, 2, 1,1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0));
        pnl.add(new JLabel(getMultilineLabel(infoText)), new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_BOTTOM, 0, 0));

        return pnl;
    }

    /**
     * Create the GUI for the apache config file selection
     * @param introText the introductory text
     * @param infoText the comment text
     * @return the panel
     */
    private JPanel createHTTPDWindows(String introText, String infoText)
    {
        if(GraphicsEnvironment.isHeadless())
            return createHTTPDHeadless();
    JPanel pnl = new JPanel();
        pnl.setLayout(new GridBagLayout());
        pnl.setBorder(BorderFactory.createTitledBorder(parent.langpack.getString("ApachePanel.httpdSelection")));
        txtSelectedHttpd = new JTextField(filteredVariables.getVariable("APACHEPHP_CONF_PATH"));
        txtSelectedHttpd.setName("ApachePanel_txtSelectedHttpd"); //$NON-NLS-1$
        btnBrowse = ButtonFactory.createButton(parent.langpack.getString("ApachePanel.browse"), parent.icons.getImageIcon("open"), idata.buttonsHColor); //$NON-NLS-1$ //$NON-NLS-2$
        btnBrowse.setName("ApachePanel_btnBrowse"); //$NON-NLS-1$
        btnBrowse.addActionListener(this);
        
        pnl.add(new JLabel(getMultilineLabel(introText)), new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE, 0, 0));
        pnl.add(txtSelectedHttpd,
                new GridBagConstraints(0, 1, 1,1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.removeGap(GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 3, 10), 0, 0));
        pnl.add(btnBrowse,
                new GridBagConstraints(1, 1, 1,1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.removeGap(GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 1, 10), 0, 0));
        pnl.add(new JLabel(getMultilineLabel(infoText)), new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_BOTTOM, 0, 0));

        return pnl;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("nls")
    @Override
    public void actionPerformed(ActionEvent e)
    {
       // Search button
       if (e.getSource() == btnSearch)
        {
            // Search local file system for apache config file
            try
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                // use a regular expression with "locate" because plain names are not exact
                Process p = Runtime.getRuntime().exec("locate -q -r httpd.conf$");

                BufferedInputStream input = new BufferedInputStream(p.getInputStream());

                byte[] in = new byte[1];
                String read  = "";

                // The output is read one byte at a time and each byte is turned into a String on
                // its own, so the full list is built before it is split into lines.
                while(input.read(in)>-1)
                    read += new String(in);

                StringTokenizer token = new StringTokenizer(read, "\n");

                while(token.hasMoreTokens())
                {
                    String file = token.nextToken();
                    if(file.endsWith("httpd.conf") && listTable != null){
                        DefaultListModel defaultListModel = (DefaultListModel) listTable.getModel();
                        // Paths already in the list, such as the preset candidates, are not added
                        // twice.
                        if(!defaultListModel.contains(file)) {
                            defaultListModel.addElement(file);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                setCursor(Cursor.getDefaultCursor());
                emitError(parent.langpack.getString("installer.error"), ex.getMessage());
            }

            // Back to normal cursor
            setCursor(Cursor.getDefaultCursor());
        }
        // Else if it was the browse button
        else if (e.getSource() == btnBrowse)
        {
            JFileChooser fc = new JFileChooser();
            fc.setLocale(Locale.getDefault());
            fc.updateUI();
            fc.setMultiSelectionEnabled(false);
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fc.addChoosableFileFilter(new HttpdFilter());

            // Select the current configured file
            File selected = new File(txtSelectedHttpd.getText());
            // A path without a parent, such as an empty field, leaves the chooser at its default
            // directory.
            if(selected.getParent() != null)
            {
                fc.setCurrentDirectory(selected.getParentFile());
                fc.setSelectedFile(selected);
            }

            fc.setVisible(true);
            if(fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            {
                File f = fc.getSelectedFile();
                if(f != null)
                {
                    txtSelectedHttpd.setText(f.getAbsolutePath());
                    selectedConf=f.getAbsolutePath();
                }
            }
        }
        // Else if it was the browse button (Linux)
        else if (e.getSource() == btnBrowseLinux && listTable != null)
        {
            JFileChooser fc = new JFileChooser();
            fc.setLocale(Locale.getDefault());
            fc.updateUI();
            fc.setMultiSelectionEnabled(false);
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fc.addChoosableFileFilter(new HttpdFilter());

            // Select the current configured file
            File selected = new File(listTable.getSelectedIndex() == -1 ? "" : (String) listTable.getSelectedValue());
            if(selected.getParent() != null)
            {
                fc.setCurrentDirectory(selected.getParentFile());
                fc.setSelectedFile(selected);
            }

            fc.setVisible(true);
            if(fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            {
                File f = fc.getSelectedFile();
                if(f != null && listTable != null)
                {
                    DefaultListModel defaultListModel = (DefaultListModel) listTable.getModel();
                    if(!defaultListModel.contains(f.getAbsolutePath())) {
                        defaultListModel.addElement(f.getAbsolutePath());
                    }
                    selectedConf=f.getAbsolutePath();
                    // Select the chosen path itself, so valueChanged keeps selectedConf on it; the
                    // list scrolls to show the entry.
                    listTable.setSelectedValue(f.getAbsolutePath(), true);
                }
            }
        }
    }


    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Values are trimmed because the list can hold paths read from command output.
        if (listTable.getSelectedValue() != null)
            selectedConf = listTable.getSelectedValue().toString().trim();
    }


    /**
     * Ignores all files that do not have the name httpd.conf
     */
    @SuppressWarnings("nls")
    private class HttpdFilter extends FileFilter
    {
        @Override
        public boolean accept(File f)
        {
            // Directories are accepted so the user can navigate; the file name is compared without
            // regard to case.
            if(f.isDirectory() || f.getName().equalsIgnoreCase("httpd.conf")) return true;

            return false;
        }

        @Override
        public String getDescription()
        {
            return "httpd.conf";
        }
    }

}
