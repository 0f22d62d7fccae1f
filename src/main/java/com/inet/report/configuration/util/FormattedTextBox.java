/*
 * Wraps either a JFormattedTextField or, in a scroll pane, a JTextArea, and reports validation
 * errors in a non-focusable popup placed directly below the panel, while the field's background
 * and border switch to error colors. Each document edit hides the popup and restarts a one-shot
 * 500 ms timer; the timer, focus loss and enabling each fire a VALUE_CHANGE event through the
 * shared PropertyChangeSupport. The internal LocalChangeListener, registered on that support in
 * initGui, answers it by running doValidate, updating the error display and firing VALIDITY.
 * doValidate applies an optional Validator, then a check against a default number, then a parse
 * with the constructor's format. For formatted fields, a DocumentFilter drops typed or pasted
 * characters that are not in a set built from the formatter's pattern.
 */
package com.inet.report.configuration.util;

import com.inet.report.config.structure.MsgAdmin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.Popup;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicPopupMenuUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.DocumentFilter;
import javax.swing.text.InternationalFormatter;
import javax.swing.text.JTextComponent;
import javax.swing.text.NumberFormatter;

/**
 * Own implementation for showing error messages inside a JLabel displayed
 * inside a popup.
 */
public class FormattedTextBox extends JPanel implements ActionListener {
    /**
     * Reacts to VALUE_CHANGE by validating; it is also the source object of pcs, so every fired
     * event reports this listener, not the panel, as getSource().
     */
    private final LocalChangeListener pcl = new LocalChangeListener();

    /**
     * Fired with Boolean.TRUE or FALSE after a validation run by LocalChangeListener, and once on
     * every addChangeListener call.
     */
    public static final String VALIDITY = "validity";
    /**
     * Fired with the current text and a null old value, so PropertyChangeSupport never suppresses
     * it as unchanged.
     */
    public static final String VALUE_CHANGE = "valueChange";

    /**
     * Most public accessors and listener registrations delegate to this inner field, which is what
     * actually takes focus and receives input.
     */
    private final JTextComponent txtField;

    /**
     * Holds at most one label at a time, because addError empties it before adding a new one.
     */
    private final JPopupMenu errPopup = new JPopupMenu();

    /**
     * Captured in initGui before any error styling is applied, so clearing an error restores
     * exactly these.
     */
    private Color orgBGColor;
    private Border orgBorder;

    private Color errBGColor = new Color(255, 238, 238);
    private Color errBorderColor = new Color(166, 0, 0);
    /**
     * Built in initGui from the original border's insets.
     */
    private Border errBorder;

    private PropertyChangeSupport pcs;

    /**
     * While true, document edits only hide the popup and do not restart the timer; doValidate sets
     * it around its own setValue(null) and resets it to false afterwards.
     */
    private boolean insertSilent = false;

    private Validator validator;

    /**
     * Made one-shot in initGui; its listener is this panel. Restarting it on every edit delays
     * validation until typing pauses for half a second.
     */
    private Timer timer = new Timer(500, this);

    private Format format;

    private JScrollPane scrollPane;

    /**
     * Null means no character filtering; otherwise holds the char codes the document filter lets
     * through.
     */
    private HashSet<Integer> allowedChars;

    /**
     * When set and its string form is non-empty, empty text is reported as an error that names
     * this default.
     */
    private Number defaultNumber;


    /**
     * Creates a simple single-line text field with error handling.
     */
    public FormattedTextBox() {
        this(null, false);
    }

    /**
     * Creates a single-line text for a number field with error handling.
     *
     * @param format a {@link NumberFormat} to use.
     * @param defaultNumber a {@link Number} assigned as default.
     */
    public FormattedTextBox(Format format, Number defaultNumber) {
        // Assigned only after the delegated constructor has run initGui, so the immediate
        // validation triggered there still sees a null default and never reports the
        // missing-default message.
        this(format, false);
        this.defaultNumber = defaultNumber;
    }

    /**
     *
     * @param textArea use a {@link JTextArea} as text-field
     */
    public FormattedTextBox(boolean textArea) {
        this(null, textArea);
    }

