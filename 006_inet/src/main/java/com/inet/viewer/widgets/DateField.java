package com.inet.viewer.widgets;

import com.inet.annotations.InternalApi;
import com.inet.viewer.DateRangeUtil;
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
 * Editor for date/time values. This pops up a widget to allow the selection of a date or time instead of entering it by
 * hand. The component also validates user input.
 */
@InternalApi
public class DateField extends JFormattedTextField {

    private static Icon icon = ViewerUtils.getImageIcon("date.gif");

    /**
     * The disabled icon is a grayed copy of the shared icon, built once for all fields. The cast
     * requires the loaded icon to be an ImageIcon.
     */
    private static Icon disabledIcon = new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon)icon).getImage()));;

    /**
     * Background used while background validation is on and the current text does not parse.
     */
    private final Color invalidColor = new Color(0xFF, 0xB3, 0xB3);

    /**
     * Flag if time should also be shown. Default is true.
     */
    private boolean withTime = true;

    /**
     * When true, every insert or removal in the document recolors the field.
     */
    private boolean backgroundValidate = false;

    private MouseInputAdapter mouseHandler = new MouseHandler();

    private boolean prepareToNullTime = false;

    /**
     * Create new date picker without time.
     */
    public DateField() {
        this(false);
    }

    /**
     * Create new date picker.
     *
     * @param withTime true if time should be shown
     */
    public DateField(boolean withTime) {
        this(withTime ? PromptValue.DATETIMEFORMAT : PromptValue.DATEFORMAT, withTime);
    }

    /**
     * Create new date picker.
     *
     * @param format the {@link DateFormat} of the field
     * @param withTime true if time should be shown
     */
    public DateField(Format format, boolean withTime) {
        super(format);
        // Only DateFormat instances go through DateRangeUtil.widenYearPattern. Any other Format is
        // used unchanged.
        if (format instanceof DateFormat) {
            DateRangeUtil.widenYearPattern((DateFormat)format);
        }
        this.withTime = withTime;
        this.setColumns(10);

        // to support the popup to select a date to rollover should be available
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);

        getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void removeUpdate(DocumentEvent e) {
                if (backgroundValidate) {
                    updateBackground();
                }
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                if (backgroundValidate) {
                    updateBackground();
                }
            }

            // Attribute changes do not alter the text, so there is nothing to revalidate.
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    public void setBackgroundValidate(boolean b) {
        // Recolors only on a real change. Switching off restores the normal background at once.
        if (backgroundValidate != b) {
            backgroundValidate = b;
            updateBackground();
        }
    }

    private void updateBackground() {
        // Invalid means getDate() yields null, i.e. the current text, committed or not, does not
        // parse.
        if (backgroundValidate && getDate() == null) {
            setBackground(invalidColor);
        } else {
            // Disabled fields take the look and feel's inactive background instead of the normal
            // one.
            setBackground(isEnabled() ? UIManager.getColor("TextField.background") : UIManager.getColor("TextField.inactiveBackground"));
        }
    }

    private class MouseHandler extends MouseInputAdapter {
        @Override
        public void mouseReleased(MouseEvent event) {
            // A double click anywhere, or a single click over the icon area, opens the picker.
            if (isEnabled() && (event.getClickCount() > 1 || isOverIcon(event.getPoint()))) {
                Window window = SwingUtilities.getWindowAncestor(event.getComponent());
                Point location = getLocationOnScreen();
                // The static default is cleared only while the DateWindow is built and then
                // restored, so other dialogs keep the look and feel decoration.
                boolean decorated = JDialog.isDefaultLookAndFeelDecorated();
                if (decorated) {
                    JDialog.setDefaultLookAndFeelDecorated(false);
                }
                Date initDate = getDate();
                if (initDate == null && withTime && prepareToNullTime) {
                    // the computed time goes to the popup, not to the field
                    Calendar cal = new GregorianCalendar();
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    initDate = cal.getTime();
                }
                final DateWindow dateWindow;
                // The picker is parented to the enclosing window. Any ancestor that is not a
                // Dialog is cast to Frame.
                if (window instanceof Dialog) {
                    // Positions the popup directly below the field's lower left corner on screen.
                    dateWindow = new DateWindow((Dialog)window, location.x, location.y + getHeight(), initDate, true, withTime);
                } else {
                    dateWindow = new DateWindow((Frame)window, location.x, location.y + getHeight(), initDate, true, withTime);
                }
                if (decorated) {
                    JDialog.setDefaultLookAndFeelDecorated(true);
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        dateWindow.requestFocusInWindow();
                    }
                });
                Date selected = dateWindow.getSelected();
                // A null selection leaves the field's value and text untouched.
                if (selected != null) {
                    setValue(selected);
                    // The value was already set, so a failed commit of the formatted text is
                    // ignored.
                    try {
                        commitEdit();
                    } catch (ParseException parseException) {
                    }
                    // Focus leaves the field after a pick. This is deferred so pending events are
                    // handled first.
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            transferFocus();
                        }

                    });
                }
            }
        }

        @Override
        public void mouseMoved(MouseEvent event) {
            if (isOverIcon(event.getPoint())) {
                setCursor(Cursor.getDefaultCursor());
            }
            setCursor(isOverIcon(event.getPoint()) ? Cursor.getDefaultCursor() : Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        }
    }

    private boolean isOverIcon(Point point) {
        // The hit area is the rightmost icon width plus 4 pixels; a 16-pixel icon gives the last
        // 20 pixels.
        return getWidth() - point.x <= icon.getIconWidth() + 4;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The icon is drawn 2 pixels from the right edge and centered vertically. getInsets
        // reserves the same width so text never runs under it.
        int x = getWidth() - icon.getIconWidth() - 2;
        int y = (getHeight() - icon.getIconHeight()) / 2;
        if (isEnabled()) {
            icon.paintIcon(this, g, x, y);
        } else {
            disabledIcon.paintIcon(this, g, x, y);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.JComponent#getInsets()
     */
    @Override
    public Insets getInsets() {
        Insets insets = super.getInsets();
        // Adds icon width plus 2 to the right inset, matching where paintComponent draws the icon.
        insets.right += icon.getIconWidth() + 2;
        return insets;
    }

    @Override
    public void commitEdit() throws ParseException {
        // Blank or whitespace-only text commits null instead of failing to parse.
        if (getText().trim().length() == 0) {
            setValue(null);
        } else {
            super.commitEdit();
        }
    }

    /**
     * Set new date. Maybe displays only part of date, depending on whether a time was given.
     *
     * @param date the new date
     */
    public void setDate(Date date) {
        setValue(date);
    }

    /**
     * Get date. Depending on the fields returns a date that may only contain the date fields and not the time fields.
     *
     * @return the parsed date, or null if the text can't be parsed
     */
    public Date getDate() {
        try {
            // Parses the current text, not the committed value, so uncommitted edits are
            // reflected.
            return (Date)getFormatter().stringToValue(getText());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Validates the current text of this field.
     *
     * @throws ParseException validates input
     */
    public void validateInput() throws ParseException {
        String text = getText();
        // Null or empty text always passes validation.
        if (text != null && text.length() > 0) {
            getFormatter().stringToValue(text);
        }
    }

    /**
     * Maybe the time parts must set to 0, if the value of this fields is set to null
     *
     * @param prepareToNullTime true if the time parts must set to 0
     */
    public void setPrepareToNullTime(boolean prepareToNullTime) {
        this.prepareToNullTime = prepareToNullTime;
    }

}
