package com.inet.viewer.widgets;

import com.inet.viewer.DateWindow;
import com.inet.viewer.PromptValue;
import com.inet.viewer.ViewerUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MouseInputAdapter;

/**
 * Formatted text field that will show a date icon to display a graphical date
 * chooser. The panel will open automatically if double clicking the field.
 */
public class DateField extends JFormattedTextField {

    private static Icon icon;

    private static Icon disabledIcon;

    static {
        icon = ViewerUtils.getImageIcon("date.gif");
        // The cast requires getImageIcon to return an ImageIcon; anything else fails class
        // initialization and makes DateField unusable.
        disabledIcon = new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon)icon).getImage()));
    }

    /**
     * Background color used for invalid input values
     */
    private final Color invalidBackground = new Color(0xff, 0xb3, 0xb3);

    /**
     * Flag for activating time selection in the calendar popup
     */
    private boolean showTime;

    /**
     * Flag for activating the background update when the input contains invalid values
     */
    private boolean backgroundValidate;

    /**
     * Mouse listener to show the date dialog
     */
    private MouseInputAdapter mouseHandler;
    
    /**
     * Set through setPrepareToNullTime and read only when the popup opens with showTime set and no
     * parsable date in the text.
     */
    private boolean prepareToNullTime;

    /**
     * Create date field without time support
     */
    public DateField() {

        this(false);
    }

    /**
     * Create date field
     *
     * @param withTime true, if the time field should be shown
     */
    public DateField(boolean withTime) {

        this(withTime ? PromptValue.DATETIMEFORMAT : PromptValue.DATEFORMAT, withTime);
    }

    /**
     * Create date filed with the specified initial value format
     *
     * @param format Date format
     * @param withTime true, if the time field should be shown
     */
    public DateField(Format format, boolean withTime) {

        super(format);

        // Only DateFormat instances get the year pattern adjustment; other Format types are used
        // unchanged.
        if (format instanceof DateFormat) {
            // fix the year pattern of the format
            com.inet.viewer.DateHelper.fixYearPattern((DateFormat)format);
        }

        // One handler serves both listener types: release opens the popup, and motion switches the
        // cursor over the icon area.
        mouseHandler = new DateFieldMouseHandler();
        showTime = withTime;

        setColumns(10);
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
        getDocument().addDocumentListener(new DocumentListener() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void removeUpdate(DocumentEvent e) {

                // Text edits revalidate only while background validation is on. Attribute-only
                // changes leave the text as it is, so they are ignored below.
                if (backgroundValidate) {
                    updateBackground();
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void insertUpdate(DocumentEvent e) {

                if (backgroundValidate) {
                    updateBackground();
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void changedUpdate(DocumentEvent e) {

                // no highlighting support for attribute changes
            }
        });
    }

    /**
     * Enable/disable the background validation mode that will change the background color if the current value is
     * invalid
     *
     * @param backgroundValidate true, if the background color should be updated based on the validation result
     */
    public void setBackgroundValidate(boolean backgroundValidate) {

        // Acting only on a real change avoids redundant repaints. Switching the mode off restores
        // the normal color at once.
        if (this.backgroundValidate != backgroundValidate) {
            this.backgroundValidate = backgroundValidate;
            updateBackground();
        }
    }

    /**
     * Update the background color based on the current input values if background validate mode is activated
     */
    private void updateBackground() {

        // getDate returns null whenever the formatter cannot parse the text, which is treated as
        // invalid input.
        if (backgroundValidate && getDate() == null) {
            setBackground(invalidBackground);
        } else {
            // Outside validation, or with valid input, the look-and-feel colors for the enabled
            // and disabled states are used.
            setBackground(isEnabled() ? UIManager.getColor("TextField.background") : UIManager.getColor("TextField.inactiveBackground"));
        }
    }

    /**
     * Mouse handler for showing the calendar popup
     */
    private class DateFieldMouseHandler extends MouseInputAdapter {

        /**
         * Handle mouse click on the date field.
         * <br/>
         * Open the date popup if the icon is clicked or the field is double clicked
         * <br/>
         * Update the input field if a date was selected in the popup
         *
         * @param e Mouse event
         */
        @Override
        public void mouseReleased(MouseEvent e) {

            // The popup opens on a double click anywhere in the field, or on any click in the icon
            // zone, and only while the field is enabled.
            if (isEnabled() && (e.getClickCount() > 1 || isOverIcon(e.getPoint()))) {
                Window parent = SwingUtilities.getWindowAncestor(e.getComponent());

                Point location = getLocationOnScreen();

                // Decoration is switched off while the DateWindow is built and then restored. The
                // popup is thus created undecorated without changing the global default for other
                // dialogs.
                boolean lf = JDialog.isDefaultLookAndFeelDecorated();
                if (lf) {
                    JDialog.setDefaultLookAndFeelDecorated(false);
                }

                // when we show the time and there is no time, compute a time of 00:00
                Date initDate = getDate();
                if( initDate == null && showTime && prepareToNullTime ) {
                    Calendar cal = new GregorianCalendar();
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    initDate = cal.getTime();
                }
                
                final DateWindow dateWindow;
                // The owner must be a Dialog or a Frame. Any other window ancestor reaches the
                // Frame cast below.
                if (parent instanceof Dialog) {
                    // The popup is placed at the field's left edge, directly below it: screen y
                    // plus field height.
                    dateWindow = new DateWindow((Dialog)parent, location.x, location.y + getHeight(), initDate, true, showTime);
                } else {
                    dateWindow = new DateWindow((Frame)parent, location.x, location.y + getHeight(), initDate, true, showTime);
                }

                if (lf) {
                    JDialog.setDefaultLookAndFeelDecorated(true);
                }

                // The focus request is deferred so it runs after the current mouse event has been
                // processed.
                SwingUtilities.invokeLater(new Runnable() {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void run() {

                        dateWindow.requestFocusInWindow();
                    }
                });

                // A null selection leaves the field text and value untouched.
                Date selected = dateWindow.getSelected();
                if (selected != null) {
                    setValue(selected);
                    try {
                        // Commits the formatted selection so the value and the text agree.
                        commitEdit();
                    } catch (ParseException ex) {
                        // ignore invalid input because we have a valid date
                    }

                    // Focus moves on only after a date was chosen, and it is deferred until
                    // pending events have run.
                    SwingUtilities.invokeLater(new Runnable() {

                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        public void run() {

                            transferFocus();
                        }
                    });
                }
            }
        }

        /**
         * Change cursor based on the text field region
         *
         * @param e Mouse event
         */
        @Override
        public void mouseMoved(MouseEvent e) {

            if (isOverIcon(e.getPoint())) {
                setCursor(Cursor.getDefaultCursor());
            }

            setCursor((isOverIcon(e.getPoint())) ? Cursor.getDefaultCursor() : Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        }
    }

    /**
     * Check if the specified coordinates are over the date icon
     *
     * @param point Mouse coordinates
     * @return True if over icon
     *         <br/>False if not
     */
    private boolean isOverIcon(Point point) {

        // The hit zone is the icon width plus 4 px, measured from the right edge. Example: with a
        // 16 px icon on a 120 px wide field, x >= 100 counts as over the icon.
        return (getWidth() - point.x) <= (icon.getIconWidth() + 4);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void paintComponent(Graphics g) {

        super.paintComponent(g);

        // The icon is centered vertically and sits 2 px from the right edge. Example: height 20
        // with a 16 px icon gives y = 2.
        int y = (getHeight() - icon.getIconHeight()) / 2;
        int x = getWidth() - icon.getIconWidth() - 2;

        if (isEnabled()) {
            icon.paintIcon(this, g, x, y);
        } else {
            disabledIcon.paintIcon(this, g, x, y);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Insets getInsets() {

        Insets in = super.getInsets();
        // Reserves the icon width plus 2 px on the right, so the text stops before the painted
        // icon.
        in.right += icon.getIconWidth() + 2;
        return in;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void commitEdit() throws ParseException {

        // Blank or whitespace-only text commits a null value instead of raising a parse error.
        if (getText().trim().length() == 0) {
            setValue(null);
        } else {
            super.commitEdit();
        }
    }

    /**
     * Set the date for this field
     *
     * @param date Date value
     */
    public void setDate(Date date) {

        setValue(date);
    }

    /**
     * Get the date of this field
     *
     * @return Date value, or null if the text is not a valid date
     */
    public Date getDate() {

        try {
            // Any parse failure yields null. The cast requires the formatter to produce Date
            // values.
            return (Date)getFormatter().stringToValue(getText());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Verify that the input text is a valid date for the specified format
     *
     * @throws ParseException If the text does not have a valid format
     */
    public void validateInput() throws ParseException {

        String text = getText();

        // Null or empty text passes without parsing; any other text must parse or the exception
        // propagates.
        if (text != null && text.length() > 0) {
            getFormatter().stringToValue(text);
        }
    }

    /**
     * Set the prepareToNullTime flag, used when the popup is opened for an empty field with time support.
     * @param prepareToNullTime The flag to set
     */
    public void setPrepareToNullTime( boolean prepareToNullTime ) {
        this.prepareToNullTime = prepareToNullTime;
    }
}
