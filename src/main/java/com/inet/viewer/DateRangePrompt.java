package com.inet.viewer;

import com.inet.viewer.i18n.Messages;
import com.inet.viewer.widgets.DateField;
import com.inet.viewer.widgets.Spacer;

import java.awt.AWTEvent;
import java.awt.Component;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The panel for the selection of date ranges.
 */
public class DateRangePrompt extends JPanel implements PromptComponent, RangeValueProvider {
    private static final long serialVersionUID = 2645751311064591L;

    /**
     * An array of Integers 1..4.
     */
    private static final Integer[] QUARTERS = {new Integer(1), new Integer(2), new Integer(3), new Integer(4)};

    /**
     * An array of localized month names.
     */
    private static final String[] MONTH_NAMES = {
        Messages.getMsg("January"),
        Messages.getMsg("February"),
        Messages.getMsg("March"),
        Messages.getMsg("April"),
        Messages.getMsg("May"),
        Messages.getMsg("June"),
        Messages.getMsg("July"),
        Messages.getMsg("August"),
        Messages.getMsg("September"),
        Messages.getMsg("October"),
        Messages.getMsg("November"),
        Messages.getMsg("December")
    };

    /**
     * The data from the report prompt. 
     */
    private PromptData promptData;

    /**
     * The number of ranges taken from the prompt data that precede the standard predefined ranges in the
     * predefined combo box.
     */
    private int predefinedOffset = 0;

    /**
     * A map connecting UI elements with their corresponding radio buttons. These are used for activation of
     * the radio button when the associated input is changed.
     */
    private HashMap componentToButton = new HashMap();

    /**
     * The prompt type without flags.
     */
    private int type;

    /**
     * The combo box for the quarters.
     */
    private JComboBox quarterBox = new JComboBox();

    /**
     * The combo box for the months.
     */
    private JComboBox monthBox = new JComboBox();

    /**
     * The combo box for the kw (calendar week).
     */
    private JComboBox weekBox = new JComboBox();

    /**
     * The combo box for the years.
     */
    private JComboBox yearBox = new JComboBox();

    /**
     * The combo box for the predefined.
     */
    private JComboBox predefinedBox = new JComboBox();

    /**
     * The radio button for the quarters.
     */
    private JRadioButton quarterRadio = new JRadioButton();

    /**
     * The radio button for the months.
     */
    private JRadioButton monthRadio = new JRadioButton();

    /**
     * The radio button for the kw (calendar week).
     */
    private JRadioButton calWeekRadio = new JRadioButton();

    /**
     * The radio button for the predefined.
     */
    private JRadioButton predefinedRadio = new JRadioButton();

    /**
     * The radio button for the from/to.
     */
    private JRadioButton fromToRadio = new JRadioButton();

    /**
     * The label for the from.
     */
    private JLabel fromLabel = new JLabel();

    /**
     * The label for the to.
     */
    private JLabel toLabel = new JLabel();

    /**
     * The datefield for the from part of the range.
     */
    private DateField fromField;

    /**
     * A label that displays a dash between both fields to display the range.
     */
    private JLabel dashLabel;

    /**
     * The datefield for the to part of the range.
     */
    private DateField toField;

    /**
     * The label for the year.
     */
    private JLabel yearLabel;

    /**
     * The label for the range.
     */
    private JLabel rangeLabel;

    /**
     * The panel with the combo box and the label for the year.
     */
    private JPanel yearPanel;

    /**
     * The panel with the from and to date fields.
     */
    private JPanel dateRangePanel = new JPanel();

    /**
     * The calendar instance used for date calculation.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * The input format used in the date fields.
     */
    private Format inputFormat;

    /**
     * The label format used in the rangeLabel. Readonly fields.
     */
    private Format labelFormat;

    /**
     * The label format used in the rangeLabel in the case when seconds must be present.
     */
    private final Format labelFormatFull;

    /**
     * The start date of the range. If null the the range is not valid.
     */
    private Date startDate;

    /**
     * The end date of the range. If null the the range is not valid.
     */
    private Date endDate;

    /**
     * The listener shared by all input components.
     * 
     * @see #updateDatesFromSelection()
     */
    private PromptListener listener = new PromptListener();

    /**
     * A glass pane overlay that forwards clicks beside the inputs to the associated radio buttons.
     * 
     * @see #componentToButton
     * @see GlassOverlay
     */
    private final Component glassOverlay;

    /**
     * A reference to the glass pane set before the current glass pane was installed. Used to uninstall.
     * 
     * @see #removeNotify()
     * @see #addNotify()
     */
    private final Component originalGlassPane;

    /**
     * The dialog to which the glass pane is applied.
     */
    private final JDialog dialog;

    /**
     * A helper for creating Calendar instances.
     */
    private final CalendarSource calendarSource;

    /**
     * Construct a DateRangePrompt object for a given data source an prompt data instance.
     * 
     * @param dialog the dialog containing the PromptDialog that holds the prompt data.
     * @param data the prompt data source.
     */
    public DateRangePrompt(final JDialog dialog, final PromptData data) {
        this(dialog, data, new CalendarSource());
    }

    /**
     * Construct a DateRangePrompt object with the given calendar source.
     * 
     * @param dialog the dialog containing the PromptDialog that holds the prompt data.
     * @param promptData the prompt data source.
     * @param calendarSource the calendear source.
     */
    DateRangePrompt(final JDialog dialog, final PromptData promptData, final CalendarSource calendarSource) {

        this.dialog = dialog;
        this.calendarSource = calendarSource;

        glassOverlay = new GlassOverlay();
        originalGlassPane = dialog.getGlassPane();
        dialog.setGlassPane(glassOverlay);

        this.promptData = promptData;
        // Only the low seven bits of the type are kept, so flag values of 128 and above are
        // stripped; 137 becomes 9 and 143 becomes 15.
        this.type = promptData.getType() % 128;
        // type 9 is a date only prompt, otherwise date and time are used
        if (this.type == 9) {
            this.labelFormat = DateFormat.getDateInstance(DateFormat.LONG);
            this.labelFormatFull = DateFormat.getDateInstance(DateFormat.LONG);
            inputFormat = PromptValue.DATEFORMAT;
        } else {
            this.labelFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
            this.labelFormatFull = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
            inputFormat = PromptValue.DATETIMEFORMAT;
            PromptValue.DATETIMEFORMAT.setOutputFormat(PromptValue.DATETIME_FOUR_DIGIT_YEAR_NO_SECONDS);
        }
        buildLayout();
        // The prompt value is applied after buildLayout, because it clicks radio buttons and
        // selects combo box entries that must already exist and carry their listeners.
        setPromptValue((RangePromptValue)promptData.getSetValues());

        // after setting the value initialize the dates
        initCalendar();
        // showDates needs startDate; initCalendar sets it from the predefined selection when
        // setPromptValue found no value.
        showDates();

        // unless the calendar week mode is active, preselect the week box
        if (getSelectedMode() != 2) {
            selectWeekFromCalendar();
        }
    }

