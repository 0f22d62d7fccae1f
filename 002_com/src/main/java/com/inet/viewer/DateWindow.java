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

import com.inet.viewer.i18n.MessageLookup;

/**
 * "mini" calendar window used for entering / changing dates.
 *
 */
public class DateWindow extends JDialog 
{
	/** the title bar panel */
	private JPanel titleBar = new JPanel();
	/** the close button panel (used for close button rendering) */
	private JPanel closeButton;
	/** labels for displaying the individual cells containing the days of the current month. */
	private JLabel[] dayLabels = new JLabel[6 * 7];
	/** labels for displaying the weekdays (mo/tu/wed.) */
	private JLabel[] weekdayLabels = new JLabel[7];
	/** the button for moving to the previous month */
	private JButton prevButton = new JButton("<");
	/** the button for moving to the next month */
	private JButton nextButton = new JButton(">");
	/** the "OK" button */
	private JButton okButton = new JButton(MessageLookup.getMessage("ok"));
	/** label shown for the month (editable) */
	private JLabel monthLabel = new JLabel();
	/** label shown for the year (editable) */
	private JLabel yearLabel = new JLabel();
	/** combobox shown if the month label is clicked */
	private JComboBox monthCombo = new JComboBox();
	/** editable textfield shown if the year label is clicked */
	private JTextField yearField = new JTextField();
	/** container for the edit widgets. this is used to prevent the fields from overlapping (by clearing the container and re-adding components). */
	private JPanel headerPanel = new JPanel();
	/** label showing the current date at the bottom of the calendar view */
	private JLabel todayLabel = new JLabel();
	/** a label which displays the current time */
	private JLabel nowLabel = new JLabel();

	/** an array containing the actual dates for each "slot" of the calendar view (may or may not be part of the current month). */
	private Date[] cellDates = new Date[6 * 7];
	/** the current date, used for highlighting the cell of today */
	private Date today = new Date();
	/** the currently displayed date. this is used to find out the current month / year. */
	private Date currentDate;
	/** the beginning of the current month */
	private Date monthStart;
	/** the end of the current month */
	private Date monthEnd;
	/** the initially selected date */
	private Date selectedDate;
	/** the date used for initializing the time view */
	private Date initialTime;

	/** the index of the selected cell */	
	private int selectedIndex = -1;

	/** flag "should we show the time view?" */
	private boolean showTime;
	/** flag "should we show the calendar view?" - if this is not shown, it will behave like a simple clock */
	private boolean showCalendar;
		
	/** the color used for (currently active) days in the current month */
	private Color dayColor = Color.BLACK;
	/** the color used for displaying dates not within the currently shown month */
	private Color otherMonthColor = Color.LIGHT_GRAY;
	/** the color used for displaying the cell containing the current date */
	private Color todayColor = Color.RED;
	/** the color used to display the cell containing the currently selected cell */
	private Color selectedColor = new Color(0, 170, 0);

