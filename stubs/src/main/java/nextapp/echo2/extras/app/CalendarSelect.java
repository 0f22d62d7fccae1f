// Stand-in for the Echo2 Extras library class nextapp.echo2.extras.app.CalendarSelect, which no served artifact offers. It
// holds only the members the web GUI calls.
package nextapp.echo2.extras.app;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Chooses a day: a month with buttons to the month before and after, above a grid of the days of
 * the month. It is made of Echo2 components.
 */
public class CalendarSelect extends Column {

    private static final long serialVersionUID = 1L;

    private final Calendar selected = Calendar.getInstance();

    private final Calendar shown = Calendar.getInstance();

    /**
     * A calendar that selects today.
     */
    public CalendarSelect() {
        this( new Date() );
    }

    /**
     * @param date the selected day
     */
    public CalendarSelect( Date date ) {
        setDate( date );
    }

    /**
     * @param date the selected day; its month is shown
     */
    public void setDate( Date date ) {
        selected.setTime( date == null ? new Date() : date );
        shown.setTime( selected.getTime() );
        build();
    }

    /**
     * @return the selected day
     */
    public Date getDate() {
        return selected.getTime();
    }

    /**
     * Builds the month header and the day grid of the shown month.
     */
    private void build() {
        removeAll();
        Row header = new Row();
        header.add( monthButton( "\u25c0", -1 ) );
        String month = new DateFormatSymbols( getRenderLocale() ).getMonths()[shown.get( Calendar.MONTH )];
        header.add( new Label( month + " " + shown.get( Calendar.YEAR ) ) );
        header.add( monthButton( "\u25b6", 1 ) );
        add( header );

        Grid days = new Grid( 7 );
        String[] names = new DateFormatSymbols( getRenderLocale() ).getShortWeekdays();
        Calendar day = (Calendar)shown.clone();
        day.set( Calendar.DAY_OF_MONTH, 1 );
        int first = day.getFirstDayOfWeek();
        for( int i = 0; i < 7; i++ ) {
            days.add( new Label( names[( first - 1 + i ) % 7 + 1] ) );
        }
        int offset = ( day.get( Calendar.DAY_OF_WEEK ) - first + 7 ) % 7;
        for( int i = 0; i < offset; i++ ) {
            days.add( new Label() );
        }
        int count = day.getActualMaximum( Calendar.DAY_OF_MONTH );
        for( int d = 1; d <= count; d++ ) {
            days.add( dayButton( d ) );
        }
        add( days );
    }

    /**
     * @param text the text
     * @param months the months to move by
     * @return a button that shows another month
     */
    private Button monthButton( String text, final int months ) {
        Button button = new Button( text );
        button.addActionListener( new ActionListener() {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e ) {
                shown.add( Calendar.MONTH, months );
                build();
            }
        } );
        return button;
    }

    /**
     * @param dayOfMonth the day of the shown month
     * @return a button that selects the day
     */
    private Button dayButton( final int dayOfMonth ) {
        Button button = new Button( String.valueOf( dayOfMonth ) );
        if( shown.get( Calendar.YEAR ) == selected.get( Calendar.YEAR ) && shown.get( Calendar.MONTH ) == selected.get( Calendar.MONTH )
            && dayOfMonth == selected.get( Calendar.DAY_OF_MONTH ) ) {
            button.setBackground( new Color( 0x316ac5 ) );
            button.setForeground( Color.WHITE );
        }
        button.addActionListener( new ActionListener() {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e ) {
                Date old = selected.getTime();
                selected.set( shown.get( Calendar.YEAR ), shown.get( Calendar.MONTH ), dayOfMonth );
                firePropertyChange( "date", old, selected.getTime() );
                build();
            }
        } );
        return button;
    }
}
