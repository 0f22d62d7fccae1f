package com.inet.report.filechooser.buttonbar;

import com.inet.lib.swing.LaF;
import com.inet.lib.util.SwingFunctions;
import com.inet.report.filechooser.approve.ApproveListener;
import com.inet.report.filechooser.approve.ApproveNotifier;
import com.inet.report.filechooser.filter.FileFilterModel;
import com.inet.report.filechooser.filter.FilterChangeListener;
import com.inet.report.filechooser.i18n.Messages;
import com.inet.report.filechooser.keywords.KeywordArea;
import com.inet.report.filechooser.locationbar.LocationBar;
import com.inet.report.filechooser.model.IElement;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.filechooser.model.LocationUtils;
import com.inet.report.filechooser.selection.SelectionEvent;
import com.inet.report.filechooser.selection.SelectionListener;
import com.inet.report.filechooser.selection.SelectionModel;
import com.inet.report.filechooser.state.StateInformation;
import com.inet.report.filechooser.utils.FileChooserUtils;
import com.inet.report.util.EncodingUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Button bar with accept or cancel button. Also contains the KeywordArea.
 */
public class ButtonBar extends JPanel implements ApproveListener, FilterChangeListener, SelectionListener {

    /** Serial version UID */
    private static final long serialVersionUID = 1L;

    private JButton helpButton;
    private JButton cancelButton;
    private JButton okButton;

    private AbstractAction okAction;

    /**
     * 0 means an open dialog. Any other value is treated as a save dialog, and only 1 shows the
     * keyword toggle panel.
     */
    final int type;
    final SelectionModel selection;
    private final LocationBar locationBar;

    /**
     * The NAME and SMALL_ICON values are resolved on each lookup in getValue instead of being
     * stored with putValue.
     */
    private AbstractAction toggleAction = new AbstractAction() {

        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if (source instanceof JToggleButton) {
                JToggleButton button = (JToggleButton)source;
                if (button.isSelected()) {
                    showKeywordPanel();
                } else {
                    hideKeywordPanel();
                }
            }
        }

