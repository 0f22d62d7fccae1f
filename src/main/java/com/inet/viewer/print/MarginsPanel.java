/*
 * Lets the user edit four page margins and turns them into a MediaPrintableArea in the dialog's
 * shared attribute set. A field edit (Enter or focus loss) runs applyMargins, which maps the
 * on-screen values into the page's portrait frame by orientation; setMargins then clamps them
 * against page size and printable area, saves them and writes the area. restoreMargins maps the
 * saved values back into the fields, so the fields show what was accepted. The form-print check
 * box adds or removes a FormPrint attribute. updateInfo resyncs everything from the attributes and
 * should run after other panels change them.
 */
package com.inet.viewer.print;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.Size2DSyntax;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.text.NumberFormatter;

/**
 Implements the margins panel. Allows user to enter desired margins for his/her document.
 */
class MarginsPanel extends JPanel implements ActionListener, FocusListener {
    // Parent
    private final PrintDialog context;

    // UI components
    private JCheckBox formPrintCheckBox;
    /**
     * All four fields share one NumberFormatter, so they have the same range (0 to 999) and the
     * same decimal rules.
     */
    private JFormattedTextField topMarginField;
    private JFormattedTextField bottomMarginField;
    private JFormattedTextField leftMarginField;
    private JFormattedTextField rightMarginField;

    // Units
    private final int units;

    // Saved margins
    private Float savedTopMargin;
    /**
     * Last margins accepted by setMargins, kept in the portrait page frame rather than field
     * order; null until the first successful call, and used both to refill the fields and to
     * replace negative input.
     */
    private Float savedRightMargin;
    private Float savedLeftMargin;
    private Float savedBottomMargin;
    // Reflective class references
    static Class printableAreaClass;

    /**
     * Category classes are resolved by name on first use via loadClass and cached in these static
     * fields for all instances.
     */
    static Class mediaClass;

    static Class formPrintClass;

    static Class orientationClass;

