/*
 * Shows a Swing panel where the user picks a date range by quarter, month, calendar week, a
 * predefined entry, or typed from and to values, each mode having its own radio button in one
 * ButtonGroup. One RangeListener handles the combo, radio, document and focus events: computeRange
 * turns the selected mode into fromDate and toDate, and updateFieldTexts writes them back to the
 * text fields and the summary label. While the code changes components itself, it sets the
 * listener's updating flag so the events this raises do not recompute or click radios again. For
 * date prompts the range is held half-open, so toDate is the day after the last selected day;
 * validate stores the result into promptData.setValues with that day taken back. A forwarding
 * glass pane replaces the dialog's own, so clicks on labels or disabled controls select the radio
 * of their row.
 */
package com.inet.viewer;

import static com.inet.viewer.i18n.Msg.getMsg;

import com.inet.viewer.widgets.DateField;
import com.inet.viewer.widgets.LabelPanel;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DateRangePrompt extends JPanel implements PromptComponent, PromptHost {

  /**
   * Combo items for the four quarters; computeRange uses the selected index (0 to 3), not the
   * item, and multiplies it by 3 to get the first month.
   */
  private static final Integer[] quarterNumbers = {new Integer(1), new Integer(2), new Integer(3), new Integer(4)};

  /**
   * Localized once when the class loads; a combo index equals the Calendar.MONTH value, so index 0
   * is January.
   */
  private static final String monthNames[] = {getMsg("January"), getMsg("February"), getMsg("March"), getMsg("April"), getMsg("May"), getMsg("June"), getMsg("July"),
      getMsg("August"), getMsg("September"), getMsg("October"), getMsg("November"), getMsg("December")};

  /**
   * Count of entries placed before the generic ranges in the predefined combo (default values plus
   * the set value); setValue adds it to its fixed indices, so with three such entries "last month"
   * (index 4) becomes index 7.
   */
  private int predefinedOffset = 0;

  /**
   * Supplies the type, default values, set value and limits; validate writes the accepted range
   * back into it.
   */
  private PromptData promptData;

  // in the glasspane, we are the only component so we simple forward the events
  // to this component
  private final class ForwardingGlassPane extends JPanel implements MouseListener {

    /**
     * No layout and transparent, so the glass pane paints nothing; it listens to its own mouse
     * events to forward them.
     */
    @SuppressWarnings("synthetic-access")
    public ForwardingGlassPane() {
      super(null);
      setOpaque(false);
      addMouseListener(this);
    }

    /**
     * we are too big therefore we have to check if the point is inside all the
     * components that can receive mouse events, and then return false if it is
     * not inside any of these.
     */
    public boolean contains(int x, int y) {
      // The point arrives in glass pane coordinates and is converted to this panel's coordinates;
      // anything outside the panel's bounds is never claimed by the glass pane.
      Point p = SwingUtilities.convertPoint(glassPane, x, y, DateRangePrompt.this);
      if (p.x <= DateRangePrompt.this.getWidth() && p.y <= DateRangePrompt.this.getHeight() && p.y >= 0 && p.x >= 0) {
        // Finds the innermost component under the point so that a click on a field inside a combo
        // or panel is recognized.
        Component comp = SwingUtilities.getDeepestComponentAt(DateRangePrompt.this, p.x, p.y);
        if ((comp instanceof JTextField) || (comp instanceof JRadioButton) || (comp instanceof JComboBox) || (comp instanceof JButton)) {
          if (comp.isEnabled()) {
            return false;
          }
        }
        // An open combo popup may lie over other rows, so while any popup shows, every click is
        // left to the components below.
        if (weekCombo.isPopupVisible() || monthCombo.isPopupVisible() || predefinedCombo.isPopupVisible() || quarterCombo.isPopupVisible()
            || yearCombo.isPopupVisible()) {
          return false;
        }
        // Inside the panel but not over an enabled control, the glass pane claims the point if it
        // lies within its own bounds, so labels and disabled controls hand their clicks to
        // forwardEvent.
        return super.contains(x, y);
      }
      return false;
    }

    // takes a mouseevent generated in the glasspane and dispatches it to a radio button
    // of the DateRangePrompt
    @SuppressWarnings("synthetic-access")
    private Component forwardEvent(MouseEvent event) {
      int x = event.getX();
      int y = event.getY();
      // Row bottoms are read in panel coordinates, so the click point is converted the same way
      // before comparing.
      Point p = SwingUtilities.convertPoint(glassPane, x, y, DateRangePrompt.this);

      // the bottom edges of the rows decide which radio button gets the event
      int quarterBottom = quarterCombo.getY() + quarterCombo.getHeight();
      int monthBottom = monthCombo.getY() + monthCombo.getHeight();
      int weekBottom = weekCombo.getY() + weekCombo.getHeight();
      int predefBottom = predefinedCombo.getY() + predefinedCombo.getHeight();
      int fromToBottom = fromToPanel.getY() + fromToPanel.getHeight();
      Component dispatchedTo = null;
      // Rows are tested top to bottom and the first whose bottom plus margin lies below the click
      // wins; with quarterBottom 30 and monthBottom 60, a click at y 40 fails 40 < 35 and passes
      // 40 < 65, so the month radio gets it. Clicks below the from-to row plus 10 reach no radio
      // and null is returned.
      if (p.y < quarterBottom + 5) {
        // The copy targets the radio at (0,0) but keeps the event id, time, modifiers and click
        // count, so a press or release acts as if made on the radio itself.
        quarterRadio.dispatchEvent(new MouseEvent(quarterRadio, event.getID(), event.getWhen(), event.getModifiers(), 0, 0, event
            .getClickCount(), event.isPopupTrigger()));
        DateRangePrompt.this.repaint();
        dispatchedTo = quarterRadio;
      } else if (p.y < monthBottom + 5) {
        monthRadio.dispatchEvent(new MouseEvent(monthRadio, event.getID(), event.getWhen(), event.getModifiers(), 0, 0, event.getClickCount(),
            event.isPopupTrigger()));
        DateRangePrompt.this.repaint();
        dispatchedTo = monthRadio;
      } else if (p.y < weekBottom + 5 + 5) {
        calWeekRadio.dispatchEvent(new MouseEvent(calWeekRadio, event.getID(), event.getWhen(), event.getModifiers(), 0, 0, event.getClickCount(),
            event.isPopupTrigger()));
        DateRangePrompt.this.repaint();
        dispatchedTo = calWeekRadio;
      } else if (p.y < predefBottom + 5 + 5) {
        predefinedRadio.dispatchEvent(new MouseEvent(predefinedRadio, event.getID(), event.getWhen(), event.getModifiers(), 0, 0, event
            .getClickCount(), event.isPopupTrigger()));
        DateRangePrompt.this.repaint();
        dispatchedTo = predefinedRadio;
      } else if (p.y < fromToBottom + 5 + 5) {
        fromToRadio.dispatchEvent(new MouseEvent(fromToRadio, event.getID(), event.getWhen(), event.getModifiers(), 0, 0, event.getClickCount(),
            event.isPopupTrigger()));
        DateRangePrompt.this.repaint();
        dispatchedTo = fromToRadio;
      }
      return dispatchedTo;
    }

    /**
     * Radio that got the last press; the matching release goes to it even if the mouse moved to
     * another row, then it is cleared.
     */
    private Component pressedComponent;

    // all we do here is just dispatch the events to the matching radio button
    public void mouseClicked(MouseEvent event) {
      forwardEvent(event);
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * Remembers which radio took the press so the release can complete the same button's click.
     */
    public void mousePressed(MouseEvent event) {
      pressedComponent = forwardEvent(event);
    }

    /**
     * The release first goes to the radio that got the press, then forwardEvent sends it again to
     * whichever row lies under the release point.
     */
    public void mouseReleased(MouseEvent event) {
      if (pressedComponent != null) {
        int x = event.getX();
        int y = event.getY();
        SwingUtilities.convertPoint(glassPane, x, y, DateRangePrompt.this);
        pressedComponent.dispatchEvent(new MouseEvent(pressedComponent, event.getID(), event.getWhen(), event.getModifiers(), 0, 0, event.getClickCount(),
            event.isPopupTrigger()));
        pressedComponent = null;
      }
      forwardEvent(event);
    }
  }

  /**
   * Maps each combo box, and the Document of each date field, to the radio of its row; a change
   * there selects that radio. moveYearPanel remaps the year combo to the radio whose row holds the
   * year panel.
   */
  private HashMap componentToRadio = new HashMap();

  /**
   * Prompt type with values of 128 and above folded down, so 137 becomes 9; the code treats 9 as
   * date only and 15 as date and time, and other values get the date-time formats but neither day
   * nor millisecond shifts.
   */
  private int type;

  private JComboBox quarterCombo = new JComboBox();

  private JComboBox monthCombo = new JComboBox();

  private JComboBox weekCombo = new JComboBox();

  private JComboBox yearCombo = new JComboBox();

  private JComboBox predefinedCombo = new JComboBox();

  private JRadioButton quarterRadio = new JRadioButton();

  private JRadioButton monthRadio = new JRadioButton();

  private JRadioButton calWeekRadio = new JRadioButton();

  private JRadioButton predefinedRadio = new JRadioButton();

  private JRadioButton fromToRadio = new JRadioButton();

  private JLabel fromLabel = new JLabel();

  private JLabel toLabel = new JLabel();

  private DateField fromField;

  private JLabel dashLabel = new JLabel();

  private DateField toField;

  private JLabel yearLabel = new JLabel();

  private JLabel rangeLabel = new JLabel();

  private JPanel yearPanel = new JPanel();

  private JPanel fromToPanel = new JPanel();

  /**
   * Shared scratch calendar for date arithmetic; most methods that move it save its time first and
   * restore it afterwards. initComponents reads the current year from it.
   */
  private Calendar calendar = Calendar.getInstance();

  /**
   * parseFormat writes and reads the text fields; displayFormat writes the summary label and may
   * be replaced by finalFormat in adjustFormat.
   */
  private Format parseFormat, displayFormat;

  /**
   * Format that includes seconds; adjustFormat switches the label to it once any date carries
   * seconds.
   */
  private final Format finalFormat;

  // the dates we used to come up with the last computed date range
  // stored for backup so we can reset the values passed from the fields
  private Date fromDate, toDate;
  /**
   * Source of new calendars for "now" and for copies; the package-private constructor accepts
   * another factory, which changes what selectWeek, setValue, adjustFormat and validateRange see
   * as the current time.
   */
  static class CalendarFactory {
    Calendar createCalendar() {
      return Calendar.getInstance();
    }
  }
  /**
   * One instance serves every combo, radio, text field document and focus listener of the panel.
   */
  private class RangeListener implements ActionListener, FocusListener, ItemListener, DocumentListener {
    /**
     * Set while the panel changes its own components; item, document and action handlers do
     * nothing while it is set. selectWeek, applyFromDates, updateFieldTexts and refreshMonthModel
     * also set it.
     */
    private boolean updating = false;

    /**
     * Recomputes the range for the mode selected before this event, refreshes the fields, then
     * selects the changed combo's radio. The action event raised by that doClick arrives while
     * updating is set, so actionPerformed returns at once.
     */
    public void itemStateChanged(ItemEvent e) {
      if (!updating) {
        updating = true;
        computeRange();
        updateFieldTexts();
        forwardSelection(e);
        updating = false;
      }
    }

    private void forwardSelection(AWTEvent e) {
      // Radios are not keys of the map, so for them no button is found and nothing is clicked.
      Component src = (Component) e.getSource();
      JRadioButton button = (JRadioButton) componentToRadio.get(src);
      if (button != null && !button.isSelected()) {
        button.doClick();
      }
      // The year combo asks for focus again after its row's radio has been clicked.
      if (src == yearCombo) {
        yearCombo.requestFocusInWindow();
      }
    }

    /**
     * Fired by the five radios; picking quarter, month or week moves the year panel into that row
     * before the range is recomputed and the fields refreshed.
     */
    public void actionPerformed(ActionEvent event) {
      if (updating) {
        return;
      }
      forwardSelection(event);
      Object source = event.getSource();
      if (source == calWeekRadio || source == fromToRadio || source == monthRadio || source == predefinedRadio || source == quarterRadio) {
        if (source == calWeekRadio || source == monthRadio || source == quarterRadio) {
          moveYearPanel();
        }
        computeRange();
      }
      if (fromDate != null) {
        adjustFormat(fromDate);
      }
      if (toDate != null) {
        adjustFormat(toDate);
      }
      updateFieldTexts();
    }

    // these are only fired for the text fields
    public void focusLost(FocusEvent e) {
      computeRange();
      updateFieldTexts();
    }

    public void focusGained(FocusEvent e) {
    }

    /**
     * Typing in a date field selects the from-to radio, but its action event comes while updating
     * is set, so the range is only recomputed on focus loss or in validate. updateFieldTexts sets
     * updating too, so its own setText calls do not select the from-to radio.
     */
    public void changedUpdate(DocumentEvent e) {
      if (!updating) {
        updating = true;
        JRadioButton button = (JRadioButton) componentToRadio.get(e.getDocument());
        if (button != null && !button.isSelected()) {
          button.doClick();
        }
        updating = false;
      }
    }

    public void insertUpdate(DocumentEvent e) {
      if (!updating) {
        updating = true;
        JRadioButton button = (JRadioButton) componentToRadio.get(e.getDocument());
        if (button != null && !button.isSelected()) {
          button.doClick();
        }
        updating = false;
      }

    }

    public void removeUpdate(DocumentEvent e) {
      if (!updating) {
        updating = true;
        JRadioButton button = (JRadioButton) componentToRadio.get(e.getDocument());
        if (button != null && !button.isSelected()) {
          button.doClick();
        }
        updating = false;
      }
    }
  }

  /**
   * The dialog's glass pane as found at construction; removeNotify puts it back.
   */
  private final Component previousGlassPane;

  private final Component glassPane;

  /**
   * Dialog whose glass pane is swapped in the constructor, addNotify and removeNotify.
   */
  private final JDialog dialog;

  private RangeListener listener = new RangeListener();

  /**
   * Creates the calendars for "now" and for copies in setValue, selectWeek, adjustFormat and
   * validateRange.
   */
  private final CalendarFactory calendarFactory;

  /**
   * Uses the default factory, so "now" comes from Calendar.getInstance().
   */
  public DateRangePrompt(JDialog dialog, PromptData promptData) {
    this(dialog, promptData, new CalendarFactory());
  }

  /**
   * Order matters: the glass pane is installed, the type and formats are chosen, components are
   * built, the set value picks a mode, resetCalendar computes fromDate and toDate, applyFromDates
   * syncs the combos to them, and selectWeek presets the week list.
   */
  DateRangePrompt(JDialog dialog, PromptData promptData, CalendarFactory calendarFactory) {
    this.dialog = dialog;
    this.calendarFactory = calendarFactory;
    glassPane = new ForwardingGlassPane();
    previousGlassPane = dialog.getGlassPane();
    dialog.setGlassPane(glassPane);
    this.promptData = promptData;
    type = promptData.getType() % 128;

    if (type == 9) {
      displayFormat = DateFormat.getDateInstance(DateFormat.LONG);
      finalFormat = DateFormat.getDateInstance(DateFormat.LONG);
      parseFormat = PromptValue.DATEFORMAT;
    } else {
      displayFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
      finalFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
      parseFormat = PromptValue.DATETIMEFORMAT;
      // DATETIMEFORMAT is reached as a static field of PromptValue, so this output format applies
      // to every user of it; adjustFormat may switch it to the variant with seconds.
      PromptValue.DATETIMEFORMAT.setOutputFormat(PromptValue.DATETIME_FOUR_DIGIT_YEAR_NO_SECONDS);
    }
    initComponents();
    // A null set value leaves the predefined radio and the predefined combo's initial entry in
    // charge.
    setValue((DateRangeValue)promptData.getSetValues());
    resetCalendar();
    // Relies on computeRange having set fromDate and toDate just before.
    applyFromDates();
    // unless the week radio is selected, preset the week combo to the previous week
    if (selectedRadioType() != 2) {
      selectWeek();
    }
  }

  /**
   * Combo index i stands for week i + 1 (computeRange adds 1), so WEEK_OF_YEAR minus 2 selects the
   * previous week: in week 10 the index is 8, which is week 9. In week 1 the index is -1, which
   * JComboBox treats as clearing the selection. The updating flag keeps the item event from
   * recomputing the range.
   */
  private void selectWeek() {
    Calendar c = calendarFactory.createCalendar();
    int index = c.get(Calendar.WEEK_OF_YEAR) - 2;
    listener.updating = true;
    try {
      weekCombo.setSelectedIndex(index);
    } finally {
      listener.updating = false;
    }
  }

  private void initComponents() {
    // The constructor flag is true only for the date-time type 15.
    fromField = new DateField(type == 15);
    fromField.setName("daterange.dfFrom"); // $NON-NLS-1$
    toField = new DateField(type == 15);
    toField.setName("daterange.dfTo"); // $NON-NLS-1$
    // PERSIST keeps the typed text on focus loss even when it does not parse, so computeRange
    // parses exactly what the user entered.
    toField.setFocusLostBehavior(JFormattedTextField.PERSIST);
    fromField.setFocusLostBehavior(JFormattedTextField.PERSIST);
    // The validation popups attach to the fields themselves; the created objects are not kept
    // here.
    new RealtimeValidationPopup(toField, null, type, false);
    new RealtimeValidationPopup(fromField, null, type, false);
    // Must run after both fields exist, because it registers their documents.
    setupGlassPane();

    // create the combo boxes and their content
    int year = calendar.get(Calendar.YEAR);

    // Filled for the current year; refreshMonthModel, applyFromDates and setValue replace the list
    // when the year changes.
    weekCombo.setModel(new DefaultComboBoxModel(DateRangeUtils.getWeeksInYear(year)));
    weekCombo.setEditable(false);

    monthCombo.setModel(new DefaultComboBoxModel(monthNames));
    monthCombo.setEditable(false);

    quarterCombo.setModel(new DefaultComboBoxModel(quarterNumbers));
    quarterCombo.setEditable(false);

    yearCombo.setName("cmbYear");
    // Editable so a year can be typed; getYearValue reads the editor item rather than the selected
    // item, so typed text counts before it is committed.
    yearCombo.setModel(new DefaultComboBoxModel(DateRangeUtils.getRecentYears(8)));
    yearCombo.setEditable(true);

    // Own entries (defaults and the set value) come first, then the generic ranges of
    // DateRangeUtils; predefinedOffset marks where the generic ones start.
    Vector predefinedElements = new Vector();
    addPredefinedValues(predefinedElements);
    boolean hasPredefinedValues = predefinedElements.size() > 0;
    predefinedOffset = predefinedElements.size();
    predefinedElements.addAll(DateRangeUtils.getDateRangePrompts(type));
    predefinedCombo.setModel(new DefaultComboBoxModel(predefinedElements));
    predefinedCombo.setName("cmbPredefined");
    predefinedCombo.setEditable(false);
    // Without own entries, index 4 is selected, the index setValue uses for last month; otherwise
    // the model starts on its first item.
    if (!hasPredefinedValues) {
      predefinedCombo.setSelectedIndex(4);
    }

    // radio buttons
    calWeekRadio.setText(getMsg("prompt.calweek"));//$NON-NLS-1$
    calWeekRadio.setName("daterange.radioCalWeek"); // $NON-NLS-1$
    monthRadio.setText(getMsg("prompt.month"));//$NON-NLS-1$
    monthRadio.setName("daterange.radioMonth"); // $NON-NLS-1$
    quarterRadio.setText(getMsg("prompt.quarter"));//$NON-NLS-1$
    quarterRadio.setName("daterange.radioQuarter");// $NON-NLS-1$
    predefinedRadio.setText(getMsg("prompt.predefined"));//$NON-NLS-1$
    predefinedRadio.setName("daterange.radioPredefined");// //$NON-NLS-1$
    fromToRadio.setText(getMsg("prompt.fromto"));//$NON-NLS-1$
    fromToRadio.setName("daterange.radioFromTo"); // $NON-NLS-1$

    ButtonGroup buttonGroup = new ButtonGroup();
    buttonGroup.add(calWeekRadio);
    buttonGroup.add(monthRadio);
    buttonGroup.add(quarterRadio);
    buttonGroup.add(predefinedRadio);
    buttonGroup.add(fromToRadio);

    // Predefined is the starting mode until setValue chooses another.
    predefinedRadio.setSelected(true);

    // labels
    yearLabel.setText(getMsg("prompt.year"));//$NON-NLS-1$
    fromLabel.setText(getMsg("prompt.from"));//$NON-NLS-1$
    toLabel.setText(getMsg("prompt.to"));//$NON-NLS-1$
    dashLabel.setText("-"); //$NON-NLS-1$

    // panels
    GridBagConstraints yearConstraints = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5),
        0, 0);
    yearPanel.setLayout(new GridBagLayout());
    yearPanel.add(yearLabel, yearConstraints);
    yearConstraints.gridx++;
    yearPanel.add(yearCombo, yearConstraints);

    // One constraints object is mutated for every add; GridBagLayout copies constraints on add, so
    // later changes do not move components already added.
    GridBagConstraints glob = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);
    rangeLabel.setText(" ");
    rangeLabel.setHorizontalAlignment(JLabel.CENTER);
    rangeLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    // The from-to radio sits in its own panel that spans two grid rows.
    Container fromToButtonPanel = new JPanel(new GridBagLayout());
    glob.gridx = 0;
    glob.insets = new Insets(0, 0, 0, 0);
    fromToButtonPanel.add(fromToRadio, glob);
    
    fromToPanel.setLayout(new GridBagLayout());
    glob.insets = new Insets(0, 0, 0, 5);
    glob.weightx = 1;
    fromToPanel.add(fromField, glob);
    glob.insets = new Insets(0, 5, 0, 5);
    glob.gridx++;
    glob.weightx = 0;
    fromToPanel.add(dashLabel, glob);
    glob.insets = new Insets(0, 5, 0, 0);
    glob.gridx++;
    glob.weightx = 1;
    fromToPanel.add(toField, glob);

    // the main panel
    setLayout(new GridBagLayout());
    // Column 0 holds quarter (row 0), month (1), week (2), a separator (3), predefined (4), a
    // separator (5), from-to (rows 6 to 7), a separator (8) and the range label (9); the
    // forwarding glass pane relies on this top-to-bottom order.
    glob.gridx = 0;
    glob.gridy = 0;
    glob.gridwidth = 3;
    glob.weightx = 0;
    glob.insets = new Insets(5, 5, 5, 5);
    add(quarterRadio, glob);
    glob.gridy++;
    add(monthRadio, glob);
    glob.gridy++;
    add(calWeekRadio, glob);
    glob.gridy++;
    glob.gridwidth = 5;
    add(new LabelPanel(), glob);
    glob.gridy++;
    glob.gridwidth = 3;
    add(predefinedRadio, glob);
    glob.gridy++;
    glob.gridwidth = 5;
    add(new LabelPanel(), glob);
    glob.gridy++;
    glob.gridwidth = 1;
    glob.gridheight = 2;
    glob.insets = new Insets(5, 5, 5, 0);
    add(fromToButtonPanel, glob);
    glob.insets = new Insets(5, 5, 5, 5);
    glob.gridheight = 1;
    glob.gridy += 2;
    glob.gridwidth = 5;
    add(new LabelPanel(), glob);
    glob.gridy++;
    add(rangeLabel, glob);
    glob.gridwidth = 1;
    // Combos then go in column 3 on the rows of their radios, and the year panel in column 4,
    // starting in the month row.
    glob.gridx += 3;

    glob.insets = new Insets(5, 5, 5, 5);
    glob.gridheight = 1;
    glob.gridwidth = 1;
    glob.anchor = GridBagConstraints.WEST;
    glob.weightx = 1;
    glob.weighty = 1;
    glob.fill = GridBagConstraints.BOTH;
    glob.gridy = 0;
    add(quarterCombo, glob);
    glob.gridy++;
    add(monthCombo, glob);
    glob.gridy++;
    add(weekCombo, glob);
    glob.gridy += 2;
    glob.gridwidth = 2;
    add(predefinedCombo, glob);
    glob.gridy += 2;
    add(fromToPanel, glob);
    glob.gridx++;
    glob.gridy = 1;
    glob.gridwidth = 1;
    add(yearPanel, glob);

    // add the listeners
    
    weekCombo.addItemListener(listener);
    monthCombo.addItemListener(listener);
    quarterCombo.addItemListener(listener);
    predefinedCombo.addItemListener(listener);
    yearCombo.addItemListener(listener);
    fromField.addFocusListener(listener);
    toField.addFocusListener(listener);
    yearCombo.getEditor().getEditorComponent().addFocusListener(listener);

    calWeekRadio.addActionListener(listener);
    monthRadio.addActionListener(listener);
    quarterRadio.addActionListener(listener);
    predefinedRadio.addActionListener(listener);
    fromToRadio.addActionListener(listener);
  }

  /**
   * Hides the dialog's pane, shows the forwarding one, and builds the map that ties each combo and
   * date document to its radio.
   */
  private void setupGlassPane() {
    // hide the dialog's own glass pane and show ours instead
    previousGlassPane.setVisible(false);
    glassPane.setVisible(true);
    glassPane.repaint();
    componentToRadio.put(weekCombo, calWeekRadio);
    componentToRadio.put(monthCombo, monthRadio);
    componentToRadio.put(quarterCombo, quarterRadio);
    componentToRadio.put(predefinedCombo, predefinedRadio);
    // The year combo starts mapped to the month radio, matching the initial place of the year
    // panel in the month row.
    componentToRadio.put(yearCombo, monthRadio);
    componentToRadio.put(fromField.getDocument(), fromToRadio);
    componentToRadio.put(toField.getDocument(), fromToRadio);

    fromField.getDocument().addDocumentListener(listener);
    toField.getDocument().addDocumentListener(listener);
  }

  /**
   * Default ranges are first made inclusive, then appended; the set value is appended after them
   * without that adjustment.
   */
  private void addPredefinedValues(Vector predefinedValues) {
    Vector defaultValues = shiftRangeBounds(promptData.getDefaultValuesVector());
    for (Iterator it = defaultValues.iterator(); it.hasNext();) {
      Object next = it.next();
      if (next instanceof DateRangeValue) {
        predefinedValues.add(next);
      }
    }
    // the set value is added as well
    if (promptData.getSetValues() != null && promptData.getSetValues() instanceof DateRangeValue) {
      predefinedValues.add(promptData.getSetValues());
    } 
  }

  /**
   * Turns exclusive bounds inclusive by moving them inward one day for dates (type 9) or one
   * millisecond for type 15, so an exclusive start on day N becomes an inclusive start on day N +
   * 1. The Calendar inside each DateValue is changed in place, and for other types only the flag
   * changes.
   */
  private Vector shiftRangeBounds(Vector defaultValues) {
    long currentTime = calendar.getTimeInMillis();
    for (Iterator abstractValues = defaultValues.iterator(); abstractValues.hasNext();) {
      Object next = abstractValues.next();
      if (next instanceof DateRangeValue) {
        DateRangeValue range = (DateRangeValue)next;
        if (!range.isFromInclusive()) {
          DateValue value = range.getFromValue();
          Date date = ((Calendar)value.getValue()).getTime();
          calendar.setTime(date);
          // if it is a date field, add a day
          if (type == 9) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
          } else if (type == 15) {// else just a millisecond
            calendar.add(Calendar.MILLISECOND, 1);
          }
          ((Calendar)value.getValue()).setTime(calendar.getTime());
          range.setFromInclusive(true);
        }

        if (!range.isToInclusive()) {
          DateValue value = range.getToValue();
          Date date = ((Calendar)value.getValue()).getTime();
          calendar.setTime(date);
          // for dates we have to subtract a day
          if (type == 9) {
            calendar.add(Calendar.DAY_OF_YEAR, -1);
          } else if (type == 15) {
            calendar.add(Calendar.MILLISECOND, -1);
          }
          ((Calendar)value.getValue()).setTime(calendar.getTime());
          range.setToInclusive(true);
        }
      }
    }
    // Restores the scratch calendar so callers see the time it had before.
    calendar.setTimeInMillis(currentTime);
    return defaultValues;
  }

  /**
   * Clears the time of day, then computes fromDate and toDate for the selected mode.
   */
  private void resetCalendar() {
    DateRangeUtils.clearTime(calendar);
    computeRange();
  }

  /**
   * Syncs the year, quarter, month and week combos to fromDate; month 7 gives quarter 7 / 3 = 2,
   * the third quarter, and the week index is WEEK_OF_YEAR minus 1.
   */
  private void applyFromDates() {
    listener.updating = true;
    try {
      calendar.setTime(fromDate);
      int year = calendar.get(Calendar.YEAR);
      int month = calendar.get(Calendar.MONTH);
      int quarter = month / 3;
      int weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR) - 1;
      calendar.setTime(toDate);
      // if this is week 0, the end date is actually in the next year
      // so the combo boxes have to change their content
      if (weekOfYear == 0) {
        year = calendar.get(Calendar.YEAR);
      }
      yearCombo.setSelectedItem(new Integer(year));
      quarterCombo.setSelectedIndex(quarter);
      monthCombo.setSelectedIndex(month);
      weekCombo.setModel(new DefaultComboBoxModel(DateRangeUtils.getWeeksInYear(year)));
      // A week index beyond the rebuilt list falls back to the first week.
      if (weekOfYear >= weekCombo.getModel().getSize()) {
        weekOfYear = 0;
      }
      weekCombo.setSelectedIndex(weekOfYear);
      updateFieldTexts();
    } finally {
      listener.updating = false;
    }
  }

  /**
   * Fields get parseFormat text, the same format parseDate reads back, while the label gets
   * displayFormat text; if either date is null the label is blanked.
   */
  private void updateFieldTexts() {
    listener.updating = true;
    try {
      long currentTimeMillis = calendar.getTimeInMillis();
      String fromDateString = null;
      String toDateString = null;
      if (fromDate != null) {
        String formatString = parseFormat.format(fromDate);
        fromDateString = displayFormat.format(fromDate);
        fromField.setText(formatString);
      }
      if (toDate != null) {
        // the date shown as end of the range
        Date d = toDate;
        calendar.setTime(toDate);
        // for dates we have to subtract a day, for datetimes we do not have to
        if (type == 9) {
          calendar.add(Calendar.DAY_OF_YEAR, -1);
          d = calendar.getTime();
        }
        String formatString = parseFormat.format(d);
        toDateString = displayFormat.format(d);
        toField.setText(formatString);
      }
      if (fromDateString != null && toDateString != null) {
        rangeLabel.setText(new StringBuffer().append(fromDateString).append(" - ").append(toDateString).toString()); //$NON-NLS-1$
      } else {
        rangeLabel.setText(" "); //$NON-NLS-1$
      }
      calendar.setTimeInMillis(currentTimeMillis);
    } finally {
      listener.updating = false;
    }
  }

  // 0 quarter, 1 month, 2 week, 3 predefined, 4 from-to, 5 none
  private int selectedRadioType() {
    if (calWeekRadio.isSelected()) {
      return 2;
    } else if (fromToRadio.isSelected()) {
      return 4;
    } else if (monthRadio.isSelected()) {
      return 1;
    } else if (predefinedRadio.isSelected()) {
      return 3;
    } else if (quarterRadio.isSelected()) {
      return 0;
    } else {
      return 5; // it should not happen that we return
    }
  }

  /**
   * GridBagLayout fixes constraints at add time, so the year panel is removed and added again in
   * column 4 on the row of the chosen mode, and the year combo is remapped to that radio.
   */
  private void moveYearPanel() {
    int selectedRadioType = selectedRadioType();
    remove(yearPanel);

    componentToRadio.remove(yearCombo);
    GridBagConstraints yearConstraints = new GridBagConstraints(4, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH,
        new Insets(5, 5, 5, 5), 0, 0);
    if (selectedRadioType == 0) {
      yearConstraints.gridy = 0;
      componentToRadio.put(yearCombo, quarterRadio);
    } else if (selectedRadioType == 1) {
      yearConstraints.gridy = 1;
      componentToRadio.put(yearCombo, monthRadio);
    } else if (selectedRadioType == 2) {
      yearConstraints.gridy = 2;
      componentToRadio.put(yearCombo, calWeekRadio);
    }
    add(yearPanel, yearConstraints);
    revalidate();
  }

  /**
   * Every mode yields a half-open range where toDate is the first instant after the range; modes
   * other than from-to clear the time of day first.
   */
  private void computeRange() {
    // depending on which radio button is pressed, we compute, fromDate, toDate
    int selectedRadioType = selectedRadioType();
    long currentTime = calendar.getTimeInMillis();
    // clear the time of day unless the from-to fields are used
    if (selectedRadioType != 4) {
      DateRangeUtils.clearTime(calendar);
    }
    switch (selectedRadioType) {
    // a month is begins with the first and ends with the last
    case 1: {
      int year = getYearValue();
      // The month case runs from the first of the selected month to the first of the next;
      // Calendar.add rolls December into January of the next year.
      calendar.set(Calendar.YEAR, year);

      refreshMonthModel(year);

      int index = monthCombo.getSelectedIndex();
      calendar.set(Calendar.DAY_OF_MONTH, 1);
      calendar.set(Calendar.MONTH, index);
      fromDate = calendar.getTime();
      calendar.add(Calendar.MONTH, 1);

      toDate = calendar.getTime();
      break;
    }
    // a quarter begins with the first and ends with the last month of a quarter
    case 0: {
      int year = getYearValue();
      calendar.set(Calendar.YEAR, year);
      refreshMonthModel(year);

      int index = quarterCombo.getSelectedIndex();
      calendar.set(Calendar.DAY_OF_MONTH, 1);
      // The quarter index times 3 gives the first month, so index 2 starts in month 6 (July) and
      // ends at the first of month 9 (October).
      calendar.set(Calendar.MONTH, index * 3);
      fromDate = calendar.getTime();
      calendar.add(Calendar.MONTH, 3);
      calendar.set(Calendar.DAY_OF_MONTH, 1);
      toDate = calendar.getTime();
      break;
    }
    // a week starts on the first day of the selected calendar week and lasts 7 days
    case 2: {
      int year = getYearValue();
      calendar.set(Calendar.YEAR, year);

      refreshMonthModel(year);
      // The combo index is one less than the week number; the day is first set to the locale's
      // first weekday, then to the week, and the range spans 7 days.
      int index = weekCombo.getSelectedIndex() + 1;
      calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());

      calendar.set(Calendar.WEEK_OF_YEAR, index);
      fromDate = calendar.getTime();
      calendar.add(Calendar.DAY_OF_YEAR, 7);
      toDate = calendar.getTime();
      break;
    }
    // pick it out of the combo box
    case 3: {
      DateRangeValue range = (DateRangeValue)predefinedCombo.getSelectedItem();

      // must make a copy, so that we do not mess up the values in the dropdown box
      fromDate = ((Calendar)range.getFromValue().getValue()).getTime();
      toDate = ((Calendar)range.getToValue().getValue()).getTime();
      if (type == 9) {
        calendar.setTime(toDate);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        toDate = calendar.getTime();
      }
      break;
    }
    // completely depends on the values in the from-to fields
    case 4: {
      // Unparseable text gives null for that bound, which validateRange then reports as an invalid
      // value; typed times are kept as entered.
      fromDate = parseDate(fromField.getText());
      Date toD = parseDate(toField.getText());
      if (toD != null) {
        calendar.setTime(toD);
        // for dates, we have to add the full day
        if (toD != null && type == 9) {
          calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        toDate = calendar.getTime();
      } else {
        toDate = null;
      }
      break;
    }
    default:
      break;
    }
    // Restores the scratch calendar's time before formats are checked.
    calendar.setTimeInMillis(currentTime);
    if (fromDate != null) {
      adjustFormat(fromDate);
    }
    if (toDate != null) {
      adjustFormat(toDate);
    }
  }

  // switch to the display format with seconds if the date has seconds
  private void adjustFormat(Date o) {
    Calendar c = calendarFactory.createCalendar();
    c.setTime(o);
    if (c.get(Calendar.SECOND) > 0) {
      displayFormat = finalFormat;
      PromptValue.DATETIMEFORMAT.setOutputFormat(PromptValue.DATETIME_FOUR_DIGIT_YEAR_WITH_SECONDS);
    }
  }

  /**
   * Returns null when parseFormat throws ParseException.
   */
  private Date parseDate(String text) {
    try {
      return (Date)parseFormat.parseObject(text);
    } catch (ParseException e) {
      return null;
    }
  }

  /**
   * Swaps the week list for the given year after the current event handling returns; the selected
   * index is clamped to the new count, so index 52 in a 52-item list becomes 51, and an open popup
   * is reopened.
   */
  private void refreshMonthModel(final int year) {
    // refills the week combo for the given year, rescheduled for a later run
    // in the event thread
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        listener.updating = true;
        try {
          int selectedIndex = weekCombo.getSelectedIndex();
          boolean visible = weekCombo.isPopupVisible();
          weekCombo.setModel(new DefaultComboBoxModel(DateRangeUtils.getWeeksInYear(year)));
          weekCombo.setSelectedIndex(Math.min(selectedIndex, weekCombo.getItemCount() - 1));
          weekCombo.setPopupVisible(visible);
          weekCombo.repaint();
        } finally {
          listener.updating = false;
        }
      }
    });
  }

  /**
   * Accepts a positive Integer or a numeric String from the year editor; anything else, such as
   * "abc" or "0", falls back to the year of fromDate, which is written back into the combo.
   */
  private int getYearValue() {
    Object selectedItem = yearCombo.getEditor().getItem();
    if (selectedItem instanceof Integer) {
      int localYear = ((Integer)selectedItem).intValue();
      if (localYear >= 1) {
        return localYear;
      }
    } else if (selectedItem instanceof String) {
      int localYear;
      try {
        localYear = Integer.valueOf(((String)selectedItem)).intValue();
        if (localYear >= 1) {
          return localYear;
        }
      } catch (NumberFormatException e) {
      }
    }
    // else just return the year of the current from date
    long currentTime = calendar.getTimeInMillis();
    calendar.setTime(fromDate);
    int localYear = calendar.get(Calendar.YEAR);
    yearCombo.setSelectedItem(new Integer(localYear));
    calendar.setTimeInMillis(currentTime);
    return localYear;
  }

  /**
   * Picks the mode matching an incoming range, testing in order a full month, a full quarter, a
   * full week, a full year, and year to date. fromDate and toDate keep the raw values, while the
   * end used for matching is moved back one millisecond for type 15, so an exclusive end lands on
   * the last day.
   */
  void setValue(DateRangeValue dateRangePrompt) {
    if (dateRangePrompt == null) {
      return;
    }
    Calendar tempFrom = calendarFactory.createCalendar(); // make a copy, so no messups with the dropdowns
    Calendar tempTo = calendarFactory.createCalendar();
    Calendar tempNow = calendarFactory.createCalendar();
    tempFrom.setTime(((Calendar)dateRangePrompt.getFromValue().getValue()).getTime());
    tempTo.setTime(((Calendar)dateRangePrompt.getToValue().getValue()).getTime());
    fromDate = tempFrom.getTime();
    toDate = tempTo.getTime();
    // for datetimes step back from the end by one millisecond
    if (type == 15) {
      tempTo.add(Calendar.MILLISECOND, -1);
    }
    int tempFromDay = tempFrom.get(Calendar.DATE);
    int tempFromDayOfWeek = tempFrom.get(Calendar.DAY_OF_WEEK);
    int tempFromWeek = tempFrom.get(Calendar.WEEK_OF_YEAR);
    int tempFromMonth = tempFrom.get(Calendar.MONTH);
    int tempFromYear = tempFrom.get(Calendar.YEAR);

    int tempToDay = tempTo.get(Calendar.DATE);
    int tempToweek = tempTo.get(Calendar.WEEK_OF_YEAR);
    int tempToMonth = tempTo.get(Calendar.MONTH);
    int tempToYear = tempTo.get(Calendar.YEAR);
    weekCombo.setModel(new DefaultComboBoxModel(DateRangeUtils.getWeeksInYear(tempToYear)));
    // a single full month
    if (tempFromDay == 1) {
      tempTo.add(Calendar.DATE, +1);
      if (tempTo.get(Calendar.DATE) == 1 && tempFromMonth == tempToMonth && tempFromYear == tempToYear) {
        // this is the current month
        if (tempToMonth == tempNow.get(Calendar.MONTH) && tempToYear == tempNow.get(Calendar.YEAR)) {
          predefinedRadio.doClick();
          predefinedCombo.setSelectedIndex(3 + predefinedOffset);
        } else if (tempToMonth == (tempNow.get(Calendar.MONTH) + 11) % 12
            && (tempToYear == tempNow.get(Calendar.YEAR) || tempNow.get(Calendar.MONTH) == 0 && tempToYear == tempNow.get(Calendar.YEAR) - 1)) {
          // this is last month
          predefinedRadio.doClick();
          predefinedCombo.setSelectedIndex(4 + predefinedOffset);
        } else {
          monthRadio.doClick();
          monthCombo.setSelectedIndex(tempFromMonth);
          yearCombo.setSelectedItem(new Integer(tempFromYear));
        }
        computeRange();
        updateFieldTexts();
        return;
      }
      // Undoes the one-day probe so the following checks see the original end.
      tempTo.add(Calendar.DATE, -1);
    }

    // see if we can fit 3 months, and if it is within a year
    if (tempFromDay == 1 && tempFromMonth % 3 == 0) {
      tempTo.add(Calendar.DATE, +1);
      // is this a month + 2, and same year
      if (tempTo.get(Calendar.DATE) == 1 && (tempFromMonth + 2) == tempToMonth && tempFromYear == tempToYear) {
        int quarterIndex = tempFromMonth / 3;
        quarterRadio.doClick();
        quarterCombo.setSelectedIndex(quarterIndex);
        yearCombo.setSelectedItem(new Integer(tempFromYear));
        return;
      }
      tempTo.add(Calendar.DATE, -1);
    }

    // week, we only catch full weeks starting with the first day of the week
    if (tempFromDayOfWeek == tempFrom.getFirstDayOfWeek()) {
      tempTo.add(Calendar.DATE, +1);
      // is the next on beginning of a new week
      if (tempTo.get(Calendar.DAY_OF_WEEK) == tempFrom.getFirstDayOfWeek() && tempFromWeek == tempToweek) {
        tempTo.add(Calendar.DATE, -7);
        // week 1 takes the year of its end
        int year = tempFromWeek == 1 ? tempToYear : tempFromYear;
        if (year == tempNow.get(Calendar.YEAR)) {
          // current week
          if (tempFromWeek == tempNow.get(Calendar.WEEK_OF_YEAR)) {
            predefinedRadio.doClick();
            predefinedCombo.setSelectedIndex(5 + predefinedOffset);
          } else if (tempFromWeek == (tempNow.get(Calendar.WEEK_OF_YEAR) + tempNow.getActualMaximum(Calendar.WEEK_OF_YEAR) - 1)
              % tempNow.getActualMaximum(Calendar.WEEK_OF_YEAR)) {
            // last week
            predefinedRadio.doClick();
            predefinedCombo.setSelectedIndex(6 + predefinedOffset);
          } else {
            calWeekRadio.doClick();
            weekCombo.setSelectedIndex(tempFromWeek - 1);
            yearCombo.setSelectedItem(new Integer(year));
            return;
          }
        } else {
          if (tempTo.get(Calendar.YEAR) == tempFromYear) {
            calWeekRadio.doClick();
            weekCombo.setSelectedIndex(tempFromWeek - 1);
            yearCombo.setSelectedItem(new Integer(year));
            return;
          }
        }
      }
      tempTo.add(Calendar.DATE, -1);
    }
    // full year 01/01-31/12
    if (tempFromDay == 1 && tempFromMonth == 0 && tempToDay == 31 && tempToMonth == 11) {
      // current year
      if (tempFromYear == tempToYear && tempFromYear == tempNow.get(Calendar.YEAR)) {
        predefinedRadio.doClick();
        predefinedCombo.setSelectedIndex(1 + predefinedOffset);
      }
      // last year
      else if (tempFromYear == tempToYear && tempFromYear == tempNow.get(Calendar.YEAR) - 1) {
        predefinedRadio.doClick();
        predefinedCombo.setSelectedIndex(2 + predefinedOffset);
      }
    }

    // year to date
    if (tempFromDay == 1 && tempFromMonth == 0 && tempToDay == tempNow.get(Calendar.DAY_OF_MONTH) && tempToMonth == tempNow.get(Calendar.MONTH)
        && tempFromYear == tempToYear && tempFromYear == tempNow.get(Calendar.YEAR)) {
      predefinedRadio.doClick();
      predefinedCombo.setSelectedIndex(0 + predefinedOffset);
    }
  }

  /**
   * Builds the result from the current fromDate and toDate with an empty name; any failure of the
   * helper is passed to the caller.
   */
  public DateRangeValue getValue2() throws Exception {
    return DateRangeUtils.createRangePrompt("", fromDate, toDate, type);
  }

  // returns an error message, or null if the range is valid
  public String validateRange() {
    if (fromDate != null && toDate != null) {
      if (fromDate.before(toDate)) {
        Calendar from = calendarFactory.createCalendar();
        from.setTime(fromDate);
        if (!promptData.isWithinLimits(new DateValue(from, "", type))) {
          return new StringBuffer().append(getMsg("prompt.isnt_within_limits")).append(promptData.getLimitsDescription()).toString();
        }
        Calendar to = calendarFactory.createCalendar();
        to.setTime(toDate);
        if (!promptData.isWithinLimits(new DateValue(to, "", type))) {
          return new StringBuffer().append(getMsg("prompt.isnt_within_limits")).append(promptData.getLimitsDescription()).toString();
        }
        return null;
      }
      return getMsg("prompt.upperMustBeHigher");
    }
    return getMsg("prompt.invalid_value");
  }

  /**
   * Recomputes first so typed text counts; on success the range is stored in promptData, with the
   * end of date prompts taken back one day so it is inclusive. A failure's text is returned as the
   * error.
   */
  public String validate() {
    computeRange();
    String result = validateRange();
    if (result == null) {
      try {
        DateRangeValue newPrompt = getValue2();
        // in this case, we actually must subtract a day from what is the total range
        if (type == 9) {
          ((Calendar)newPrompt.getToValue().getValue()).add(Calendar.DAY_OF_YEAR, -1);
        }
        promptData.setValues = newPrompt;
      } catch (Exception e) {
        result = e.toString();
      }
    }
    return result;
  }

  public JPanel getComponent() {
    return this;
  }

  /**
   * Puts the dialog's own glass pane back whenever the panel leaves its container.
   */
  public void removeNotify() {
    super.removeNotify();
    // we need to restore the glass pane we where given!!
    glassPane.setVisible(false);
    dialog.setGlassPane(previousGlassPane);
    previousGlassPane.setVisible(true);
  }

  /**
   * Installs the forwarding pane again when the panel is shown again.
   */
  public void addNotify() {
    super.addNotify();
    previousGlassPane.setVisible(false);
    dialog.setGlassPane(glassPane);
    glassPane.setVisible(true);
  }
}
