/*
 * Date and time prompt row that adds a calendar button next to the inherited input, shown only
 * when the prompt is changeable. Pressing the button reads the current prompt value, or falls back
 * to the current time when there is none. It then opens a DateWindow just below the button, and if
 * a date is picked, writes it back to the input panel and calls valueChanged.
 */
package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.sql.Time;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * Prompt panel for input of date values.
 * Has extra button: calendar.
 */
public class DatePromptPanel extends PromptPanelBase {

    private JButton calendarButton;
    private DateWindow dateWindow;

    /**
     * Creates a panel with a button for opening a date picker.
     * @param dialog Parent dialog.
     * @param param Information about the parameter.
     */
    public DatePromptPanel(final JDialog dialog, PromptData param, boolean hasStartDate) {
        super(dialog, param, hasStartDate);
        // Captured as final for the button action; type 10 is kept as a java.util.Date or Time
        // value throughout, every other type as a Calendar.
        final int dataType = param.type;
        calendarButton = PromptButtons.createButton( new ViewerAction( "prompt.open_calendar", "date.gif" ) {

            @Override
            public void actionPerformed(ActionEvent e) {
                Calendar calendar = Calendar.getInstance();
                SinglePromptValue promptValue = new SinglePromptValue(calendar, "", dataType);
                // If getPromptValue throws, the Calendar-based default built above is kept; a
                // value that is not a SinglePromptValue, such as a range, is replaced and its
                // value filled from the current time below when null.
                try {
                    PromptValue val = getPromptValue();
                    if(val instanceof SinglePromptValue) {
                        promptValue = ( SinglePromptValue )val;
                    } else {
                        promptValue = new SinglePromptValue( 15 );
                    }
                } catch( Exception ex ) {
                    //Do nothing
                }
                if(promptValue.getValue() == null) {
                    if(dataType != 10) {
                        promptValue.setValue(calendar);
                    } else {
                        promptValue.setValue(calendar.getTime());
                    }
                }
                if(promptValue.getValue() instanceof Calendar) {
                    calendar.setTime( ((Calendar)promptValue.getValue()).getTime() );
                } else if( promptValue.getValue() instanceof Date ) {
                    calendar.setTime( (Date)promptValue.getValue() );
                }
                // Decoration is switched off only while the DateWindow is constructed and then
                // restored, so the global default seen by other dialogs is left as it was.
                boolean lnF = JDialog.isDefaultLookAndFeelDecorated();
                if( lnF ) {
                    JDialog.setDefaultLookAndFeelDecorated( false );
                }
                dateWindow = new DateWindow( dialog, calendarButton.getLocationOnScreen().x,
                    calendarButton.getLocationOnScreen().y + calendarButton.getHeight(), calendar.getTime(),
                    dataType != 10, dataType != 9 );
                if( lnF ) {
                    JDialog.setDefaultLookAndFeelDecorated( true );
                }
                // The selection is read as soon as the constructor returns; null means nothing was
                // picked and the input is left unchanged.
                Date date = dateWindow.getSelected();
                if( date != null ) {
                    SinglePromptValue value;
                    if(dataType != 10) {
                        calendar.setTime(date);
                        value = new SinglePromptValue(calendar, "", dataType);
                        value.setValue(calendar);
                    } else {
                        // For type 10 only the hours, minutes and seconds are copied into a
                        // java.sql.Time, so the date part of the picked value is dropped.
                        value = new SinglePromptValue(new Time(date.getHours(), date.getMinutes(), date.getSeconds() ), "", dataType);
                    }
                    getInputPanel().setValue(value);
                    valueChanged();
                }
            }
        } );
        calendarButton.setName("prompt.btnDateChooser");
        if(param.isChangeable()) {
            add(calendarButton, BorderLayout.WEST);
        }
    }
}