    /**
     * Preselect the previous calendar week in the week box without notifying the listener.
     */
    private void selectWeekFromCalendar() {
        // index of the previous calendar week
        int i = calendarSource.newCalendar().get(Calendar.WEEK_OF_YEAR) - 2;
        // fool the listener to prevent potential stackoverflows
        listener.updating = true;
        // The updating flag makes the listener skip this programmatic selection, so the selection
        // does not recompute the dates or click a radio button.
        try {
            weekBox.setSelectedIndex(i);
        } finally {
            listener.updating = false;
        }
    }

    /**
     * Create all the components and layout them. Also install listener and glass pane.
     */
    private void buildLayout() {
        // Type 15 is passed as a flag to both date fields; type 9 uses the date only input format.
        fromField = new DateField(this.type == 15);
        fromField.setName("daterange.dfFrom");
        toField = new DateField(this.type == 15);
        toField.setName("daterange.dfTo");

        // enable instant validitiy feedback
        toField.setFocusLostBehavior(JFormattedTextField.PERSIST);
        fromField.setFocusLostBehavior(JFormattedTextField.PERSIST);
        new RealtimeValidationPopup(toField, null, this.type, false);
        new RealtimeValidationPopup(fromField, null, this.type, false);

        // The glass pane is installed before the listeners are registered, because
        // installGlassPane fills componentToButton, which the listener reads on every event.
        installGlassPane();

        // The calendar has not been reset yet, so this is the year of the current time.
        int currentYear = this.calendar.get(Calendar.YEAR);
        // fill the week box for the current year
        weekBox.setModel(new DefaultComboBoxModel<>(DateHelper.getWeekNumbers(currentYear)));
        weekBox.setEditable(false);

        monthBox.setModel(new DefaultComboBoxModel<String>(MONTH_NAMES));
        monthBox.setEditable(false);
        quarterBox.setModel(new DefaultComboBoxModel<Integer>(QUARTERS));
        quarterBox.setEditable(false);

        yearBox.setName("cmbYear");
        // The year box is editable, so its editor can hold a free-typed String; getYearFromEditor
        // handles that case.
        yearBox.setModel(new DefaultComboBoxModel<>(DateHelper.getRecentYears(8)));
        yearBox.setEditable(true);

        Vector weekRanges = new Vector();
        collectPredefined(weekRanges);

        // Ranges from the prompt data come first in the combo box; predefinedOffset shifts every
        // fixed index used in setPromptValue past them.
        boolean hasPredefinedFromData = weekRanges.size() > 0;
        predefinedOffset = weekRanges.size();
        weekRanges.addAll(DateHelper.getDateRangeChoices(type));

        predefinedBox.setModel(new DefaultComboBoxModel<>(weekRanges));
        predefinedBox.setName("cmbPredefined");
        predefinedBox.setEditable(false);
        // With no ranges from the data, index 4 is a standard range; with data ranges the first
        // data range stays selected.
        if (!hasPredefinedFromData) {
            // per default select the fifth predefined range
            predefinedBox.setSelectedIndex(4);
        }

        calWeekRadio.setText(Messages.getMsg("prompt.calweek"));
        calWeekRadio.setName("daterange.radioCalWeek");
        monthRadio.setText(Messages.getMsg("prompt.month"));
        monthRadio.setName("daterange.radioMonth");
        quarterRadio.setText(Messages.getMsg("prompt.quarter"));
        quarterRadio.setName("daterange.radioQuarter");
        predefinedRadio.setText(Messages.getMsg("prompt.predefined"));
        predefinedRadio.setName("daterange.radioPredefined");
        fromToRadio.setText(Messages.getMsg("prompt.fromto"));
        fromToRadio.setName("daterange.radioFromTo");

        ButtonGroup group = new ButtonGroup();
        group.add(calWeekRadio);
        group.add(monthRadio);
        group.add(quarterRadio);
        group.add(predefinedRadio);
        group.add(fromToRadio);
        // Predefined is the initial mode, so the first call to updateDatesFromSelection reads
        // predefinedBox and needs a RangePromptValue selected there.
        predefinedRadio.setSelected(true);

        yearLabel = new JLabel();
        yearLabel.setText(Messages.getMsg("prompt.year"));

        fromLabel.setText(Messages.getMsg("prompt.from"));
        toLabel.setText(Messages.getMsg("prompt.to"));
        dashLabel = new JLabel();
        dashLabel.setText("-");

        // put year box and label next to each other
        GridBagConstraints yearConstraints =
            new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(0, 5, 0, 5), 0, 0);
        yearPanel = new JPanel();
        yearPanel.setLayout(new GridBagLayout());
        yearPanel.add(yearLabel, yearConstraints);
        // The year label and year box share one row; only gridx moves.
        yearConstraints.gridx++;
        yearPanel.add(yearBox, yearConstraints);