    /**
     * Builds a two-column grid: the check box on its own row, a spacer, the left/right labels and
     * then their fields, a spacer, and the top/bottom labels and then their fields. RELATIVE
     * places a component in the next-to-last cell of a row and REMAINDER ends the row. The fields
     * hold no values until updateInfo runs.
     */
    MarginsPanel(PrintDialog context) {
        this.context = context;

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.insets = PrintDialog.smallInsets;

        setLayout(gridbag);
        setBorder(BorderFactory.createTitledBorder(this.context.text("border.margins")));

        // Only millimetres and inches (1 inch = 2.54cm).
        units = PrintDialog.getPreferredUnits();

        DecimalFormat format;
        String unitsString;
        // Millimetre values need up to three integer digits (for example 210.5), inch values two
        // (for example 11.0); any unit value other than MM takes the inch branch.
        if (units == MediaPrintableArea.MM) {
            format = new DecimalFormat("###.##");
            format.setMaximumIntegerDigits(3);
            unitsString = context.text("label.millimetres");
        } else {
            format = new DecimalFormat("##.##");
            format.setMaximumIntegerDigits(2);
            unitsString = context.text("label.inches");
        }

        // Setup number format. Do not allow real number more than 2 places in fraction.
        format.setMinimumFractionDigits(1);
        // Together with the patterns, 12 is shown as 12.0 and 12.345 as 12.35: at least one and at
        // most two fraction digits, with the separator always shown.
        format.setMaximumFractionDigits(2);
        format.setMinimumIntegerDigits(1);
        format.setParseIntegerOnly(false);
        format.setDecimalSeparatorAlwaysShown(true);

        NumberFormatter formatter = new NumberFormatter(format);
        formatter.setMinimum(new Float(0.0f));
        formatter.setMaximum(new Float(999.0f));
        // Text that does not parse is not blocked while typing, and each edit that parses within
        // range is committed to the field value at once, so getValue already reflects it when
        // focus leaves.
        formatter.setAllowsInvalid(true);
        formatter.setCommitsOnValidEdit(true);

        formPrintCheckBox = PrintDialog.createCheckBox("checkbox.formprint",
                                                       this.context.text("checkbox.formprint"),
                                                       this.context.getMnemonicChar("checkbox.formprint.mnemonic"),
                                                       this);
        formPrintCheckBox.setName("Vcb_formprint");

        leftMarginField = new JFormattedTextField(formatter);
        leftMarginField.setName("Vtf_leftMarginField");
        leftMarginField.addFocusListener(this);
        leftMarginField.addActionListener(this);
        leftMarginField.getAccessibleContext().setAccessibleName(this.context.text("label.leftmargin"));

        rightMarginField = new JFormattedTextField(formatter);
        rightMarginField.setName("Vtf_rightMarginField");
        rightMarginField.addFocusListener(this);
        rightMarginField.addActionListener(this);
        rightMarginField.getAccessibleContext().setAccessibleName(this.context.text("label.rightmargin"));

        topMarginField = new JFormattedTextField(formatter);
        topMarginField.setName("Vtf_topMarginField");
        topMarginField.addFocusListener(this);
        topMarginField.addActionListener(this);
        topMarginField.getAccessibleContext().setAccessibleName(this.context.text("label.topmargin"));

        bottomMarginField = new JFormattedTextField(formatter);
        bottomMarginField.setName("Vtf_bottomMarginField");
        bottomMarginField.addFocusListener(this);
        bottomMarginField.addActionListener(this);
        bottomMarginField.getAccessibleContext().setAccessibleName(this.context.text("label.bottommargin"));

        c.gridwidth = GridBagConstraints.REMAINDER;
        PrintDialog.addToGrid(formPrintCheckBox, this, gridbag, c);

        // Empty panels act as spacers between the check box and each margin pair.
        PrintDialog.addToGrid(new JPanel(), this, gridbag, c);

        c.gridwidth = GridBagConstraints.RELATIVE;
        JLabel leftMarginLabel = new JLabel(this.context.text("label.leftmargin") + " " + unitsString,
                                            SwingConstants.LEADING);
        leftMarginLabel.setDisplayedMnemonic(this.context.getMnemonicChar("label.leftmargin.mnemonic"));
        leftMarginLabel.setLabelFor(leftMarginField);
        PrintDialog.addToGrid(leftMarginLabel, this, gridbag, c);

        c.gridwidth = GridBagConstraints.REMAINDER;
        JLabel rightMarginLabel = new JLabel(this.context.text("label.rightmargin") + " " + unitsString,
                                             SwingConstants.LEADING);
        rightMarginLabel.setDisplayedMnemonic(this.context.getMnemonicChar("label.rightmargin.mnemonic"));
        rightMarginLabel.setLabelFor(rightMarginField);
        PrintDialog.addToGrid(rightMarginLabel, this, gridbag, c);

        c.gridwidth = GridBagConstraints.RELATIVE;
        PrintDialog.addToGrid(leftMarginField, this, gridbag, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        PrintDialog.addToGrid(rightMarginField, this, gridbag, c);

        PrintDialog.addToGrid(new JPanel(), this, gridbag, c);

        c.gridwidth = GridBagConstraints.RELATIVE;
        JLabel topMarginLabel = new JLabel(this.context.text("label.topmargin") + " " + unitsString,
                                           SwingConstants.LEADING);
        topMarginLabel.setDisplayedMnemonic(this.context.getMnemonicChar("label.topmargin.mnemonic"));
        topMarginLabel.setLabelFor(topMarginField);
        PrintDialog.addToGrid(topMarginLabel, this, gridbag, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        JLabel bottomMarginLabel = new JLabel(this.context.text("label.bottommargin") + " " + unitsString,
                                              SwingConstants.LEADING);
        bottomMarginLabel.setDisplayedMnemonic(this.context.getMnemonicChar("label.bottommargin.mnemonic"));
        bottomMarginLabel.setLabelFor(bottomMarginField);
        PrintDialog.addToGrid(bottomMarginLabel, this, gridbag, c);

        c.gridwidth = GridBagConstraints.RELATIVE;
        PrintDialog.addToGrid(topMarginField, this, gridbag, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        PrintDialog.addToGrid(bottomMarginField, this, gridbag, c);
    }

    /**
     @param e  the Action event that occurred.
     */
    public void actionPerformed(ActionEvent e) {
        // Enter in any margin field is routed to applyMargins; only the check box toggles form
        // print.
        if (e.getSource() == formPrintCheckBox) {
            applyFormPrint();
        } else {
            applyMargins();
        }
    }

    /**
     @param e  the Focus event that occurred.
     */
    public void focusLost(FocusEvent e) {
        // Leaving a field applies its value, so margins take effect without pressing Enter.
        applyMargins();
    }

    /**
     @param e  the Focus event that occurred.
     */
    public void focusGained(FocusEvent e) {
    }

    /**
     Refreshes the enabled/disabled status of margins when user checks on/off the FormPrint checkbox.
     */
    void applyFormPrint() {
        // In form-print mode setMargins derives two margins from the current printable-area size,
        // and after the orientation mapping these are always the ones shown in the right and
        // bottom fields, so those fields are disabled.
        if (formPrintCheckBox.isSelected()) {
            context.attributes.add(new FormPrint());
            rightMarginField.setEnabled(false);
            bottomMarginField.setEnabled(false);
        } else {
            context.attributes.remove(new FormPrint());
            rightMarginField.setEnabled(true);
            bottomMarginField.setEnabled(true);
        }
    }

    /**
     Applies margins to the printable area.
     */
    void applyMargins() {
        // Values are read in on-screen order; the steps below move them into the portrait frame of
        // the media, where setMargins works.
        float leftMargin = ((Float)leftMarginField.getValue()).floatValue();
        float rightMargin = ((Float)rightMarginField.getValue()).floatValue();
        float topMargin = ((Float)topMarginField.getValue()).floatValue();
        float bottomMargin = ((Float)bottomMarginField.getValue()).floatValue();

        OrientationRequested orientation = getOrientation();

        // Example, LANDSCAPE with fields left 10, right 20, top 30, bottom 40: leftMargin becomes
        // 30, topMargin 20, rightMargin 40, bottomMargin 10. restoreMargins applies the inverse
        // mapping, so the fields show 10/20/30/40 again if nothing is clamped. PORTRAIT and a null
        // orientation leave the values as typed.
        if (orientation == OrientationRequested.REVERSE_PORTRAIT) {
            float t = leftMargin;
            leftMargin = rightMargin;
            rightMargin = t;

            t = topMargin;
            topMargin = bottomMargin;
            bottomMargin = t;
        } else if (orientation == OrientationRequested.LANDSCAPE) {
            float t = leftMargin;
            leftMargin = topMargin;
            topMargin = rightMargin;
            rightMargin = bottomMargin;
            bottomMargin = t;
        } else if (orientation == OrientationRequested.REVERSE_LANDSCAPE) {
            float t = leftMargin;
            leftMargin = bottomMargin;
            bottomMargin = rightMargin;
            rightMargin = topMargin;
            topMargin = t;
        }

        // setMargins can reject the values and return without saving; restoreMargins then refills
        // the fields from the previously saved set, undoing the rejected edit on screen.
        setMargins(leftMargin, rightMargin, topMargin, bottomMargin);
        restoreMargins(orientation);
    }

    /**
     Sets margins for printable area. All margins must be set at once.
     */
    void setMargins(float leftMargin, float rightMargin, float topMargin, float bottomMargin) {

        // mpa is the area currently in the attributes, or the service default. It feeds only the
        // negative-input fallback and the form-print sizing. The printer's supported area, newMpa
        // below, sets the minimum margins.
        Class pClass = printableAreaClass;
        if (pClass == null)
            pClass = printableAreaClass = loadClass("javax.print.attribute.standard.MediaPrintableArea");
        MediaPrintableArea mpa = (MediaPrintableArea)context.attributes.get(pClass);

        // If failed to obtain any previous attribute, get the default one.
        if (mpa == null) {
            mpa = (MediaPrintableArea)context.printService.getDefaultAttributeValue(pClass);
        }

        MediaPrintableArea newMpa = null;
        Size2DSyntax size = null;

        // Get the current media.
        Class mPrintClass = mediaClass;
        if (mPrintClass == null)
            mPrintClass = mediaClass = loadClass("javax.print.attribute.standard.Media");
        Media media = (Media)context.attributes.get(mPrintClass);

        // If media is undefined, fetch the default media
        if (media == null || !(media instanceof MediaSizeName)) {
            // A tray or other non-size Media gives no dimensions, so the service default Media is
            // tried instead.
            media = (Media)context.printService.getDefaultAttributeValue(mPrintClass);
        }

        // If media defined, get its size
        if (media != null && media instanceof MediaSizeName) {
            size = MediaSize.getMediaSizeForName((MediaSizeName)media);
        }

        // If size is not obtained set it to the default (8.5 x 11in)
        if (size == null)
            size = new MediaSize(8.5f, 11f, MediaSize.INCH);

        // If media is defined, get the printable area supported for it
        if (media != null) {
            // The query runs on a copy of the attributes holding this media, so the supported area
            // matches the page without altering the dialog's set; only the first returned area is
            // used.
            PrintRequestAttributeSet tmpSet = new HashPrintRequestAttributeSet(context.attributes);
            tmpSet.add(media);
            Object att =
                    context.printService.getSupportedAttributeValues(pClass,
                                                                     context.flavor,
                                                                     tmpSet);
            if (att instanceof MediaPrintableArea[]) {
                MediaPrintableArea[] tmp = (MediaPrintableArea[])att;
                if (tmp.length > 0)
                    newMpa = tmp[0];
            }
        }

        // Without a supported area the whole page counts as printable, so the minimum margins
        // below become zero.
        if (newMpa == null)
            newMpa = new MediaPrintableArea(0f, 0f, size.getX(units), size.getY(units), units);

        // Page size in the panel's units, e.g. A4 in MM gives 210 x 297.
        float pageSizeX = size.getX(units);
        float pageSizeY = size.getY(units);

        /* Constrain four given margins to the page format minus
         * the printable area valid for this format.
         */
        boolean isFormPrint =
                (context.attributes.get(formPrintClass == null ?
                                        (formPrintClass =
                                                loadClass("com.inet.viewer.print.FormPrint")) :
                                        formPrintClass)
                        != null);

        // Validate margins
        if (leftMargin < 0 || rightMargin < 0 || topMargin < 0 || bottomMargin < 0) {
            // If any margin is out of range
            if (savedLeftMargin != null && savedRightMargin != null && savedTopMargin != null
                    && savedBottomMargin != null) {
                // Restore saved values.
                leftMargin = savedLeftMargin.floatValue();
                topMargin = savedTopMargin.floatValue();
                rightMargin = savedRightMargin.floatValue();
                bottomMargin = savedBottomMargin.floatValue();
            } else {
                // Any negative input, such as updateInfo's -1 values, replaces all four margins:
                // with the saved set above if all four exist, else here from the current area.
                // Example: page 210 wide, area x 10, width 180 gives left 10 and right 210 - 10 -
                // 180 = 20.
                leftMargin = mpa.getX(units);
                topMargin = mpa.getY(units);
                rightMargin = pageSizeX - leftMargin - mpa.getWidth(units);
                bottomMargin = pageSizeY - topMargin - mpa.getHeight(units);
            }
        }

        // Outside form print each margin is raised to at least the printer's unprintable border.
        // Example: a 215.9 mm page with supported x 6.35 and width 203.2 gives rightMax 215.9 -
        // 6.35 - 203.2 = 6.35, so a typed right margin of 2 becomes 6.35.
        if (!isFormPrint) {
            // Margins may not be smaller than the area the printer cannot print on
            float leftMax = newMpa.getX(units);
            float rightMax = pageSizeX - leftMax - newMpa.getWidth(units);
            float topMax = newMpa.getY(units);
            float bottomMax = pageSizeY - topMax - newMpa.getHeight(units);
            if (leftMargin < leftMax)
                leftMargin = leftMax;
            if (topMargin < topMax)
                topMargin = topMax;
            if (rightMargin < rightMax)
                rightMargin = rightMax;
            if (bottomMargin < bottomMax)
                bottomMargin = bottomMax;
        } else {
            // cut out right and bottom margins with respect to page size constraints
            OrientationRequested orientation = getOrientation();

            // In form print the current area size is kept and only two margins come from input;
            // the other two are derived. Example PORTRAIT, page 210 x 297, area 190 x 277, left
            // 15, top 5: right = 210 - 190 - 15 = 5, bottom = 297 - 277 - 5 = 15.
            if (orientation == OrientationRequested.PORTRAIT) {
                rightMargin = pageSizeX - mpa.getWidth(units) - leftMargin;
                bottomMargin = pageSizeY - mpa.getHeight(units) - topMargin;
            } else if (orientation == OrientationRequested.REVERSE_PORTRAIT) {
                leftMargin = pageSizeX - mpa.getWidth(units) - rightMargin;
                topMargin = pageSizeY - mpa.getHeight(units) - bottomMargin;
            } else if (orientation == OrientationRequested.LANDSCAPE) {
                rightMargin = pageSizeX - mpa.getWidth(units) - leftMargin;
                topMargin = pageSizeY - mpa.getHeight(units) - bottomMargin;
            } else if (orientation == OrientationRequested.REVERSE_LANDSCAPE) {
                leftMargin = pageSizeX - mpa.getWidth(units) - rightMargin;
                bottomMargin = pageSizeY - mpa.getHeight(units) - topMargin;
            }
            // A derived margin below zero means the typed ones do not fit around the current area;
            // nothing is saved or written.
            if (leftMargin < 0 || rightMargin < 0 || topMargin < 0 || bottomMargin < 0)
                return;
        }

        // Ensure width and height are positive
        float width = pageSizeX - leftMargin - rightMargin;
        // Margins that meet or overlap leave no printable width or height; the call returns
        // without saving, so the fields revert on the following restoreMargins.
        if (width <= 0)
            return;

        float height = pageSizeY - topMargin - bottomMargin;
        if (height <= 0)
            return;

        // Add margins to the attributes set
        savedLeftMargin = new Float(leftMargin);
        savedRightMargin = new Float(rightMargin);
        savedTopMargin = new Float(topMargin);
        savedBottomMargin = new Float(bottomMargin);

        // The area starts at the left and top margins and spans the remaining width and height,
        // replacing any earlier MediaPrintableArea in the set. Example: 210 x 297 page with left
        // 10, right 20, top 30, bottom 40 gives x 10, y 30, width 180, height 227.
        context.attributes.add(new MediaPrintableArea(leftMargin,
                                                      topMargin,
                                                      width,
                                                      height,
                                                      units));
    }

    /**
     Updates component enabled states and selection info based current attribute values.
     This method should be called whenever any attribute list gets modified, to update component states.
     */
    public void updateInfo() {
        // The check box follows whether a FormPrint attribute is present; applyFormPrint then
        // re-adds or removes it and sets which fields are enabled.
        formPrintCheckBox.setSelected(context.attributes.get(formPrintClass == null ?
                                                             (formPrintClass =
                                                                     loadClass("com.inet.viewer.print.FormPrint")) :
                                                             formPrintClass) != null);
        applyFormPrint();
        // Negative margins make setMargins reuse the saved set, or the current area when nothing
        // is saved yet, re-clamped against the possibly changed media; the result is then shown in
        // the fields.
        setMargins(-1f, -1f, -1f, -1f);
        restoreMargins(getOrientation());
    }

    /**
     Restores saved margins depending on the orientation specified
     */
    private void restoreMargins(OrientationRequested orientation) {
        // Inverse of the mapping in applyMargins: saved values are in the portrait frame and are
        // put back into their on-screen positions. A null orientation counts as portrait.
        if (orientation == null || orientation == OrientationRequested.PORTRAIT) {
            leftMarginField.setValue(savedLeftMargin);
            rightMarginField.setValue(savedRightMargin);
            topMarginField.setValue(savedTopMargin);
            bottomMarginField.setValue(savedBottomMargin);
        } else if (orientation == OrientationRequested.REVERSE_PORTRAIT) {
            leftMarginField.setValue(savedRightMargin);
            rightMarginField.setValue(savedLeftMargin);
            topMarginField.setValue(savedBottomMargin);
            bottomMarginField.setValue(savedTopMargin);
        } else if (orientation == OrientationRequested.LANDSCAPE) {
            leftMarginField.setValue(savedBottomMargin);
            rightMarginField.setValue(savedTopMargin);
            topMarginField.setValue(savedLeftMargin);
            bottomMarginField.setValue(savedRightMargin);
        } else if (orientation == OrientationRequested.REVERSE_LANDSCAPE) {
            leftMarginField.setValue(savedTopMargin);
            rightMarginField.setValue(savedBottomMargin);
            topMarginField.setValue(savedRightMargin);
            bottomMarginField.setValue(savedLeftMargin);
        }
    }

    /**
     * Returns the orientation in the attributes, else the service default; the result can be null,
     * which restoreMargins treats as portrait and applyMargins leaves unrotated.
     */
    private OrientationRequested getOrientation() {
        Class oClass = orientationClass;
        if (oClass == null)
            oClass = orientationClass = loadClass("javax.print.attribute.standard.OrientationRequested");

        OrientationRequested orientation =
                (OrientationRequested)context.attributes.get(oClass);
        if (orientation == null)
            orientation = (OrientationRequested)context.printService.getDefaultAttributeValue(oClass);

        return orientation;
    }

    /**
     * Resolves a class by name; a missing class is rethrown as NoClassDefFoundError, an unchecked
     * error, so callers need no try block.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnf) {
            throw new NoClassDefFoundError(cnf.getMessage());
        }
    }
}
