/*
 * Checks a text component's input as the user types and shows a small popup below it with the
 * value as it was understood, an "incomplete" hint or an error. The prompt type picks a Format;
 * document, focus and combo events all lead into validate() or hidePopup(). validate() parses the
 * text, formats the result back and compares it with the input, then chooses a popup and a field
 * background. A 5-second Swing timer hides the popup, and popupError, popupVisible and
 * popupLocation carry state between calls. unregister() detaches the listeners and restores the
 * field's original background.
 */
package com.inet.viewer;

import com.inet.viewer.i18n.MessageLookup;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

@SuppressWarnings("rawtypes")
public class RealtimeValidationPopup implements ActionListener, FocusListener, DocumentListener, PopupMenuListener {

    private JComponent component;
    private int promptType;
    private boolean popupError;
    private Timer timer;
    private Popup popup;
    private JLabel messageLabel;
    private JPanel popupPanel;
    /**
     * True while a popup is shown; while it is, later messages reuse popupLocation so the popup
     * does not move.
     */
    private boolean popupVisible;
    private Point popupLocation;
    private JComboBox comboBox;
    private boolean useUsLocale;
    private boolean checkClassType;
    private Class checkClass;
    private Constructor checkConstructor;
    /**
     * Signature used to look up checkClass's single-String constructor in validate().
     */
    private Class[] constructorArgTypes = new Class[]{String.class};
    /**
     * Background captured at construction and put back by unregister().
     */
    private Color originalBackground;

    public static final Color POPUP_BGCOLOR_NORMAL = new Color(255, 255, 225);
    public static final Color POPUP_BGCOLOR_ERROR = new Color(1.0f, 0.7f, 0.7f);
    public static final Color POPUP_BGCOLOR_INCOMPLETE = new Color(255, 227, 119);
    public static final Color LAYOUT_ERROR_BACKGROUND = new Color(1.0f, 0.7f, 0.7f);

    /**
     * Null when the prompt type has no format; the public constructor then attaches no listeners
     * and leaves component null.
     */
    private Format format;

