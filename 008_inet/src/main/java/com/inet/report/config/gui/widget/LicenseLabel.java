package com.inet.report.config.gui.widget;

import com.inet.lib.swing.LaF;
import com.inet.report.config.i18n.Localizer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * This LicenseLabel is a modified JLabel, able to react on different mouse and key events and store a
 * drawn literal (the license). A LicenseLabel is added to a licensePane.
 *
 * @see LicensePane
 */
public class LicenseLabel extends JLabel implements FocusListener, KeyListener, MouseListener, ActionListener, PopupMenuListener {

    private LicensePane licensePane;
    private String licenseText;
    private boolean interactive;

    private JPopupMenu popupMenu;

    private boolean selected;
    private boolean popupOpen;
    private boolean valid;

    /**
     * Constructor for the Licensable Label.
     *
     * @param licensePane the LicensePane which sets the items of this LicenseLabel.
     * @param text        the LicenseKey that is drawn on the Label.
     * @param interactive Defines whether the label is interactive or static. A static Label has no icon, tooltip
     *                    or popup menu and is never drawn selected.
     */
    public LicenseLabel(LicensePane licensePane, String text, boolean interactive) {
        // Forced to true until the icon and text are set; the real value is assigned only after
        // the icon block below.
        this.interactive = true;
        licenseText = null;
        popupOpen = false;
        valid = true;
        this.licensePane = licensePane;
        valid = true;
        setOpaque(false);
        addFocusListener(this);
        addKeyListener(this);
        addMouseListener(this);
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "LicensePaste");
        getActionMap().put("LicensePaste", new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                try {
                    // Only the system clipboard's text flavor is read; anything else raises
                    // UnsupportedFlavorException, which is swallowed, so the paste does nothing.
                    // Surrounding whitespace is trimmed before the separator check.
                    String text = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor).toString().trim();
                    // Only a single trailing comma or semicolon is removed, so "ABC;" becomes
                    // "ABC"; a separator inside the text is passed on to addNewLicense unchanged.
                    if (text.endsWith(",") || text.endsWith(";")) { // different separators //$NON-NLS-1$//$NON-NLS-2$
                        text = text.substring(0, text.length() - 1);
                    }
                    // A paste that is empty after trimming, or that was just a separator, adds
                    // nothing and does not call licensesChanged.
                    if (text.length() > 0) {
                        LicenseLabel newLicense = LicenseLabel.this.licensePane.addNewLicense(text, false);
                        LicenseLabel.this.licensePane.scrollToBounds(newLicense.getBounds(), true);
                        LicenseLabel.this.licensePane.licensesChanged();
                    }
                } catch (HeadlessException | UnsupportedFlavorException | IOException e1) {
                    // nothing to do
                }
            }
        });
        // The UIManager color is copied into a plain Color, likely so a UIResource color is not
        // swapped out when the look and feel is updated.
        setForeground(new Color(UIManager.getColor("TextField.foreground").getRGB()));
        setFocusable(true);
        // The full key is stored before the displayed text is shortened, so export and the tooltip
        // always use the whole string.
        licenseText = text;
        // Keys longer than 20 characters show the first 18 plus "...", giving 21 visible
        // characters; a 25-character key shows as 18 characters and "...".
        if (text.length() > 20) {
            text = text.substring(0, 18) + "..."; //$NON-NLS-1$
        }
        setText(text);
        if (interactive) {
            setIcon(loadIcon("licensespace.gif")); //$NON-NLS-1$
            setIconTextGap(2);
            setHorizontalTextPosition(SwingConstants.LEFT);
        }
        this.interactive = interactive;
        Font tffont = UIManager.getFont("TextField.font"); //$NON-NLS-1$
        setFont(new Font(tffont.getFamily(), Font.PLAIN, tffont.getSize()));
        if (interactive) {
            String licText = ""; //$NON-NLS-1$
            // For keys over 30 characters the tooltip becomes HTML with one full 30-character
            // chunk per line. The loop runs only while a whole chunk fits strictly before the end,
            // so a trailing partial chunk is dropped and a 70-character key shows characters 0 to
            // 59. A 60-character key shows only the first 30, because the second chunk would end
            // exactly at the length.
            if (licenseText.length() > 30) {
                licText += "<html>"; //$NON-NLS-1$
                int licLength  = 30;
                for (int i = 0; i * licLength + licLength < licenseText.length(); i++) { //split the tooltip into lines of 30 characters
                    String snippet = licenseText.substring(i * licLength, i * licLength + licLength);
                    licText += snippet + "<br>"; //$NON-NLS-1$
                }
                licText += "</html>"; //$NON-NLS-1$
            } else {
                licText = licenseText;
            }
            setToolTipText(licText.trim());
        } else {
            // A static label drops its key, so getLicenseText returns null. The popup menu is
            // still built, but showPopup never shows it for a static label.
            licenseText = null;
        }
        popupMenu = new JPopupMenu();
        popupMenu.addPopupMenuListener(this);
        JMenuItem item = new JMenuItem(Localizer.translate("config_select.export")); //$NON-NLS-1$
        item.setName("export"); //$NON-NLS-1$
        item.addActionListener(this);
        popupMenu.add(item);
        item = new JMenuItem(Localizer.translate("config_select.delete")); //$NON-NLS-1$
        item.setName("delete"); //$NON-NLS-1$
        item.addActionListener(this);
        popupMenu.add(item);
        // Applies the initial unselected colors; this has no effect unless the label is
        // interactive.
        updateSelection(false);
    }

    private ImageIcon loadIcon(String name) {
        URL url = getClass().getResource("/com/inet/report/config/icons/" + name); //$NON-NLS-1$
        return url != null ? new ImageIcon(url) : null;
    }

    /**
     * returns the licenseKey this LicenseLabel represents as a continuous String.
     *
     * @return The String of this LicenseLabels stored LicenseKey, or null for a static label.
     */
    public String getLicenseText() {
        return licenseText;
    }

    /**
     * Changes the looks of the Label when focussed; the selection colors of the license pane are used.
     *
     * @param selected defines whether the Label should be drawn focussed or unfocussed
     */
    public void updateSelection(boolean selected) {
        if (interactive) {
            this.selected = selected;
            if (selected) {
                // As with the foreground in the constructor, the pane colors are copied into new
                // Color instances.
                setBackground(new Color(licensePane.getSelectionBackground().getRGB()));
                if (valid) {
                    setForeground(new Color(licensePane.getSelectionForeground().getRGB()));
                } else {
                    // An invalid key is drawn dark red whether or not it is selected, which
                    // overrides the pane's selection foreground.
                    setForeground(LaF.jfcRedDark);
                }
                // Opacity is switched together with selection, so the selection background is
                // painted only while the label is selected.
                setOpaque(true);
            } else {
                setBackground(licensePane.getBackground());
                if (valid) {
                    setForeground(licensePane.getNonSelectionForeground());
                } else {
                    setForeground(LaF.jfcRedDark);
                }
                setOpaque(false);
            }
        }
    }

    /*
     * This overridden paint method draws a simple Line under the icon and the text.
     */
    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (interactive) {
            Color color = getForeground(); // paints a line on the bottom of the label
            FontMetrics fm = getFontMetrics(getFont());
            Rectangle2D bounds = fm.getStringBounds(getText(), g);
            // The underline sits half the text height below the vertical center, which is roughly
            // at the text baseline.
            int y = getHeight() / 2 + (int) (bounds.getHeight() / 2);
            int lineLength = (int) (bounds.getWidth());
            // The underline also spans the icon and the gap to it, because the icon sits to the
            // right of the text.
            lineLength += getIcon() == null ? 0 : getIcon().getIconWidth() + getIconTextGap();
            g.setColor(color);
            g.drawLine(0, y, lineLength, y);
        }
    }

    // Focus Listener methods

    /**
     * Draws this Label selected, marks it in the licensePane, updates the layout and scrolls to it.
     */
    @Override
    public void focusGained(FocusEvent e) {
        updateSelection(true);
        licensePane.licenseLabelMarked(this);
        validate();
        licensePane.scrollToBounds(getBounds(), true);
    }

    /**
     * Keeps this Label drawn selected only while its popup menu is open and updates the layout.
     */
    @Override
    public void focusLost(FocusEvent e) {
        // Passing popupOpen keeps the label highlighted while its own popup menu takes the focus
        // away.
        updateSelection(popupOpen);
        validate();
    }

    // the key codes refer to Left, Right, Del, Backspace, Home and End

    /**
     * the keyReactor specifies keyboard events to delete labels, move selection or trigger marking the next component
     * it takes over the according key reactions associated with equal-doing methods in {@link LicensePane}
     */
    @Override
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_LEFT) {
            licensePane.markPreviousComponent();
        }
        if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
            licensePane.markNextComponent();
        }
        if (e.getKeyCode() == KeyEvent.VK_DELETE) {
            // Delete and Backspace both remove the pane's currently selected license; with true
            // passed, the removal behaves the same as in the popup's delete action.
            licensePane.removeLicenseAtSelectedIndex(true);
        }
        if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
            licensePane.removeLicenseAtSelectedIndex(true);
        }
        if (e.getKeyCode() == KeyEvent.VK_HOME) {
            licensePane.markComponent(0);
        }
        if (e.getKeyCode() == KeyEvent.VK_END) {
            licensePane.markTextField();
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        // nothing to do
    }

    @Override
    public void keyTyped(KeyEvent e) {
        // nothing to do
    }

    // Mouse Listener Methods

    @Override
    public void mouseClicked(MouseEvent e) {
        // A popup opens on any click, not only on the platform popup trigger; showPopup ignores
        // this for static labels and for a disabled pane.
        showPopup((Component)e.getSource(), e.getX(), e.getY());
    }

    /**
     * Changes the icon of this Label from an empty Arrow to an arrow when moving the mouse upon the Label.
     */
    @Override
    public void mouseEntered(MouseEvent arg0) {
        if (interactive) {
            if (licensePane.isEnabled()) {
                setIcon(loadIcon("licensearrow.gif")); //$NON-NLS-1$
            }
        }
    }

    /**
     * Changes the icon of this Label back to an empty Arrow when the mouse is moved away.
     */
    @Override
    public void mouseExited(MouseEvent arg0) {
        if (interactive) {
            if (licensePane.isEnabled()) {
                setIcon(loadIcon("licensespace.gif")); //$NON-NLS-1$
            }
        }
    }

    /**
     * When clicked upon, the Label takes focus and marks itself.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        // Focus is requested first so that focusGained marks this label before any popup opens.
        requestFocus();
        if (e.isPopupTrigger()) {
            showPopup((Component)e.getSource(), e.getX(), e.getY());
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopup((Component)e.getSource(), e.getX(), e.getY());
        }
    }

    private void showPopup(Component component, int x, int y) {
        if (interactive) {
            if (licensePane.isEnabled()) {
                popupMenu.show(component, x, y);

            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() instanceof JMenuItem) {
            String cmd = ((JMenuItem)e.getSource()).getName();
            if (cmd.equals("export")) { //$NON-NLS-1$
                JFileChooser fc = new JFileChooser();
                fc.setAcceptAllFileFilterUsed(true);
                fc.setDialogType(JFileChooser.SAVE_DIALOG);
                fc.setDialogTitle(Localizer.translate("filechooser.title.export")); //$NON-NLS-1$
                fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                File dir = new File(System.getProperty("user.home") + File.separator + "Desktop"); //$NON-NLS-1$//$NON-NLS-2$
                if (dir.exists()) {
                    fc.setCurrentDirectory(dir);
                }
                fc.setMultiSelectionEnabled(false);
                fc.setSelectedFile(new File("LicenseKey.txt")); //$NON-NLS-1$
                int result = fc.showDialog(this, Localizer.translate("filechooser.button.export")); //$NON-NLS-1$
                if (result == JFileChooser.APPROVE_OPTION) {
                    File file = fc.getSelectedFile();
                    if (!file.exists()
                        || JOptionPane.showConfirmDialog(this, Localizer.translate("filechooser.fileExistsOverwrite.question"), //$NON-NLS-1$
                            Localizer.translate("filechooser.fileExistsOverwrite.title"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) { //$NON-NLS-1$
                        saveToFile(file);
                    }
                }
                return;
            }
            if (cmd.equals("delete")) { //$NON-NLS-1$
                // The label is marked first because the pane removes by selected index, and the
                // popup could belong to a label other than the selected one.
                licensePane.licenseLabelMarked(this);
                licensePane.removeLicenseAtSelectedIndex(true);
                return;
            }
        }
    }

    private void saveToFile(File file) {
        try {
            PrintWriter pw = new PrintWriter(file);
            // Only interactive labels can reach this point, because the menu is shown only for
            // them, so getLicenseText is not null here.
            pw.print(getLicenseText().trim());
            pw.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
        // Cancelling marks the popup as open, and popupMenuWillBecomeInvisible then sets the flag
        // to false again.
        popupOpen = true;
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        popupOpen = false;
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        popupOpen = true;
    }

    /**
     * Show the user that this is an valid license.
     * @param valid false if this is a invalid license
     */
    public void setValid(boolean valid) {
        this.valid = valid;
        // The colors are reapplied for the current selection state so that a change in validity
        // becomes visible right away.
        updateSelection(selected);
    }
}
