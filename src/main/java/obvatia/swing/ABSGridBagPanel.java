package obvatia.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * Panel that lays out labels and fields on a grid; rows and columns are counted from 1.
 */
public class ABSGridBagPanel extends JPanel {

    /** Preferred size of a field for long texts. */
    public static final Dimension LONG_FIELD = new Dimension(300, 20);

    /** Preferred size of a field for short values such as numbers. */
    public static final Dimension SHORT_FIELD = new Dimension(100, 20);

    private static final Insets INSETS = new Insets(2, 4, 2, 4);

    public ABSGridBagPanel() {
        super(new GridBagLayout());
    }

    /**
     * Adds the component in one cell, aligned to the left, at its preferred size.
     */
    public void addComponent(Component component, int row, int column) {
        addFilledComponent(component, row, column, 1, 1, GridBagConstraints.NONE);
    }

    /**
     * Adds the component over width columns and height rows.
     * @param fill one of the fill constants of GridBagConstraints
     */
    public void addFilledComponent(Component component, int row, int column, int width, int height, int fill) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = column - 1;
        constraints.gridy = row - 1;
        constraints.gridwidth = width;
        constraints.gridheight = height;
        constraints.fill = fill;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = INSETS;
        if (fill == GridBagConstraints.HORIZONTAL || fill == GridBagConstraints.BOTH) {
            constraints.weightx = 1;
        }
        if (fill == GridBagConstraints.VERTICAL || fill == GridBagConstraints.BOTH) {
            constraints.weighty = 1;
        }
        add(component, constraints);
    }
}
