package com.inet.viewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;

import com.inet.viewer.i18n.Messages;

/**
 * Popup dialog for selecting a date and/or a time.
 */
public class DateWindow extends JDialog {
    private JPanel headerPanel = new JPanel();
    private JPanel closeButtonPanel;
    private JLabel[] dayLabels = new JLabel[42];
    private JLabel[] weekdayLabels = new JLabel[7];
    private JButton prevMonthButton = new JButton("<");
    private JButton nextMonthButton = new JButton(">");
    private JButton okButton = new JButton(Messages.getMsg("ok"));
    private JLabel monthLabel = new JLabel();
    private JLabel yearLabel = new JLabel();
    private JComboBox monthCombo = new JComboBox();
    private JTextField yearField = new JTextField();
    private JPanel pickerPanel = new JPanel();
    private JLabel todayLabel = new JLabel();
    private JLabel nowLabel = new JLabel();
    // days of currently displayed month
    private Date[] dayDates = new Date[42];
    // today
    private Date today = new Date();
    private Date displayDate; // currently displayed date, may be anywhere
    // inside displayed month
    private Date monthStart; // first day of displayed month
    private Date monthEnd; // last day of displayed month
    private Date selectedDate; // date which is currently selected
    private Date timeBase; // base date for all time computations
    private int selectedIndex = -1; // index of the cell which was clicked on
    private boolean showTime, showDate;
    private Color textColor = Color.BLACK, outsideColor = Color.LIGHT_GRAY, todayColor = Color.RED, selectedColor = new Color(
            0, 170, 0);
    private final GridBagConstraints leftConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
    private final GridBagConstraints rightConstraints = new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
    /**
     * Built only when showTime is set; getSelected and the "now" label read it, so they assume the
     * time section exists.
     */
    private JSpinner timeSpinner;
    /**
     * Shared by the OK button and the Enter key. With no cell chosen it falls back to index 0;
     * when the grid shows another month than the selected date, that date is kept as the only
     * entry.
     */
    private AbstractAction okAction = new AbstractAction() {
        public void actionPerformed(ActionEvent arg0) {
            if (selectedIndex == -1) {
                if (showDate && selectedDate != null) {
                    dayDates = new Date[] { selectedDate };
                }
                selectedIndex = 0;
            }
            DateWindow.this.setVisible(false);
            DateWindow.this.dispose();
        }
    };

    /**
     * Modal dialog anchored at x/y in screen coordinates. It is shown from inside the constructor,
     * so the constructor returns only after the dialog closes; the caller then reads getSelected.
     */
    public DateWindow(Dialog current, int x, int y, Date date, boolean showDate, boolean showTime) {
        super(current, true);
        this.showDate = showDate;
        this.showTime = showTime;
        initialize(x, y, date);
    }

    public DateWindow(Frame current, int x, int y, Date date, boolean showDate, boolean showTime) {
        super(current, true);
        this.showDate = showDate;
        this.showTime = showTime;
        initialize(x, y, date);
    }

    /**
     * A null date falls back to the moment the dialog was created. Any exception while building
     * the UI is only printed, so the caller still gets a dialog object.
     */
    private void initialize(int x, int y, Date date) {
        setName("DateWindow");
        if (date == null) {
            selectedDate = today;
        } else {
            selectedDate = date;
        }
        try {
            setLocation(x, y);
            buildUi();
        } catch (Exception exc) {
            ViewerUtils.printStackTrace(exc);
        }
    }

    /**
     * The picker always holds exactly two cells: a month component on the left and a year
     * component on the right. The labels are swapped for the combo or the text field while
     * editing.
     */
    private void setPickerComponents(Component left, Component right) {
        pickerPanel.removeAll();
        pickerPanel.add(left, leftConstraints);
        pickerPanel.add(right, rightConstraints);
        // container force repaint in the case the components needs more space
        pickerPanel.validate();
        pickerPanel.repaint();
    }

