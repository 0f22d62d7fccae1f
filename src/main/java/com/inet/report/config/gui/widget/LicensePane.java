package com.inet.report.config.gui.widget;

import com.inet.report.config.structure.MsgAdmin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * A simple text field with support of shifting text into a label lying left of it
 * for licensing of jreport-components swing.
 *
 */
public class LicensePane extends JPanel{

    private static final long      serialVersionUID = 1L;
    private JPanel                 licpane;
    private int                    lastMarker;
    private LicenseTextField       licenseTextField;
    private JScrollPane            scrollPane;
    private Color                  selectionBackground;
    private Color                  selectionForeground;
    private Color                  nonSelectionForeground;

    /**
     * @param autofocus A control is consisting of a LicenseTextField and all added LicenseLabels. With the autofocus parameter
     *                  you decide if a newly added LicenseLabel gets the focus automatically.
     */
    public LicensePane(boolean autofocus) {
        // The pane is a scroll pane whose view holds the label row on the left and the text field
        // in the center, plus an import button on the right.
        super(new BorderLayout());
        lastMarker = 0;
        // This field is never added to the pane; it only supplies look-and-feel colors, margins
        // and border, and paints the text-field background behind the transparent scroll pane.
        final JTextField refTextField = new JTextField(){
            private static final long serialVersionUID = 1L;

            @Override
            public boolean hasFocus() {
                // During super construction licenseTextField is still null, so the reference field
                // falls back to its own focus state.
                if (licenseTextField == null) {
                    return super.hasFocus();
                }
                // Reporting the real field's focus lets the painted background show the focused
                // look while the user edits.
                return licenseTextField.hasFocus();
            }
        };
        scrollPane = new JScrollPane(){
            private static final long serialVersionUID = 1L;
            @Override
            public Dimension getPreferredSize() {
                Dimension preferredSize = super.getPreferredSize();
                //use a fixed preferred width of 100
                preferredSize = new Dimension(100, preferredSize.height);
                return preferredSize;
            }
            @Override
            public void paint(Graphics g) {
                // The reference field is painted first at the scroll pane's bounds, so it forms
                // the background that the transparent viewport content draws over.
                refTextField.setBounds(getBounds());
                refTextField.paint(g);
                super.paint(g);
            }
        };
        selectionBackground = refTextField.getSelectionColor();
        selectionForeground = refTextField.getSelectedTextColor();
        nonSelectionForeground = refTextField.getForeground();
        JPanel scrollPanePanel = new JPanel(new BorderLayout());
        licpane = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        scrollPane.setOpaque(false);
        scrollPanePanel.setOpaque(false);
        licpane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        // The label row gets the same insets as a normal text field's border, so label text lines
        // up vertically with typed text.
        Insets inInsets = refTextField.getMargin();
        Border border = refTextField.getBorder();
        if (border != null) {
            inInsets = border.getBorderInsets(refTextField);
        }
        licpane.setBorder(new EmptyBorder(inInsets));
        scrollPanePanel.add(licpane, BorderLayout.WEST);
        licenseTextField = new LicenseTextField(this, autofocus);
        licenseTextField.setName("txtLicense");
        licenseTextField.addFocusListener(new FocusAdapter(){
            @Override
            public void focusLost(FocusEvent e) {
                super.focusLost(e);
                // licpane holds key and separator labels in pairs, so childCount-2 is the last key
                // label; with fewer than 2 children there is no key to show.
                int childCount = licpane.getComponentCount();
                if (childCount >= 2 && isEnabled()) {
                    LicenseLabel label = (LicenseLabel) licpane.getComponent(childCount-2);
                    scrollToBounds(label.getBounds(), false);
                }
                scrollPane.repaint();
            }
            @Override
            public void focusGained(FocusEvent e) {
                super.focusGained(e);
                scrollPane.repaint();
            }
        });
        scrollPanePanel.add(licenseTextField, BorderLayout.CENTER);
        // Both scrollbars are hidden; scrolling happens only through scrollToBounds and
        // scrollToEnd, which move the hidden horizontal bar.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        scrollPane.setViewportView(scrollPanePanel);
        EmptyBorder emptyInsetsBorder = new EmptyBorder(0, 0, 0, 0);
        // The field, scroll pane and viewport get no border of their own, because the painted
        // reference field already draws the single visible border.
        licenseTextField.setBorder(emptyInsetsBorder);
        scrollPane.setBorder(emptyInsetsBorder);
        scrollPane.setViewportBorder(emptyInsetsBorder);
        scrollPane.setName("scrollPane");
        JButton importButton = new JButton();
        URL resource = getClass().getResource("/com/inet/report/config/icons/openFile.gif");
        // A missing icon resource leaves the button without an icon rather than failing.
        if (resource != null) {
            importButton.setIcon(new ImageIcon(resource));
        }
        importButton.setName("importButton");
        importButton.setMargin(new Insets(0, 0, 0, 0));
        importButton.addActionListener(new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent arg0) {
                importLicense();
            }
        });
        add(scrollPane, BorderLayout.CENTER);
        add(importButton, BorderLayout.EAST);
    }

    /**
     * @return the selectionBackground color of the textfield used in this component
     */
    public Color getSelectionBackground() {
        return selectionBackground;
    }

    /**
     * @return the selectionForeground color of the textfield used in this component
     */
    public Color getSelectionForeground() {
        return selectionForeground;
    }

    /**
     * @return the nonSelectionForeground color of the textfield used in this component
     */
    public Color getNonSelectionForeground() {
        return nonSelectionForeground;
    }

    /**
     * Add a new licensetext Label
     * @param licText the text of the license
     * @param asRegex true to add the keys without duplicate checks (commandline-call)
     * @return the added <code>LicenseLabel</code> or <code>NULL</code> if the license could not be added.
     */
    public LicenseLabel addNewLicense(String licText, boolean asRegex) {
        LicenseLabel added = null;
        // Blank or whitespace-only input adds nothing and returns null; a null licText throws a
        // NullPointerException here.
        if (licText.trim().length() > 0) {
            // compile the regular expression
            final Pattern pattern = Pattern.compile("[A-Z0-9]{6}-[A-Z0-9-\\s,]{25,}");
            // open a matcher to iterate through the matches
            final Matcher matcher = pattern.matcher(licText);
            // extract the keys out of the String
            String keys = "";
            // iterate through all matches
            int lastIndex = 0;
            // Each match is six uppercase letters or digits, a dash, then at least 25 characters
            // from uppercase letters, digits, dashes, whitespace and commas. Matches are joined
            // with ", ", so extra text around the keys, such as a surrounding sentence, is
            // dropped.
            while (matcher.find(lastIndex)) {
                if (keys.length() > 0) {
                    keys += ", ";
                }
                keys += licText.substring(matcher.start(), matcher.end());
                lastIndex = matcher.end();
            }
            // When nothing matches, the whole input is used as-is so hand-typed short keys are
            // still accepted.
            if (keys.length() == 0) {
                keys = licText;
            }
            // Splitting on commas also splits long matches that themselves contain commas, so one
            // match may yield several keys.
            final String[] split = keys.trim().split(",");
            for (String license : split) {
                if (license != null && license.trim().length() > 0) {
                    String newKey= license.trim();
                    // Spaces, commas and line breaks inside a key are removed, so "ABC123-DEF 456"
                    // becomes "ABC123-DEF456".
                    newKey = newKey.replaceAll("[ ,\r\n]", "");
                    // The list is rebuilt for every key, so keys added earlier in this same call
                    // take part in the duplicate checks.
                    String[] list = getLicenseKeyArray();
                    if (!asRegex && !licenseKeyIsUnique(newKey, list)) {
                        // Show warning if the key is already available
                        JOptionPane.showMessageDialog(this, 
                                    MsgAdmin.getInstance().getMsg("license.duplicatekey.msg"), 
                                    MsgAdmin.getInstance().getMsg("license.duplicatekey.title"), 
                                JOptionPane.ERROR_MESSAGE);
                    } else {
                        // Keys that share the same first nine characters count as a conflict; keys
                        // shorter than nine characters never conflict.
                        boolean addKey = ipaddressIsUnique(newKey, list);
                        if (asRegex) {
                            // ignore all errors
                            addKey = true;
                        } else if (!addKey) {
                            // Show warning if the IP-Address of the key is already availabe in another key
                            int answer = JOptionPane.showConfirmDialog(this, 
                                    MsgAdmin.getInstance().getMsg("license.duplicateip.msg"), 
                                    MsgAdmin.getInstance().getMsg("license.duplicateip.title"), 
                                    JOptionPane.OK_CANCEL_OPTION);
                            // On OK every label whose first nine characters match is removed.
                            // Marking a label first moves lastMarker onto it, because the removal
                            // works on the marked index.
                            if (answer == JOptionPane.OK_OPTION) {
                                //  if the user wants the new overwrite the existing key, remove the existing key and set addKey to true;
                                Component[] components = licpane.getComponents();
                                for (Component comp : components) {
                                    if (comp instanceof LicenseLabel) {
                                        LicenseLabel ll = (LicenseLabel) comp;
                                        String existingKey = ll.getLictext();
                                        // The length guard on existingKey avoids substring errors;
                                        // newKey is at least nine characters here, because a
                                        // conflict is only reported for keys of that length.
                                        if (existingKey != null && existingKey.length() >= 9 
                                                && existingKey.substring(0, 9).equals(newKey.substring(0, 9))) {
                                            licenseLabelMarked(ll);
                                            removeLicenseAtSelectedIndex(false);
                                        }
                                    }
                                }
                                addKey = true;
                            }
                        }
                        if (addKey) {
                            // Every key label is followed by a separator label, which keeps the
                            // pair layout: key i sits at index 2*i and its separator at 2*i+1.
                            LicenseLabel licenseLabel = new LicenseLabel(this, newKey, true);
                            added = licenseLabel;
                            licpane.add(licenseLabel);
                            licpane.add(new LicenseLabel(this, ", ", false));
                            licpane.revalidate();
                            licpane.repaint();
                            this.revalidate();
                            this.repaint();
                            // lastMarker counts the key pairs; after an add it points just past
                            // the last key, which is the text field's position.
                            lastMarker++;
                        }
                    }
                }
            }
        }
        // When several keys are added, only the last one is returned; null means none was added.
        return added;
    }

    private boolean licenseKeyIsUnique(String newKey, String[] list) {
        for (String existingKey : list) {
            if (existingKey.equals(newKey)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The nine-character prefix is treated as one identity shared between keys, which the dialog
     * text describes as the IP address.
     */
    private boolean ipaddressIsUnique(String newKey, String[] list) {
        if (newKey.length() < 9) {
            return true;
        }
        String ip = newKey.substring(0, 9);
        for (String existingKey : list) {
            if (existingKey.startsWith(ip)) {
                return false;
            }
        }
        return true;
    }

    /**
     * calls <code>firePropertyChange("LicenseEvent", false, true)</code>
     * to notify the listeners that the user has done something with the license but not pressed enter (e.g. editing the text-field)
     */
    protected void fireChangeEvent() {
        firePropertyChange("LicenseEvent", false, true);//$NON-NLS-1$
    }

    /**
     * calls <code>firePropertyChange("LicenseChanged", false, true)</code>
     * to notify the listeners that the user has done something with the license
     * (e.g. changed the text in the text-field by pressing enter)
     */
    protected void fireLicenseChanged() {
        firePropertyChange("LicenseChanged", false, true);//$NON-NLS-1$
    }

    /**
     * Remove the last <code>LicenseLabel</code>-Component
     * @return the text of the removed license
     */
    public String removeLastLicense() {
        int childCount = licpane.getComponentCount();
        String lictext = "";
        // The trailing separator is removed first, so the key label still sits at childCount-2
        // when its text is read.
        if (childCount >= 2 && isEnabled()) {
            licpane.remove(childCount-1);
            lictext = ((LicenseLabel)licpane.getComponent(childCount-2)).getLictext();
            licpane.remove(childCount-2);
            licpane.revalidate();
            licpane.repaint();
            this.revalidate();
            this.repaint();
            lastMarker--;
        }
        return lictext;
    }

    /**
     * Remove the <code>LicenseLabel</code>-Component at the currently marked index (lastMarker)
     * @param fireChangeEvent whether a LicenseChange-Event should be fired after the removal
     * @return the text of the removed license
     */
    public String removeLicenseAtSelectedIndex(boolean fireChangeEvent) {
        String lictext = "";
        // licIndex is lastMarker*2, but this check compares the component count with lastMarker
        // alone, so it guarantees neither licIndex nor licIndex+1 exists.
        if (licpane.getComponentCount() >= lastMarker && isEnabled()) {
            int licIndex = lastMarker*2;
            licpane.remove(licIndex+1);
            lictext = ((LicenseLabel)licpane.getComponent(licIndex)).getLictext();
            licpane.remove(licIndex);
            licpane.revalidate();
            licpane.repaint();
            this.revalidate();
            this.repaint();
            // After removal the marker moves to the previous key and takes focus there.
            markPreviousComponent();
            if (fireChangeEvent) {
                fireLicenseChanged();
            }
        }
        return lictext;
    }

    /**
     * marks the previous LicenseComponent (LicenseLabel or LicenseTextFiled depending on entire licpane's childcount)
     */
    public void markPreviousComponent() {
        if (lastMarker > 0) {
            markComponent(lastMarker-1);
        }
    }

    /**
     * marks the next LicenseComponent (LicenseLabel or LicenseTextFiled depending on entire licpane's childcount)
     */
    public void markNextComponent() {
        // The bound compares a pair index with the component count, so it stops markComponent only
        // well past the text field, which is at count/2.
        if (lastMarker < licpane.getComponentCount()) {
            markComponent(lastMarker+1);
        }
    }

    /**
     * marks the given Component <code>LicenseLabel</code> which should be a component of this licensepane
     * @param marked the component affected as last marked
     */
    public void licenseLabelMarked(LicenseLabel marked) {
        for (int childNo = 0; childNo < licpane.getComponentCount(); childNo++) {
            if (licpane.getComponent(childNo).equals(marked)) {
                // Dividing by two maps both a key label and its separator to the same pair index.
                lastMarker = childNo/2;
                return;
            }
        }
    }

    /**
     * Trigger setting lastMarker to displayed licenseTextField
     */
    public void textfieldMarked() {
        // lastMarker will be one of the textfield's index after adding
        lastMarker = licpane.getComponentCount()/2;
    }

    /**
     * Mark the displayed licenseTextField and give it the focus
     */
    public void markTextField() {
        // count/2 equals the number of keys, and markComponent treats that index as the text
        // field.
        this.markComponent(licpane.getComponentCount()/2);
    }

    /**
     * mark the given index and
     * set focus to the licenseTextField or to the LicenseLabel indicating the licenseKey added at the given index
     * @param licenseNumber the index marked
     */
    public void markComponent(int licenseNumber) {
        // The marker is stored even when the pane is empty, so later removals and navigation use
        // this index.
        lastMarker = licenseNumber;
        if (licpane.getComponentCount() <= 0) {
            return;
        }
        final int licenseIndex = licenseNumber*2;
        // Any index at or past the last pair sends focus to the text field.
        if (licenseIndex >= licpane.getComponentCount()) {
            licenseTextField.requestFocus();
        } else {
            final Component component = licpane.getComponent(licenseIndex);
            if (component instanceof LicenseLabel) {
                ((LicenseLabel)component).requestFocus();
            }
        }
    }

    /**
     * scroll completely to the right side of the licensePane
     */
    public void scrollToEnd() {
        JScrollBar t = scrollPane.getHorizontalScrollBar();
        t.setValue(t.getMaximum());
    }

    /**
     * scroll to be able to see the given Rectangle (should be inside child-bounds)
     * @param rectangle the bounds to scroll into
     * @param atRear if true, the rear border of the bounds should be visible,
     *               otherwise the front border is prefered
     */
    public void scrollToBounds(Rectangle rectangle, boolean atRear) {
        // leftsize is negative when the target starts left of the visible area; rightsize is
        // negative when its start, or its end if atRear is set, lies past the right edge. One unit
        // increment is kept as a margin.
        final Rectangle lastBounds = scrollPane.getViewport().getViewRect();
        final JScrollBar horzBar = scrollPane.getHorizontalScrollBar();
        final int leftsize = rectangle.x - lastBounds.x;
        int rightsize = (lastBounds.x+lastBounds.width)-(rectangle.x);
        rightsize -= horzBar.getUnitIncrement();
        if (atRear) {
            rightsize -= rectangle.width;
        }
        // The value is clamped to the maximum first, so the relative moves below start from a
        // valid position.
        if (horzBar.getValue() > horzBar.getMaximum()) {
            horzBar.setValue(horzBar.getMaximum());
        }
        // For example, with a view rect at x=200 and a target at x=150, leftsize is -50 and the
        // bar moves left by 50.
        if (leftsize < 0) {
            horzBar.setValue(horzBar.getValue()+leftsize);
        } else if (rightsize < 0) {
            horzBar.setValue(horzBar.getValue()-rightsize);
        }
        revalidate();
        repaint();
    }

    /**
     * Returns a comma separated string containing all license keys read from the text labels
     * 
     * @return A comma separated string containing all license keys
     */
    public String getLicenseKeys() {
        // Keys are joined with a bare "," with no space; separator labels are skipped because
        // their text is null.
        String tmp = "";
        Component[] components = licpane.getComponents();
        for (Component component : components) {
            if (component instanceof LicenseLabel) {
                LicenseLabel ll = (LicenseLabel) component;
                if (ll.getLictext() != null) {
                    if (tmp.length() > 0) {
                        tmp += ",";
                    }
                    tmp += ll.getLictext();
                }
            }
        }
        return tmp;
    }

    /**
     * Returns an array of all entered license keys
     * 
     * @return an array of all entered license keys
     */
    public String[] getLicenseKeyArray() {
        ArrayList<String> list = new ArrayList<String>();
        Component[] components = licpane.getComponents();
        for (Component component : components) {
            if (component instanceof LicenseLabel) {
                LicenseLabel ll = (LicenseLabel) component;
                if (ll.getLictext() != null) {
                    list.add(ll.getLictext());
                }
            }
        }
        return list.toArray(new String[list.size()]);
    }

    private void importLicense() {
        JFileChooser fc = new JFileChooser();
        Locale locale = Locale.getDefault();
        fc.setLocale(locale);
        fc.updateUI();
        fc.setAcceptAllFileFilterUsed(true);
        fc.setDialogType(JFileChooser.OPEN_DIALOG);
        // Directories can be selected too; the existence, isFile and canRead checks below reject
        // them with a matching message.
        fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        final File desktopFolder = new File(System.getProperty("user.home") + File.separator + "Desktop");//$NON-NLS-1$//$NON-NLS-2$
        if (desktopFolder.exists()) {
            fc.setCurrentDirectory(desktopFolder);
        }
        fc.setMultiSelectionEnabled(false);
        fc.setSelectedFile(new File("LicenseKey.txt"));//$NON-NLS-1$
        int retVal = fc.showOpenDialog(this);
        if (retVal == JFileChooser.APPROVE_OPTION) {
            File licenseFile = fc.getSelectedFile();
            if (licenseFile.exists() && licenseFile.isFile() && licenseFile.canRead()) {
                boolean replace = false;
                // The replace prompt appears only when exactly one key exists; with two or more,
                // the imported keys are always added to the existing ones.
                if (getLicenseKeyArray().length == 1) {
                    int answer = JOptionPane.showConfirmDialog(this, 
                            MsgAdmin.getInstance().getMsg("license.replace.msg"), 
                            MsgAdmin.getInstance().getMsg("license.replace.title"), 
                            JOptionPane.YES_NO_OPTION);
                    if (answer == JOptionPane.YES_OPTION) {
                        replace = true;
                    }
                }
                if (replace) {
                    // removeLastLicense does nothing while the pane is disabled, so this loop
                    // would never end then. The button is disabled along with the pane, which
                    // normally prevents that case.
                    while (getLicenseKeyArray().length > 0) {
                        removeLastLicense();
                    }
                }
                @SuppressWarnings("hiding")
                String licenseKeys = readLicenseFromFile(licenseFile);
                // A listener event fires only when at least one key was added.
                if (addNewLicense(licenseKeys, false) != null) {
                    fireLicenseChanged();
                }
            } else {
                String msgKey = null;
                if (!licenseFile.exists()) {
                    msgKey = "notexisting";
                } else if (!licenseFile.isFile()) {
                    msgKey = "notfile";
                } else if (!licenseFile.canRead()) {
                    msgKey = "notreadable";
                }
                if (msgKey != null) {
                    JOptionPane.showMessageDialog(this, 
                            MsgAdmin.getInstance().getMsg("license.importerror."+msgKey+".msg"), 
                            MsgAdmin.getInstance().getMsg("license.importerror."+msgKey+".title"), 
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    private String readLicenseFromFile(File licenseFile) {
        String licenseKeys = "";
        try {
            // Non-empty lines that do not start with "#" are joined with no separator, so the key
            // pattern in addNewLicense must find the key boundaries. FileReader uses the
            // platform's default charset.
            BufferedReader reader = new BufferedReader(new FileReader(licenseFile));
            String line = null;
            while ((line = reader.readLine()) != null) {
                @SuppressWarnings("hiding")
                String licenseKey = line.trim();
                if (licenseKey.length() > 0 && !licenseKey.startsWith("#")) {
                    licenseKeys += licenseKey;
                }
            }
            reader.close();
        } catch (FileNotFoundException e) {
            // On read errors the keys gathered so far, possibly "", are returned; the reader is
            // not closed when an exception occurs.
            e.printStackTrace(System.err);
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }
        return licenseKeys;
    }

    /* (non-Javadoc)
     * @see javax.swing.JComponent#setEnabled(boolean)
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabling or disabling cascades to every nested child, so labels and the field follow the
        // pane's state.
        ArrayList<JComponent> components = getComponents(this);
        for (JComponent component : components) {
            component.setEnabled(enabled);
        }
    }

    /**
     * Return the JComponent-typed components of this JPanel
     * @param parent the parent component to start with
     * @return an ArrayList of all JComponents-typed children and their children ... and her children of the given component
     */
    private ArrayList<JComponent> getComponents(JComponent parent) {
        ArrayList<JComponent> all = new ArrayList<JComponent>();

        Component[] components = parent.getComponents();
        for (Component component : components) {
            // Every child is cast to JComponent; a plain AWT child would throw a
            // ClassCastException.
            all.add((JComponent) component);
            all.addAll(getComponents((JComponent) component));
        }
        return all;
    }

    /**
     * Mark the License with the given text as to be valid or as to be invalid
     * @param lictext the lictext to mark
     * @param setValid the new valid state
     */
    public void markLicenseValid(String lictext, boolean setValid) {
        Component[] components = licpane.getComponents();
        for (Component component : components) {
            if (component instanceof LicenseLabel) {
                LicenseLabel ll = (LicenseLabel) component;
                // Every label with exactly this text is updated, including duplicates added
                // through addNewLicense(..., true).
                if (ll.getLictext() != null && ll.getLictext().equals(lictext)) {
                    ll.setValid(setValid);
                }
            }
        }
    }

    /**
     * @return the LicenseTextField
     */
    public JTextField getLicenseTextField() {
        return licenseTextField;
    }
}