    /**
     * Creates a single-line text field or multi-line text area with error
     * handling. A {@link JFormattedTextField} is used for the single-line
     * field.
     *
     * @param format a formatter
     * @param textArea as multi-line field
     */
    private FormattedTextBox(Format format, boolean textArea) {
        // Must exist before initGui, which registers pcl through addChangeListener.
        pcs = new PropertyChangeSupport(pcl);

        this.format = format;
        txtField = createTextComponent(format, textArea);
        if (format != null) {
            // Disables grouping on the caller's own format object, so formatted numbers and parsed
            // input carry no grouping separators.
            if (format instanceof NumberFormat) {
                ((NumberFormat) format).setGroupingUsed(false);
            }
            setFormat(format);
        }
        initGui();
    }

    /**
     * Set the name property of this component
     *
     * @param name the new name of this component
     */
    @Override
    public void setName(String name) {
        txtField.setName(name);
    }

    @Override
    public void setToolTipText(String text) {
        super.setToolTipText(text);
        txtField.setToolTipText(text);
    }

    /**
     * Enabling revalidates the current text through a VALUE_CHANGE event. Disabling clears the
     * error while the field is still enabled, because addError restores the original colors only
     * for an enabled field; reversing the order would leave the error styling on the disabled
     * field.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            super.setEnabled(enabled);
            txtField.setEnabled(enabled);

            pcs.firePropertyChange(VALUE_CHANGE, null, txtField.getText());
        } else {
            addError(null);
            super.setEnabled(enabled);
            txtField.setEnabled(enabled);
        }
    }

    @Override
    public int getBaseline(int width, int height) {
        // Adds the top insets of the scroll pane border and of its viewport border, so a text
        // area's baseline is measured from this panel's top; scrollPane is null for the
        // single-line field, which then needs no correction.
        int baseline = txtField.getBaseline(width, height);
        if (scrollPane != null) {
            // check all borders around
            if (scrollPane.getBorder() != null) {
                Insets borderInsets = scrollPane.getBorder().getBorderInsets(scrollPane);
                if (borderInsets != null) {
                    baseline += borderInsets.top;
                }
            }
            if (scrollPane.getViewportBorder() != null) {
                Insets borderInsets = scrollPane.getViewportBorder().getBorderInsets(scrollPane);
                if (borderInsets != null) {
                    baseline += borderInsets.top;
                }
            }
        }
        return baseline;
    }

    /**
     * A single-line request gets a 10-column JFormattedTextField; a text area is created with 3
     * rows and 10 columns.
     */
    private JTextComponent createTextComponent(Format format, boolean textArea) {
        if (!textArea) {
            JFormattedTextField field = new JFormattedTextField() {
                private static final long serialVersionUID = 1L;

                @Override
                protected void fireActionPerformed() {
                    // Validates before the Enter action's listeners run, so the error popup is
                    // already up to date when they react.
                    getValidity();
                    super.fireActionPerformed();
                }

                @Override
                public void setText(String t) {
                    super.setText(t);
                }

                // JFormattedTextField binds Escape to an action that reverts the text to the last
                // committed value; returning false keeps the typed text.
                @Override
                protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
                    // disable ESC, because it will call the cancel value
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        return false;
                    }
                    return super.processKeyBinding(ks, e, condition, pressed);
                }

                @Override
                public void setValue(Object value) {
                    // Replacing the value rewrites the text and moves the caret, so the old dot
                    // and mark are saved here and put back after pending events, with the mark
                    // restored first and the dot moved back to keep the selection direction.
                    Caret caret = getCaret();
                    int selStart = caret == null ? 0 : caret.getDot();
                    int selEnd = caret == null ? 0 : getCaret().getMark();
                    super.setValue(value);

                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            Caret caret = getCaret();
                            if (caret != null) {
                                caret.setDot(selEnd);
                                caret.moveDot(selStart);
                            }
                        }
                    });
                }
            };
            field.setColumns(10);
            // On focus loss, valid text is committed as the value and invalid text stays in the
            // field rather than being reverted.
            field.setFocusLostBehavior(JFormattedTextField.COMMIT);
            return field;
        } else {
            return new JTextArea(3, 10);
        }
    }

    private void initGui() {
        setOpaque(false);

        orgBorder = txtField.getBorder();
        orgBGColor = txtField.getBackground();
        // error border keeps the insets of the original border
        Insets insets = orgBorder.getBorderInsets(txtField);
        errBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(errBorderColor),
                BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder());
        // Only the text area gets a scroll pane; getBaseline depends on scrollPane remaining null
        // otherwise.
        if (txtField instanceof JTextArea) {
            JTextArea txtField = (JTextArea) this.txtField;
            scrollPane = new JScrollPane(txtField);
            add(scrollPane, BorderLayout.CENTER);
        } else {
            add(txtField, BorderLayout.CENTER);
        }

        timer.setRepeats(false);
        // Every insert or removal hides the popup and restarts the timer; see
        // LocalDocumentListener.
        txtField.getDocument().addDocumentListener(new LocalDocumentListener());

        errPopup.setFocusable(false);
        errPopup.setOpaque(false);
        // After the default popup is created, its parent panel is named and made non-opaque, so
        // only the label's own error background is painted.
        errPopup.setUI(new BasicPopupMenuUI() {
            @Override
            public void installUI(JComponent c) {
                super.installUI(c);
            }

            @Override
            public Popup getPopup(JPopupMenu popup, int x, int y) {
                Popup p = super.getPopup(popup, x, y);
                JPanel panel = (JPanel) popup.getParent();
                panel.setName("ValidationPopup.Panel");
                panel.setOpaque(false);
                return p;
            }
        });
        errPopup.setBackground(errBGColor);
        // Has no top edge, so the popup's border continues the field's error border below the
        // field.
        errPopup.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, errBorderColor));
        // Registering pcl validates the current text at once and fires VALIDITY, which at this
        // point reaches only pcl.
        addChangeListener(pcl);

        txtField.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // When a click is what gives the field focus, the caret position from before the
                // click is restored after the click's own handling, clamped to the document: a
                // saved dot of 12 in a text now 8 long puts the caret at 8, and a negative dot
                // puts it at 0.
                if (!txtField.hasFocus()) {
                    final int dot = txtField.getCaretPosition();
                    // correct the position after all mouse events are done
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (dot < 0) {
                                txtField.setCaretPosition(0);
                            } else if (dot > txtField.getDocument().getLength()) {
                                txtField.setCaretPosition(txtField.getDocument().getLength());
                            } else {
                                txtField.setCaretPosition(dot);
                            }
                        }
                    });
                }
            }
        });
        txtField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // reset as String if no format is set
                if (format == null) {
                    // Rewriting the text with itself replaces the document contents, which fires
                    // document events and so hides the popup and restarts the timer.
                    txtField.setText(txtField.getText());
                }
            }

            @Override
            public void focusLost(FocusEvent e) {
                // Stops any pending timer so no second event follows; LocalChangeListener then
                // sees an unfocused field and clears the error instead of validating.
                timer.stop();
                pcs.firePropertyChange(VALUE_CHANGE, null, txtField.getText());
            }
        });
        // listener for hide/show the popup
        txtField.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                updatePopupLocation();
            }

            @Override
            public void componentResized(ComponentEvent e) {
                updatePopupLocation();
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                updatePopupLocation();
            }
        });
        // The same listener is added to the panel and later to its window, so the popup follows
        // window moves and is hidden once the panel stops showing.
        final ComponentListener compListener = new ComponentListener() {
            @Override
            public void componentShown(ComponentEvent e) {
                updatePopupLocation();
            }

            @Override
            public void componentResized(ComponentEvent e) {
                updatePopupLocation();
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                updatePopupLocation();
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                updatePopupLocation();
            }
        };
        addComponentListener(compListener);

        // Deferred because the panel may not be in a window during construction; if none is found
        // when this runs, window moves are not tracked.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Window frame = SwingUtilities.windowForComponent(txtField);
                if (frame != null) {
                    frame.addComponentListener(compListener);
                }
            }
        });
    }

    /**
     * Sets a possible format to the field if it is a {@link JFormattedTextField}.
     * Map the key recognition for invalid characters.
     *
     * @param format a format
     */
    public void setFormat(Format format) {
        // A text area gets no formatter, and parseFormats then changes nothing, so its
        // allowedChars stays null and input is not filtered.
        if (txtField instanceof JFormattedTextField) {
            JFormattedTextField txtField = (JFormattedTextField) this.txtField;
            // Removes every character not in allowedChars from inserted or replacing text; for
            // example, with digits, '-', '.' and ',' allowed, pasting "12a3" inserts "123".
            // allowedChars is read on each call, so a later parseFormats takes effect at once.
            final DocumentFilter documentFilter = new DocumentFilter() {
                @Override
                public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
                    super.insertString(fb, offset, filter(string), attr);
                }

                @Override
                public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                    super.replace(fb, offset, length, filter(text), attrs);
                }

                private String filter(String string) {
                    // check all allowed chars
                    if (allowedChars != null && string != null) {
                        StringBuilder sb = new StringBuilder();
                        for (char c : string.toCharArray()) {
                            if (allowedChars.contains(Integer.valueOf(c))) {
                                sb.append(c);
                            }
                        }
                        return sb.toString();
                    }
                    return string;
                }
            };
            // Each branch subclasses the matching formatter only to supply the shared filter.
            // DateFormat and NumberFormat are tested first so they get their specialized
            // formatters; any other format falls back to InternationalFormatter. Only the
            // constructor sets this.format, which doValidate uses, so this method leaves it
            // unchanged.
            if (format instanceof DateFormat) {
                txtField.setFormatterFactory(new DefaultFormatterFactory(new DateFormatter((DateFormat) format) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    protected DocumentFilter getDocumentFilter() {
                        return documentFilter;
                    }
                }));
            } else if (format instanceof NumberFormat) {
                txtField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter((NumberFormat) format) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    protected DocumentFilter getDocumentFilter() {
                        return documentFilter;
                    }
                }));
            } else if (format != null) {
                txtField.setFormatterFactory(new DefaultFormatterFactory(new InternationalFormatter(format) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    protected DocumentFilter getDocumentFilter() {
                        return documentFilter;
                    }
                }));
            }
        }
        // Rebuilds allowedChars from whatever formatter is now installed, so a null argument keeps
        // the previous formatter's character set.
        parseFormats();
    }
    /**
     * Parse the formats to add all needed special characters.
     */
    private void parseFormats() {
        // create a set of all valid characters (some formats might not work 100%, but a "best effort")
        if (txtField instanceof JFormattedTextField) {
            // For a DecimalFormat the pattern is scanned: '0' and '#' allow digits and '-', '.'
            // allows both '.' and ',', and any other character is allowed literally. Pattern
            // "#0.00" gives digits, '-', '.' and ','. Other NumberFormats allow digits and '-'.
            JFormattedTextField.AbstractFormatter formatter = ((JFormattedTextField) txtField).getFormatter();
            if (formatter instanceof NumberFormatter) {
                Format format = ((NumberFormatter) formatter).getFormat();
                if (format instanceof NumberFormat) {
                    allowedChars = new HashSet<Integer>();
                    //java.text.NumberFormat
                    if (format instanceof DecimalFormat) {
                        DecimalFormat df = (DecimalFormat) format;
                        for (char c : df.toPattern().toCharArray()) {
                            //java.text.DecimalFormat
                            if ('0' == c || '#' == c) {
                                addDigits(true);
                            } else if ('.' == c) {
                                allowedChars.add((int) '.');
                                allowedChars.add((int) ',');
                            } else {
                                allowedChars.add((int) c);
                            }
                        }
                    } else {
                        addDigits(true);
                    }
                }
            } else if (formatter instanceof DateFormatter) {
                // Text letters such as era, weekday, AM/PM and zone allow letters; numeric fields
                // allow digits without '-'; month letters allow both; 'Z' also allows '-'. Pattern
                // "dd.MM.yyyy" gives digits, letters and '.'. A non-simple DateFormat allows
                // letters, digits and '-'.
                allowedChars = new HashSet<Integer>();
                Format format = ((DateFormatter) formatter).getFormat();
                if (format instanceof SimpleDateFormat) {
                    SimpleDateFormat dtf = (SimpleDateFormat) format;
                    for (char c : dtf.toPattern().toCharArray()) {
                        // java.text.DateFormat
                        if ('G' == c || 'E' == c || 'c' == c || 'a' == c || 'z' == c || 'v' == c) {
                            addLetters();
                        } else if ('y' == c || 'd' == c || 'h' == c || 'H' == c || 'm' == c || 's' == c || 'S' == c || 'k' == c
                            || 'K' == c) {
                            addDigits(false);
                        } else if ('L' == c || 'M' == c) {
                            addLetters();
                            addDigits(false);
                        } else if ('Z' == c) {
                            addLetters();
                            addDigits(true);
                        } else {
                            allowedChars.add((int) c);
                        }
                    }
                } else {
                    addLetters();
                    addDigits(true);
                }
            }
        }
    }

    /**
     * Requires allowedChars to be non-null; since it is a set, repeated calls for several pattern
     * letters add nothing new.
     */
    private void addDigits(boolean minus) {
        for (int c = '0'; c <= '9'; c++) {
            allowedChars.add(c);
        }
        if (minus) {
            allowedChars.add((int) '-');
        }
    }

    private void addLetters() {
        for (int c = 'A'; c <= 'Z'; c++) {
            allowedChars.add(c);
        }
        for (int c = 'a'; c <= 'z'; c++) {
            allowedChars.add(c);
        }
    }

    public void setText(String str) {
        txtField.setText(str);
    }

    public String getText() {
        return txtField.getText();
    }

    /**
     * Has no effect on a text area.
     */
    public void setValue(Object obj) {
        if (txtField instanceof JFormattedTextField) {
            ((JFormattedTextField) txtField).setValue(obj);
        }
    }

    /**
     * Empty text returns null without committing. Otherwise commitEdit parses the text into the
     * value; on a parse failure null is returned and the field keeps its previous value. A text
     * area always yields null.
     */
    public Object getValue() {
        if (txtField instanceof JFormattedTextField) {
            JFormattedTextField txtField = (JFormattedTextField) this.txtField;
            String text = txtField.getText();
            if (text != null && !text.isEmpty()) {
                try {
                    txtField.commitEdit();
                    return txtField.getValue();
                } catch (ParseException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Only the formatted field fires action events on Enter; listeners passed for a text area are
     * not registered.
     */
    public void addActionListener(ActionListener listener) {
        if (txtField instanceof JFormattedTextField) {
            ((JFormattedTextField) txtField).addActionListener(listener);
        }
    }

    /**
     * Listeners go to the inner field because that component, not this panel, gets focus and key
     * events.
     */
    @Override
    public void addFocusListener(FocusListener listener) {
        txtField.addFocusListener(listener);
    }

    @Override
    public void addKeyListener(KeyListener l) {
        txtField.addKeyListener(l);
    }

    public void addDocumentListener(DocumentListener listener) {
        txtField.getDocument().addDocumentListener(listener);
    }

    /**
     * Add the error MSG or remove it if no message are set.
     * @param errorMsg null to remove error
     */
    public synchronized void addError(String errorMsg) {
        // Always hides and empties the popup first. A message is shown only while the field is
        // enabled and is otherwise discarded; clearing restores the original colors only while
        // enabled.
        hidePopup();
        errPopup.removeAll();
        if (errorMsg != null) {
            JLabel l = new JLabel(errorMsg) {
                private static final long serialVersionUID = 1L;

                {
                    setBackground(errBGColor);
                    setOpaque(true);
                }
            };
            if (txtField.isEnabled()) {
                l.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 20));
                errPopup.add(l);

                txtField.setBackground(errBGColor);
                txtField.setBorder(errBorder);

                showPopup();
            }
        } else {
            if (txtField.isEnabled()) {
                txtField.setBackground(orgBGColor);
                txtField.setBorder(orgBorder);
            }
        }
    }

    public void setValidator(Validator validator) {
        this.validator = validator;
    }

    /**
     * @return the validity.
     */
    public boolean getValidity() {
        // Validates the current text and updates the error display as a side effect, but fires no
        // VALIDITY event.
        return getValidity(txtField.getText());
    }

    /**
     * Check for validity.
     *
     * @param text the text to check
     * @return true if the text is valid
     */
    private boolean getValidity(String text) {
        String errorMsg = doValidate(text);
        addError(errorMsg);
        return errorMsg == null;
    }

    public synchronized void showPopup() {
        // Shown only while on screen, and positioned before it becomes visible so it never appears
        // at a stale location.
        if (isShowing() && !errPopup.isVisible()) {
            updatePopupLocation();
            errPopup.setVisible(true);
        }
    }

    /**
     * Update the visibility and the location of the popup.
     */
    private void updatePopupLocation() {
        // Hides the popup whenever the panel is not showing. Otherwise it is aligned with the
        // panel's left edge just below it: a panel at screen point (100, 200) with height 24 puts
        // the popup at (100, 224).
        if (!isShowing()) {
            hidePopup();
            return;
        }
        Point location = getLocationOnScreen();
        errPopup.setLocation(location.x, location.y + getHeight());
    }

    public void hidePopup() {
        if (errPopup.isVisible()) {
            errPopup.setVisible(false);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Called when the debounce timer expires.
        pcs.firePropertyChange(VALUE_CHANGE, null, txtField.getText());
    }

    /**
     * Listener for the dynamic event id {@link FormattedTextBox#VALIDITY} and
     * id {@link FormattedTextBox#VALUE_CHANGE}. Use it if changes inside this
     * field occur.
     *
     * @param listener a {@link PropertyChangeListener}
     */
    public void addChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
        // Validates the current text, updating the error display, and sends the result to all
        // registered listeners, including those added earlier.
        pcs.firePropertyChange(VALIDITY, null, Boolean.valueOf(getValidity()));
    }

    /**
     * Remove this listener from all dynamic events like
     * {@link #VALIDITY}.
     *
     * @param listener a {@link PropertyChangeListener}
     */
    public void removeChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    /**
     * Sets whether document changes start the validation timer.
     *
     * @param insertSilent true to suppress the timer on document changes
     */
    public void setInsertSilent(boolean insertSilent) {
        // doValidate resets this flag to false after each format-based check, so a value of true
        // lasts only until the next such validation.
        this.insertSilent = insertSilent;
    }

    @Override
    public boolean isFocusOwner() {
        return txtField.isFocusOwner();
    }

    /**
     * Inserts and removals are handled the same way; attribute-only changes do not affect the text
     * and are ignored.
     */
    private class LocalDocumentListener implements DocumentListener {

        @Override
        public void removeUpdate(DocumentEvent e) {
            hidePopup();
            timer.stop();
            if (!insertSilent){
                timer.start();
            }
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            hidePopup();
            timer.stop();
            if (!insertSilent){
                timer.start();
            }
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
        }

    }

    /**
     * Handles only VALUE_CHANGE events carrying a String, so the VALIDITY events it fires itself
     * do not trigger it again. For an unfocused field the error is cleared and no VALIDITY event
     * is fired.
     */
    private class LocalChangeListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("valueChange".equals(evt.getPropertyName()) && (evt.getNewValue() instanceof String)) {
                if (!txtField.isFocusOwner()) {
                    addError(null);
                    return;
                }

                String text = (String) evt.getNewValue();
                String msg = doValidate(text);
                addError(msg);
                if (msg != null) {
                    pcs.firePropertyChange(VALIDITY, null, Boolean.FALSE);
                } else {
                    pcs.firePropertyChange(VALIDITY, null, Boolean.TRUE);
                }
            }
        }
    }

    /**
     * The Validator runs first, and its message, if any, wins. With a NumberFormat it receives the
     * parsed number's string form, so "007" becomes "7" and "2.0" parses to a Long and becomes
     * "2"; when parsing fails it gets the raw text.
     */
    private String doValidate(String text) {
        if (validator != null) {
            String parsed = text;
            if (format instanceof NumberFormat) {
                NumberFormat nf = (NumberFormat) format;
                try {
                    parsed = nf.parse(text).toString();
                } catch (ParseException e) {
                    // do nothing here
                }
            }
            String msg = validator.isValid(parsed);
            if (msg != null) {
                return msg;
            }
        }
        // Empty text with a non-empty default yields a message from MsgAdmin, localized for the
        // default locale, with the default number as its argument.
        if ((text == null || text.isEmpty()) && defaultNumber != null && !defaultNumber.toString().isEmpty()) {
            return MsgAdmin.getInstance().getMsg("error.notset.default", Locale.getDefault(), new Object[]{defaultNumber});
        } else if (format != null) {
            // The parse result is discarded; only a thrown ParseException counts, and its message
            // becomes the error text. NumberFormat.parse may stop before the end of the string, so
            // "12x" passes this check. For empty text the formatted field's value is cleared, with
            // insertSilent set so the resulting document events do not restart the timer.
            try {
                Object obj = null;
                insertSilent = true;
                if (text != null && !text.isEmpty()) {
                    if (format instanceof NumberFormat) {
                        ((NumberFormat) format).parse(text);
                    } else if (format instanceof DateFormat) {
                        ((DateFormat) format).parse(text);
                    }
                } else if (txtField instanceof JFormattedTextField) {
                    ((JFormattedTextField) txtField).setValue(null);
                }
            } catch (ParseException e) {
                return e.getMessage();
            } finally {
                insertSilent = false;
            }
        }
        return null;
    }
}
