package com.inet.viewer;

import com.inet.annotations.InternalApi;
import com.inet.viewer.i18n.MessageBundle;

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
import javax.swing.JSpinner.DateEditor;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;

/**
 * Internal Window class to display a simple date and time selection component.
 */
@InternalApi
public class DateWindow extends JDialog
{

  private JPanel titleBar = new JPanel();

  private JPanel closeButton;

  private JLabel[] dayLabels = new JLabel[42];

  private JLabel[] weekdayLabels = new JLabel[7];

  private JButton prevButton = new JButton("<");

  private JButton nextButton = new JButton(">");

  private JButton okButton = new JButton(MessageBundle.getMsg("ok"));

  private JLabel monthLabel = new JLabel();

  private JLabel yearLabel = new JLabel();

  private JComboBox monthCombo = new JComboBox();

  private JTextField yearField = new JTextField();

  private JPanel pickerPanel = new JPanel();

  private JLabel todayLabel = new JLabel();

  private JLabel nowLabel = new JLabel();

  private Date[] dayDates = new Date[42];

  private Date today = new Date();

  private Date displayDate;

  private Date monthStart;

  private Date monthEnd;

  private Date selectedDate;

  private Date initialTime;

  private int selectedIndex = -1;

  private boolean showTime;

  private boolean showCalendar;

  private Color dayColor = Color.BLACK;

  private Color otherMonthColor = Color.LIGHT_GRAY;

  private Color todayColor = Color.RED;

  private Color selectedColor = new Color(0, 170, 0);

  private final GridBagConstraints leftConstraints = new GridBagConstraints(0, 0, 1, 1, 1, 1,
                                                                            GridBagConstraints.CENTER,
                                                                            GridBagConstraints.BOTH,
                                                                            new Insets(0, 0, 0, 0), 0, 0);

  private final GridBagConstraints rightConstraints = new GridBagConstraints(1, 0, 1, 1, 1, 1,
                                                                             GridBagConstraints.CENTER,
                                                                             GridBagConstraints.BOTH,
                                                                             new Insets(0, 0, 0, 0), 0, 0);

  private JSpinner timeSpinner;

  private AbstractAction okAction = new AbstractAction() {
    @Override
    public void actionPerformed( ActionEvent arg0 )
    {
      // OK always yields a value: with nothing picked, index 0 is used. When the grid shows
      // another month than the selected date, that date is kept as the only entry.
      if( selectedIndex == -1 )
      {
        if( showCalendar && selectedDate != null )
        {
          dayDates = new Date[] { selectedDate };
        }
        selectedIndex = 0;
      }
      DateWindow.this.setVisible( false );
      DateWindow.this.dispose();
    }
  };

  /**
   * Standard constructor
   * 
   * @param owner The dialog that is the "parent"
   * @param left The left (X pos) coordinate of the top left corner of where the
   *          dialog should be displayed. (In pixels.)
   * @param top The top (Y pos) coordinate of the top left corner of where the
   *          dialog should be displayed. (In pixels.)
   * @param current The currently-set date value - if any - or null for today.
   * @param yearSelected If true, the calendar with the year/month selector will be available.
   * @param timeSelected IF true, the time selector will be available (the time
   *          spinner at the bottom).
   */
  public DateWindow( Dialog owner, int left, int top, Date current, boolean yearSelected, boolean timeSelected )
  {
    // The dialog is modal, and buildUi ends with setVisible(true). The constructor therefore
    // blocks until the window is hidden, and callers read getSelected() after it returns.
    super( owner, true );
    showCalendar = yearSelected;
    showTime = timeSelected;
    initialize( left, top, current );
  }

  /**
   * Standard constructor
   * 
   * @param owner The frame that is the "parent"
   * @param left The left (X pos) coordinate of the top left corner of where the
   *          dialog should be displayed. (In pixels.)
   * @param top The top (Y pos) coordinate of the top left corner of where the
   *          dialog should be displayed. (In pixels.)
   * @param current The currently-set date value - if any - or null for today.
   * @param yearSelected If true, the calendar with the year/month selector will be available.
   * @param timeSelected IF true, the time selector will be available (the time
   *          spinner at the bottom).
   */
  public DateWindow( Frame owner, int left, int top, Date current, boolean yearSelected, boolean timeSelected )
  {
    // Modal like the Dialog variant, so construction does not return until the user closes the
    // window.
    super( owner, true );
    showCalendar = yearSelected;
    showTime = timeSelected;
    initialize( left, top, current );
  }