        GridBagConstraints constraints =
            new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5,
                5, 5, 5), 0, 0);

        rangeLabel = new JLabel();
        rangeLabel.setText(" ");
        rangeLabel.setHorizontalAlignment(SwingConstants.CENTER);
        rangeLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JPanel labelPanel = new JPanel(new GridBagLayout());
        constraints.gridx = 0;
        constraints.insets = new Insets(0, 0, 0, 0);
        labelPanel.add(fromToRadio, constraints);

        dateRangePanel.setLayout(new GridBagLayout());

        constraints.insets = new Insets(0, 0, 0, 5);
        constraints.weightx = 1;
        dateRangePanel.add(fromField, constraints);
        constraints.insets = new Insets(0, 5, 0, 5);
        constraints.gridx++;
        constraints.weightx = 0;
        dateRangePanel.add(dashLabel, constraints);
        constraints.insets = new Insets(0, 5, 0, 0);
        constraints.gridx++;
        constraints.weightx = 1;
        dateRangePanel.add(toField, constraints);

        setLayout(new GridBagLayout());

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 3;
        constraints.weightx = 0;
        constraints.insets = new Insets(5, 5, 5, 5);
        add(quarterRadio, constraints);
        constraints.gridy++;
        add(monthRadio, constraints);
        constraints.gridy++;
        add(calWeekRadio, constraints);
        constraints.gridy++;
        constraints.gridwidth = 5;
        add(new Spacer(), constraints);
        constraints.gridy++;
        constraints.gridwidth = 3;
        add(predefinedRadio, constraints);
        constraints.gridy++;
        constraints.gridwidth = 5;
        add(new Spacer(), constraints);
        constraints.gridy++;
        constraints.gridwidth = 1;
        constraints.gridheight = 2;
        constraints.insets = new Insets(5, 5, 5, 0);
        add(labelPanel, constraints);
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.gridheight = 1;
        // The label panel spans two rows, so the next free row is two below.
        constraints.gridy += 2;
        constraints.gridwidth = 5;
        add(new Spacer(), constraints);
        constraints.gridy++;
        add(rangeLabel, constraints);
        constraints.gridwidth = 1;
        // This gridx change is overwritten only by the later component placements in the same
        // column; the combo boxes go in column 3.
        constraints.gridx += 3;

        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridy = 0;
        add(quarterBox, constraints);
        constraints.gridy++;
        add(monthBox, constraints);
        constraints.gridy++;
        add(weekBox, constraints);
        // Skipping a row leaves the spacer row below the week box empty in this column.
        constraints.gridy += 2;
        constraints.gridwidth = 2;
        add(predefinedBox, constraints);
        constraints.gridy += 2;
        add(dateRangePanel, constraints);
        constraints.gridx++;
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        // The year panel first sits in the month row, which matches the yearBox to monthRadio
        // mapping in installGlassPane; repositionYearPanel moves both together.
        add(yearPanel, constraints);

        weekBox.addItemListener(listener);
        monthBox.addItemListener(listener);
        quarterBox.addItemListener(listener);
        predefinedBox.addItemListener(listener);
        yearBox.addItemListener(listener);

        fromField.addFocusListener(listener);
        toField.addFocusListener(listener);
        // The focus listener goes on the editor component because a typed year is only seen there,
        // not through an item event.
        yearBox.getEditor().getEditorComponent().addFocusListener(listener);

        calWeekRadio.addActionListener(listener);
        monthRadio.addActionListener(listener);
        quarterRadio.addActionListener(listener);
        predefinedRadio.addActionListener(listener);
        fromToRadio.addActionListener(listener);
    }

    /**
     * Show the overlay glass pane, map the input components and the documents of the date fields to their
     * radio buttons and register the document listener.
     */
    private void installGlassPane() {
        // The dialog's previous glass pane is hidden and the overlay shown; removeNotify reverses
        // this and addNotify repeats it.
        originalGlassPane.setVisible(false);
        glassOverlay.setVisible(true);
        glassOverlay.repaint();
        componentToButton.put(weekBox, calWeekRadio);
        componentToButton.put(monthBox, monthRadio);
        componentToButton.put(quarterBox, quarterRadio);
        componentToButton.put(predefinedBox, predefinedRadio);
        componentToButton.put(yearBox, monthRadio);
        // Documents are keys next to components, because document events report the document
        // rather than the field.
        componentToButton.put(fromField.getDocument(), fromToRadio);
        componentToButton.put(toField.getDocument(), fromToRadio);
        fromField.getDocument().addDocumentListener(listener);
        toField.getDocument().addDocumentListener(listener);
    }

    /**
     * Add all predefined values to weekRanges. This accomplished by iterating over the default values and
     * adding only the instances of RangePromptValue. Additionally we add the value in the promptdata, if it
     * is a range.
     * 
     * @param weekRanges
     */
    private void collectPredefined(Vector weekRanges) {
        // the default values are adjusted in place
        Vector values = adjustRangeBounds(promptData.getDefaultValueList());
        for (Iterator it = values.iterator(); it.hasNext();) {
            Object element = it.next();
            if (element instanceof RangePromptValue) {
                weekRanges.add(element);
            }
        }
        // The current prompt value is appended after the defaults, so it counts toward
        // predefinedOffset and shows up in the list.
        if (promptData.getSetValues() != null
            && promptData.getSetValues() instanceof RangePromptValue) {
            // add the already existing prompt value, if there is one
            weekRanges.add(promptData.getSetValues());
        }
    }

    /**
     * Turn exclusive bounds of the range values into inclusive bounds. The values are changed in place.
     * 
     * @param defaultValuesField the objects to be inspected.
     * @return the given vector
     */
    private Vector adjustRangeBounds(Vector defaultValuesField) {
        // Only RangePromptValue entries are changed; other entries are left as they are.
        for (Iterator it = defaultValuesField.iterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof RangePromptValue) {
                RangePromptValue rpv = (RangePromptValue)o;
                if (!rpv.isFromInclusive()) {
                    // The Calendar inside the value is modified directly, not a copy of it.
                    Calendar c = (Calendar)rpv.getFrom().getValue();
                    // For date prompts (9) an exclusive bound moves by one day, for type 15 by one
                    // millisecond; other types only have their flag set, with the date unchanged.
                    if (type == 9) {
                        c.add(Calendar.DAY_OF_YEAR, 1);
                    } else if (type == 15) {
                        c.add(Calendar.MILLISECOND, 1);
                    }
                    rpv.setFromInclusive(true);
                }
                if (!rpv.isToInclusive()) {
                    Calendar c = (Calendar)rpv.getTo().getValue();
                    if (type == 9) {
                        c.add(Calendar.DAY_OF_YEAR, -1);
                    } else if (type == 15) {
                        c.add(Calendar.MILLISECOND, -1);
                    }
                    rpv.setToInclusive(true);
                }
            }
        }
        return defaultValuesField;
    }

    /**
     * Reset the calendar and compute the dates from the current selection.
     * 
     * @see #updateDatesFromSelection()
     */
    private void initCalendar() {
        // The calendar is reset before the selection is read, so modes other than from/to compute
        // from the reset state.
        DateHelper.clearTime(calendar);
        updateDatesFromSelection();
    }

    /**
     * Set the values of all the combo boxes and update the range labels. Based on the stored start and end
     * date.
     */
    private void showDates() {
        // don't act on changed values
        listener.updating = true;
        try {

            // startDate must not be null here, because Calendar.setTime rejects null.
            calendar.setTime(this.startDate);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            // Months are 0-based, so month 4 (May) gives quarter index 1.
            int quarter = month / 3;
            // WEEK_OF_YEAR is 1-based; subtracting 1 gives the box index.
            int week = calendar.get(Calendar.WEEK_OF_YEAR) - 1;
            calendar.setTime(endDate);
            // Index 0 means week 1, which can start in the previous December; the end date's year
            // names the year that week belongs to.
            if (week == 0) {
                // for the first week use the year of the end date
                year = calendar.get(Calendar.YEAR);
            }
            yearBox.setSelectedItem(new Integer(year));
            quarterBox.setSelectedIndex(quarter);
            monthBox.setSelectedIndex(month);

            // reset model to enforce layout update of list
            weekBox.setModel(new DefaultComboBoxModel<>(DateHelper.getWeekNumbers(year)));
            // Dates in late December can report a week number beyond the list for that year, such
            // as 53 in a 52-week year; these fall back to the first entry.
            if (week >= weekBox.getModel().getSize()) {
                // the week belongs to the next year, reset to the first week
                week = 0;
            }
            weekBox.setSelectedIndex(week);

            updateDateLabels();
        } finally {
            listener.updating = false;
        }
    }

    /**
     * Update the range label and the date fields from the start and end date. For date prompts the
     * exclusive end date is shown as the previous day.
     */
    private void updateDateLabels() {
        listener.updating = true;
        try {
            // remember current date to reset after formatting ops
            final long timeInMillis = this.calendar.getTimeInMillis();
            String firstLabel = null;
            String secondLabel = null;
            if (startDate != null) {
                String firstDate = inputFormat.format(startDate);
                firstLabel = labelFormat.format(startDate);
                fromField.setText(firstDate);
            }
            if (endDate != null) {
                Date d = this.endDate;
                calendar.setTime(endDate);
                // endDate is held as exclusive for date prompts: a stored 1 March shows as the
                // last day of February.
                if (type == 9) {
                    // remove one day to get the inclusive date display
                    calendar.add(Calendar.DAY_OF_YEAR, -1);
                    d = calendar.getTime();
                }
                String secondDate = inputFormat.format(d);
                secondLabel = labelFormat.format(d);
                toField.setText(secondDate);
            }
            // If either date is missing, a single space keeps the label's height in the layout.
            if (firstLabel != null && secondLabel != null) {
                rangeLabel.setText(firstLabel + " - " + secondLabel);
            } else {
                rangeLabel.setText(" ");
            }
            // reset the calendar state
            this.calendar.setTimeInMillis(timeInMillis);
        } finally {
            listener.updating = false;
        }
    }

    /**
     * Return the mode of the selected radio button: 0 quarter, 1 month, 2 calendar week, 3 predefined,
     * 4 from/to and 5 if none is selected.
     * 
     * @return the selected mode.
     */
    private int getSelectedMode() {
        // The checks do not follow the numeric order; only one button in the group is selected, so
        // the order does not change the result.
        if (calWeekRadio.isSelected()) {
            return 2;
        }
        if (fromToRadio.isSelected()) {
            return 4;
        }
        if (monthRadio.isSelected()) {
            return 1;
        }
        if (predefinedRadio.isSelected()) {
            return 3;
        }
        if (quarterRadio.isSelected()) {
            return 0;
        }
        return 5;
    }

    /**
     * Add the year panel just besides the selected mode combo box.
     */
    private void repositionYearPanel() {
        int mode = getSelectedMode();
        // componentToButton is remapped along with the panel, so a click on the year box selects
        // the mode whose row now holds it.
        remove(yearPanel);
        componentToButton.remove(yearBox);
        // Column 4 sits right of the combo boxes, which start at column 3.
        GridBagConstraints yearConstraint =
            new GridBagConstraints(4, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5,
                5, 5, 5), 0, 0);

        // place the year panel in the row of the selected mode
        if (mode == 0) {
            yearConstraint.gridy = 0;
            componentToButton.put(yearBox, quarterRadio);
        } else if (mode == 1) {
            yearConstraint.gridy = 1;
            componentToButton.put(yearBox, monthRadio);
        } else if (mode == 2) {
            yearConstraint.gridy = 2;
            componentToButton.put(yearBox, calWeekRadio);
        }
        add(yearPanel, yearConstraint);
        revalidate();
    }

    /**
     * Set the startDate and endDate to the value described in the ui components.
     */
    private void updateDatesFromSelection() {
        int mode = getSelectedMode();
        // The calendar's time is saved and restored at the end, so this method never leaves the
        // shared calendar changed.
        long timeInMillis = this.calendar.getTimeInMillis();
        // From/to mode parses its own dates and does not need the reset.
        if (mode != 4) {
            // reset to the calendar state
            DateHelper.clearTime(this.calendar);
        }
        switch (mode) {
            case 0:
                int year = getYearFromEditor();
                calendar.set(Calendar.YEAR, year);
                refreshWeekModel(year);
                int quarter = quarterBox.getSelectedIndex();
                // The day is set to 1 before the month, so a day like 31 cannot roll into the next
                // month; quarter index 2 gives 1 July up to the exclusive 1 October.
                calendar.set(Calendar.DATE, 1);
                calendar.set(Calendar.MONTH, quarter * 3);
                startDate = calendar.getTime();
                calendar.add(Calendar.MONTH, 3);
                // add(MONTH) keeps the day at 1; setting DATE again leaves the end on the first
                // day.
                calendar.set(Calendar.DATE, 1);
                endDate = calendar.getTime();
                break;
            case 1:
                year = getYearFromEditor();
                calendar.set(Calendar.YEAR, year);
                refreshWeekModel(year);
                int month = monthBox.getSelectedIndex();
                calendar.set(Calendar.DATE, 1);
                calendar.set(Calendar.MONTH, month);
                startDate = calendar.getTime();
                // The end date is the first day of the next month, exclusive; December rolls into
                // January of the next year.
                calendar.add(Calendar.MONTH, 1);
                endDate = calendar.getTime();
                break;
            case 2:
                year = getYearFromEditor();
                calendar.set(Calendar.YEAR, year);
                refreshWeekModel(year);
                // the week model starts with 1, so the week is the selected index + 1
                int parsedWeek = weekBox.getSelectedIndex() + 1;
                // The day of week is set to the first day before the week, so the start falls at
                // the beginning of the week; the end is 7 days later, exclusive.
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                calendar.set(Calendar.WEEK_OF_YEAR, parsedWeek);
                startDate = calendar.getTime();
                calendar.add(Calendar.DAY_OF_YEAR, 7);
                endDate = calendar.getTime();
                break;
            case 3:
                // The entry is cast straight to RangePromptValue; this mode expects every item in
                // predefinedBox to be one.
                RangePromptValue rpv = (RangePromptValue)predefinedBox.getSelectedItem();
                startDate = ((Calendar)rpv.getFrom().getValue()).getTime();
                endDate = ((Calendar)rpv.getTo().getValue()).getTime();
                // Predefined ranges have inclusive ends; for date prompts one day is added to
                // match the exclusive endDate used elsewhere.
                if (type == 9) {
                    calendar.setTime(endDate);
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    endDate = calendar.getTime();
                }
                break;
            case 4:
                // A parse failure gives null, which leaves the range invalid so validateRange
                // reports it.
                Date parsedStartDate = parseDate(fromField.getText());
                Date parsedEndDate = parseDate(toField.getText());
                startDate = parsedStartDate;
                if (parsedEndDate != null) {
                    calendar.setTime(parsedEndDate);
                    // make the end date exclusive
                    if (parsedEndDate != null && type == 9) {
                        calendar.add(Calendar.DAY_OF_YEAR, 1);
                    }
                    endDate = calendar.getTime();
                } else {
                    endDate = null;
                }
                break;
        }
        // reset to the calendar state
        calendar.setTimeInMillis(timeInMillis);
        // Once either date has seconds, the full label and input formats stay for the rest of the
        // dialog's life; nothing switches back.
        if (this.startDate != null) {
            updateFormatForSeconds(this.startDate);
        }
        if (this.endDate != null) {
            updateFormatForSeconds(this.endDate);
        }
    }

    /**
     * Change the ranage label format depending on if the seconds is greater than 0. Calculates the value from
     * the provided date
     * 
     * @param d the date guide.
     */
    private void updateFormatForSeconds(Date d) {
        Calendar cal = calendarSource.newCalendar();
        cal.setTime(d);
        // Only seconds are checked; a date with milliseconds but zero seconds keeps the short
        // format.
        if (cal.get(Calendar.SECOND) > 0) {
            labelFormat = labelFormatFull;
            PromptValue.DATETIMEFORMAT
                .setOutputFormat(PromptValue.DATETIME_FOUR_DIGIT_YEAR_WITH_SECONDS);
        }
    }

    /**
     * A utility function that returns <code>null</code> instead of an exception on parse failures.
     * 
     * @param text to parse as a dat.
     * @return the date or null if the parse failed.
     */
    private Date parseDate(String text) {
        try {
            // A parse error returns null; the cast assumes inputFormat returns a Date.
            return (Date)inputFormat.parseObject(text);
        } catch (ParseException ex) {
            return null;
        }
    }

    /**
     * Refresh the week model so that we don't display week "53" if the year has only 52 weeks. This has to
     * be run in a deferred runnable as a model change does not issue a popup close.
     * 
     * @param year the year to which to adjust the model.
     */
    private void refreshWeekModel(final int year) {
        // don't hinder the current popup state
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // don't iterate into an updating state
                listener.updating = true;
                try {
                    int index = weekBox.getSelectedIndex();
                    boolean b = weekBox.isPopupVisible();
                    weekBox.setModel(new DefaultComboBoxModel<>(DateHelper.getWeekNumbers(year)));
                    // The old index is clamped: selecting week 53 and then a 52-week year selects
                    // the last entry, index 51.
                    weekBox.setSelectedIndex(Math.min(index, weekBox.getItemCount() - 1));
                    // A new model closes the popup, so its visibility is restored.
                    weekBox.setPopupVisible(b);
                    weekBox.repaint();
                } finally {
                    listener.updating = false;
                }

            }
        });
    }

    /**
     * Return the currently selected year. If the editor is empty the the value of the current start date is
     * returned and the year box is updated to reflect this fact.
     * 
     * @return the value of the "year" that is used in the creation of the range.
     */
    private int getYearFromEditor() {
        Object item = yearBox.getEditor().getItem();
        if (item instanceof Integer) {
            int i = ((Integer)item).intValue();
            // Years below 1 and non-numeric text fall through to the start date's year.
            if (i >= 1) {
                return i;
            }
        } else if (item instanceof String) {
            try {
                int i = Integer.valueOf((String)item).intValue();
                if (i >= 1) {
                    return i;
                }
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        // fall back to the year of the start date without changing the calendar state
        long timeInMillis = calendar.getTimeInMillis();
        // startDate must be set for this fallback, because setTime rejects null.
        calendar.setTime(startDate);
        int i = calendar.get(Calendar.YEAR);
        // Writing the fallback back into the box replaces invalid text the user typed.
        yearBox.setSelectedItem(new Integer(i));
        calendar.setTimeInMillis(timeInMillis);
        return i;
    }

    /**
     * Guide the ui to show the range value provided by the user. Switches to the predefined mode if the
     * range matches one of the prepared ranges.
     * 
     * @param value the value to work with.
     */
    void setPromptValue(RangePromptValue value) {
        // A null value leaves the defaults from buildLayout unchanged.
        if (value == null) {
            return;
        }
        Calendar c2 = calendarSource.newCalendar();
        Calendar c3 = calendarSource.newCalendar();
        Calendar cNow = calendarSource.newCalendar();
        // The values are copied into fresh calendars, so the checks below never change the prompt
        // value itself.
        c2.setTime(((Calendar)value.getFrom().getValue()).getTime());
        c3.setTime(((Calendar)value.getTo().getValue()).getTime());
        startDate = c2.getTime();
        endDate = c3.getTime();

        // Type 15 ends are exclusive, so stepping back a millisecond puts c3 on the last included
        // instant before reading its fields.
        if (type == 15) {
            c3.add(Calendar.MILLISECOND, -1);
        }

        int startDayOfMonth = c2.get(Calendar.DAY_OF_MONTH);
        int startDayOfWeek = c2.get(Calendar.DAY_OF_WEEK);
        int startWeekOfYear = c2.get(Calendar.WEEK_OF_YEAR);
        int startMonth = c2.get(Calendar.MONTH);
        int startYear = c2.get(Calendar.YEAR);

        int endWeekOfYear = c3.get(Calendar.WEEK_OF_YEAR);
        int endMonth = c3.get(Calendar.MONTH);
        int endYear = c3.get(Calendar.YEAR);
        int endDayOfMonth = c3.get(Calendar.DAY_OF_MONTH);

        // adjust weekBox for 53 weeks if needed
        weekBox.setModel(new DefaultComboBoxModel<>(DateHelper.getWeekNumbers(endYear)));
        if (startDayOfMonth == 1) {
            // If the day after the end is the 1st, the end is the last day of a month; the add is
            // undone below when no match is found.
            c3.add(Calendar.DATE, 1);
            if (c3.get(Calendar.DATE) == 1) {

                if (startMonth == endMonth && startYear == endYear) {
                    // a single month
                    if (endMonth == cNow.get(Calendar.MONTH)
                        && endYear == cNow.get(Calendar.YEAR)) {
                        predefinedRadio.doClick();
                        // Fixed indexes 0 to 6 depend on the order of
                        // DateRangeUtil.getPredefinedRanges; here 3 is the current month and 4 the
                        // previous month.
                        predefinedBox.setSelectedIndex(3 + predefinedOffset);
                    } else
                    if (endMonth == (cNow.get(Calendar.MONTH) + 11) % 12
                        && (endYear == cNow.get(Calendar.YEAR) || (cNow.get(Calendar.MONTH) == 0 && endYear == cNow
                            .get(Calendar.YEAR) - 1))) {
                        predefinedRadio.doClick();
                        predefinedBox.setSelectedIndex(4 + predefinedOffset);
                    } else {
                        monthRadio.doClick();
                        monthBox.setSelectedIndex(startMonth);
                        yearBox.setSelectedItem(new Integer(startYear));
                    }
                    // Only the month branch refreshes the dates itself; the quarter and week
                    // branches rely on the radio click's listener.
                    updateDatesFromSelection();
                    updateDateLabels();
                    return;
                }
            }
            c3.add(Calendar.DATE, -1);
        }
        // A quarter starts on the 1st of month 0, 3, 6 or 9 and ends on the last day of the month
        // two later, in the same year.
        if (startDayOfMonth == 1 && (startMonth % 3) == 0) {
            c3.add(Calendar.DATE, 1);
            if (c3.get(Calendar.DATE) == 1) {
                if (startMonth + 2 == endMonth && startYear == endYear) {
                    // a single quarter
                    int ix = startMonth / 3;
                    quarterRadio.doClick();
                    quarterBox.setSelectedIndex(ix);
                    yearBox.setSelectedItem(new Integer(startYear));
                    return;
                }
            }
            c3.add(Calendar.DATE, -1);
        }

        // A week range starts on the locale's first weekday; the next day after the end must be
        // that weekday again.
        if (startDayOfWeek == c2.getFirstDayOfWeek()) {
            c3.add(Calendar.DATE, 1);
            if (c3.get(Calendar.DAY_OF_WEEK) == c2.getFirstDayOfWeek()) {
                // Equal week numbers mean a range of exactly one week, since a longer span would
                // cross into the next week.
                if (startWeekOfYear == endWeekOfYear) {
                    // shift back by a week to check the year
                    c3.add(Calendar.DATE, -7);
                    // Week 1 can start in December, so its year is taken from the end date.
                    int year = startWeekOfYear == 1 ? endYear : startYear;
                    if (year == cNow.get(Calendar.YEAR)) {
                        if (startWeekOfYear == cNow.get(Calendar.WEEK_OF_YEAR)) {
                            predefinedRadio.doClick();
                            predefinedBox.setSelectedIndex(5 + predefinedOffset);
                        } else if (startWeekOfYear == (cNow.get(Calendar.WEEK_OF_YEAR) + cNow
                            .getActualMaximum(Calendar.WEEK_OF_YEAR) - 1)
                            % cNow.getActualMaximum(Calendar.WEEK_OF_YEAR)) {
                            predefinedRadio.doClick();
                            predefinedBox.setSelectedIndex(6 + predefinedOffset);
                        } else {
                            // other yearly calendar week
                            calWeekRadio.doClick();
                            // index, not the value
                            weekBox.setSelectedIndex(startWeekOfYear - 1);
                            yearBox.setSelectedItem(new Integer(year));
                            // all updates are already done, return
                            return;
                        }
                    } else if (c3.get(Calendar.YEAR) == startYear) {
                        calWeekRadio.doClick();
                        // index, not the value
                        weekBox.setSelectedIndex(startWeekOfYear - 1);
                        yearBox.setSelectedItem(new Integer(year));
                        // all updates are already done, return
                        return;
                    }
                }
            }
            c3.add(Calendar.DATE, -1);
        }
        // A whole calendar year is only matched when it is the current or previous year; any other
        // full year keeps the predefined defaults.
        if (startDayOfMonth == 1 && startMonth == 0 && endDayOfMonth == 31 && endMonth == 11) {
            if (startYear == endYear && startYear == cNow.get(Calendar.YEAR)) {
                predefinedRadio.doClick();
                predefinedBox.setSelectedIndex(1 + predefinedOffset);
            } else if (startYear == endYear && startYear == cNow.get(Calendar.YEAR) - 1) {
                predefinedRadio.doClick();
                predefinedBox.setSelectedIndex(2 + predefinedOffset);
            }
        }
        // A range from 1 January to today in the current year is index 0.
        if (startDayOfMonth == 1 && startMonth == 0 && endDayOfMonth == cNow.get(Calendar.DAY_OF_MONTH)
            && endMonth == cNow.get(Calendar.MONTH) && startYear == endYear && startYear == cNow.get(Calendar.YEAR)) {
            // from the start of the current year up to today
            predefinedRadio.doClick();
            predefinedBox.setSelectedIndex(0 + predefinedOffset);
        }
    }

    /**
     * Return the RangePromptValue constructed according to the current state of the user.<br>
     * 
     * @return the userdefined range.
     * @throws Exception if the transformation to RangePromptValue fails.
     */
    @Override
    public RangePromptValue getRangeValue() throws Exception {
        // startDate and endDate are passed as they are, with the end exclusive for date prompts;
        // applyValue moves it back.
        return DateHelper.createRangeOption("", startDate, endDate, type);
    }

    /**
     * Validate current range: both dates must be set, the start must be before the end and both must be
     * within the limits of the prompt.
     * 
     * @return null, if the user selected range is acceptable, otherwise the error message
     */
    public String validateRange() {
        if (startDate != null && endDate != null) {
            // Equal dates are rejected, so a range needs a positive length.
            if (!startDate.before(endDate)) {
                return Messages.getMsg("prompt.upperMustBeHigher");
            }
            // validate agains parameter restriction
            Calendar toCheckStart = calendarSource.newCalendar();
            toCheckStart.setTime(startDate);
            if (!promptData.isValueValid(new TypedPromptValue(toCheckStart, "", type))) {
                return Messages.getMsg("prompt.isnt_within_limits")
                    + promptData.describeRange();
            }
            Calendar toCheckEnd = calendarSource.newCalendar();
            toCheckEnd.setTime(endDate);
            if (!promptData.isValueValid(new TypedPromptValue(toCheckEnd, "", type))) {
                return Messages.getMsg("prompt.isnt_within_limits")
                    + promptData.describeRange();
            }
        } else {
            // either start or end date was undefined
            return Messages.getMsg("prompt.invalid_value");
        }
        return null;
    }

    @Override
    public String getTitle() {
        updateDatesFromSelection();
        String validateRange = validateRange();
        if (validateRange == null) {
            try {
                RangePromptValue r = getRangeValue();
                // This compares the type without flags, so a type 9 with flags above 128 is
                // matched here as well.
                if (type == 9) {
                    // store the end date as inclusive day
                    ((Calendar)r.getTo().getValue()).add(Calendar.DAY_OF_YEAR, -1);
                }
                // The result is stored only when validation passes; a failed range leaves the
                // previous setValues untouched.
                promptData.setValues = r;
            } catch (Exception ex) {
                // The exception text becomes the error message returned to the caller.
                return ex.toString();
            }
        }
        return validateRange;
    }

    @Override
    public JPanel getPanel() {
        return this;
    }

    /**
     * The glass pane is swapped again every time the panel is added or removed, so the overlay is
     * active only while this panel is displayed.
     */
    @Override
    public void removeNotify() {
        super.removeNotify();
        // restore the original glass pane of the dialog
        glassOverlay.setVisible(false);
        dialog.setGlassPane(originalGlassPane);
        originalGlassPane.setVisible(true);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        originalGlassPane.setVisible(false);
        dialog.setGlassPane(glassOverlay);
        glassOverlay.setVisible(true);
    }

    /**
     * An overlay that lets enabled text fields, radio buttons, combo boxes and buttons through. Clicks
     * elsewhere are forwarded to the radio button of the row, so that it becomes selected.
     */
    private class GlassOverlay extends JPanel implements MouseListener {
        /**
         * This records the radio button that got the press, so the release goes to the same button
         * even if the pointer moved.
         */
        private Component pressedButton;

        public GlassOverlay() {
            // A null layout with setOpaque(false) keeps the overlay see-through with no children.
            super(null);
            setOpaque(false);
            addMouseListener(this);
        }

        @Override
        public boolean contains(int x, int y) {
            Point p = SwingUtilities.convertPoint(glassOverlay, x, y, DateRangePrompt.this);
            // Points outside the prompt panel are never claimed, so the rest of the dialog gets
            // its events.
            if (p.x > DateRangePrompt.this.getWidth() || p.y > DateRangePrompt.this.getHeight() || p.y < 0 || p.x < 0) {
                return false;
            }
            // see what's below the mouse pointer
            Component target = SwingUtilities.getDeepestComponentAt(DateRangePrompt.this, p.x, p.y);

            // let enabled input components receive the events themselves
            if ((target instanceof JTextField || target instanceof JRadioButton || target instanceof JComboBox || target instanceof JButton)
                && target.isEnabled()) {
                // Returning false lets the event reach the component below, because Swing skips a
                // glass pane that does not contain the point.
                return false;
            }

            // we need to check each popup individually
            if (weekBox.isPopupVisible() || monthBox.isPopupVisible() || predefinedBox.isPopupVisible()
                || quarterBox.isPopupVisible() || yearBox.isPopupVisible()) {
                return false;
            }

            return super.contains(x, y);
        }

        /**
         * Forward click events to the associated radio button.
         * 
         * @param e
         * @return the button which captured the event or null if none did.
         */
        private Component dispatchToRadio(MouseEvent e) {
            // finds the parent coordinates for the mouse pointer
            int x = e.getX();
            int y = e.getY();
            Point p = SwingUtilities.convertPoint(glassOverlay, x, y, DateRangePrompt.this);

            // button y ranges
            int quarter = quarterBox.getY() + quarterBox.getHeight();
            int month = monthBox.getY() + monthBox.getHeight();
            // there may be a gap above the label panel
            int wbaseline = weekBox.getY() + weekBox.getHeight();
            int pbaseline = predefinedBox.getY() + predefinedBox.getHeight();
            int dbaseline = dateRangePanel.getY() + dateRangePanel.getHeight();
            Component target = null;

            if (p.y < quarter + 5) {
                quarterRadio.dispatchEvent(new MouseEvent(quarterRadio, e.getID(), e
                    .getWhen(), e.getModifiers(), 0, 0, e.getClickCount(), e
                    .isPopupTrigger()));
                DateRangePrompt.this.repaint();
                target = quarterRadio;
            } else if (p.y < month + 5) {
                monthRadio.dispatchEvent(new MouseEvent(monthRadio, e.getID(), e
                    .getWhen(), e.getModifiers(), 0, 0, e.getClickCount(), e
                    .isPopupTrigger()));
                DateRangePrompt.this.repaint();
                target = monthRadio;
            } else if (p.y < wbaseline + 5 + 5) {
                // there is a 10 pixel gap
                calWeekRadio.dispatchEvent(new MouseEvent(calWeekRadio, e.getID(), e
                    .getWhen(), e.getModifiers(), 0, 0, e.getClickCount(), e
                    .isPopupTrigger()));
                DateRangePrompt.this.repaint();
                target = calWeekRadio;
            } else if (p.y < pbaseline + 5 + 5) {
                // there is a 10 pixel gap
                predefinedRadio.dispatchEvent(new MouseEvent(predefinedRadio, e.getID(), e
                    .getWhen(), e.getModifiers(), 0, 0, e.getClickCount(), e
                    .isPopupTrigger()));
                DateRangePrompt.this.repaint();
                target = predefinedRadio;
            } else if (p.y < dbaseline + 5 + 5) {
                // there is a 10 pixel gap
                fromToRadio.dispatchEvent(new MouseEvent(fromToRadio, e.getID(), e
                    .getWhen(), e.getModifiers(), 0, 0, e.getClickCount(), e
                    .isPopupTrigger()));
                DateRangePrompt.this.repaint();
                target = fromToRadio;
            }
            // Clicks below the from/to row hit no button and return null.
            return target;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // if any of the radio buttons is hit, select it.
            dispatchToRadio(e);
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // if any of the radio buttons is hit, select it.
            pressedButton = dispatchToRadio(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // send the release to the button that received the press
            if (pressedButton != null) {
                int x = e.getX();
                int y = e.getY();

                // The converted point is not used; the release is sent at 0,0 of the pressed
                // button.
                SwingUtilities.convertPoint(glassOverlay, x, y, DateRangePrompt.this);
                pressedButton.dispatchEvent(new MouseEvent(pressedButton, e.getID(), e
                    .getWhen(), e.getModifiers(), 0, 0, e.getClickCount(), e
                    .isPopupTrigger()));
                pressedButton = null;
            }
            // The release is also dispatched by row, so a button on the row under the pointer also
            // receives a release.
            dispatchToRadio(e);
        }
    }

    /**
     * Listener for the combo boxes, date fields and radio buttons. It selects the radio button that belongs
     * to a changed input and updates the dates and labels.
     */
    private class PromptListener implements ActionListener, FocusListener, ItemListener, DocumentListener {
        /**
         * The updating flag blocks reentry, because programmatic changes and doClick fire this
         * listener again.
         */
        private boolean updating = false;

        @Override
        public void itemStateChanged(ItemEvent ev) {
            if (!this.updating) {
                this.updating = true;
                updateDatesFromSelection();
                updateDateLabels();
                selectRadioFor(ev);
                // The flag is reset without finally, so an exception in the updates would leave
                // the listener blocked.
                this.updating = false;
            }
        }

        private void selectRadioFor(AWTEvent ev) {
            Component object = (Component)ev.getSource();
            JRadioButton jRadioButton = (JRadioButton)componentToButton.get(object);
            if (jRadioButton != null && !jRadioButton.isSelected()) {
                // doClick fires actionPerformed, which recomputes the dates with the newly
                // selected mode.
                jRadioButton.doClick();
            }
            // make sure the combo box is detected as the focused component
            if (object == yearBox) {
                yearBox.requestFocusInWindow();
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // don't trigger on updates to the radiobuttons
            if (this.updating) {
                // Clicks made while updating are ignored, so setPromptValue's doClick calls from
                // listener updates do not cascade.
                return;
            }
            selectRadioFor(e);
            Object o = e.getSource();
            if (o == calWeekRadio || o == fromToRadio || o == monthRadio
                || o == predefinedRadio || o == quarterRadio) {

                // Only the year-based modes move the year panel next to their box.
                if (o == calWeekRadio || o == monthRadio || o == quarterRadio) {
                    repositionYearPanel();
                }
                updateDatesFromSelection();
            }
            if (DateRangePrompt.this.startDate != null) {
                updateFormatForSeconds(DateRangePrompt.this.startDate);
            }
            if (DateRangePrompt.this.endDate != null) {
                updateFormatForSeconds(DateRangePrompt.this.endDate);
            }
            updateDateLabels();
        }

        @Override
        public void focusGained(FocusEvent e) {
        }

        @Override
        public void focusLost(FocusEvent e) {
            // update the date instances and the display
            updateDatesFromSelection();
            updateDateLabels();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            if (!this.updating) {
                this.updating = true;
                // Editing a date field selects the from/to radio; the dates are only recomputed on
                // focus loss or by that click.
                JRadioButton radio = (JRadioButton)componentToButton.get(e.getDocument());
                if (radio != null && !radio.isSelected()) {
                    radio.doClick();
                }
                this.updating = false;
            }
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            if (!this.updating) {
                this.updating = true;
                JRadioButton radio = (JRadioButton)componentToButton.get(e.getDocument());
                if (radio != null && !radio.isSelected()) {
                    radio.doClick();
                }
                this.updating = false;
            }
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            if (!this.updating) {
                this.updating = true;
                JRadioButton radio = (JRadioButton)componentToButton.get(e.getDocument());
                if (radio != null && !radio.isSelected()) {
                    radio.doClick();
                }
                this.updating = false;
            }
        }
    }

    /**
     * A helper that creates the Calendar instances for the current date.
     */
    static class CalendarSource {
        /**
         * Each call makes a new Calendar at the current time, so callers may change it freely.
         */
        Calendar newCalendar() {
            return Calendar.getInstance();
        }
    }

}
