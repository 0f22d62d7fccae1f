package com.inet.viewer;

import com.inet.annotations.InternalApi;
import com.inet.viewer.i18n.MessageBundle;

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
import java.util.Date;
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

/**
 * Simple validation of Input Data with a Popup
 * Currently Text-Input and Datetime-Formats are supported (and combination of this)
 *
 */
@InternalApi
public class RealtimeValidationPopup implements ActionListener, FocusListener, DocumentListener, PopupMenuListener {

    /**
     * Component holding the user input
     */
    private JComponent    textComponent;

    /**
     * used to set a formatter instance
     */
    private Format            format;

    /**
     * layout parameter type
     */
    private int                promptType;

    /**
     * true means error, false means an interpretation
     */
    private boolean            popupError;

    /**
     * control of popup visibility
     */
    private Timer            hideTimer;

    /**
     * popup displaying the message
     */
    private Popup            popup;

    private JLabel            messageLabel;

    private JPanel            popupPanel;

    /**
     * true means the popup is drawn on screen
     */
    private boolean            popupShown;

    /**
     * Location of current popup
     */
    private Point            popupLocation;

    private JComboBox        comboBox;

    /**
     * formatter parsing
     */
    private boolean            usFormatted;
    private boolean            checkClassType;
    private Class            checkedClass;
    private Constructor        checkConstructor;
    /**
     * Signature for the single String constructor that setCheckClassType's class is instantiated
     * with.
     */
    private Class[]            checkParamTypes      = new Class[]{String.class};

    private Color            originalBackground;

    public static final Color    POPUP_BGCOLOR_NORMAL  = new Color(255, 255, 225);
    /**
     * Popup error color; the field itself uses the equal LAYOUT_ERROR_BACKGROUND.
     */
    public static final Color    POPUP_BGCOLOR_ERROR   = new Color(1.0f, 0.7f, 0.7f);
    public static final Color    POPUP_BGCOLOR_INCOMPLETE = new Color(255, 227, 119);
    public static final Color    LAYOUT_ERROR_BACKGROUND = new Color(1.0f, 0.7f, 0.7f);