  private void initialize( int left, int top, Date current )
  {
    this.setName( "DateWindow" );
    // A null current date starts the window on today.
    if( current == null )
    {
      selectedDate = today;
    }
    else
    {
      selectedDate = current;
    }
    // Errors are only printed. If one happens before the dialog is shown, the constructor still
    // returns and getSelected() gives null.
    try
    {
      this.setLocation( left, top );
      buildUi();
    }
    catch( Exception e )
    {
      ViewerUtils.printStackTrace( e );
    }
  }

  /**
   * Puts two components into the left and right cells of the picker panel, replacing what was
   * there.
   */
  private void setPickerComponents( Component comp1, Component comp2 )
  {
    pickerPanel.removeAll();
    pickerPanel.add( comp1, leftConstraints );
    pickerPanel.add( comp2, rightConstraints );
    // The panel may already be on screen, so it is revalidated and repainted after its children
    // change.
    pickerPanel.validate();
    pickerPanel.repaint();
  }

  private void buildUi() throws Exception
  {
    this.getRootPane().setBorder( BorderFactory.createLineBorder( Color.BLACK ) );
    // With a null layout every child is placed by setBounds inside a 210-pixel-wide area. The
    // window is 212 wide to leave room for the one-pixel border on each side.
    this.getContentPane().setLayout( null );
    this.getContentPane().setBackground( Color.WHITE );

    titleBar.setBackground( Color.BLUE );
    titleBar.setBounds( 0, 0, 210, 20 );
    closeButton = new JPanel()
    {
      @Override
      public void paint( Graphics g )
      {
        super.paint( g );
        g.setColor( Color.BLACK );
        g.drawLine( 1, 1, 7, 8 );
        g.drawLine( 2, 1, 8, 8 );
        g.drawLine( 8, 1, 2, 8 );
        g.drawLine( 7, 1, 1, 8 );
      }
    };
    closeButton.addMouseListener( new MouseAdapter()
    {
      @Override
      public void mouseClicked( MouseEvent e )
      {
        // -1 makes getSelected() return null, as Escape does.
        selectedIndex = -1;
        DateWindow.this.setVisible( false );
      }
    } );
    closeButton.setBackground( Color.LIGHT_GRAY );
    closeButton.setBounds( 194, 0, 20, 15 );
    titleBar.setLayout( new FlowLayout( FlowLayout.RIGHT ) );
    titleBar.add( closeButton );
    closeButton.setName( "DateWindow.closeButton" );
    this.getContentPane().add( titleBar );

    // Height grows per section: 20 for the title bar, 185 for the calendar, 35 for the time row
    // and 20 for the now label.
    int height = 20;

    displayDate = selectedDate;

    if( showCalendar )
    {
      height += 185;
      prevButton.setBounds( 0, 20, 20, 20 );
      nextButton.setBounds( 190, 20, 20, 20 );
      prevButton.setMargin( new Insets( 0, 0, 0, 0 ) );
      prevButton.addActionListener( new ActionListener() {
        @Override
        public void actionPerformed( ActionEvent e )
        {
          Calendar cal = Calendar.getInstance();
          cal.setTime( displayDate );
          // Calendar.add clamps the day to the target month, e.g. 31 March minus one month gives
          // the last day of February.
          cal.add( Calendar.MONTH, -1 );
          displayDate = cal.getTime();
          refreshDays();
        }
      } );

      nextButton.setMargin( new Insets( 0, 0, 0, 0 ) );
      nextButton.addActionListener( new ActionListener() {
        @Override
        public void actionPerformed( ActionEvent e )
        {
          Calendar cal = Calendar.getInstance();
          cal.setTime( displayDate );
          cal.add( Calendar.MONTH, 1 );
          displayDate = cal.getTime();
          refreshDays();
        }
      } );

      String[] months = new String[12];
      for( int i = 0; i < 12; i++ )
      {
        Calendar cal = Calendar.getInstance();
        // Day 1 keeps a month from rolling over when today's day of month is past that month's
        // length. Only the localized month name is used.
        cal.set( 2000, i, 1 );
        months[i] = formatMonth( cal.getTime() );
      }
      // The items are formatMonth strings, so refreshDays can select an entry by its text.
      monthCombo = new JComboBox( months );

      pickerPanel.setLayout( new GridBagLayout() );
      pickerPanel.setBounds( 20, 20, 170, 20 );
      monthLabel.addMouseListener( new MouseAdapter()
      {
        @Override
        public void mouseEntered( MouseEvent e )
        {
          monthLabel.setFont( monthLabel.getFont().deriveFont( Font.BOLD ) );
          monthLabel.repaint();
        }

        @Override
        public void mouseClicked( MouseEvent e )
        {
          setPickerComponents( monthCombo, yearLabel );
          monthCombo.setPopupVisible( true );
        }

        @Override
        public void mouseExited( MouseEvent e )
        {
          monthLabel.setFont( monthLabel.getFont().deriveFont( Font.PLAIN ) );
          monthLabel.repaint();
        }
      } );
      todayLabel.setFont( todayLabel.getFont().deriveFont( Font.PLAIN ) );
      todayLabel.setName( "datewindow.currentDate" );
      todayLabel.addMouseListener( new MouseAdapter()
      {
        @Override
        public void mouseEntered( MouseEvent e )
        {
          todayLabel.setFont( todayLabel.getFont().deriveFont( Font.BOLD ) );
          todayLabel.repaint();
        }

        @Override
        public void mouseClicked( MouseEvent e )
        {
          displayDate = selectedDate = Calendar.getInstance().getTime();
          // Replaces the grid dates with a single entry, so getSelected() with index 0 returns the
          // current moment.
          dayDates = new Date[] { Calendar.getInstance().getTime() };
          selectedIndex = 0;
          setVisible( false );
        }

        @Override
        public void mouseExited( MouseEvent e )
        {
          todayLabel.setFont( todayLabel.getFont().deriveFont( Font.PLAIN ) );
          todayLabel.repaint();
        }
      } );
      yearLabel.addMouseListener( new MouseAdapter()
      {
        @Override
        public void mouseEntered( MouseEvent e )
        {
          yearLabel.setFont( yearLabel.getFont().deriveFont( Font.BOLD ) );
          yearLabel.repaint();
        }

        @Override
        public void mouseClicked( MouseEvent e )
        {
          setPickerComponents( monthLabel, yearField );
          yearField.requestFocus();
          yearField.selectAll();
        }

        @Override
        public void mouseExited( MouseEvent e )
        {
          yearLabel.setFont( yearLabel.getFont().deriveFont( Font.PLAIN ) );
          yearLabel.repaint();
        }
      } );
      monthCombo.addActionListener( new ActionListener() {
        @Override
        public void actionPerformed( ActionEvent e )
        {
          Calendar cal = Calendar.getInstance();
          cal.set( displayDate.getYear() + 1900, monthCombo.getSelectedIndex(), 1 );
          cal.set( Calendar.DAY_OF_MONTH, Math.min( displayDate.getDate(), cal.getActualMaximum( Calendar.DAY_OF_MONTH ) ) );
          displayDate = cal.getTime();
          refreshDays();
        }
      } );
      yearField.addKeyListener( new KeyAdapter() {
        @Override
        public void keyPressed( KeyEvent e )
        {
          if( e.getKeyCode() == KeyEvent.VK_ENTER )
          {
            Calendar cal = Calendar.getInstance();
            try
            {
              // A non-numeric year leaves displayDate unchanged. refreshDays still runs and puts
              // the shown year back into the field.
              cal.set( new Integer( yearField.getText() ).intValue(), displayDate.getMonth(), displayDate.getDate() );
              displayDate = cal.getTime();
            }
            catch( NumberFormatException ex )
            {}
            refreshDays();
          }
        }
      } );
      monthLabel.setHorizontalAlignment( SwingConstants.RIGHT );
      monthCombo.setPreferredSize( new Dimension( 85, 20 ) );
      monthLabel.setPreferredSize( new Dimension( 85, 20 ) );
      yearField.setPreferredSize( new Dimension( 85, 20 ) );
      yearLabel.setPreferredSize( new Dimension( 85, 20 ) );

      pickerPanel.add( monthLabel, leftConstraints );
      pickerPanel.add( yearLabel, rightConstraints );

      this.getContentPane().add( prevButton );
      this.getContentPane().add( nextButton );
      this.getContentPane().add( pickerPanel );

      SimpleDateFormat sdf = new SimpleDateFormat( "EE" );
      Calendar cal = Calendar.getInstance();
      int firstDow = cal.getFirstDayOfWeek();
      for( int i = 0; i < 7; i++ )
      {
        weekdayLabels[i] = new JLabel();
        // Maps column i to a DAY_OF_WEEK value from 1 to 7, starting at the locale's first day.
        // With Monday first (2), i = 6 gives (1 + 6) % 7 + 1 = 1, which is Sunday.
        cal.set( Calendar.DAY_OF_WEEK, ( firstDow - 1 + i ) % 7 + 1 );
        weekdayLabels[i].setText( sdf.format( cal.getTime() ) );
        weekdayLabels[i].setBounds( i * 30, 40, 30, 20 );
        weekdayLabels[i].setHorizontalAlignment( SwingConstants.CENTER );
        this.getContentPane().add( weekdayLabels[i] );
      }
      for( int i = 0; i < 42; i++ )
      {
        int x = i % 7;
        int y = i / 7;
        dayLabels[i] = new JLabel( String.valueOf( i ) );
        dayLabels[i].setName( "calDate" + String.valueOf( i ) );
        dayLabels[i].setBounds( x * 30, 60 + y * 20, 30, 20 );
        dayLabels[i].setHorizontalAlignment( SwingConstants.CENTER );
        // Opaque, so the hover background set by DayCellListener is painted.
        dayLabels[i].setOpaque( true );
        dayLabels[i].setBackground( Color.WHITE );
        dayLabels[i].addMouseListener( new DayCellListener( i ) );
        this.getContentPane().add( dayLabels[i] );
      }
      todayLabel.setBounds( 0, 180, 210, 20 );
      todayLabel.setText( MessageBundle.getMsg( "prompt.today" ) + " "
                          + DateFormat.getDateInstance( DateFormat.SHORT ).format( today ) );
      todayLabel.setForeground( Color.RED );
      todayLabel.setHorizontalAlignment( SwingConstants.CENTER );
      this.getContentPane().add( todayLabel );
      refreshDays();
    }

    if( showTime )
    {
      int y = height;
      // 6 + 3 + 20 + 6 = 35 pixels, room for the separator and the 20-pixel spinner row.
      height += 6 + 3 + 20 + 6;
      if( showCalendar )
      {
        JPanel line = new JPanel();
        line.setBounds( 0, y + 3, 210, 2 );
        line.setBackground( Color.LIGHT_GRAY );
        this.getContentPane().add( line );
        y += 10;
      }
      else
      {
        y += 7; // just a bit lower in case there is no calendar
      }
      nowLabel.addMouseListener( new MouseAdapter()
      {
        /** {@inheritDoc} */
        @Override
        public void mouseEntered( MouseEvent e )
        {
          nowLabel.setFont( nowLabel.getFont().deriveFont( Font.BOLD ) );
          nowLabel.repaint();
        }

        /** {@inheritDoc} */
        @Override
        public void mouseClicked( MouseEvent e )
        {
          displayDate = selectedDate = Calendar.getInstance().getTime();
          // Same as the today label. The spinner is also set, so getSelected() uses the current
          // time of day.
          dayDates = new Date[] { Calendar.getInstance().getTime() };
          selectedIndex = 0;
          timeSpinner.setValue( displayDate );
          setVisible( false );
        }

        /** {@inheritDoc} */
        @Override
        public void mouseExited( MouseEvent e )
        {
          nowLabel.setFont( nowLabel.getFont().deriveFont( Font.PLAIN ) );
          nowLabel.repaint();
        }
      } );
      initialTime = new Date( selectedDate.getTime() );

      // keep only the time of day; the date part is moved to 1st Jan 1970
      Calendar cal = Calendar.getInstance();
      cal.setTime( initialTime );
      cal.set( Calendar.YEAR, 1970 );
      cal.set( Calendar.MONTH, 0 );
      cal.set( Calendar.DAY_OF_MONTH, 1 );
      cal.set( Calendar.MILLISECOND, 0 );

      // Time.valueOf builds its bounds on 1 Jan 1970, so the value is moved to that date as well.
      // SpinnerDateModel rejects a start value outside its bounds. Milliseconds are zeroed because
      // 23:59:59.500 would exceed the 23:59:59 maximum.
      Time myTime = new Time( cal.getTime().getTime() );
      Time minTime = Time.valueOf( "00:00:00" );
      Time maxTime = Time.valueOf( "23:59:59" );

      SpinnerDateModel timeModel = new SpinnerDateModel( myTime, minTime, maxTime, Calendar.SECOND );
      timeSpinner = new JSpinner( timeModel );
      SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getTimeInstance( DateFormat.MEDIUM );
      DateEditor de = new DateEditor( timeSpinner, sdf.toPattern() );
      timeSpinner.setEditor( de );
      timeSpinner.setName( "datewindow.timeSpinner" );

      timeSpinner.setBounds( 25, y, 110, 20 );
      this.getContentPane().add( timeSpinner );

      okButton.setBounds( 145, y, 40, 20 );
      this.getContentPane().add( okButton );
      okButton.setMargin( new Insets( 0, 0, 0, 0 ) );
      okButton.addActionListener( okAction );
      okButton.setName( "datewindow.OK" );
      if( !showCalendar )
      {
        nowLabel.setBounds( 0, y + 20, 210, 20 );
        nowLabel.setText( MessageBundle.getMsg( "prompt.now" ) );
        nowLabel.setFont( nowLabel.getFont().deriveFont( Font.PLAIN ) );
        nowLabel.setForeground( Color.RED );
        nowLabel.setHorizontalAlignment( SwingConstants.CENTER );
        nowLabel.setName( "datewindow.currentTime" );
        this.getContentPane().add( nowLabel );
        height += 20;
      }
    }
    this.setSize( 212, height );
    JComponent pane = this.getRootPane();
    InputMap input = pane.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
    ActionMap actions = pane.getActionMap();
    input.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0, false ), "ESCAPE" );
    actions.put( "ESCAPE", new AbstractAction() {
      @Override
      public void actionPerformed( ActionEvent e )
      {
        selectedIndex = -1;
        DateWindow.this.setVisible( false );
        DateWindow.this.dispose();
      }
    } );
    input.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "enter" );
    actions.put( "enter", okAction );
    // Must come before the dialog is first shown. Because the dialog is modal, setVisible(true)
    // blocks here.
    this.setUndecorated( true );
    this.setVisible( true );
  }

  private String formatMonth( Date d )
  {
    return new SimpleDateFormat( "MMMM" ).format( d );
  }

  private String formatYear( Date d )
  {
    return new SimpleDateFormat( "yyyy" ).format( d );
  }

  /**
   * Rebuilds the header texts and the 42 grid dates for the month of displayDate, then recolours
   * the cells.
   */
  void refreshDays()
  {
    Calendar cal = Calendar.getInstance();
    cal.setTime( displayDate );
    monthCombo.setSelectedItem( formatMonth( displayDate ) );
    monthLabel.setFont( monthLabel.getFont().deriveFont( Font.PLAIN ) );
    monthLabel.setText( formatMonth( displayDate ) + " " );
    yearField.setText( formatYear( displayDate ) );
    yearLabel.setFont( yearLabel.getFont().deriveFont( Font.PLAIN ) );
    yearLabel.setText( formatYear( displayDate ) );
    setPickerComponents( monthLabel, yearLabel );
    cal.set( Calendar.DAY_OF_MONTH, 1 );
    monthStart = cal.getTime();
    cal.add( Calendar.MONTH, 1 );
    // The first day of the next month minus one day is the last day of this month, e.g. 1 March
    // minus one gives 28 or 29 February.
    cal.add( Calendar.DATE, -1 );
    monthEnd = cal.getTime();

    cal.set( Calendar.DATE, 1 ); // explicitly start from 1st of month,
                                 // not all months have 31 days
    Calendar day = (Calendar)cal.clone(); // clone from valid date to
                                          // avoid possible rollover
                                          // error
    int dow = cal.get( Calendar.DAY_OF_WEEK );
    int firstDow = cal.getFirstDayOfWeek();
    if( dow != firstDow )
    {
      // Steps back to the weekday of the first column. With Monday first (2) and the 1st on a
      // Thursday (5), (5 - 2 + 7) % 7 = 3 days back.
      day.add( Calendar.DATE, -1 * ( ( ( dow - firstDow ) + 7 ) % 7 ) );
    }
    // 42 cells are six weeks. The largest lead of 6 days plus 31 days is 37, so every month fits.
    for( int i = 0; i < 42; i++ )
    {
      dayDates[i] = day.getTime();
      day.add( Calendar.DAY_OF_MONTH, 1 );
    }
    Calendar calDay = Calendar.getInstance();
    selectedIndex = -1;
    for( int i = 0; i < 42; i++ )
    {
      // Checked first, so the selected colour wins over the other-month and today colours.
      if( selectedDate != null && equalsDay( dayDates[i], selectedDate ) )
      {
        dayLabels[i].setForeground( selectedColor );
        // selectedIndex is taken from the current grid; it stays -1 when the selected date is not
        // shown.
        if( selectedIndex == -1 )
        {
          selectedIndex = i;
        }
      }
      else if( compareDay( dayDates[i], monthStart ) < 0 )
      {
        dayLabels[i].setForeground( otherMonthColor );
      }
      else if( compareDay( dayDates[i], monthEnd ) > 0 )
      {
        dayLabels[i].setForeground( otherMonthColor );
      }
      else if( equalsDay( dayDates[i], today ) )
      {
        dayLabels[i].setForeground( todayColor );
      }
      else
      {
        dayLabels[i].setForeground( dayColor );
      }
      calDay.setTime( dayDates[i] );
      int day1 = calDay.get( Calendar.DAY_OF_MONTH );
      dayLabels[i].setText( String.valueOf( day1 ) );
    }
  }

  /**
   * Creates small calendar class and assigns it the date specified
   * 
   * @param date the date to set
   * @return new calendar for the given date
   */
  public static Calendar getCalendar( Date date )
  {
    Calendar cal = Calendar.getInstance();
    cal.setTime( date );
    return cal;
  }

  /**
   * Compare day, month and year only.
   * 
   * @param a first date
   * @param b second date
   * @return original return value of {@link #compare(int, Calendar, Calendar)}
   */
  public static long compareDay( Date a, Date b )
  {
    // Fresh calendars are built here, so the changes made by compare never reach the Date
    // arguments.
    Calendar ca = getCalendar( a );
    Calendar cb = getCalendar( b );
    return compareDay( ca, cb );
  }

  /**
   * Equals compare for day, month and year only.
   * 
   * @param a first date
   * @param b second date
   * @return true if {@link #compareDay(Date, Date)} returns 0
   */
  public static boolean equalsDay( Date a, Date b )
  {
    return compareDay( a, b ) == 0;
  }

  /**
   * Note that this does not compare the time of day. Only the date relative to
   * the epoch is taken into account.
   * 
   * @param a first calendar, will be modified
   * @param b second calendar, will be modified
   * @return original return value of {@link #compare(int, Calendar, Calendar)}
   */
  public static long compareDay( Calendar a, Calendar b )
  {
    // Mask 0x07 keeps year, month and day, and zeroes hour, minute, second and millisecond in both
    // calendars.
    return compare( 0x01 | 0x02 | 0x04, a, b );
  }

  /**
   * Return the difference between two dates taking only the fields selected
   * by the input bit mask into account.
   * 
   * @param field combination of any of these flags:
   *          <ul>
   *          <li>YEAR = 0x01
   *          <li>MONTH = 0x02
   *          <li>DAY_OF_MONTH = 0x04
   *          <li>HOUR = 0x08
   *          <li>MINUTE = 0x10
   *          <li>SECOND = 0x20
   *          <li>MILLISECOND = 0x40
   *          </ul>
   * @param a Date to compare.
   * @param b Date to compare.
   * @return negative values indicate a occurred before b, 0 means same time in
   *         the specified context, positive values indicate b occurred before a
   */
  public static long compare( int field, Calendar a, Calendar b )
  {
    // Every field left out of the mask is overwritten in both calendars, so the Calendar arguments
    // are changed and only masked fields can still differ. The result is the millisecond
    // difference. For example, the same day at 10:15 and at 18:40 with mask 0x07 gives 0.
    if( ( field & 0x01 ) == 0 )
    {
      a.set( Calendar.YEAR, 0 );
      b.set( Calendar.YEAR, 0 );
    }
    if( ( field & 0x02 ) == 0 )
    {
      a.set( Calendar.MONTH, 0 );
      b.set( Calendar.MONTH, 0 );
    }
    if( ( field & 0x04 ) == 0 )
    {
      a.set( Calendar.DAY_OF_MONTH, 0 );
      b.set( Calendar.DAY_OF_MONTH, 0 );
    }
    if( ( field & 0x08 ) == 0 )
    {
      a.set( Calendar.HOUR_OF_DAY, 0 );
      b.set( Calendar.HOUR_OF_DAY, 0 );
    }
    if( ( field & 0x10 ) == 0 )
    {
      a.set( Calendar.MINUTE, 0 );
      b.set( Calendar.MINUTE, 0 );
    }
    if( ( field & 0x20 ) == 0 )
    {
      a.set( Calendar.SECOND, 0 );
      b.set( Calendar.SECOND, 0 );
    }
    if( ( field & 0x40 ) == 0 )
    {
      a.set( Calendar.MILLISECOND, 0 );
      b.set( Calendar.MILLISECOND, 0 );
    }
    return a.getTimeInMillis() - b.getTimeInMillis();
  }

  /**
   * Highlights its cell on hover, and on a click records the cell index for getSelected() and
   * closes the window.
   */
  class DayCellListener extends MouseAdapter
  {
    private int i;

    public DayCellListener( int index )
    {
      this.i = index;
    }

    @Override
    public void mouseEntered( MouseEvent e )
    {
      if( i != -1 )
      {
        dayLabels[i].setBackground( new Color( 80, 120, 255 ) );
      }
    }

    @Override
    public void mouseExited( MouseEvent e )
    {
      if( i != -1 )
      {
        dayLabels[i].setBackground( Color.WHITE );
      }
    }

    @Override
    public void mouseClicked( MouseEvent e )
    {
      if( i != -1 )
      {
        selectedIndex = i;
        DateWindow.this.setVisible( false );
        DateWindow.this.dispose();
      }
    }
  }

  /**
   * Returns the selected date value. If nothing valid was selected, then null is
   * returned.
   * 
   * @return Date selected value or null if none selected
   */
  public Date getSelected()
  {
    if( selectedIndex != -1 )
    {
      // The date part comes from the clicked grid cell, or stays the current date when no calendar
      // is shown. Only hour, minute and second come from the spinner, and the result is a
      // Timestamp.
      if( showTime )
      {
        Calendar oldCal = Calendar.getInstance();
        if( showCalendar )
        {
          oldCal.setTime( dayDates[selectedIndex] );
        }
        Calendar spinnerCal = Calendar.getInstance();
        spinnerCal.setTime( (Date)timeSpinner.getValue() );
        oldCal.set( Calendar.HOUR_OF_DAY, spinnerCal.get( Calendar.HOUR_OF_DAY ) );
        oldCal.set( Calendar.MINUTE, spinnerCal.get( Calendar.MINUTE ) );
        oldCal.set( Calendar.SECOND, spinnerCal.get( Calendar.SECOND ) );
        return new Timestamp( oldCal.getTime().getTime() );
      }
      // Grid dates carry the time of day of the displayDate they were built from.
      return dayDates[selectedIndex];
    }
    else
    {
      return null;
    }
  }

}
