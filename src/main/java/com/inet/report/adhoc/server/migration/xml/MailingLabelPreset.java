/*
 * Describes a mailing-label page layout: label size, gaps between labels and sheet margins, all in
 * twips per the constructor docs, plus a unit type and a rightDown flag. A fixed table of named
 * presets is built with the public constructor. Instances read from XML are made with the no-arg
 * constructor and filled by parse, which also sets the unit type and rightDown flag that the
 * constructor leaves at their defaults.
 */
package com.inet.report.adhoc.server.migration.xml;

import java.awt.Insets;

import org.w3c.dom.Element;

public class MailingLabelPreset extends XmlElementReader {

    /**
     * Each entry gives name, width, height, horizontal gap, vertical gap and margins in that
     * order, in twips where 1440 equal one inch. Insets are given as top, left, bottom, right. The
     * custom entry at index 0 has all sizes and margins zero.
     */
    public static final MailingLabelPreset[] PRESETS = new MailingLabelPreset[]{ //
        //@formatter:off
        new MailingLabelPreset("mailingLabels.custom", 0, 0, 0, 0, new Insets(0, 0, 0, 0)),
        new MailingLabelPreset("mailingLabels.avery5267",2519,720,450,0,new Insets(720, 404, 720, 404)),
        new MailingLabelPreset("mailingLabels.avery5160",3780,1440,180,0,new Insets(720, 270, 720, 270)),
        new MailingLabelPreset("mailingLabels.avery5260",3780,1440,180,0,new Insets(720, 270, 720, 270)),
        new MailingLabelPreset("mailingLabels.avery5161",5759,1440,270,0,new Insets(720, 224, 720, 207)),
        new MailingLabelPreset("mailingLabels.avery5261",5759,1440,270,0,new Insets(720, 224, 720, 207)),
        new MailingLabelPreset("mailingLabels.avery5162",5759,1918,270,0,new Insets(1199, 224, 1199, 207)),
        new MailingLabelPreset("mailingLabels.avery5262",5759,1918,270,0,new Insets(1199, 224, 1199, 207)),
        new MailingLabelPreset("mailingLabels.avery5163",5759,2879,270,0,new Insets(720, 224, 720, 207)),
        new MailingLabelPreset("mailingLabels.avery5164",5759,4798,270,0,new Insets(720, 224, 720, 207)),
        new MailingLabelPreset("mailingLabels.avery5660",4078,1440,0,0,new Insets(720, 0, 720, 0)),
        new MailingLabelPreset("mailingLabels.avery5662",6119,1918,0,0,new Insets(1202, 0, 1202, 0)),
        new MailingLabelPreset("mailingLabels.avery5663",6119,1918,0,0,new Insets(720, 0, 720, 0)),
        new MailingLabelPreset("mailingLabels.avery5165",12238,15838,0,0,new Insets(0, 0, 0, 0)),
        new MailingLabelPreset("mailingLabels.avery5266",4949,960,809,0,new Insets(720, 764, 720, 764)),
        new MailingLabelPreset("mailingLabels.avery5196",3959,3959,0,360,new Insets(720, 180, 720, 180)),
        new MailingLabelPreset("mailingLabels.avery5096",3959,3959,0,360,new Insets(720, 180, 720, 180)),
        new MailingLabelPreset("mailingLabels.avery5896",3959,3959,0,360,new Insets(720, 180, 720, 180)),
        new MailingLabelPreset("mailingLabels.avery5198",5039,2400,720,0,new Insets(720, 720, 720, 720)),
        new MailingLabelPreset("mailingLabels.avery5199",4410,2638,341,0,new Insets(1320, 1539, 1320, 1539)),
        new MailingLabelPreset("mailingLabels.videoCassetteSpine",8369,960,0,0,new Insets(720, 1935, 720, 1935)),
        new MailingLabelPreset("mailingLabels.avery5095",4859,3358,540,240,new Insets(839, 990, 840, 990)),
        new MailingLabelPreset("mailingLabels.avery5395",4859,3358,540,240,new Insets(839, 990, 840, 990)),
        new MailingLabelPreset("mailingLabels.avery5895",4859,3358,540,240,new Insets(839, 990, 840, 990)),
        new MailingLabelPreset("mailingLabels.avery5383",5039,3120,0,0,new Insets(1680, 1080, 1677, 1080)),
        new MailingLabelPreset("mailingLabels.avery5883",5039,3120,0,0,new Insets(1680, 1080, 1677, 1080)),
        new MailingLabelPreset("mailingLabels.avery5384",5759,4319,0,0,new Insets(1620, 360, 1620, 360)),
        new MailingLabelPreset("mailingLabels.avery5385",5759,3120,0,0,new Insets(1680, 360, 1677, 360)),
        new MailingLabelPreset("mailingLabels.avery5386",5759,4319,0,0,new Insets(1440, 2519, 1440, 2519)),
        new MailingLabelPreset("mailingLabels.avery5388",5759,4319,0,0,new Insets(1440, 2519, 1440, 2519)),
        new MailingLabelPreset("mailingLabels.avery5389",8389,5759,0,0,new Insets(2160, 1800, 2160, 1800)),
        new MailingLabelPreset("mailingLabels.avery5294",3599,3599,360,0,new Insets(720, 360, 720, 360))
        //@formatter:on
    };

