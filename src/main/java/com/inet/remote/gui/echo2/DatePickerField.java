/*
 * Combines a text field with a button that opens a CalendarPopup, showing the date in the session
 * locale's short format. setDate stores the date and rewrites the field through updateText.
 * getDate reads back by parsing the field text, so typed but unconfirmed text is what it returns.
 * The popup and the Enter key in the field both feed setDate.
 */
package com.inet.remote.gui.echo2;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

/**
 * A TextField with calendar popup button.
 */
public class DatePickerField extends Grid {

    private Date date;
    private Locale locale;

    private TextField dateField;
    private Button dropButton;

    /**
     * Constructor.
     */
    public DatePickerField() {
        this(null);
    }

    /**
     * Constructor.
     *
     * @param date the current date.
     */
    public DatePickerField(Date date) {
        super(2);
        this.date = date;
        // The locale is read once from the active application instance, so the field must be built
        // while one is active; later locale changes are not picked up.
        locale = ApplicationInstance.getActive().getLocale();

        setInsets(new Insets(0));
        // The text field gets 95% of the width and the button the rest.
        setColumnWidth(0, new Extent(95, Extent.PERCENT));
        dateField = new TextField();
        dateField.setWidth(new Extent(99, Extent.PERCENT));
        dateField.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                try {
                    // Any parse failure is ignored, leaving the stored date and the text as they
                    // were.
                    setDate(DateFormat.getDateInstance().parse(dateField.getText()));
                } catch (Exception e) {
                    // nothing to do
                }
            }
        });
        // Fills the field from the constructor's date; null gives an empty field.
        updateText();
        dropButton = new Button(new ResourceImageReference("com/inet/remote/gui/template/images/navi_down.gif"));
        dropButton.setInsets(new Insets(2, 3, 2, 4));

        dropButton.addActionListener(new ActionListener() {

            // One popup is created per field and reused on every click.
            CalendarPopup popup = new CalendarPopup();

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                popup.show(getDate(), new WindowPaneListener() {

                    @Override
                    public void windowPaneClosing(WindowPaneEvent e) {
                        // Only popup result 1 changes the date; any other close leaves it
                        // unchanged.
                        if (popup.getResult() == 1) {
                            setDate(popup.getDate());
                        }
                    }
                });
            }
        });

        add(dateField);
        add(dropButton);
    }

    /**
     * Get the current date
     *
     * @return the date or null if none is selected
     */
    public Date getDate() {
        Date parsedDate = null;
        try {
            // Empty or unparseable text throws ParseException, which clears the stored date and
            // returns null; the field text itself is left unchanged.
            parsedDate = DateFormat.getDateInstance(DateFormat.SHORT, locale).parse(dateField.getText());
        } catch (ParseException e) {
            date = null;
            parsedDate = date;
        }

        return parsedDate;

    }

    /**
     * Set the current date. Set to null to clear it.
     *
     * @param date the date to set
     */
    public void setDate(Date date) {
        this.date = date;
        updateText();
    }

    private void updateText() {
        dateField.setText(date == null ? "" : DateFormat.getDateInstance(DateFormat.SHORT, locale).format(date));
    }

}
