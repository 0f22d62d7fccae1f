/*
 * Adds a button left of the prompt input that opens a date picker, seeded with the field's current
 * value or with the current time when there is none. The picked date is written back into the
 * field. Type 10 values are held as a Date; every other type is held as a Calendar.
 */
package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;

public class CalendarPromptPanel extends PromptPanel {

    private JButton calendarButton;
    private DateWindow dateWindow;

    public CalendarPromptPanel(final JDialog d, PromptData pd, boolean editable) {
        super(d, pd, editable);
        final int type = pd.type;
        // Calendar dialog button
        calendarButton = SwingViewerUtils.createToolBarButton(new ViewerAction("prompt.open_calendar", "date.gif") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                Calendar c = Calendar.getInstance();
                TypedPromptValue tpm = new TypedPromptValue(c, "", type);

                // If reading the current value fails, the exception is swallowed and the picker
                // starts from the current time.
                try {
                    PromptValue pm = getPromptValue();
                    if (pm instanceof TypedPromptValue) {
                        tpm = (TypedPromptValue) pm;
                    } else {
                        tpm = new TypedPromptValue(15);
                    }
                } catch (Exception e) {
                }
                if (tpm.getValue() == null) {
                    if (type != 10) {
                        tpm.setValue(c);
                    } else {
                        tpm.setValue(c.getTime());
                    }
                }
                // Whether the value is stored as a Calendar or a Date, it only sets the instant of
                // c, which seeds the picker.
                if (tpm.getValue() instanceof Calendar) {
                    c.setTime(((Calendar) tpm.getValue()).getTime());
                } else if (tpm.getValue() instanceof Date) {
                    c.setTime(((Date) tpm.getValue()));
                }
                // Default decoration is switched off only while the picker window is built and is
                // then restored, so later dialogs keep the global setting.
                boolean isLookAndFeelDecorated = JDialog.isDefaultLookAndFeelDecorated();
                if (isLookAndFeelDecorated) {
                    JDialog.setDefaultLookAndFeelDecorated(false);
                }
                // The picker opens just below the button's screen position.
                dateWindow = new DateWindow(d, calendarButton.getLocationOnScreen().x, calendarButton.getLocationOnScreen().y + calendarButton.getHeight(), c.getTime(), type != 10, type != 9);
                if (isLookAndFeelDecorated) {
                    JDialog.setDefaultLookAndFeelDecorated(true);
                }
                Date d2 = dateWindow.getSelected();
                // A null selection leaves the field unchanged.
                if (d2 != null) {
                    // For every type except 10, the chosen instant is copied into the shared
                    // Calendar before it is wrapped.
                    if (type != 10) {
                        c.setTime(d2);
                        tpm = new TypedPromptValue(c,
                                "", type);
                        tpm.setValue(c);
                    } else {
                        tpm = new TypedPromptValue(d2, "", type);
                    }
                    getInputField().setPromptValue(tpm);
                    getTitle();
                }
            }
        });
        calendarButton.setName("prompt.btnDateChooser");
        add(calendarButton, BorderLayout.WEST);
    }
}