    /**
     * Creates the popup panel; a click on it hides the popup.
     *
     * @param promptType
     */
    private RealtimeValidationPopup(int promptType) {
        this.promptType = promptType;

        messageLabel = new JLabel();

        popupPanel = new JPanel();
        popupPanel.setOpaque(true);
        popupPanel.add(messageLabel);
        popupPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                hidePopup();
                e.consume();
            }
        });
        popupPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED, Color.GRAY, Color.BLACK));
        // After 5 s the timer calls actionPerformed with the Timer as source. That is not a
        // JComboBox, so the popup is hidden.
        hideTimer = new Timer(5000, this);
    }

    /**
     * @param textcomponent
     * @param isUSformatted
     *            OPTIONAL: DecimalFormat should always follow the US pattern (1,234.56)
     */
    public RealtimeValidationPopup(JTextComponent textcomponent, JComboBox surroundingBox, int promptType, boolean isUSformatted) {
        this(promptType); //init
        usFormatted = isUSformatted;
        initFormats();
        // Unsupported prompt types register no listeners and leave textComponent null, so
        // unregister returns at once.
        if (format == null) {
            return; // prompt type not supported
        }
        textcomponent.getDocument().addDocumentListener(this);

        if(surroundingBox != null){
            surroundingBox.addActionListener(this);
            surroundingBox.addPopupMenuListener(this);
            comboBox = surroundingBox;
        }

        textComponent = textcomponent;
        textComponent.addFocusListener(this);
        originalBackground = textComponent.getBackground();
    }

    private void initFormats(){
        format = null;
        // Only the remainder modulo 128 selects the format, so 137 is handled like 9. Any type
        // other than 6, 7, 9, 10 or 15 leaves format null.
        switch(promptType%128){
        case 6: case 7: format = (usFormatted) ? NumberFormat.getInstance(Locale.US) : PromptValue.NUMBERFORMAT; break;
        case 9: format = (usFormatted) ? DateFormat.getDateInstance(DateFormat.SHORT, Locale.US) : PromptValue.DATEFORMAT; break;
        case 10: format = (usFormatted) ? DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.US) : PromptValue.TIMEFORMAT; break;
        case 15: format = (usFormatted) ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.US) : PromptValue.DATETIMEFORMAT;break;
        }
    }

    private void validateInput() {
		// Password fields are never parsed or colored.
		if(textComponent instanceof JPasswordField){ // don't validate password because getText() is no longer supported / and the content might be invalid
			return;
		}

		Object value = getValue();
		String inputText = value.toString();

        // No popup for empty, disabled, hidden, or open-dropdown input. For number types a lone
        // "-" is also skipped, since it is the start of a negative number.
        if (!textComponent.isEnabled() || !textComponent.isShowing() || (value.toString().length() == 0) || (textComponent instanceof JComboBox && ((JComboBox)textComponent).isPopupVisible()) || ((promptType%128 == 6 || promptType%128 == 7) && inputText.equals("-"))){
        	if (!textComponent.isEnabled()) { // disabled text component has to be in disabled background color
        		textComponent.setBackground(UIManager.getDefaults().getColor("TextField.disabledBackground"));
        	} else {
        		textComponent.setBackground(POPUP_BGCOLOR_NORMAL);
        	}
        	hidePopup();
        	return;
        }

		try{
		    // A PromptValue with a description has toString() "value - description". Only the
		    // value part is parsed.
		    if(value instanceof PromptValue){
		        if(((PromptValue)value).isOnlyDescription()){
		            hidePopup();
		            return;
		        }
		        String desc = ((PromptValue)value).getDescription();
		        if(desc != null && desc.length() > 0){
		            inputText = ((PromptValue)value).getValueString();
		        }
		    }
			Object control = null;
			// Throws on unparsable text, which leads to the incomplete or error popup below.
			control = format.parseObject(inputText);
			String newInput = getFormatedText(control);
			// Second check: the text must also build an instance of checkedClass through its
			// String constructor. Object is replaced by String because Object has no such
			// constructor. A failure, for example Integer("1.5"), counts as invalid input.
			if(checkClassType && checkedClass != null){
				if(checkedClass == Object.class){
					checkedClass = String.class;
				}
				checkConstructor = checkedClass.getConstructor(checkParamTypes);
				control = checkConstructor.newInstance(inputText);
			}
            popupError = false;
            // Input that reformats to itself needs no popup. Otherwise the normalized text is
            // shown as the interpretation. For example, with the US number format "1000" is shown
            // as "1,000".
            if(newInput.equals(inputText)){
                hidePopup();
            } else { // interpretation
                Point location = textComponent.getLocationOnScreen();
                location.y = location.y+textComponent.getHeight();
                showPopup(newInput, POPUP_BGCOLOR_NORMAL, location);
            }
            textComponent.invalidate();
            textComponent.setBackground(POPUP_BGCOLOR_NORMAL);
		}catch(Exception ex){
		    // in case the input does not match the full prompt type,
		    // it could match a portion of the full format, which will say something about what was intended

		    if (matchesPartialPattern(format, inputText)) {
                // Text that fits a slice of the date pattern is treated as unfinished rather than
                // wrong.
                showIncompletePopup();
            } else {
                showErrorPopup();
            }
		}
    }

    /**
     * @param control as returned from format.parseObject()
     * @return formatted control for display
     */
    public String getFormatedText(Object control) {
        return format.format(control);
    }

    /**
     * Only date patterns are checked, so number input never counts as partial. A DateTimePattern
     * is reduced to its primary format first.
     */
    private boolean matchesPartialPattern(Format format, String value) {
        boolean foundMatch = false;
        if( format instanceof DateTimePattern) {
            format = ((DateTimePattern)format).getPrimaryFormat();
        }
        if (format instanceof SimpleDateFormat) {
            String pattern = ((SimpleDateFormat) format).toPattern();
            // Tries every substring of the pattern, shortest first. For "M/d/yy" the slice "M/d"
            // accepts "3/5". That is n(n+1)/2 parses for a pattern of length n.
            for (int len = 1; len <= pattern.length(); len++) {
                for (int start = 0; start <= pattern.length() - len; start++) {
                    String partialPattern = pattern.substring(start, start+len);
                    try {
                        SimpleDateFormat partialFormat = new SimpleDateFormat(partialPattern);
                        Date parsed = partialFormat.parse(value);
                        String reformatted = partialFormat.format(parsed);
                        // Comparing with zeros removed lets "03" match a reformatted "3", and the
                        // reverse.
                        String dropZeros = value.replaceAll("0", "");
                        String reformattedDropZeros = reformatted.replaceAll("0", "");
                        if (value.equals(reformatted) || dropZeros.equals(reformatted) || value.equals(reformattedDropZeros) || dropZeros.equals(reformattedDropZeros)) {
                            foundMatch = true;
                            break;
                        }
                    } catch (Exception e) {
                        /*ignore*/
                    }
                }
            }
        }
        return foundMatch;
    }

    /**
     * shows popup with error
     */
    public void showErrorPopup(){
        Point location = textComponent.getLocationOnScreen();
        location.y = location.y+textComponent.getHeight();
        popupError = true;
        String message = MessageBundle.getMsg("prompt.invalid_input");
        showPopup(message+getFormatHint(), POPUP_BGCOLOR_ERROR, location);
        textComponent.setBackground(LAYOUT_ERROR_BACKGROUND);
        textComponent.invalidate();
    }

    public void showIncompletePopup() {
        Point location = textComponent.getLocationOnScreen();
        location.y = location.y + textComponent.getHeight();
        popupError = true;
        String message = MessageBundle.getMsg("prompt.incomplete_input");
        showPopup(message + getFormatHint(), POPUP_BGCOLOR_INCOMPLETE, location);
        textComponent.setBackground(POPUP_BGCOLOR_INCOMPLETE);
        textComponent.invalidate();

    }

    private String getFormatHint() {
        Format f = null;
        // Switches on the full promptType, not modulo 128, so types of 128 or more get no format
        // or number hint.
        switch (promptType) {
            case 6:
            case 7:
                f = null;
                break;
            case 9:
                f = PromptValue.DATEFORMAT;
                break;
            case 10:
                f = PromptValue.TIMEFORMAT;
                break;
            case 15:
                f = PromptValue.DATETIMEFORMAT;
                break;
        }
        // A pattern hint is only shown when the chosen format is a SimpleDateFormat.
        if (f instanceof SimpleDateFormat) {
            return MessageBundle.getMsg("prompt.format_must_be", ((SimpleDateFormat) f).toPattern());
        }
        if (promptType == 6 || promptType == 7) {
            return MessageBundle.getMsg("prompt.expected_number");
        }
        return "";
    }

    /**
     * shows popup with given message
     * @param message
     */
    private void showPopup(String message, Color bgcol, Point location) {
        String popupString = buildMessage(message);
        messageLabel.setText(popupString);
        popupPanel.setBackground(bgcol);
        // While a popup is shown, the first location is kept, so the popup does not move on each
        // keystroke.
        if(!popupShown){
            popupLocation = location;
        } else { // use old popup location if already shown
            location = popupLocation;
        }
        // Each message gets a new Popup from the factory, so the previous one is hidden first.
        if(popup != null){
            hidePopup();
        }
        popup = PopupFactory.getSharedInstance().getPopup(textComponent, popupPanel, location.x, location.y);
        popup.show();
        popupShown = true;
        // The 5 s hide delay counts from the most recent message.
        if(hideTimer.isRunning()){
            hideTimer.restart();
        } else {
            hideTimer.start();
        }
    }


    /**
     * Converts the popup message
     * @param message
     * @return the text for the popup label
     */
    private String buildMessage(String message) {
        String result;
        // Error texts are wrapped in html so the JLabel renders any markup in the message.
        // Interpretations go into the localized "interpreted as" text instead.
        if (popupError) {
            result = "<html>" + message + "</html>";
        } else {
            result = MessageBundle.getMsg("prompt.interpreted_as", message);
        }
        return result;
    }


    /**
     * returns the inputText as Object
     * Currently this gives the inputText from TextComponent. If a ComboBox is attached
     * (only in ComboBox Editmode) the entered text has to match
     * @return the current input
     */
    private Object getValue() {
		if(textComponent instanceof JPasswordField){
			return new String(((JPasswordField)textComponent).getPassword());
		} else if (textComponent instanceof JTextComponent){
            // If the comboBox is editable && the current selection is not equal to the
            // current user input, we should validate the user input only!
            String text = ((JTextComponent)textComponent).getText();
            // Without a combo box, the raw field text is validated.
            if(comboBox == null){
                return text;
            }
            Object selectedValue = comboBox.getSelectedItem();
			// In an editable combo box, text typed over the selection is validated instead of the
			// selected item.
			if (textComponent != null && comboBox.isEditable() && selectedValue != null && !selectedValue.toString().equals(text)) {
			    return text;
			}
			// No selection becomes "", which validateInput treats as empty and leaves without a
			// popup.
			if(selectedValue == null){
			    selectedValue = "";
			}
			return selectedValue;
		} else if (textComponent instanceof JComboBox){
		    return ((JComboBox)textComponent).getSelectedItem();
		}
		return null;
	}

	/**
	 * hide or close PopupFrame
	 */
	public void hidePopup(){
	    if(popup != null){
            popup.hide();
        }

        popupShown = false;
        if(hideTimer.isRunning()){
            hideTimer.stop();
        }
    }

	/**
	 * Set Class by which input-Text will be parsed. Default is Object (Initialized with String)
	 * @param checkClassType
	 */
	public void setCheckClassType(boolean checkClassType, Class classtype){
		this.checkClassType = checkClassType;
		checkedClass = classtype;
	}

    /**
     * Re-selects the format for the new type and keeps the usFormatted choice.
     */
    public void setPromptType(int promptType) {
        this.promptType = promptType;
        initFormats();
    }

    /**
     * Unregister this popup from the TextComponent and the associated ComboBox
     * Call this only, if there is no more use for this instance
     */
    public void unregister() {
        if(textComponent == null){
            return;
        }
        // The document listener is only removed for a JTextField. The background saved at
        // construction is restored at the end.
        if(textComponent instanceof JTextField){
            ((JTextField)textComponent).getDocument().removeDocumentListener(this);
        } else if( textComponent instanceof JComboBox){
            ((JComboBox)textComponent).removeActionListener(this);
            ((JComboBox)textComponent).removePopupMenuListener(this);
        }
        textComponent.removeFocusListener(this);
        if(comboBox != null){
            comboBox.removeActionListener(this);
            comboBox.removePopupMenuListener(this);
        }
        textComponent.setBackground(originalBackground);
    }

    /**
     * @return true if currently an error popup is shown
     */
    public boolean isPopupError() {
        return popupError;
    }

    @Override
    public void changedUpdate(DocumentEvent de) {
        validateInput();
    }

    @Override
    public void insertUpdate(DocumentEvent de) {
        validateInput();
    }

    @Override
    public void removeUpdate(DocumentEvent de) {
       validateInput();
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // Combo box selections revalidate; any other source, including the hide timer, closes the
        // popup.
        if(ae.getSource() instanceof JComboBox){
            validateInput();
        }else{
            hidePopup();
        }
    }

    @Override
    public void focusGained(FocusEvent fe) {
        validateInput();
    }

    @Override
    public void focusLost(FocusEvent fe) {
        hidePopup();
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent pme) {
        // nothing here
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {
        // nothing here
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
        // The validation popup would otherwise overlap the opened dropdown list.
        hidePopup(); //hide popup when JComboBoxDropdown is shown
    }

    /**
     * Replaces the format picked by initFormats until the next setPromptType.
     */
    public void setFormat( Format format )
    {
        this.format = format;
    }
}