    private void buildUi() throws Exception {
        getRootPane().setBorder(BorderFactory.createLineBorder(Color.BLACK));
        // Absolute layout: every child gets explicit bounds below, and the dialog is 212 wide.
        // Components without setBounds would not be visible.
        getContentPane().setLayout(null);
        getContentPane().setBackground(Color.WHITE);
        // Window header
        headerPanel.setBackground(Color.BLUE);
        headerPanel.setBounds(0, 0, 210, 20);
        // Close button panel
        // Handles the close button stuff (doesn't wrap a real component but
        // manages everything itself)
        closeButtonPanel = new JPanel() {
            public void paint(Graphics g) {
                super.paint(g);
                // Draw the close button
                g.setColor(Color.BLACK);
                g.drawLine(1, 1, 7, 8);
                g.drawLine(2, 1, 8, 8);
                g.drawLine(8, 1, 2, 8);
                g.drawLine(7, 1, 1, 8);
            }
        };
        // Clicking the close mark clears the selection so getSelected returns null. Unlike Escape,
        // it only hides the dialog without disposing it.
        closeButtonPanel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                selectedIndex = -1;
                DateWindow.this.setVisible(false);
            }
        });
        closeButtonPanel.setBackground(Color.LIGHT_GRAY);
        closeButtonPanel.setBounds(194, 0, 20, 15);
        headerPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        headerPanel.add(closeButtonPanel);
        getContentPane().add(headerPanel);
        // btnY accumulates the dialog height: 20 for the header, plus 185 for the calendar, plus
        // 35 for the time row, plus 20 for the "now" label. For example, date and time give
        // 20+185+35 = 240.
        int btnY = 20;
        displayDate = selectedDate;
        if (showDate) {
            btnY += 185;
            prevMonthButton.setBounds(0, 20, 20, 20);
            nextMonthButton.setBounds(190, 20, 20, 20);
            prevMonthButton.setMargin(new Insets(0, 0, 0, 0));
            // Month stepping goes through Calendar.add, which clamps the day. Stepping back from
            // March 31 gives the last day of February, not a rollover into March.
            prevMonthButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(DateWindow.this.displayDate);
                    cal.add(Calendar.MONTH, -1);
                    DateWindow.this.displayDate = cal.getTime();
                    refresh();
                }
            });
            nextMonthButton.setMargin(new Insets(0, 0, 0, 0));
            nextMonthButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(DateWindow.this.displayDate);
                    cal.add(Calendar.MONTH, 1);
                    DateWindow.this.displayDate = cal.getTime();
                    refresh();
                }
            });
            // Month names come from year 2000 on day 1, so every month exists. The combo items
            // must match formatMonth output exactly, or refresh's setSelectedItem finds no match.
            String[] months = new String[12];
            for (int i = 0; i < 12; i++) {
                Calendar cal = Calendar.getInstance();
                cal.set(2000, i, 1);
                months[i] = formatMonth(cal.getTime());
            }
            monthCombo = new JComboBox(months);
            pickerPanel.setLayout(new GridBagLayout());
            pickerPanel.setBounds(20, 20, 170, 20);
            // interactive stuff for monthLabel in pickerPanel
            monthLabel.addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    monthLabel.setFont(monthLabel.getFont().deriveFont(Font.BOLD));
                    monthLabel.repaint();
                }

                public void mouseClicked(MouseEvent e) {
                    setPickerComponents(monthCombo, yearLabel);
                    monthCombo.setPopupVisible(true);
                }

                public void mouseExited(MouseEvent e) {
                    monthLabel.setFont(monthLabel.getFont().deriveFont(Font.PLAIN));
                    monthLabel.repaint();
                }
            });
            todayLabel.setFont(todayLabel.getFont().deriveFont(Font.PLAIN));
            todayLabel.setName("datewindow.currentDate");
            todayLabel.addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    todayLabel.setFont(todayLabel.getFont().deriveFont(Font.BOLD));
                    todayLabel.repaint();
                }

                // Picking "today" replaces dayDates with a one-element array and sets index 0, so
                // getSelected returns the current instant. dayDates is not rebuilt, because the
                // dialog closes right away.
                public void mouseClicked(MouseEvent e) {
                    selectedDate = Calendar.getInstance().getTime();
                    dayDates = new Date[] { Calendar.getInstance().getTime() };
                    selectedIndex = 0;
                    setVisible(false);
                }

                public void mouseExited(MouseEvent e) {
                    todayLabel.setFont(todayLabel.getFont().deriveFont(Font.PLAIN));
                    todayLabel.repaint();
                }
            });
            // interactive stuff for yearLabel in pickerPanel
            yearLabel.addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    yearLabel.setFont(yearLabel.getFont().deriveFont(Font.BOLD));
                    yearLabel.repaint();
                }

                public void mouseClicked(MouseEvent e) {
                    setPickerComponents(monthLabel, yearField);
                    yearField.requestFocus();
                    yearField.selectAll();
                }

                public void mouseExited(MouseEvent e) {
                    yearLabel.setFont(yearLabel.getFont().deriveFont(Font.PLAIN));
                    yearLabel.repaint();
                }
            });
            // Firing this listener calls refresh, which calls setSelectedItem on this combo again.
            // That re-entry changes nothing, because the month is then unchanged. A day that does
            // not exist in the target month (31 into April) is cut to its last day.
            monthCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Calendar cal = Calendar.getInstance();
                    cal.set(	displayDate.getYear() + 1900, monthCombo.getSelectedIndex(), 1);
                    cal.set(Calendar.DAY_OF_MONTH, Math.min(displayDate.getDate(), cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    displayDate = cal.getTime();
                    refresh();
                }
            });
            // The year is applied only on Enter. Text that is not a number leaves displayDate
            // unchanged, but refresh still runs and rewrites the field with the current year.
            yearField.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        Calendar cal = Calendar.getInstance();
                        try {
                            cal.set(
                                    new Integer(yearField.getText()).intValue(),
                                    displayDate.getMonth(),
                                    displayDate.getDate());
                            displayDate = cal.getTime();
                        } catch (NumberFormatException exc) {
                            // nothing to do
                        }
                        refresh();
                    }
                }
            });
            monthLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            monthCombo.setPreferredSize(new Dimension(85, 20));
            monthLabel.setPreferredSize(new Dimension(85, 20));
            yearField.setPreferredSize(new Dimension(85, 20));
            yearLabel.setPreferredSize(new Dimension(85, 20));
            pickerPanel.add(monthLabel, leftConstraints);
            pickerPanel.add(yearLabel, rightConstraints);
            getContentPane().add(prevMonthButton);
            getContentPane().add(nextMonthButton);
            getContentPane().add(pickerPanel);
            // set up labels for weekdays
            DateFormat f = new SimpleDateFormat("EE");
            Calendar cal = Calendar.getInstance();
            for (int i = 0; i < 7; i++) {
                weekdayLabels[i] = new JLabel();
                switch (i) {
                case 0:
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                    weekdayLabels[i].setText(f.format(cal.getTime()));
                    break;
                case 1:
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                    weekdayLabels[i].setText(f.format(cal.getTime()));
                    break;
                case 2:
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                    weekdayLabels[i].setText(f.format(cal.getTime()));
                    break;
                case 3:
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                    weekdayLabels[i].setText(f.format(cal.getTime()));
                    break;
                case 4:
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                    weekdayLabels[i].setText(f.format(cal.getTime()));
                    break;
                case 5:
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                    weekdayLabels[i].setText(f.format(cal.getTime()));
                    break;
                case 6:
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    weekdayLabels[i].setText(f.format(cal.getTime()));
                    break;
                }
                weekdayLabels[i].setBounds(i * 30, 40, 30, 20);
                weekdayLabels[i].setHorizontalAlignment(SwingConstants.CENTER);
                getContentPane().add(weekdayLabels[i]);
            }
            // set up labels for days
            for (int i = 0; i < 42; i++) {
                int l = i % 7;
                int h = i / 7;
                dayLabels[i] = new JLabel(String.valueOf(i));
                dayLabels[i].setName("calDate" + String.valueOf(i));
                dayLabels[i].setBounds(l * 30, 60 + h * 20, 30, 20);
                dayLabels[i].setHorizontalAlignment(SwingConstants.CENTER);
                dayLabels[i].setOpaque(true);
                dayLabels[i].setBackground(Color.WHITE);
                // interactive stuff for dayLabels in dayLabels-array
                dayLabels[i].addMouseListener(new DayCellListener(i));
                getContentPane().add(dayLabels[i]);
            }
            todayLabel.setBounds(0, 180, 210, 20);
            todayLabel.setText(Messages.getMsg("prompt.today") + " "
                    + DateFormat.getDateInstance(DateFormat.SHORT).format(today));
            todayLabel.setForeground(Color.RED);
            todayLabel.setHorizontalAlignment(SwingConstants.CENTER);
            getContentPane().add(todayLabel);
            // done. refresh the display with the current month
            refresh();
        }
        // pos is the top of the time row. With the calendar shown, a 2-pixel separator sits 3
        // below the calendar and the row starts 10 below; otherwise it starts 7 below the header.
        if (showTime) {
            int pos = btnY;
            btnY += 35;
            if (showDate) {
                JPanel separator = new JPanel();
                separator.setBounds(0, pos + 3, 210, 2);
                separator.setBackground(Color.LIGHT_GRAY);
                getContentPane().add(separator);
                pos += 10;
            } else {
                pos += 7;
            }
            nowLabel.addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    nowLabel.setFont(nowLabel.getFont().deriveFont(Font.BOLD));
                    nowLabel.repaint();
                }

                // Same as "today" but for the time-only layout. The spinner is set to the current
                // time. getSelected ignores dayDates
                // when showDate is false and takes the time from the spinner.
                public void mouseClicked(MouseEvent e) {
                    selectedDate = Calendar.getInstance().getTime();
                    dayDates = new Date[] { Calendar.getInstance().getTime() };
                    selectedIndex = 0;
                    timeSpinner.setValue(selectedDate);
                    setVisible(false);
                }

                public void mouseExited(MouseEvent e) {
                    nowLabel.setFont(nowLabel.getFont().deriveFont(Font.PLAIN));
                    nowLabel.repaint();
                }
            });
            // The spinner range is a single day, so the chosen time is moved onto 1970-01-01 with
            // milliseconds cleared. Only the hour, minute and second fields matter later.
            timeBase = new Date(selectedDate.getTime());
            Calendar cal = Calendar.getInstance();
            cal.setTime(timeBase);
            cal.set(Calendar.YEAR, 1970);
            cal.set(Calendar.MONTH, Calendar.JANUARY);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.MILLISECOND, 0);
            Time val = new Time(cal.getTime().getTime());
            // Time.valueOf reads the local time zone, as Calendar.getInstance does, so min, max
            // and val are on the same local day.
            Time min = Time.valueOf("00:00:00");
            Time max = Time.valueOf("23:59:59");
            SpinnerDateModel model = new SpinnerDateModel(val, min, max, Calendar.SECOND);
            timeSpinner = new JSpinner(model);
            // This cast relies on the default locale's time instance being a SimpleDateFormat,
            // which the JDK formats are. The MEDIUM pattern shows seconds, matching the SECOND
            // step.
            SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.MEDIUM);
            JSpinner.DateEditor editor = new JSpinner.DateEditor(timeSpinner, sdf.toPattern());
            timeSpinner.setEditor(editor);
            timeSpinner.setName("datewindow.timeSpinner");
            timeSpinner.setBounds(25, pos, 110, 20);
            getContentPane().add(timeSpinner);
            okButton.setBounds(145, pos, 40, 20);
            getContentPane().add(okButton);
            okButton.setMargin(new Insets(0, 0, 0, 0));
            okButton.addActionListener(okAction);
            okButton.setName("datewindow.OK");
            if (!showDate) {
                nowLabel.setBounds(0, pos + 20, 210, 20);
                nowLabel.setText(Messages.getMsg("prompt.now"));
                nowLabel.setFont(nowLabel.getFont().deriveFont(Font.PLAIN));
                nowLabel.setForeground(Color.RED);
                nowLabel.setHorizontalAlignment(SwingConstants.CENTER);
                nowLabel.setName("datewindow.currentTime");
                getContentPane().add(nowLabel);
                btnY += 20;
            }
        }
        setSize(212, btnY);
        JComponent root = this.getRootPane();
        InputMap iMap = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap aMap = root.getActionMap();
        String actionId = "ESCAPE";
        // Escape clears the selection before disposing, so the caller gets null. Enter is bound to
        // okAction instead, which always yields a date.
        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), actionId);
        aMap.put(actionId, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                selectedIndex = -1;
                DateWindow.this.setVisible(false);
                DateWindow.this.dispose();
            }
        });
        actionId = "enter";
        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), actionId);
        aMap.put(actionId, okAction);
        // setUndecorated must run before the window becomes displayable, so it comes before
        // setVisible. Because the dialog is modal, setVisible blocks here until it closes.
        this.setUndecorated(true);
        this.setVisible(true);
    }

    private String formatMonth(Date date) {
        return new SimpleDateFormat("MMMM").format(date);
    }

    private String formatYear(Date date) {
        return new SimpleDateFormat("yyyy").format(date);
    }

    /**
     * Refresh all labels, set dates and colors depending on the state of the
     * model.
     */
    void refresh() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(displayDate);
        monthCombo.setSelectedItem(formatMonth(displayDate));
        monthLabel.setFont(monthLabel.getFont().deriveFont(Font.PLAIN));
        monthLabel.setText(formatMonth(displayDate) + " "); // trailing space
        yearField.setText(formatYear(displayDate));
        yearLabel.setFont(yearLabel.getFont().deriveFont(Font.PLAIN));
        yearLabel.setText(formatYear(displayDate));
        // Every refresh collapses any open combo or text field back to the two labels.
        setPickerComponents(monthLabel, yearLabel);
        // sets monthStart
        cal.set(Calendar.DATE, 1);
        monthStart = cal.getTime();
        // sets monthEnd
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.DATE, -1);
        monthEnd = cal.getTime();
        // set the first visible day to date object
        cal.set(Calendar.DATE, 1);
        Calendar firstCal = (Calendar) cal.clone();
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Sunday is remapped to 8, so day-2 becomes
        // the number of days since Monday. For example, a Thursday (5) steps back 3 days.
        int day = cal.get(Calendar.DAY_OF_WEEK);
        if (day == 1) {
            day = 8;
        }
        // if first day of Month isn't Monday
        // set first visible day to the preceding Monday
        if (day > 2) {
            firstCal.add(Calendar.DATE, -1 * (day - 2));
        }
        // dayDates keeps the time of day of displayDate. Only day equality is compared later, so
        // that time is harmless.
        for (int i = 0; i < 42; i++) {
            dayDates[i] = firstCal.getTime();
            firstCal.add(Calendar.DATE, 1);
        }
        // all date calculations done now. set appearance of dayLabels depending
        // on its value
        Calendar sCal = Calendar.getInstance();
        // The selected date wins over outside-month, today and normal colouring. selectedIndex is
        // taken from the current grid; it stays -1 when the date is on another page.
        selectedIndex = -1;
        for (int i = 0; i < 42; i++) {
            if (selectedDate != null && equalsDay(dayDates[i], selectedDate)) {
                dayLabels[i].setForeground(selectedColor);
                // selects the date which was passed to the constructor;
                // if it is out of the displayed range, the OK action
                // selects 0
                if (selectedIndex == -1) {
                    selectedIndex = i;
                }
            } else if (compareDay(dayDates[i], monthStart) < 0) {
                // paint all outside this month light
                dayLabels[i].setForeground(outsideColor);
            } else if (compareDay(dayDates[i], monthEnd) > 0) {
                // paint all outside this month light
                dayLabels[i].setForeground(outsideColor);
            } else if (equalsDay(dayDates[i], today)) {
                // paint today's date red
                dayLabels[i].setForeground(todayColor);
            } else {
                // paint all other normal (black)
                dayLabels[i].setForeground(textColor);
            }
            sCal.setTime(dayDates[i]);
            int d = sCal.get(Calendar.DATE);
            dayLabels[i].setText(String.valueOf(d));
        }
    }

    /**
     * Creates a new Calendar set to the specic date.
     * 
     * @param date
     *            • the date to initilizate
     * @return the Calendar
     */
    public static Calendar getCalendar(Date date) {
        Calendar result = Calendar.getInstance();
        result.setTime(date);
        return result;
    }

    /**
     * Compare day with month and year of two date object.
     * 
     * @param date1
     *            • first date
     * @param date2
     *            • second date
     * @return 0 if both date have same day, > 0 if first > second, other<0
     */
    public static long compareDay(Date date1, Date date2) {
        Calendar calendar1 = getCalendar(date1);
        Calendar calendar2 = getCalendar(date2);
        return compareDay(calendar1, calendar2);
    }

    /**
     * Compare if both date have the same day.
     * 
     * @param date1
     *            • first date
     * @param date2
     *            • second date
     * @return true if same day
     */
    public static boolean equalsDay(Date date1, Date date2) {
        return compareDay(date1, date2) == 0;
    }

    /**
     * Compare by day with month and year of two calendar objects.
     * 
     * @param calendar1
     *            • first calendar
     * @param calendar2
     *            • second calendar
     * @return 0 if both calendars have equal day, > 0 if first > second, other<0
     */
    public static long compareDay(Calendar calendar1, Calendar calendar2) {
        // 7 sets the year, month and date bits. Time fields are zeroed, so only the calendar day
        // counts.
        return compare(7, calendar1, calendar2);
    }

    /**
     * Compares the calendar using the given field flag.<br>
     * The flag is made of the bits 0x1 year, 0x2 month, 0x4 date, 0x8 hour, 0x10 minute, 0x20 second,
     * 0x40 millisecond; fields whose bit is not set are ignored.
     * 
     * @param fields
     * @param calendar1
     *            • first calendar
     * @param calendar2
     *            • second calendar
     * @return 0 if both calendars have equal day, > 0 if first > second, other<0
     */
    public static long compare(int fields, Calendar calendar1, Calendar calendar2) {
        if ((fields & 0x1) == 0) {
            calendar1.set(Calendar.YEAR, 0);
            calendar2.set(Calendar.YEAR, 0);
        }
        if ((fields & 0x2) == 0) {
            calendar1.set(Calendar.MONTH, 0);
            calendar2.set(Calendar.MONTH, 0);
        }
        if ((fields & 0x4) == 0) {
            calendar1.set(Calendar.DATE, 0);
            calendar2.set(Calendar.DATE, 0);
        }

        if ((fields & 0x8) == 0) {
            calendar1.set(Calendar.HOUR_OF_DAY, 0);
            calendar2.set(Calendar.HOUR_OF_DAY, 0);
        }

        if ((fields & 0x10) == 0) {
            calendar1.set(Calendar.MINUTE, 0);
            calendar2.set(Calendar.MINUTE, 0);
        }
        if ((fields & 0x20) == 0) {
            calendar1.set(Calendar.SECOND, 0);
            calendar2.set(Calendar.SECOND, 0);
        }
        if ((fields & 0x40) == 0) {
            calendar1.set(Calendar.MILLISECOND, 0);
            calendar2.set(Calendar.MILLISECOND, 0);
        }
        return calendar1.getTimeInMillis() - calendar2.getTimeInMillis();
    }

    /**
     * @return date what is currently selected or null
     */
    public Date getSelected() {
        // if selectedIndex == -1 then return null
        // so the caller knows that nothing was selected
        if (selectedIndex != -1) {
            // With time shown, the day comes from the grid cell when the calendar is visible,
            // otherwise from the current day. The time comes from the spinner with milliseconds
            // taken from "now". The result is a Timestamp.
            if (showTime) {
                Calendar cal = Calendar.getInstance();
                if (showDate) {
                    cal.setTime(dayDates[selectedIndex]);
                }
                Calendar timeCal = Calendar.getInstance();
                timeCal.setTime((Date) timeSpinner.getValue());
                cal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
                cal.set(Calendar.SECOND, timeCal.get(Calendar.SECOND));
                return new Timestamp(cal.getTime().getTime());
            } else {
                // Without time, the cell's Date is returned as is, including the time of day taken
                // from displayDate.
                return dayDates[selectedIndex];
            }
        } else {
            return null;
        }
    }

    /**
     * DayCellListener for dayLabels clicks and manages, if cell is clicked
     */
    class DayCellListener extends MouseAdapter {
        /**
         * Cells are built with indexes 0 to 41, so the -1 guards never trigger for these
         * listeners.
         */
        private int index;

        public DayCellListener(int index) {
            this.index = index;
        }

        public void mouseEntered(MouseEvent e) {
            if (index != -1) {
                dayLabels[index].setBackground(new Color(80, 120, 255));
            }
        }

        public void mouseExited(MouseEvent e) {
            if (index != -1) {
                dayLabels[index].setBackground(Color.WHITE);
            }
        }

        public void mouseClicked(MouseEvent e) {
            if (index != -1) {
                selectedIndex = index;
                DateWindow.this.setVisible(false);
                DateWindow.this.dispose();
            }
        }
    }
}