    /**
     * Never null after the public constructor; parse overwrites it with the name attribute's
     * value.
     */
    private String name;

    private int width;

    private int height;

    private int hgap;

    private int vgap;

    /**
     * The default 1 is kept for the built-in presets, since only parse assigns this field.
     */
    private int unitType = 1;

    /**
     * Starts as a fresh all-zero Insets for each instance, so parse on an object built with the
     * no-arg constructor edits its own margins.
     */
    private Insets margins = new Insets(0, 0, 0, 0);

    /**
     * False unless parse reads the text true, ignoring case, from isRightDown.
     */
    private boolean rightDown;

    /**
     * Constructor used to create the standard presets.
     * 
     * @param name the name of this label configuration
     * @param widthInLogicalUnit width of a label in logical units. Also know as 'twip'.
     * @param heightInLogicalUnit height of a label in logical units. Also know as 'twip'.
     * @param horizontalGapInLogicalUnit horizontal gap between two labels in width of a label in logical units. Also
     *            know as 'twip'.
     * @param verticalGapInLogicalUnit vertival gap between two labels in width of a label in logical units. Also know
     *            as 'twip'.
     * @param marginsInLogicalUnit margins on the sides of a label in logical units. Also know as 'twip'.
     */
    public MailingLabelPreset(String name, int widthInLogicalUnit, int heightInLogicalUnit, int horizontalGapInLogicalUnit, int verticalGapInLogicalUnit, Insets marginsInLogicalUnit) {
        // Only name and margins are checked; sizes and gaps may be zero or negative.
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }

        this.name = name;
        this.width = widthInLogicalUnit;
        this.height = heightInLogicalUnit;
        this.hgap = horizontalGapInLogicalUnit;
        this.vgap = verticalGapInLogicalUnit;
        // setMargins rejects a null margins argument with IllegalArgumentException.
        this.setMargins(marginsInLogicalUnit);
    }

    /**
     * Leaves name null and all sizes zero until parse is called.
     */
    MailingLabelPreset() {
    }

    public void setMargins(Insets margins) {
        if (margins == null) {
            throw new IllegalArgumentException("Parameter 'margins' is null.");
        }
        // The Insets is stored by reference, so later changes by the caller or by parse show up on
        // both sides.
        this.margins = margins;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parse(Element element) {
        // Each numeric attribute goes through Integer.parseInt, so a value that is not an integer
        // throws NumberFormatException. Fields assigned before that point keep their new values.
        this.name = AttributeName.getValue(element, AttributeName.name);
        this.width = Integer.parseInt(AttributeName.getValue(element, AttributeName.width));
        this.height = Integer.parseInt(AttributeName.getValue(element, AttributeName.height));
        this.hgap = Integer.parseInt(AttributeName.getValue(element, AttributeName.hgap));
        this.vgap = Integer.parseInt(AttributeName.getValue(element, AttributeName.vgap));
        this.unitType = Integer.parseInt(AttributeName.getValue(element, AttributeName.unitType));
        this.rightDown = Boolean.parseBoolean(AttributeName.getValue(element, AttributeName.isRightDown));

        // Margins are written into the existing Insets object rather than replacing it, so an
        // Insets passed earlier to setMargins is changed too.
        this.margins.top = Integer.parseInt(AttributeName.getValue(element, AttributeName.marginTop));
        this.margins.bottom = Integer.parseInt(AttributeName.getValue(element, AttributeName.marginBottom));
        this.margins.right = Integer.parseInt(AttributeName.getValue(element, AttributeName.marginRight));
        this.margins.left = Integer.parseInt(AttributeName.getValue(element, AttributeName.marginLeft));
    }
}
