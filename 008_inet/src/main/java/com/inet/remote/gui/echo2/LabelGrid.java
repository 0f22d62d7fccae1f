package com.inet.remote.gui.echo2;

import echopointng.LabelEx;

import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;

/**
 * A utility grid with three columns: a Label, an empty spacer Label and a LabelEx that interprets newlines.
 */
public class LabelGrid extends Grid {

    private Label label;
    private LabelEx textLabel;

    /**
     * Constructor.
     *
     * @param label this will be the first value in the grid
     */
    public LabelGrid(String label) {
        // Three cells per row: the caption, a spacer and the multi-line text, added in that order
        // below.
        super(3); // 3 columns
        setWidth(new Extent(100, Extent.PERCENT));
        setInsets(new Insets(0));
        // The caption column asks for zero width so it shrinks to its text; with line wrap off
        // below it never breaks, and the spacer and text take 2% and 98%.
        setColumnWidth(0, new Extent(0, Extent.PERCENT));
        setColumnWidth(1, new Extent(2, Extent.PERCENT));
        setColumnWidth(2, new Extent(98, Extent.PERCENT));

        this.label = new Label(label);
        this.label.setLineWrap(false);
        add(this.label);
        add(new Label());
        // Starts as a single newline so the row keeps one line of height before any text is set.
        textLabel = new LabelEx("\n");
        textLabel.setIntepretNewlines(true);
        add(textLabel);
    }

    /**
     * @see nextapp.echo2.app.Component#setStyleName
     */
    @Override
    public void setStyleName(String styleName) {
        // Forwards the style to both child labels as well as the grid itself.
        label.setStyleName(styleName);
        textLabel.setStyleName(styleName);
        super.setStyleName(styleName);
    }

    /**
     * @see nextapp.echo2.app.Component#setEnabled
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Child labels are enabled or disabled together with the grid.
        label.setEnabled(enabled);
        textLabel.setEnabled(enabled);
        super.setEnabled(enabled);
    }

}
