package com.inet.textui;

import java.awt.Component;
import java.awt.Container;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import com.inet.report.config.gui.widget.LicensePane;

/**
 * A group built from the components of a Swing panel. The panel's components are walked in order, also inside
 * nested containers; a label is paired with the field that follows it, a label without a field is shown as text.
 * Of the buttons of a button group only the first is taken, the text UI asks for the whole button group.
 */
public class PanelGroup extends Group {

    private final String title;

    private final Set<ButtonGroup> buttonGroups = new HashSet<ButtonGroup>();

    /** a label that waits for its field */
    private JLabel pendingLabel;

    /**
     * Creates a group of the components of the panel.
     * @param panel the panel
     */
    public PanelGroup( JPanel panel ) {
        title = panel.getBorder() instanceof TitledBorder ? ((TitledBorder)panel.getBorder()).getTitle() : "";
        walk( panel );
        flushLabel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return title == null ? "" : title;
    }

    /**
     * Adds the components of the container in order.
     * @param container the container
     */
    private void walk( Container container ) {
        for( Component comp : container.getComponents() ) {
            if( comp instanceof JLabel ) {
                flushLabel();
                pendingLabel = (JLabel)comp;
            } else if( isField( comp ) ) {
                JComponent field = (JComponent)comp;
                if( field instanceof AbstractButton && !firstOfButtonGroup( (AbstractButton)field ) ) {
                    continue;
                }
                String label = pendingLabel == null ? null : pendingLabel.getText();
                pendingLabel = null;
                add( label, field );
            } else if( comp instanceof Container && !(comp instanceof JScrollBar) ) {
                // a scroll bar's arrow buttons are no fields
                walk( (Container)comp );
            }
        }
    }

    /**
     * Adds a waiting label as text of its own.
     */
    private void flushLabel() {
        if( pendingLabel != null ) {
            add( null, pendingLabel );
            pendingLabel = null;
        }
    }

    /**
     * Returns whether the text UI can show the component as one entry.
     * @param comp the component
     * @return true for the supported fields
     */
    private static boolean isField( Component comp ) {
        return comp instanceof LicensePane || comp instanceof JTextField || comp instanceof JTextArea
            || comp instanceof JEditorPane || comp instanceof AbstractButton || comp instanceof JComboBox
            || comp instanceof JTable || comp instanceof JProgressBar;
    }

    /**
     * Returns whether the button is not part of a button group that was already added.
     * @param button the button
     * @return true if the button is added
     */
    private boolean firstOfButtonGroup( AbstractButton button ) {
        ButtonModel model = button.getModel();
        if( model instanceof DefaultButtonModel ) {
            ButtonGroup group = ((DefaultButtonModel)model).getGroup();
            if( group != null ) {
                return buttonGroups.add( group );
            }
        }
        return true;
    }
}
