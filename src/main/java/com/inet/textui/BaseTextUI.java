/*
 * Walks the user through Swing components on the console. The subclass supplies groups of
 * components through getNextGroup. run fetches each group and prints a title banner only when the
 * group holds a component the user can act on. It then passes each entry to a handler for that
 * component type, which prints a prompt, reads a line from standard input and writes the answer
 * back into the component. Progress bars are not prompted: the instance registers itself as their
 * change listener and draws a 60-column bar. askQuestion shares that drawn state and redraws the
 * bar after a question. The public question, error, notification and password methods give outside
 * callers the same console dialog.
 */
package com.inet.textui;

import com.inet.report.config.gui.widget.LicensePane;
import com.inet.textui.i18n.Msg;
import com.izforge.izpack.util.AbstractUIHandler;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * A text based UI handler that walks through groups of Swing components and lets the user edit them on the console.
 */
public abstract class BaseTextUI implements ChangeListener, AbstractUIHandler {

    /**
     * Each pass of the outer loop takes one group and walks its entries through the group's own
     * cursor. The walk ends when getNextGroup returns null. When the entries run out, the group
     * checks itself: a non-null message from isValid is printed and the group is reset before the
     * walk moves on to getNextGroup.
     */
    public void run() {
        Group group;
        while (true) {
            group = getNextGroup();
            // This check runs before the null test, so it has to accept null. It returns false for
            // null, so the final null never prints a banner.
            if (hasEditableComponent(group)) {
                printLabel("\n\n");
                printThickBorder();
                printLabel(group.getTitle());
                printThinBorder();
                printLabel("\n\n");
            }
            if (group == null) {
                break;
            }
            while (true) {
                Group.Entry entry = group.getNextComponent();
                if (entry == null) {
                    // no more entries in this group
                    String errMessage = group.isValid();
                    if (errMessage != null) {
                        System.out.println(errMessage);
                        // not valid, reset the group and start from the beginning
                        group.reset();

                    }
                    break;
                }
                // A console read failure is turned into an unchecked exception, which ends the
                // whole walk instead of skipping the entry.
                try {
                    handleComponent(entry);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }
        }
        // When the system property runningtextuitest is absent, the JVM exits with status 0 here.
        // When it is set, run returns after printing Finished, so a test harness keeps running.
        if (System.getProperty("runningtextuitest") == null) {
            // Exit with success
            System.out.println();
            System.exit(0);
        } else {
            System.out.println();
            System.out.println("Finished");
        }
    }

    /**
     * Looks ahead by consuming the group's cursor up to the first qualifying entry. The finally
     * block rewinds the cursor, so run's walk still starts at the first entry. Labels, text areas
     * and tables are not in the list, so a group made only of them gets no banner.
     */
    private boolean hasEditableComponent(Group group) {
        if (group == null) {
            return false;
        }
        try {
            while (true) {
                Group.Entry entry = group.getNextComponent();
                if (entry == null) {
                    return false;
                }
                JComponent comp = entry.getComponent();
                if (isEditable(comp)
                    && ((comp instanceof LicensePane) || (comp instanceof JPasswordField)
                        || (comp instanceof JTextField) || (comp instanceof AbstractButton)
                        || (comp instanceof JEditorPane) || (comp instanceof JComboBox) || (comp instanceof JProgressBar))) {
                    return true;
                }
            }
        } finally {
            group.reset();
        }
    }

    private void printThickBorder() {
        printLabel("============================================================\n");
    }

    private void printThinBorder() {
        printLabel("\n------------------------------------------------------------");
    }

    /**
     * The order of the checks matters. JEditorPane comes before the isEditable test, so its text
     * is printed even when it is disabled or read-only. JPasswordField comes before JTextField
     * because it is a subclass of JTextField. Any type not listed throws IllegalArgumentException
     * and ends run.
     */
    private void handleComponent(Group.Entry entry) throws IOException {
        JComponent comp = entry.getComponent();
        if (comp instanceof JEditorPane) {
            handleEditorPane((JEditorPane)comp);
        } else if (!isEditable(comp)) {
            // do nothing
        } else if (comp instanceof LicensePane) {
            handleLicensePane(entry.getLabel(), (LicensePane)comp);
        } else if (comp instanceof JPasswordField) {
            handlePasswordField(entry.getLabel(), (JPasswordField)comp);
        } else if (comp instanceof JTextField) {
            handleTextField(entry.getLabel(), (JTextField)comp);
        } else if (comp instanceof JTextArea) {
            handleJTextArea(entry.getLabel(), (JTextArea)comp);
        } else if (comp instanceof JLabel) {
            handleJLabel((JLabel)comp);
        } else if (comp instanceof AbstractButton) {
            // A button in a ButtonGroup becomes a numbered menu over the whole group. A
            // stand-alone JToggleButton becomes a yes/no question. Any other button, or a button
            // whose model is not a DefaultButtonModel, is passed over silently.
            ButtonModel model = ((AbstractButton)comp).getModel();
            if (model instanceof DefaultButtonModel) {
                ButtonGroup group = ((DefaultButtonModel)model).getGroup();
                if (group != null) {
                    handleButtonGroup(group);
                } else if (comp instanceof JToggleButton) {
                    String text = ((JToggleButton)comp).getText();
                    if (text == null || text.length() == 0) {
                        text = entry.getLabel();
                    }
                    handleToggleButton(text, (JToggleButton)comp);
                }
            }
        } else if (comp instanceof JComboBox) {
            handleJComboBox(entry.getLabel(), (JComboBox)comp);
        } else if (comp instanceof JTable) {
            handleJTable((JTable)comp);
        } else if (comp instanceof JProgressBar) {
            handleJProgessBar((JProgressBar)comp);
        } else {
            throw new IllegalArgumentException("Not supported component:" + comp.getClass());
        }
    }

    /**
     * The trailing colon is removed because the prompt appends its own " : ". The current content
     * is shown in parentheses. Empty input keeps the current value, and other input is trimmed
     * before it is stored.
     */
    private void handlePasswordField(String label, JPasswordField comp) throws IOException {
        if (label != null && label.trim().length() > 0) {
            if (label.trim().endsWith(":")) {
                label = label.trim();
                label = label.substring(0, label.length() - 1);
            }
            printLabel(label);
        }
        String value = new String(comp.getPassword());
        if (!isEmpty(value)) {
            printLabel(" (" + value + ")");
        }
        printLabel(" : ");
        value = readLine();
        if (!isEmpty(value)) {
            comp.setText(value.trim());
        }
    }

    /**
     * Recurses up the parent chain, so a component counts only if it and every ancestor are
     * enabled and visible. Any of them that is a text component must also be editable.
     */
    private static boolean isEditable(Component comp) {
        if (comp.getParent() != null && isEditable(comp.getParent()) == false) {
            return false;
        }
        if (comp instanceof JTextComponent) {
            if (((JTextComponent)comp).isEditable() == false) {
                return false;
            }
        }
        return comp.isEnabled() && comp.isVisible();
    }

    /**
     * A label that contains a newline is preceded by an extra line break. Unlike the password
     * field, the input is stored untrimmed. Empty input leaves the text unchanged.
     */
    private void handleTextField(String label, JTextField comp) throws IOException {
        if (label != null && label.trim().length() > 0) {
            if (label.trim().endsWith(":")) {
                label = label.trim();
                label = label.substring(0, label.length() - 1);
            }
            if (label.indexOf("\n") != -1) {
                printLabel("\n");
            }
            printLabel(label);
        }
        String value = comp.getText();
        if (!isEmpty(value)) {
            printLabel(" (" + value + ")");
            printLabel(" : ");
        } else {
            printLabel(": ");
        }
        value = readLine();
        if (!isEmpty(value)) {
            comp.setText(value);
        }
    }

    /**
     * Only the first license key is shown, cut to its first 30 characters. Non-empty input is
     * passed to addNewLicense with the flag true.
     */
    private void handleLicensePane(String label, LicensePane comp) throws IOException {
        if (label != null && label.trim().length() > 0) {
            printLabel(label);
        }
        String value = null;
        String[] licenseKeyArray = comp.getLicenseKeyArray();
        if (licenseKeyArray.length > 0) {
            value = licenseKeyArray[0];
        }
        if (!isEmpty(value)) {
            printLabel(" (" + value.substring(0, 30) + ")");
        }
        printLabel(" : ");
        value = readLine();
        if (!isEmpty(value)) {
            comp.addNewLicense(value, true);
        }
    }

    private void handleJLabel(JLabel comp) throws IOException {
        printLabel(comp.getText() + "\n\n");
    }

    /**
     * Only enabled buttons are listed, numbered from 1 in group order. defaultIdx is the 1-based
     * position of the selected button, or 0 when none is selected. For example, with A disabled,
     * B, and C selected, the list is [B, C], the menu shows "1 - B" and "2 - C", and the default
     * is 2. Empty input with no default gives index -1, which raises IndexOutOfBoundsException and
     * repeats the menu.
     */
    private void handleButtonGroup(ButtonGroup group) throws IOException {
        for (;;) {
            Enumeration<AbstractButton> buttons = group.getElements();
            ArrayList<AbstractButton> list = new ArrayList<AbstractButton>();
            int defaultIdx = 0;
            while (buttons.hasMoreElements()) {
                AbstractButton button = buttons.nextElement();
                if (button.isEnabled()) {
                    list.add(button);
                    String text = button.getText();
                    printLabel(list.size() + " - " + text + '\n');
                    if (button.isSelected()) {
                        defaultIdx = list.size();
                    }
                }
            }
            // A group with no enabled buttons returns without asking anything.
            if (list.size() <= 0) {
                return;
            }
            printLabel(Msg.getMsg("PleaseChoose") + " ");
            if (defaultIdx > 0) {
                printLabel("(" + defaultIdx + ")");
            }
            printLabel(": ");
            String value = readLine();
            try {
                int idx = isEmpty(value) ? defaultIdx : Integer.parseInt(value);
                idx--; //be aware of zero based index
                AbstractButton button = list.get(idx);
                ButtonModel model = button.getModel();
                // Arming, then pressing and releasing, goes through the model as a mouse click
                // would, so the model's action listeners fire. Setting selected only would not
                // fire them.
                if (model.isArmed() == false) {
                    model.setArmed(true);
                }
                model.setPressed(true);
                model.setPressed(false);
                button.setSelected(true);
                return;
            } catch (NumberFormatException ex) {
                printLabel(Msg.getMsg("EnterNumber", new Integer(list.size())) + "\n");
            } catch (IndexOutOfBoundsException aie) {
                printInvalid();
            }
        }
    }

    private void printInvalid() {
        printLabel(Msg.getMsg("InvalidAnswer") + "\n");
    }

    /**
     * Buttons whose name starts with LicenseAgree ask again on empty input until y or n is given.
     * Any other button shows its current state as the capital letter, and empty input keeps that
     * state. Any answer other than y or n, in either case, prints the invalid message and asks
     * again.
     */
    private void handleToggleButton(String label, JToggleButton button) throws IOException {
        boolean bool;
        String value = "";
        for (;;) {
            if (label != null && label.trim().length() > 0) {
                if (label.trim().endsWith(":")) {
                    label = label.trim();
                    label = label.substring(0, label.length() - 1);
                }
                printLabel(label);
            }
            if (button.getName() != null && button.getName().startsWith("LicenseAgree")) {
                printLabel(" (y/n): ");
                value = readLine();
                if (isEmpty(value)) {
                    continue; //redo
                }
            } else {
                if (button.isSelected()) {
                    printLabel(" (Y/n): ");
                } else {
                    printLabel(" (y/N): ");
                }
                value = readLine();
                if (isEmpty(value)) {
                    return;
                }
            }
            value = value.toLowerCase();
            if (value.equalsIgnoreCase("y")) {
                bool = true;
                break;
            } else if (value.equalsIgnoreCase("n")) {
                bool = false;
                break;
            } else {
                printInvalid();
            }
        }
        if (bool == false) {
            // declining the license agreement aborts the program
            if (button.getName() != null && button.getName().startsWith("LicenseAgree")) {
                System.exit(0);
            }
        }
        ButtonModel model = button.getModel();
        // The toggle model flips the selection when an armed button is released. Starting from the
        // opposite value, the simulated click lands on bool and fires the listeners. The last
        // setSelected pins the result.
        button.setSelected(!bool);
        if (!model.isArmed()) {
            model.setArmed(true);
        }
        model.setPressed(true);
        model.setPressed(false);
        button.setSelected(bool);
    }

    /**
     * Reads the document text up to five times, sleeping 200 ms after each read, and stops early
     * once the text is non-empty. If the text stays empty, nothing is printed.
     */
    private void handleEditorPane(JEditorPane editor) throws IOException {
        try {
            String plainText = "";
            int tries = 0;
            do {
                plainText = editor.getText(0, editor.getDocument().getLength());
                tries++;
                try {
                    // Wait for plain text.
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    // ignored
                }
            } while (plainText.length() == 0 && tries < 5);
            int line = 1;
            while (true) {
                if (plainText.length() > 0) {
                    plainText = printTextLines(plainText);
                    continue;
                }
                if (plainText.length() == 0) {
                    //end of loop
                    return;
                }
                line++;
                if (line % 20 == 0) {
                    int maxline = line + 20;
                    char firstChar = plainText.charAt(0);
                    while (line % maxline != 0 && firstChar != '\n' && firstChar != '0'
                        && firstChar != '1' && firstChar != '2' && firstChar != '3' && firstChar != '4'
                        && firstChar != '5' && firstChar != '6' && firstChar != '7' && firstChar != '8'
                        && firstChar != '9') {
                        plainText = printTextLines(plainText);
                        if (plainText.length() == 0) {
                            return;
                        }
                        firstChar = plainText.charAt(0);
                        line++;
                    }
                    printLabel("\n" + Msg.getMsg("EnterToContinue") + "  : ");
                    readLine();
                    printLabel("\n\r");
                }
            }
        } catch (BadLocationException ex) {
            // A bad document offset is printed as text instead of being thrown to the caller.
            printLabel(ex.toString() + '\n');
        }
    }

    /**
     * Wraps text to lines of at most 80 characters and prints it. Every path returns the empty
     * string, so a caller's loop over the result runs once. A newline before the cut point ends
     * the line there. Otherwise the line breaks at the last space at or before the cut. With no
     * space after the start, it is cut hard at 80. Example: 100 characters, no newline, a space at
     * 75: the first line is characters 0 to 74. The start moves to 76, the cut goes to 156, past
     * the end, and the rest is printed.
     */
    private String printTextLines(String plainText) {
        int startIndex;
        int cutIndex;
        int maxLength = 80;
        startIndex = 0;
        cutIndex = startIndex + maxLength;
        // if plainText smaller then max. substring
        if (plainText.length() < maxLength) {
            printLabel(plainText);
            printLabel("\n");
            return "";
        }
        for (;;) {
            // if lineBreak remaining
            if (cutIndex > plainText.length()) {
                printLabel(plainText.substring(startIndex).trim());
                printLabel("\n");
                return "";
            }
            if (plainText.indexOf('\n', startIndex) != -1 && plainText.indexOf('\n', startIndex) < cutIndex) {
                printLabel(plainText.substring(startIndex, plainText.indexOf('\n', startIndex)).trim());
                printLabel("\n");
                startIndex = plainText.indexOf('\n', startIndex) + "\n".length();
                cutIndex = startIndex + maxLength;
            } else {
                // cut at the last space; a line without any space is cut hard at the maximum length
                int spaceIndex = plainText.lastIndexOf(" ", cutIndex);
                boolean atSpace = spaceIndex > startIndex;
                if (atSpace) {
                    cutIndex = spaceIndex;
                }
                printLabel(plainText.substring(startIndex, cutIndex).trim());
                printLabel("\n");
                startIndex = cutIndex + (atSpace ? " ".length() : 0);
                cutIndex = startIndex + maxLength;
            }
        }
    }

    /**
     * Items are numbered from 1, and the default is the selected index plus 1. Empty input keeps
     * the selection when one exists. A number in range selects that item. For an editable box, any
     * other input becomes the item: with three items, "7" maps to index 6, out of range, so "7"
     * itself is set. A non-editable box prints the invalid message and lists the items again.
     */
    private void handleJComboBox(String label, JComboBox box) throws IOException {
        printLabel("\n");
        if (label != null && label.trim().length() > 0) {
            if (!label.endsWith(":")) {
                label = label + " :";
            }
            printLabel(label + "\n");
        }
        for (;;) {
            int defaultIdx = box.getSelectedIndex();
            for (int i = 0; i < box.getItemCount(); i++) {
                Object obj = box.getItemAt(i);
                printLabel((i + 1) + " - " + obj + '\n');
            }
            printLabel(Msg.getMsg("PleaseChoose"));
            if (defaultIdx >= 0) {
                printLabel("(" + (defaultIdx + 1) + ")");
            }
            if (box.isEditable()) {
                printLabel(" " + Msg.getMsg("AnotherValue") + ": ");
            } else {
                printLabel(": ");
            }
            String value = readLine();
            // Empty input with no selection falls through. parseInt then throws, so an editable
            // box sets the empty string as its item.
            if (value.length() == 0 && defaultIdx >= 0) {
                box.setSelectedIndex(defaultIdx);
                return;
            }
            try {
                int idx = Integer.parseInt(value) - 1;
                if (idx >= box.getItemCount() || idx < 0) {
                    if (box.isEditable()) {
                        box.setSelectedItem(value);
                        return;
                    }
                } else {
                    box.setSelectedIndex(idx);
                    return;
                }
            } catch (Exception ex) {
                if (box.isEditable()) {
                    box.setSelectedItem(value);
                    return;
                }
            }
            printInvalid();
        }
    }

    /**
     * Display only: the text is printed in hard 80-character chunks, and the remainder is trimmed
     * before each chunk is cut. Text of 80 characters or fewer is printed without trimming.
     */
    private void handleJTextArea(String label, JTextArea area) throws IOException {
        if (label != null && label.trim().length() > 0) {
            if (!label.endsWith(":")) {
                label = label + " :";
            }
            printLabel(label + "\n");
        }
        String text = area.getText();
        while (text.length() > 80) {
            text = text.trim();
            if (text.length() <= 80) {
                break;
            }
            printLabel(text.substring(0, 80));
            printLabel("\n");
            text = text.substring(80);
        }
        printLabel(text);
        printLabel("\n");
    }

    /**
     * Column 0 holds an Integer marker. -1 and -2 print a dash and no row number, 0 prints the row
     * number with "O", and any other value prints the row number with "X". Column 1 is the row
     * text, in brackets for the selected row. Each row ends with a blank line.
     */
    private void handleJTable(JTable table) throws IOException {
        TableModel model = table.getModel();
        for (int i = 0; i < model.getRowCount(); i++) {
            Object value = model.getValueAt(i, 0);
            if (value instanceof Integer) {
                switch (((Integer)value).intValue()) {
                    case -2:
                    case -1:
                        printLabel("-   ");
                        printLabel("   ");
                        break;
                    case 0:
                        printLabel(i + "   ");
                        printLabel("O  ");
                        break;
                    default:
                        printLabel(i + "   ");
                        printLabel("X  ");
                        break;
                }
            }
            value = model.getValueAt(i, 1);
            if (value instanceof String) {
                String tablecomponent = (String)value;
                if (table.getSelectedRow() == i) {
                    tablecomponent = "[" + tablecomponent + "]";
                }
                printLabel(tablecomponent + "\n");
            }
            printLabel("\n");
        }
    }

    /**
     * Bar this handler last registered on. Repeated entries for the same bar add the listener only
     * once.
     */
    private JProgressBar currentProgressBar = null;

    /**
     * Title last printed above the bar. The title and the ruler are printed again only when
     * getString returns a different text, ignoring case.
     */
    private String currentProgressbarLabel = "";

    private void handleJProgessBar(JProgressBar progressbar) throws IOException {
        if (!progressbar.equals(currentProgressBar)) {
            currentProgressBar = progressbar;
            progressbar.addChangeListener(this);
        }
    }

    /**
     * Count of '#' marks already drawn, from 0 to 60. askQuestion uses it to redraw the bar.
     */
    private int currentProgressBarValue = 0;

    /**
     * Scales the bar's value to 60 columns and prints only the new columns. For example, value 50
     * of maximum 200 gives 0.25 × 60 = 15, so with 12 already drawn, 3 marks are printed. When the
     * value drops, nothing is printed but the counter is lowered, so later growth is counted from
     * there.
     */
    public void stateChanged(ChangeEvent e) {
        if (e.getSource() instanceof JProgressBar) {
            JProgressBar progressbar = (JProgressBar)e.getSource();
            int newNumber;
            int current = progressbar.getValue();
            int max = progressbar.getMaximum();
            if (max == 0) { // avoid division by zero
                max = 100;
            }
            newNumber = (int)(((float)current / (float)max) * 60);
            int howManyStepsToPrint = newNumber - currentProgressBarValue;
            if (howManyStepsToPrint > 0) {
                if (!currentProgressbarLabel.equalsIgnoreCase(progressbar.getString())) {
                    currentProgressbarLabel = progressbar.getString();
                    printLabel("\n" + currentProgressbarLabel + "\n");
                    printRuler();
                }
                printProgress(howManyStepsToPrint);
            }
            currentProgressBarValue = newNumber;
            // Reaching the maximum ends the bar's line, so following output starts on a fresh
            // line.
            if (current == max) {
                printLabel("\n");
            }
        }
    }

    /**
     * Both lines are 60 columns wide, matching the scale used in stateChanged.
     */
    private void printRuler() {
        printLabel("\n0%                           50%                          100%");
        printLabel("\n|-----------------------------|----------------------------|\n");
    }

    private void printProgress(int howManyStepsToPrint) {
        char[] steps = new char[howManyStepsToPrint];
        Arrays.fill(steps, '#');
        printLabel(new String(steps));
    }

    /**
     * Prints the Infos, Questions in the console just like system.out.println, without the line break.
     *
     * @param label the <code>String</code> to print to the console
     */
    private void printLabel(String label) {
        /* This is a implementation for console output */
        System.out.print(label);
    }

    /**
     * Reads a string from the console
     **@return returns a string from console
     */
    private String readLine() throws IOException {
        // Makes a single read of up to 8192 bytes, decoded with the platform charset. It drops one
        // trailing byte 13, or a trailing byte 10 together with a byte 13 just before it. End of
        // stream gives the empty string.
        byte[] buffer = new byte[8192];
        int count = System.in.read(buffer);
        if (count > 0) {
            if (buffer[count - 1] == 13) {
                count--;
            } else if (buffer[count - 1] == 10 && --count > 0 && buffer[count - 1] == 13) {
                count--;
            }
            return new String(buffer, 0, count);
        }
        return "";
    }

    /**
     * Prevents an NULL Pointer Exception <p>
     *
     *@param value the value to test whether or not it is empty (also null value)
     *@return returns true if String value is null or has lenth 0, otherwise false
     */
    private boolean isEmpty(String value) {
        return (value == null || value.length() == 0);
    }

    /** Question methodes ******************************************************************** */
    /**
     * Ask a question to the console user.
     *
     * @param title    ignored in text ui.
     * @param question the question to be asked.
     * @param choices  the possible choices
     */
    public int askQuestion(String title, String question, int choices) {
        // With a default of -1 no default is shown, so empty input is rejected and the question is
        // asked again.
        return askQuestion(title, question, choices, -1);
    }

    /**
     * Answer 1 returns 47 and answer 2 returns 49. Answer 3 returns 45, but only when choices is
     * 38; that is also the only case in which the third line is printed. The shown default maps 45
     * to 3, 49 to 2 and any other value to 1. Empty input returns defaultChoice as it is. Example:
     * emitWarning passes 37 and 47, so "(1)" is shown and empty input returns 47.
     */
    public int askQuestion(String title, String question, int choices, int defaultChoice) {
        try {
            while (true) {
                printLabel("\n");
                while (question.length() > 0) {
                    question = printTextLines(question);
                }
                printTextLines("1 - " + Msg.getMsg("Yes"));
                printTextLines("2 - " + Msg.getMsg("No"));
                if (choices == 38) {
                    printTextLines("3 - " + Msg.getMsg("Cancel"));
                }
                printLabel(Msg.getMsg("PleaseChoose"));
                if (defaultChoice >= 0) {
                    int choiceNumber = 0;
                    switch (defaultChoice) {
                        case 45:
                            choiceNumber = 3;
                            break;
                        case 49:
                            choiceNumber = 2;
                            break;
                        default:
                            choiceNumber = 1;
                    }
                    printLabel("(" + choiceNumber + "): ");
                } else {
                    printLabel(": ");
                }
                try {
                    String answer = readLine();
                    if (answer.length() == 0 && defaultChoice >= 0) {
                        return defaultChoice;
                    }
                    // A non-numeric answer, or an empty answer with no default, throws
                    // NumberFormatException here. It is reported and the question is asked again.
                    int answerNumber = Integer.valueOf(answer).intValue();
                    switch (answerNumber) {
                        case 1:
                            return 47;
                        case 2:
                            return 49;
                        case 3:
                            if (choices == 38) {
                                return 45;
                            }
                    }
                    emitError(null, Msg.getMsg("EnterValidNumber")); // to redo
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                } catch (NumberFormatException e) {
                    emitError(null, Msg.getMsg("EnterValidNumber")); //to redo
                }
            }
        } finally {
            // Runs on every exit, including the IOException return. It redraws the ruler and the
            // marks drawn so far, so the progress bar continues below the question text.
            if (currentProgressBarValue > 0) {
                printRuler();
                printProgress(currentProgressBarValue);
            }
        }
    }

    /**
     * Emits a error message to the console.
     *
     * @param title   ignored in text ui.
     * @param message the message to be displayed.
     */
    public void emitError(String title, String message) {
        printLabel("\n>>> " + Msg.getMsg("Error") + ": " + message);
    }

    /**
     * Emits a error message to the console and blocks the next button
     *
     * @param title   ignored in text ui.
     * @param message the message to be displayed.
     */
    public void emitErrorAndBlockNext(String title, String message) {
        // Prints the same line as emitError. The title is not used.
        printLabel("\n>>> " + Msg.getMsg("Error") + ": " + message);
    }

    /**
     * Emits a notification message to the console.
     *
     * @param title   Title of the non used console.
     * @param message Message to show on the console.
     */
    public void emitNotification(String title, String message) {
        // The message is wrapped to 80 columns with no prompt after it.
        printTextLines(message);
    }

    public void emitNotification(String message) {
        emitNotification(null, message);
    }

    /**
     * Emits a warning message to the console.
     *
     * @param title   ignored in console.
     * @param message Message to show on the console.
     * @return true if the user wants to continue
     */
    public boolean emitWarning(String title, String message) {
        emitNotification(title, message);
        // Returns true for answer 1 or for empty input, because the default is 47. Answer 2
        // returns false.
        return askQuestion(null, Msg.getMsg("WantToContinue"), 37, 47) == 47;
    }

    /**
     * Asks the console user for a new password.
     *
     * @return The new password with at least 8 characters.
     * @throws IOException Thrown for any problem reading from or writing to the console.
     */
    public String askForPassword(String explanation) throws IOException {
        // The explanation is printed once, then the prompt repeats until the input is at least 8
        // characters long. Only the line ending is removed, so spaces count toward the length and
        // are kept in the password.
        printLabel(explanation);
        String pw1 = null;
        final String prompt = "\n" + Msg.getMsg("Password") + ": ";
        while (true) {
            printLabel(prompt);
            pw1 = readLine();
            if (pw1.length() >= 8) {
                return pw1;
            } else {
                printLabel("\n" + Msg.getMsg("8CharPassword") + "\n");
            }
        }
    }

    /**
     * Each call returns the next group in order. Returning null ends run.
     */
    public abstract Group getNextGroup();

    /**
     * An anonymous subclass with no groups: run prints no prompts and goes straight to the exit,
     * or to "Finished" when runningtextuitest is set.
     */
    public static void main(String[] args) {
        new BaseTextUI() {
            @Override
            public Group getNextGroup() {
                return null;
            }
        }.run();
    }
}