        @Override
        public Object getValue(String key) {
            if (Action.NAME.equals(key)) {
                return Messages.getMsg("keywordarea.togglebutton.name");
            }
            if (Action.SMALL_ICON.equals(key)) {
                return FileChooserUtils.getIcon("tag_16.gif");
            }
            return super.getValue(key);
        }
    };

    private KeywordArea keywordArea;

    /**
     * Creates a new button bar.
     *
     * @param locations
     *            a tree where to resolve locations
     * @param type
     *            the type (Open or Save)
     * @param dialog
     *            the owner dialog
     * @param confirmOverwrite
     *            check if the result of a write operation should be confirmed
     * @param selection
     *            the SelectionModel.
     * @param approveNotifier
     *            The notifier for any approve or cancel action
     * @param locationBar
     *            location and file name input
     * @param filterModel
     *            file filter model
     * @param stateInformation
     *            the state information for the FileChooser
     */
    public ButtonBar(TreeSet<ILocation> locations, final int type, final JDialog dialog,
                     final boolean confirmOverwrite, SelectionModel selection, ApproveNotifier approveNotifier,
                     LocationBar locationBar, FileFilterModel filterModel, final StateInformation stateInformation) {
        super(new BorderLayout());
        this.type = type;
        this.selection = selection;
        this.locationBar = locationBar;
        selection.addListener(this);
        approveNotifier.addListener(this);
        filterModel.addFilterListener(this);

        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(new CompoundBorder(LaF.getBorder(1), new EmptyBorder(10, 10, 10, 0)));
        add(content, BorderLayout.SOUTH);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        content.add(buttonPanel, BorderLayout.CENTER);

        JPanel togglePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        // The toggle panel is only added for type 1. The toggle button created further down is
        // added to it.
        if (type == 1) {
            content.add(togglePanel, BorderLayout.WEST);
        }

        //help
        helpButton = new JButton(Messages.getMsg("dialog.help"));
        helpButton.addActionListener(new AbstractAction() {

            /** Serial version UID */
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                return;
            }
        });
        // cancel
        cancelButton = new JButton(Messages.getMsg("dialog.cancel"));
        cancelButton.addActionListener(new AbstractAction() {

            /** Serial version UID */
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                // User result 0 means cancel. The folder is still recorded so the chooser can
                // reopen at the same place.
                stateInformation.setUserResult(0); // cancel
                stateInformation.setLastFolder(ButtonBar.this.selection.getCurrentFolder());
                stateInformation.setSelectedFiles(null);
                dialog.dispose();
            }
        });
        // accept
        okButton = new JButton();
        if (type == 0) { // open dialog
            okButton.setText(Messages.getMsg("dialog.open")); // $NON-NLS
        } else {
            okButton.setText(Messages.getMsg("dialog.save")); // $NON-NLS-1$
        }
        // OkAction reads type, selection and locationBar back from this bar, so it must be built
        // after those fields are assigned.
        this.okAction = new OkAction(this, stateInformation, locations, filterModel, confirmOverwrite, dialog);
        okButton.addActionListener(this.okAction);
        okButton.setName("inet.lib.ok"); //$NON-NLS$
        cancelButton.setName("inet.lib.cancel"); //$NON-NLS$
        helpButton.setName("inet.lib.help"); //$NON-NLS$

        JButton[] buttonArray = { okButton, cancelButton };

        // sortButtons orders OK and Cancel in place. The loop below then adds them in that order.
        SwingFunctions.sortButtons(buttonArray);
        for (int i = 0; i < buttonArray.length; i++) {
            if (i > 0) {
                // The strut goes to this BorderLayout panel, not to buttonPanel. The FlowLayout
                // hgap of 10 already spaces the buttons.
                add(Box.createHorizontalStrut(10));
            }
            buttonPanel.add(buttonArray[i]);
        }
        // KeywordArea
        this.keywordArea = new KeywordArea(true, selection);
        this.keywordArea.setFiles(new ArrayList<IFile>());
        this.keywordArea.setBorder(new CompoundBorder(LaF.getBorder(1), new EmptyBorder(10, 10, 10, 10)));
        this.keywordArea.setPreferredSize(new Dimension(200, 140));
        togglePanel.add(new JToggleButton(toggleAction));

        // Sets the initial enabled state and text of the OK button. It must run after okButton and
        // locationBar are set.
        onSelectionChanged(null);
    }

    /**
     * Returns the folder containing the defined file in filename and the file name.
     *
     * @param locations
     *            the locations
     * @param workingFolder
     *            current folder
     * @return if the location parser was not able to identify the url this is an String array containing a message
     *         (with placeholder) in the 0 position and the message title in the 1 position. If it is able to set the
     *         location an Object array is returned that contains the full name of the selected file in the 0 position
     *         and the IFolder of the selected path in the 1 position (may be null so it must be checked).
     */
    Object resolveSaveTarget(TreeSet<ILocation> locations, URL workingFolder) {
        // A String[] result means an error, with the message at 0 and the title at 1. An Object[]
        // result means success, with the name at 0 and a folder at 1 that may be null.
        String fileName = locationBar.getFileName();
        if (fileName == null || fileName.length() == 0) {
            return new String[] {Messages.getMsg("save.error.nofilename.msg"),
                                 Messages.getMsg("save.error.nofilename.title")};
        }
        Object[] result = new Object[2];
        result[0] = fileName;
        String file = fileName.replace('\\', '/');
        // With a bare name such as "a.txt", result[1] stays null and the caller falls back to the
        // current folder.
        if (file.lastIndexOf('/') < 0) {// filename contains no path information, so the location must be the same
            return result;
        }
        URL loc = resolveUrl(fileName, workingFolder);
        if (loc == null) {
            return new String[] {Messages.getMsg("save.error.novalidfilename.msg"),
                                 Messages.getMsg("save.error.novalidfilename.title")};
        }
        IElement fileLoc = LocationUtils.getMostMathingPathElement(locations.toArray(new ILocation[locations.size()]),
                                                                   loc);
        if (fileLoc == null) {
            return new String[] {Messages.getMsg("save.error.directorynotfound.msg"),
                                 Messages.getMsg("save.error.directorynotfound.title")};
        }
        URL root = toUrl(fileLoc.getAbsolutePath());
        if (root == null) {
            return new String[] {Messages.getMsg("save.error.novalidfilename.msg"),
                                 Messages.getMsg("save.error.novalidfilename.title")};
        }
        // rel is the part of the URL after the matched element. For example, with root "file:/d/"
        // and loc "file:/d/x.txt", rel is "x.txt". If it still contains '/', or the input ends in
        // '/', a directory is missing.
        String rel = "";
        String loco = loc.toString();
        String rooto = root.toString();
        if (loco.length() > rooto.length()) {
            rel = loco.substring(rooto.length());
            if (rel.length() > 0) {
                if (rel.startsWith("/")) {
                    rel = rel.substring(1);
                }
                if (rel.indexOf('/') >= 0 || file.endsWith("/")) {
                    return new String[] {Messages.getMsg("save.error.directorynotfound.msg"),
                                         Messages.getMsg("save.error.directorynotfound.title")};
                }
            }
        }
        try {
            // Turns escapes such as "%20" back into characters, so the name matches what the user
            // typed.
            rel = URLDecoder.decode(rel, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //use the encoded rel if UTF-8 is not supported
        }
        result[0] = rel;
        // If an existing file matched, its own name and parent replace the decoded rel.
        if (fileLoc instanceof IFile) {
            result[0] = fileLoc.getName();
            result[1] = fileLoc.getParent();
        } else if (fileLoc instanceof IFolder) {
            result[1] = fileLoc;
        }
        return result;
    }

    final URL toUrl(String path) {
        return resolveUrl(path, null);
    }

    /**
     * Tries to parse the path as a URL first, relative to parent if one is given. If that is not
     * valid URL syntax, it falls back to a file path. Returns null only if both attempts fail.
     */
    private URL resolveUrl(String path, URL parent) {
        URL loc = null;
        try {
            if (parent != null) {
                try {
                    // The parent is decoded first so that the re-encoding below does not
                    // double-encode escapes that are already there.
                    parent = new URL(URLDecoder.decode(parent.toString(), "UTF-8"));
                } catch (IOException ioe) {
                    //encoded path used, only UTF-8 ist not supported.
                }
                loc = new URL(parent, path);
            } else {
                loc = new URL(path);
            }
            //encode the url to prevent invalid paths
            try {
                String encodedURL = EncodingUtils.encodeUrl(loc.toString(), "UTF-8");
                loc = new URL(encodedURL);
            } catch (IOException ioe) {
                // Ignore exception the decoded URL will be used
            }
        } catch (IOException e) {
            try {
                if (parent != null) {
                    try {
                        File rel = new File(path);
                        if (!rel.isAbsolute()) {
                            // A relative file path is resolved against the parent folder. If the
                            // parent is not a valid URI, the path is used on its own.
                            rel = new File(new File(parent.toURI()), path);
                        }
                        loc = rel.toURI().toURL();
                    } catch (URISyntaxException ex) {
                        loc = new File(path).toURI().toURL();
                    }
                } else {
                    loc = new File(path).toURI().toURL();
                }
            } catch (IOException e2) {//should never be thrown
                // Ignore exception only don't set loc.
            }
        }
        return loc;
    }

    /**
     * Shows a KeywordArea panel in the ButtonBar.
     */
    private void showKeywordPanel() {
        add(keywordArea, BorderLayout.NORTH);
        // Listeners for "packRequired" are expected to repack the dialog, because the bar has
        // grown.
        firePropertyChange("packRequired", false, true); //$NON-NLS-1$
    }

    /**
     * Hides the KeywordArea panel in the ButtonBar.
     */
    private void hideKeywordPanel() {
        remove(keywordArea);
        firePropertyChange("packRequired", true, false); //$NON-NLS-1$
    }

    /**
     * Change OK button in "openall" if multi select
     */
    public void onSelectionChanged(SelectionEvent event) {
        IFile[] selectedFiles = selection.getSelectedFiles();
        if (type == 0) { // open dialog
            if (selectedFiles == null || selectedFiles.length == 0) {
                // With nothing selected, Open is enabled only when a name has been typed. This
                // assumes getFileName never returns null here, unlike the null check in
                // resolveSaveTarget.
                okButton.setEnabled(locationBar.getFileName().length() > 0);
                okButton.setText(Messages.getMsg("dialog.open"));
            } else if (selectedFiles.length == 1) {
                okButton.setEnabled(true);
                okButton.setText(Messages.getMsg("dialog.open"));
            } else if (selectedFiles.length > 1) {
                okButton.setEnabled(true);
                okButton.setText(Messages.getMsg("dialog.openall"));
            }
        } else {
            if (locationBar.getFileName().length() > 0) {
                okButton.setEnabled(true);
            } else {
                okButton.setEnabled(false);
            }
        }
    }

    /**
     * (non-Javadoc)
     *
     * @see com.inet.report.filechooser.approve.ApproveListener#onApprove()
     */
    public void onApprove() {
        // Routes an external approve through the button, so the same OkAction path runs.
        okButton.doClick();
    }

    /**
     * (non-Javadoc)
     *
     * @see com.inet.report.filechooser.approve.ApproveListener#onCancel()
     */
    public void onCancel() {
        cancelButton.doClick();
    }

    /**
     * Sets the OK button as the default button of the root pane.
     */
    public void init() {
        // Needs the bar to be inside a root pane already, otherwise getRootPane returns null.
        getRootPane().setDefaultButton(okButton);
    }

    @Override
    public void onFilterChanged() {
        onSelectionChanged(null);
    }

}