	/** constraints for using the left 50% of the month field (month combobox/month label) */
	private final GridBagConstraints leftConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
	/** constraints for using the right 50% of the month field (year label/year field) */
	private final GridBagConstraints rightConstraints = new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);

	/** the JSpinner used for entering/changing the current time. only used if showTime == true. */
	private JSpinner timeSpinner;
	
	/**
	 * Action for closing the dialog using the "OK" button or the enter key.
	 */
	private AbstractAction okAction = new AbstractAction()
	{
		public void actionPerformed(ActionEvent e)
		{
			// To getSelected, -1 means cancelled, so 0 marks the dialog as confirmed. With only
			// the time view, getSelected does not read cellDates, so index 0 only enables the
			// result. When the calendar shows another month than the selected date, that date is
			// kept as the only cell.
			if(selectedIndex == -1)
			{
				if(showCalendar && selectedDate != null)
				{
					cellDates = new Date[]{selectedDate};
				}
				selectedIndex = 0;
			}
			setVisible(false);
			dispose();
		}
	};
	
	/**
	 * Create a new date window in front of the given dialog window
	 * @param owner the owning dialog
	 * @param x the x location of the window
	 * @param y the y location of the window
	 * @param date the date that should be initially displayed
	 * @param showCalendar True if the calender should be part of the window
	 * @param showTime True if a timespinner should be part of the window
	 */
	public DateWindow(Dialog owner, int x, int y, Date date, boolean showCalendar, boolean showTime)
	{
		// true makes the dialog modal, which is what makes the setVisible call at the end of
		// buildLayout block.
		super(owner, true);
		
		this.showCalendar = showCalendar;
		this.showTime = showTime;
		initialize(x, y, date);
	}

	/**
	 * Create a new date window in front of the given frame window
	 * @param owner the owning frame
	 * @param x the x location of the window
	 * @param y the y location of the window
	 * @param date the date that should be initially displayed
	 * @param showCalendar True if the calender should be part of the window
	 * @param showTime True if a timespinner should be part of the window
	 */
	public DateWindow(Frame owner, int x, int y, Date date, boolean showCalendar, boolean showTime)
	{
		super(owner, true);
		
		this.showCalendar = showCalendar;
		this.showTime = showTime;
		
		initialize(x, y, date);
	}

	/**
	 * common initialization code for the various constructors
	 * @param x the x location of the window
	 * @param y the y location of the window
	 * @param date the initially displayed date, or null for today
	 */
	private void initialize(int x, int y, Date date)
	{
		setName("DateWindow");
		// A null date shows and preselects today.
		if(date == null)
		{
			selectedDate = today;
		}
		else
		{
			selectedDate = date;
		}
		
		try
		{
			setLocation(x, y);
	
			buildLayout();
		}
		catch(Exception e)
		{
			// Layout failures are printed, not thrown, so the constructor still completes.
			ViewerUtils.printStackTrace(e);
		}

	}
	
	/**
	 * replace the contents of the header panel with two components, one on the left, another on the right side.
	 * @param left the component for the left side
	 * @param right the component for the right side
	 */
	private void setHeaderComponents(Component left, Component right)
	{
		// Clearing first keeps each header slot to a single component. validate and repaint are
		// needed because the panel may already be visible.
		headerPanel.removeAll();
		headerPanel.add(left, leftConstraints);
		headerPanel.add(right, rightConstraints);
		headerPanel.validate();
		headerPanel.repaint();
	}

	/**
	 * arrange the components 
	 * 
	 * @throws Exception
	 */
	private void buildLayout() throws Exception
	{
		getRootPane().setBorder(BorderFactory.createLineBorder(Color.BLACK));
		// Null layout: every child is placed with setBounds in absolute pixels, so these bounds
		// and the size passed to setSize must agree.
		getContentPane().setLayout(null);
		getContentPane().setBackground(Color.WHITE);
		
		// add a title bar panel between top of the window and first row
		titleBar.setBackground(Color.BLUE);
		titleBar.setBounds(0, 0, 210, 20);

		closeButton = new JPanel()
		{
			public void paint(Graphics g)
			{
				super.paint(g);
				g.setColor(Color.BLACK);
				g.drawLine(1, 1, 7, 8);
				g.drawLine(2, 1, 8, 8);
				g.drawLine(8, 1, 2, 8);
				g.drawLine(7, 1, 1, 8);
			}
		};
		
		closeButton.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// -1 makes getSelected return null.
				selectedIndex = -1;
				setVisible(false);
			}
		});
		
		closeButton.setBackground(Color.LIGHT_GRAY);
		closeButton.setBounds(194, 0, 20, 15);

		titleBar.setLayout(new FlowLayout(FlowLayout.RIGHT));
		titleBar.add(closeButton);
		closeButton.setName("DateWindow.closeButton");
		
		getContentPane().add(titleBar);
		
		int y=20;

		currentDate = selectedDate;

		if(showCalendar)
		{
			y += 185;
			
			prevButton.setBounds(0, 20, 20, 20);			
			nextButton.setBounds(190, 20, 20, 20);
	
			prevButton.setMargin(new Insets(0, 0, 0, 0));
			prevButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Calendar cal = Calendar.getInstance();
					cal.setTime(currentDate);
					cal.add(Calendar.MONTH, -1);
					currentDate = cal.getTime();
					refreshCalendar();
				}
			});
	
			nextButton.setMargin(new Insets(0, 0, 0, 0));
			nextButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Calendar cal = Calendar.getInstance();
					cal.setTime(currentDate);
					cal.add(Calendar.MONTH, 1);
					currentDate = cal.getTime();
					refreshCalendar();
				}
			});
			
			String[] months = new String[12];
			for(int i=0; i<12; i++)
			{
				Calendar cal = Calendar.getInstance();
				// Day 1 is used so that no month rolls over into the next when today's day of
				// month is larger than that month's length.
				cal.set(2000, i, 1);
				months[i] = formatMonthName(cal.getTime());
			}
			monthCombo = new JComboBox(months);
			
			headerPanel.setLayout(new GridBagLayout());
			headerPanel.setBounds(20, 20, 170, 20);
			
			monthLabel.addMouseListener(new MouseAdapter()
			{
				public void mouseEntered(MouseEvent e)
				{
					monthLabel.setFont(monthLabel.getFont().deriveFont(Font.BOLD));
	                monthLabel.repaint();
				}
				public void mouseClicked(MouseEvent e)
				{
					setHeaderComponents(monthCombo, yearLabel);
					monthCombo.setPopupVisible(true);
				}
				public void mouseExited(MouseEvent e)
				{
					monthLabel.setFont(monthLabel.getFont().deriveFont(Font.PLAIN));
	                monthLabel.repaint();
				}
			});
			
			todayLabel.setFont(todayLabel.getFont().deriveFont(Font.PLAIN));
			todayLabel.setName("datewindow.currentDate");
			todayLabel.addMouseListener(new MouseAdapter()
				{
					public void mouseEntered(MouseEvent e)
					{
						todayLabel.setFont(todayLabel.getFont().deriveFont(Font.BOLD));
		                todayLabel.repaint();
					}
					public void mouseClicked(MouseEvent e)
					{
						currentDate = selectedDate = Calendar.getInstance().getTime();
						// A one-element array with selectedIndex 0 makes getSelected return this
						// instant instead of a grid cell.
						cellDates = new Date[]{Calendar.getInstance().getTime()};
						selectedIndex = 0;
						setVisible(false);						
					}
					public void mouseExited(MouseEvent e)
					{
						todayLabel.setFont(todayLabel.getFont().deriveFont(Font.PLAIN));
		                todayLabel.repaint();
					}
				});

	
			yearLabel.addMouseListener(new MouseAdapter()
			{
				public void mouseEntered(MouseEvent e)
				{
					yearLabel.setFont(yearLabel.getFont().deriveFont(Font.BOLD));
	                yearLabel.repaint();
				}
				public void mouseClicked(MouseEvent e)
				{
					setHeaderComponents(monthLabel, yearField);
					yearField.requestFocus();
					yearField.selectAll();
				}
				public void mouseExited(MouseEvent e)
				{
					yearLabel.setFont(yearLabel.getFont().deriveFont(Font.PLAIN));
	                yearLabel.repaint();
				}
			});
			
			monthCombo.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Calendar cal = Calendar.getInstance();
					// Date.getYear counts from 1900, hence the offset.
					cal.set(currentDate.getYear()+1900, monthCombo.getSelectedIndex(), 1);
					cal.set(Calendar.DAY_OF_MONTH, Math.min(currentDate.getDate(), cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
					currentDate = cal.getTime();
					refreshCalendar();
				}
			});
			
			yearField.addKeyListener(new KeyAdapter()
			{
				public void keyPressed(KeyEvent e)
				{
					// if the enter key is pressed, use the new date and re-layout the calendar view.
					if(e.getKeyCode() == KeyEvent.VK_ENTER)
					{
						Calendar cal = Calendar.getInstance();
						try
						{
							cal.set(new Integer(yearField.getText()).intValue(), currentDate.getMonth(), currentDate.getDate());
							currentDate = cal.getTime();
						} catch(NumberFormatException ignored)
						{
							// invalid string entered - ignore for now
						}
						// This runs even after invalid input. The refresh rewrites the year field
						// from currentDate and restores the labels, so unparsable text is
						// discarded.
						refreshCalendar();
					}
				}
			});
			
			monthLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			
			monthCombo.setPreferredSize(new Dimension(85, 20));
			monthLabel.setPreferredSize(new Dimension(85, 20));
			yearField.setPreferredSize(new Dimension(85, 20));
			yearLabel.setPreferredSize(new Dimension(85, 20));
			
			headerPanel.add(monthLabel, leftConstraints);
			headerPanel.add(yearLabel, rightConstraints);
			
			getContentPane().add(prevButton);
			getContentPane().add(nextButton);
			getContentPane().add(headerPanel);
	
			SimpleDateFormat weekdayFmt = new SimpleDateFormat("EE");
	    			
			Calendar cal = Calendar.getInstance();
			
			int firstWeekday = cal.getFirstDayOfWeek();
			
			for(int i=0; i<7; i++)
			{
				weekdayLabels[i] = new JLabel();
				// Maps i onto DAY_OF_WEEK values 1..7, starting at the locale's first day and
				// wrapping. With Monday first (2), i = 6 gives (1 + 6) % 7 + 1 = 1, which is
				// Sunday.
				cal.set(Calendar.DAY_OF_WEEK, ((firstWeekday - 1) + i) % 7 + 1);
				weekdayLabels[i].setText(weekdayFmt.format(cal.getTime()));
				weekdayLabels[i].setBounds(i * 30, 40, 30, 20);
				
				weekdayLabels[i].setHorizontalAlignment(SwingConstants.CENTER);
				
				getContentPane().add(weekdayLabels[i]);
			}
	
			for(int i=0; i<dayLabels.length; i++)
			{
				int col = i % 7;
				int row = i / 7;
				
				dayLabels[i] = new JLabel(String.valueOf(i));
				dayLabels[i].setName("calDate"+String.valueOf(i));
				dayLabels[i].setBounds(col * 30, 60 + row * 20, 30, 20);
				
				dayLabels[i].setHorizontalAlignment(SwingConstants.CENTER);
				
				dayLabels[i].setOpaque(true);
				dayLabels[i].setBackground(Color.WHITE);
				
				dayLabels[i].addMouseListener(new DayCellListener(i));
				
				getContentPane().add(dayLabels[i]);
			}
						
			todayLabel.setBounds(0, 180, 210, 20);
			
			todayLabel.setText(MessageLookup.getMessage("prompt.today") + " " + DateFormat.getDateInstance(DateFormat.SHORT).format(today));
			todayLabel.setForeground(Color.RED);
			todayLabel.setHorizontalAlignment(SwingConstants.CENTER);
			getContentPane().add(todayLabel);
			
			refreshCalendar();
		}

		if(showTime)
		{
			int timerViewY = y;
			y += 35;
			
			if(showCalendar)
			{
				JPanel timerPanel = new JPanel();
				// A thin grey separator between the grid and the time row.
				timerPanel.setBounds(0, timerViewY+3, 210, 2);
				timerPanel.setBackground(Color.LIGHT_GRAY);
				getContentPane().add(timerPanel);
				
				timerViewY+=10;
			}
			else
			{
				timerViewY+=7;
			}
			
			nowLabel.addMouseListener(new MouseAdapter()
				{
					public void mouseEntered(MouseEvent e)
					{
						nowLabel.setFont(nowLabel.getFont().deriveFont(Font.BOLD));
		                nowLabel.repaint();
					}
					public void mouseClicked(MouseEvent e)
					{
						currentDate = selectedDate = Calendar.getInstance().getTime();
						// Works like the today label. The spinner is also set, so that getSelected
						// takes hour, minute and second from now.
						cellDates = new Date[]{Calendar.getInstance().getTime()};
						selectedIndex = 0;
						timeSpinner.setValue(currentDate);
						setVisible(false);						
					}
					public void mouseExited(MouseEvent e)
					{
						nowLabel.setFont(nowLabel.getFont().deriveFont(Font.PLAIN));
		                nowLabel.repaint();
					}
				});

			// A copy, so the changes below do not alter selectedDate.
			initialTime = new Date(selectedDate.getTime());
			Calendar cal = Calendar.getInstance();
			cal.setTime(initialTime);
			// The date part is moved to 1 January 1970 and milliseconds are cleared. This puts the
			// value between the 00:00:00 and 23:59:59 bounds from Time.valueOf, which lie on that
			// day.
			cal.set(Calendar.YEAR, 1970);
			cal.set(Calendar.MONTH, 0);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MILLISECOND, 0);
			
			Time timeValue = new Time(cal.getTime().getTime());
			
			Time start = Time.valueOf("00:00:00");
			Time end = Time.valueOf("23:59:59");
			// The arrow keys and buttons step the value by one second.
			SpinnerDateModel dateModel = new SpinnerDateModel(timeValue, start, end, Calendar.SECOND);
			timeSpinner = new JSpinner(dateModel);
			// The editor pattern follows the locale's medium time format; the cast expects that
			// format to be a SimpleDateFormat.
			SimpleDateFormat fmt = (SimpleDateFormat)DateFormat.getTimeInstance(DateFormat.MEDIUM);
			JSpinner.DateEditor editor = new JSpinner.DateEditor(timeSpinner, fmt.toPattern());
			timeSpinner.setEditor(editor);
			timeSpinner.setName("datewindow.timeSpinner");
			
			timeSpinner.setBounds(25, timerViewY, 110, 20);
			getContentPane().add(timeSpinner);

			okButton.setBounds(145, timerViewY, 40, 20);
			getContentPane().add(okButton);

			okButton.setMargin(new Insets(0, 0, 0, 0));
			okButton.addActionListener(okAction);

			okButton.setName("datewindow.OK");
            
			if(!showCalendar)
			{
				y += 20;
				nowLabel.setBounds(0, timerViewY + 20, 210, 20);
				
				nowLabel.setText(MessageLookup.getMessage("prompt.now"));
				nowLabel.setFont(nowLabel.getFont().deriveFont(Font.PLAIN));
				nowLabel.setForeground(Color.RED);
				nowLabel.setHorizontalAlignment(SwingConstants.CENTER);
				nowLabel.setName("datewindow.currentTime");
				getContentPane().add(nowLabel);

				
			}
            
		}
        
		// Width 212 is the 210-pixel grid (7 columns of 30) plus the 1-pixel root pane border on
		// each side. y is the 20-pixel title bar plus the heights added for each shown section.
		setSize(212, y);
           
		
		JComponent c = getRootPane();

		InputMap inputMap = c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = c.getActionMap();
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "ESCAPE");
		actionMap.put("ESCAPE", new AbstractAction()
				{
					public void actionPerformed(ActionEvent e)
					{
						// Cancel: getSelected returns null afterwards.
						selectedIndex = -1;
						setVisible(false);
						dispose();
					}
				});
		
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");
		actionMap.put("enter", okAction);
		
		// This must run before the window is first shown, because decoration cannot change once
		// the dialog is displayable.
		setUndecorated(true);
		
		// The dialog is modal, so this call blocks until the dialog is hidden. The constructor
		// returns only after the user has picked, confirmed or cancelled, and the caller then
		// reads getSelected.
		setVisible(true);
	}

	/**
	 * format a date and return a string containing the name of its month, e.g. "January" 
	 */
	private String formatMonthName(Date date)
	{
		SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");			
		return monthFormat.format(date);
	}

	/**
	 * format a date and return a string containing its year, e.g. "2008" 
	 */
	private String formatYear(Date date)
	{
		SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");			
		return yearFormat.format(date);
	}

	/**
	 * refresh the calendar view, using the current date
	 */
	void refreshCalendar()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentDate);

		// Keeps the combo in step with currentDate for the next time it is shown.
		monthCombo.setSelectedItem(formatMonthName(currentDate));
		// restore the default state if the label was previously in "hover" mode.
		monthLabel.setFont(monthLabel.getFont().deriveFont(Font.PLAIN));
		monthLabel.setText(formatMonthName(currentDate) + " ");
		
		yearField.setText(formatYear(currentDate));
		// restore the default state if the label was previously in "hover" mode.
		yearLabel.setFont(yearLabel.getFont().deriveFont(Font.PLAIN));
		yearLabel.setText(formatYear(currentDate));
		
		// Swaps the labels back in after the month combo or year field was in use.
		setHeaderComponents(monthLabel, yearLabel);
		
		/* find the first and last day of the current month */
		cal.set(Calendar.DAY_OF_MONTH, 1);
		monthStart = cal.getTime();

		// Day 1 plus one month minus one day gives the last day of this month, e.g. 1 Feb 2024 ->
		// 1 Mar 2024 -> 29 Feb 2024.
		cal.add(Calendar.MONTH, 1);
		cal.add(Calendar.DAY_OF_MONTH, -1);
		
		monthEnd = cal.getTime();

		/* find the first day which shall be displayed in the first field of the
		 * calendar field which weekday is equal to the first weekday on the
		 * present system */
		cal.set(Calendar.DAY_OF_MONTH, 1);
		// cal is back at the 1st of the shown month, because monthEnd lay in the same month. The
		// clone walks forward through the grid while cal keeps the 1st for the weekday lookup.
		Calendar firstDayCal = (Calendar)cal.clone();

		int currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		int firstDayOfWeek = cal.getFirstDayOfWeek();
		
		if (currentDayOfWeek != firstDayOfWeek)
		{
			// Steps back to the nearest first weekday on or before the 1st. With Monday first (2)
			// and a month starting on Thursday (5), (5 - 2 + 7) % 7 = 3, so the grid opens three
			// days early. With Sunday first (1) and a Saturday start (7), it opens 6 days early.
			firstDayCal.add(Calendar.DAY_OF_MONTH, -1 * ((currentDayOfWeek - firstDayOfWeek+7)%7));
		}
		
		// 42 cells always cover the month: at most 6 leading days plus 31 days make 37. Each cell
		// keeps the time of day of currentDate.
		for(int i=0; i<42; i++)
		{
			cellDates[i] = firstDayCal.getTime();
			
			firstDayCal.add(Calendar.DAY_OF_MONTH, 1);
		}

		Calendar cellCal = Calendar.getInstance();
		selectedIndex = -1;
		for(int i=0; i<42; i++)
		{
			// Colour precedence is: selected day, then days outside the month, then today, then
			// ordinary days. Only the first match in the current grid is recorded; selectedIndex
			// stays -1 when the selected date is not shown.
			if(selectedDate != null && equalsDay(cellDates[i], selectedDate))
			{
				dayLabels[i].setForeground(selectedColor);
				if(selectedIndex == -1)
				{
					selectedIndex = i;
				}
			}
			else if(compareDay(cellDates[i], monthStart) < 0)
			{
				dayLabels[i].setForeground(otherMonthColor);
			}
			else if(compareDay(cellDates[i], monthEnd) > 0)
			{
				dayLabels[i].setForeground(otherMonthColor);
			}
			else 
			if (equalsDay(cellDates[i], today))
			{
				dayLabels[i].setForeground(todayColor);
			}
			else
			{
				dayLabels[i].setForeground(dayColor);
			}

			cellCal.setTime(cellDates[i]);
			int dayOfMonth = cellCal.get(Calendar.DAY_OF_MONTH);
			dayLabels[i].setText(String.valueOf(dayOfMonth));
		}
	}
	
	/**
	 * The calendar uses the default time zone and locale.
	 */
	public static Calendar getCalendar(Date date)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c;
	}

	/**
	* The method compares the "day" of 2 dates. The result is positive
	* if the "day" of the first parameter is after the "day" of the second
	* parameter, negative if it is before, and zero if their day is equal.
	*
	* @param firstDate The first date for compare.
	* @param secondDate The second date for compare.
	*
	* @return returns a value less than, equal to, or greater than zero if
	* the "day" of the first Parameter is before, same to, or after the "day"
	* of the second Parameter.
	*/
	public static long compareDay(Date firstDate, Date secondDate)
	{
		// Fresh calendars are built here, so the zeroing in compare leaves the Date arguments
		// untouched.
		return compareDay(getCalendar(firstDate), getCalendar(secondDate));
	}
	
	public static boolean equalsDay(Date firstDate, Date secondDate)
	{
		return compareDay(firstDate, secondDate) == 0;
	}

	/**
	* The method compares the "day" of 2 dates. The result is positive
	* if the "day" of the first parameter is after the "day" of the second
	* parameter, negative if it is before, and zero if their day is equal.
	* The given calendars are modified.
	*
	* @param firstDate The first date for compare.
	* @param secondDate The second date for compare.
	*
	* @return returns a value less than, equal to, or greater than zero if
	* the "day" of the first Parameter is before, same to, or after the "day"
	* of the second Parameter.
	*/
	public static long compareDay(Calendar firstDate, Calendar secondDate)
	{
		// compare year, month and day only
		return compare(7, firstDate, secondDate);
	}

	/**
	* The method compares the date with mask. The mask is a logical OR
	* of all elements that should be used for compare: 1 year, 2 month, 4 day,
	* 8 hour, 0x10 minute, 0x20 second, 0x40 millisecond. All other elements
	* are reset in the given calendars.
	*
	* @param mask The elements to compare.
	* @param firstDate The first date for compare.
	* @param secondDate The second date for compare.
	*
	* @return returns a value less than, equal to, or greater than zero if
	* the first Parameter is before, same to, or after the second Parameter.
	*/
	public static long compare(int mask, Calendar firstDate, Calendar secondDate)
	{
		// Each cleared mask bit zeroes that field in both calendars, so the arguments are mutated.
		// Callers that need their calendars intact must pass copies.
		if((mask & 1) == 0)
		{
			firstDate.set(Calendar.YEAR, 0);
			secondDate.set(Calendar.YEAR, 0);
		}
		if ((mask & 2) == 0)
		{
			firstDate.set(Calendar.MONTH, 0);
			secondDate.set(Calendar.MONTH, 0);
		}
		if ((mask & 4) == 0)
		{
			firstDate.set(Calendar.DATE, 0);
			secondDate.set(Calendar.DATE, 0);
		}
		if ((mask & 8) == 0)
		{
			firstDate.set(Calendar.HOUR_OF_DAY, 0);
			secondDate.set(Calendar.HOUR_OF_DAY, 0);
		}
		if ((mask & 0x10) == 0)
		{
			firstDate.set(Calendar.MINUTE, 0);
			secondDate.set(Calendar.MINUTE, 0);
		}
		if ((mask & 0x20) == 0)
		{
			firstDate.set(Calendar.SECOND, 0);
			secondDate.set(Calendar.SECOND, 0);
		}
		if ((mask & 0x40) == 0)
		{
			firstDate.set(Calendar.MILLISECOND, 0);
			secondDate.set(Calendar.MILLISECOND, 0);
		}
		// The result is the millisecond difference of the adjusted calendars, so only its sign
		// tells the order of the two days.
		return firstDate.getTimeInMillis() - secondDate.getTimeInMillis();
	}

	class DayCellListener extends MouseAdapter
	{
		private int index;
		
		public DayCellListener(int index)
		{
			this.index = index;
		}
		
		public void mouseEntered(MouseEvent e)
		{
			if(this.index != -1)
			{
				dayLabels[this.index].setBackground(new Color(80, 120, 255));
			}
		}
		
		public void mouseExited(MouseEvent e)
		{
			if(this.index != -1)
			{
				dayLabels[this.index].setBackground(Color.WHITE);
			}
		}
		
		public void mouseClicked(MouseEvent e)
		{
			if(this.index != -1)
			{
				selectedIndex = this.index;
				setVisible(false);
				dispose();
			}
		}
	}
	
	public Date getSelected()
	{
		// -1 means the dialog was cancelled or closed without a choice.
		if(selectedIndex != -1)
		{
			if(showTime)
			{
				// Without the calendar view this starts from the current date and time. Only hour,
				// minute and second are replaced below, so the current milliseconds remain.
				Calendar cal = Calendar.getInstance();
				if(showCalendar)
				{					
					cal.setTime(cellDates[selectedIndex]);
				}

				Calendar timeCal = Calendar.getInstance();
				timeCal.setTime((Date)timeSpinner.getValue());
				cal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
				cal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
				cal.set(Calendar.SECOND, timeCal.get(Calendar.SECOND));

				return new Timestamp(cal.getTime().getTime());
			}
			
			// Without the time view the cell date is returned as is, carrying the time of day of
			// currentDate.
			return cellDates[selectedIndex];
		}
		return null;
	}
}