    private RealtimeValidationPopup(int type) {
        promptType = type;
        this.messageLabel = new JLabel();
        this.popupPanel = new JPanel();
        this.popupPanel.setOpaque(true);
        this.popupPanel.add(messageLabel);
        this.popupPanel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent event) {
                hidePopup();
                event.consume();
            }
        });
        popupPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED, Color.GRAY, Color.BLACK));
        // The timer's events reach actionPerformed with the Timer as source, not a JComboBox, so
        // they take the hidePopup branch.
        this.timer = new Timer(5000, this);
    }

    public RealtimeValidationPopup(JTextComponent comp, JComboBox combo, int type, boolean useUsLocale) {
        this(type);
        updateFormat();
        if (format == null) {
            return;
        }
        this.useUsLocale = useUsLocale;
        // Listeners are attached only after a format was found, so each later event can parse with
        // it.
        comp.getDocument().addDocumentListener(this);
        if (combo != null) {
            combo.addActionListener(this);
            combo.addPopupMenuListener(this);
            comboBox = combo;
        }

        component = comp;
        component.addFocusListener(this);
        originalBackground = component.getBackground();
    }

    private void updateFormat() {
        format = null;
        // The % 128 keeps only the low part of the type, so 137 picks the same date format as 9.
        switch (promptType % 128) {
            case 6: // number
            case 7: // currency
                format = useUsLocale ? NumberFormat.getInstance(Locale.US) : PromptValue.NUMBERFORMAT;
                break;
            case 9: // date
                format = useUsLocale ? DateFormat.getDateInstance(DateFormat.SHORT, Locale.US) : PromptValue.DATEFORMAT;
                break;
            case 10: // time
                format = useUsLocale ? DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.US) : PromptValue.TIMEFORMAT;
                break;
            case 15: // date time
                format = useUsLocale ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.US) : PromptValue.DATETIMEFORMAT;
                break;
            default:
                //do nothing, format already null
                break;
        }
    }

    private void validate() {
        JComponent comp = component;
        // Password text is never parsed or shown in a popup.
        if (comp instanceof JPasswordField) {
            return;
        }
        Object value = getValue();
        String textValue = value.toString();

        // Empty input, disabled or hidden fields and an open combo list get no popup; for number
        // and currency types a lone "-" also counts as not yet typed.
        if (comp.isEnabled() && comp.isShowing() && value.toString().length() != 0
                && !(comp instanceof JComboBox && ((JComboBox)comp).isPopupVisible())
                && (promptType % 128 != 6 && promptType % 128 != 7 || !textValue.equals("-"))) {
            try {
                if (value instanceof PromptValue) {
                    if (((PromptValue)value).isOnlyDescription()) {
                        hidePopup();
                        return;
                    }
                    // With a description, only the value string is parsed so the description text
                    // cannot make parsing fail.
                    String desc = ((PromptValue)value).getDescription();
                    if (desc != null && desc.length() > 0) {
                        textValue = ((PromptValue)value).getValueString();
                    }
                }
                Object parse = null;
                // Parsing and formatting back gives the text the value will be shown as; with a
                // format that drops trailing zeros, "1.50" becomes "1.5", which differs from the
                // input and opens the "interpreted as" popup.
                parse = format.parseObject(textValue);
                String message = getFormatedText(parse);
                
                if (checkClassType && checkClass != null) {
                    // Object is swapped for String before the constructor lookup; the swap is
                    // stored in the field and stays for later calls.
                    if (checkClass == Object.class) {
                        checkClass = String.class;
                    }
                    checkConstructor = checkClass.getConstructor(constructorArgTypes);
                    // The new instance is discarded; any exception it throws drops into the catch
                    // and marks the input as invalid.
                    checkConstructor.newInstance(textValue);
                }
                // Cleared before showPopupAt so wrapMessage uses the "interpreted as" text rather
                // than the error wrapping.
                popupError = false;
                if (!message.equals(textValue)) {
                    Point loc = comp.getLocationOnScreen();
                    loc.y += comp.getHeight();
                    showPopupAt(message, POPUP_BGCOLOR_NORMAL, loc);
                } else {
                    hidePopup();
                }
                comp.invalidate();
                comp.setBackground(POPUP_BGCOLOR_NORMAL);

            } catch (Exception e) {
                // Any failure, from parsing or from the checkClass constructor, is shown as
                // incomplete when the text fits part of the date pattern, otherwise as an error.
                if (matchesDatePattern(format, textValue)) {
                    showIncompletePopup();
                } else {
                    showErrorPopup();
                }
            }
        } else {
            if (!comp.isEnabled()) {
                comp.setBackground(UIManager.getDefaults().getColor("TextField.disabledBackground"));
            } else {
                comp.setBackground(POPUP_BGCOLOR_NORMAL);
            }
            hidePopup();
        }
    }

    public String getFormatedText(Object value) {
        return format.format(value);
    }

    private boolean matchesDatePattern(Format format, String value) {
        boolean matchesPattern = false;
        // The primary format of a FallbackFormatter is the one whose pattern is tested.
        if (format instanceof FallbackFormatter) {
            format = ((FallbackFormatter)format).getPrimaryFormat();
        }

        if (format instanceof SimpleDateFormat) {
            String pattern = ((SimpleDateFormat)format).toPattern();
            //get substrings of pattern and compare them, also with all zeros removed
            String withoutZeroPattern = pattern;
            // Every contiguous piece of the pattern is tried as its own pattern, shortest first;
            // "03/01" against "M/d/yy" matches through the piece "M/d", which parses it and
            // formats "3/1", equal to the input with zeros removed.
            for (int i = 1; i <= pattern.length(); i++) {
                for (int j = 0; j <= (pattern.length() - i); j++) {
                    String subPattern = pattern.substring(j, j + i);

                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat(subPattern);
                        String result = dateFormat.format(dateFormat.parse(value));
                        String withoutZeros = value.replaceAll("0", "");
                        String nullMaskedResult = result.replaceAll("0", "");
                        if (value.equals(result) || withoutZeros.equals(result)
                                || (value.equals(nullMaskedResult)) || (withoutZeros.equals(nullMaskedResult))) {
                            matchesPattern = true;
                            // The break leaves only the inner loop; the outer loop still runs, but
                            // matchesPattern stays true.
                            break;
                        }
                    } catch (Exception e) {
                        //the sub pattern does not match, try the next one
                    }
                }
            }
        }
        return matchesPattern;
    }

    public void showErrorPopup() {
        JComponent comp = component;
        Point loc = comp.getLocationOnScreen();
        loc.y += comp.getHeight();
        // Set before showPopupAt so wrapMessage puts the message in html instead of the
        // "interpreted as" text.
        popupError = true;
        String message = MessageLookup.getMessage("prompt.invalid_input");
        String hint = getFormatHint();
        showPopupAt(message + hint, POPUP_BGCOLOR_ERROR, loc);
        comp.setBackground(LAYOUT_ERROR_BACKGROUND);
        comp.invalidate();
    }

    public void showIncompletePopup() {
        JComponent comp = component;
        Point loc = comp.getLocationOnScreen();
        loc.y += comp.getHeight();
        // Incomplete input uses the same error wrapping and differs only in message and color.
        popupError = true;
        String message = MessageLookup.getMessage("prompt.incomplete_input");
        String hint = getFormatHint();
        showPopupAt(message + hint, POPUP_BGCOLOR_INCOMPLETE, loc);
        comp.setBackground(POPUP_BGCOLOR_INCOMPLETE);
        comp.invalidate();
    }

    private String getFormatHint() {
        FallbackFormatter hintFormat = null;
        // Only the exact values 9, 10 and 15 get a date hint, and 6 and 7 the number hint below.
        switch (promptType) {
            case 9: // date
                hintFormat = PromptValue.DATEFORMAT;
                break;
            case 10: // time
                hintFormat = PromptValue.TIMEFORMAT;
                break;
            case 15: // date time
                hintFormat = PromptValue.DATETIMEFORMAT;
                break;
            default:
                break;
        }
        // The hint names a pattern only if the chosen formatter is itself a SimpleDateFormat;
        // otherwise date types get an empty hint.
        if ((Object)hintFormat instanceof SimpleDateFormat) {
            return MessageLookup.formatMessage("prompt.format_must_be", 
                    ((SimpleDateFormat)(Object)hintFormat).toPattern());
        } else if (promptType == 6 || promptType == 7) {
            return MessageLookup.getMessage("prompt.expected_number");
        }
        return "";
        
    }

    private void showPopupAt(String message, Color color, Point loc) {
        String text = wrapMessage(message);
        messageLabel.setText(text);
        popupPanel.setBackground(color);
        // A visible popup keeps its first location, so changing messages appear in the same place.
        if (!popupVisible) {
            popupLocation = loc;
        } else {
            loc = popupLocation;
        }
        // The old popup is hidden before a new one is requested, so only one is on screen;
        // hidePopup also stops the timer, which is started again below.
        if (popup != null) {
            hidePopup();
        }
        popup = PopupFactory.getSharedInstance().getPopup(component, popupPanel, loc.x, loc.y);
        popup.show();
        popupVisible = true;
        // Restarting means the 5 seconds are counted from the latest message.
        if (timer.isRunning()) {
            timer.restart();
        } else {
            timer.start();
        }
    }

    private String wrapMessage(String message) {
        String text;
        if (popupError) {
            text = "<html>" + message + "</html>";
        } else {
            text = MessageLookup.formatMessage("prompt.interpreted_as", message);
        }
        return text;
    }

    private Object getValue() {
        if (component instanceof JPasswordField) {
            return new String(((JPasswordField)component).getPassword());
        } else if (component instanceof JTextComponent) {
            String value = ((JTextComponent)component).getText();
            // Without a combo box the typed text is validated as is.
            if (comboBox == null) {
                return value;
            } else {
                Object selElement = comboBox.getSelectedItem();
                // Only return the text component value if the text of the editable combo box was manually changed
                if (component != null && comboBox.isEditable() && selElement != null && !selElement.toString().equals(value)) {
                    return value;
                } else {
                    // return the selected item
                    return selElement == null ? "" : selElement;
                }
            }
        }  else if (component instanceof JComboBox) {
            return ((JComboBox)component).getSelectedItem();
        }
        return null;
    }

    public void hidePopup() {
        if (popup != null) {
            popup.hide();
        }
        // Cleared even without a popup so the next showPopupAt takes a fresh location.
        popupVisible = false;
        if (timer.isRunning()) {
            timer.stop();
        }
    }

    /**
     * If checkClassType is true, checkClass must have a constructor that accepts
     * the input value as string.
     * @param checkClassType
     * @param checkClass If checkClass is null it is handled like checkClassType is
     * set to false.
     */
    @SuppressWarnings("rawtypes")
    public void setCheckClassType(boolean checkClassType, Class checkClass) {
        this.checkClassType = checkClassType;
        this.checkClass = checkClass;
    }

    public void setPromptType(int promptType) {
        this.promptType = promptType;
        updateFormat();
    }

    public void unregister() {
        JComponent comp = component;
        // Null when the constructor found no format and attached nothing.
        if (comp == null) {
            return;
        }
        if (comp instanceof JTextField) {
            ((JTextField)comp).getDocument().removeDocumentListener(this);
        } else if (comp instanceof JComboBox) {
            ((JComboBox)comp).removeActionListener(this);
            ((JComboBox)comp).removePopupMenuListener(this);
        }
        comp.removeFocusListener(this);
        // Listeners added to the separate combo box in the constructor are removed here as well.
        if (comboBox != null) {
            comboBox.removeActionListener(this);
            comboBox.removePopupMenuListener(this);
        }
        // Puts back the background taken at construction, undoing the colors set by validate and
        // the popups.
        comp.setBackground(originalBackground);
    }

    public boolean isPopupError() {
        return this.popupError;
    }

    @Override
    public void changedUpdate(DocumentEvent event) {
        validate();
    }

    @Override
    public void insertUpdate(DocumentEvent event) {
        validate();
    }

    @Override
    public void removeUpdate(DocumentEvent event) {
        validate();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Selecting a combo entry revalidates; timer events come from the Timer and hide the
        // popup.
        if (event.getSource() instanceof JComboBox) {
            validate();
        } else {
            hidePopup();
        }
    }

    @Override
    public void focusGained(FocusEvent event) {
        validate();
    }

    @Override
    public void focusLost(FocusEvent event) {
        hidePopup();
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent event) {
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
        // The popup is hidden while the combo list opens; validate also skips a component whose
        // list is showing.
        hidePopup();
    }

    /**
     * @param format the format to set
     */
    public void setFormat(Format format) {
        // Replaces the format chosen from the prompt type until setPromptType runs updateFormat
        // again.
        this.format = format;
    }
}
