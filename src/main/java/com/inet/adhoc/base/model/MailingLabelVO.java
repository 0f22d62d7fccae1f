package com.inet.adhoc.base.model;

import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.awt.Insets;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Think about mailing label printers like the AVERY 5160 mailing label printer. Those printers can not be rotated because they have no down roller.
 * This mailing label printers are described by the MailingLabelVO. All known mailing label printers are well known and can be selected via Mailing Label documenter instead of creating a new one.
 * These well known mailing labels have the prefix 'mailingLabels.' in the resources.
 */

public class MailingLabelVO extends VO {

    /**
     * The mailing label printer name for all custom mailing label settings
     */
    public static final String CUSTOM_MAILING_LABEL_NAME = "mailingLabels.custom";

    /**
     * List of well known mailing labels
     */
    public static final MailingLabelVO[] MAILIG_LABELS = new MailingLabelVO[]{
            new MailingLabelVO( CUSTOM_MAILING_LABEL_NAME, 0, 0, 0, 0, new Insets( 0, 0, 0, 0 ) ),
            new MailingLabelVO( "mailingLabels.avery5267", 2519, 720, 450, 0, new Insets( 720, 404, 720, 404 ) ),

            new MailingLabelVO( "mailingLabels.avery5160", 3780, 1440, 180, 0, new Insets( 720, 270, 720, 270 ) ),
            new MailingLabelVO( "mailingLabels.avery5260", 3780, 1440, 180, 0, new Insets( 720, 270, 720, 270 ) ),
            new MailingLabelVO( "mailingLabels.avery5161", 5759, 1440, 270, 0, new Insets( 720, 224, 720, 207 ) ),
            new MailingLabelVO( "mailingLabels.avery5261", 5759, 1440, 270, 0, new Insets( 720, 224, 720, 207 ) ),
            new MailingLabelVO( "mailingLabels.avery5162", 5759, 1918, 270, 0, new Insets( 1199, 224, 1199, 207 ) ),
            new MailingLabelVO( "mailingLabels.avery5262", 5759, 1918, 270, 0, new Insets( 1199, 224, 1199, 207 ) ),
            new MailingLabelVO( "mailingLabels.avery5163", 5759, 2879, 270, 0, new Insets( 720, 224, 720, 207 ) ),
            new MailingLabelVO( "mailingLabels.avery5164", 5759, 4798, 270, 0, new Insets( 720, 224, 720, 207 ) ),

            new MailingLabelVO( "mailingLabels.avery5660", 4078, 1440, 0, 0, new Insets( 720, 0, 720, 0 ) ),
            new MailingLabelVO( "mailingLabels.avery5662", 6119, 1918, 0, 0, new Insets( 1202, 0, 1202, 0 ) ),
            new MailingLabelVO( "mailingLabels.avery5663", 6119, 1918, 0, 0, new Insets( 720, 0, 720, 0 ) ),
            new MailingLabelVO( "mailingLabels.avery5165", 12238, 15838, 0, 0, new Insets( 0, 0, 0, 0 ) ),

            new MailingLabelVO( "mailingLabels.avery5266", 4949, 960, 809, 0, new Insets( 720, 764, 720, 764 ) ),
            new MailingLabelVO( "mailingLabels.avery5196", 3959, 3959, 0, 360, new Insets( 720, 180, 720, 180 ) ),
            new MailingLabelVO( "mailingLabels.avery5096", 3959, 3959, 0, 360, new Insets( 720, 180, 720, 180 ) ),
            new MailingLabelVO( "mailingLabels.avery5896", 3959, 3959, 0, 360, new Insets( 720, 180, 720, 180 ) ),

            new MailingLabelVO( "mailingLabels.avery5198", 5039, 2400, 720, 0, new Insets( 720, 720, 720, 720 ) ),
            new MailingLabelVO( "mailingLabels.avery5199", 4410, 2638, 341, 0, new Insets( 1320, 1539, 1320, 1539 ) ),
            new MailingLabelVO( "mailingLabels.videoCassetteSpine", 8369, 960, 0, 0, new Insets( 720, 1935, 720, 1935 ) ),

            new MailingLabelVO( "mailingLabels.avery5095", 4859, 3358, 540, 240, new Insets( 839, 990, 840, 990 ) ),
            new MailingLabelVO( "mailingLabels.avery5395", 4859, 3358, 540, 240, new Insets( 839, 990, 840, 990 ) ),
            new MailingLabelVO( "mailingLabels.avery5895", 4859, 3358, 540, 240, new Insets( 839, 990, 840, 990 ) ),

            new MailingLabelVO( "mailingLabels.avery5383", 5039, 3120, 0, 0, new Insets( 1680, 1080, 1677, 1080 ) ),
            new MailingLabelVO( "mailingLabels.avery5883", 5039, 3120, 0, 0, new Insets( 1680, 1080, 1677, 1080 ) ),
            new MailingLabelVO( "mailingLabels.avery5384", 5759, 4319, 0, 0, new Insets( 1620, 360, 1620, 360 ) ),
            new MailingLabelVO( "mailingLabels.avery5385", 5759, 3120, 0, 0, new Insets( 1680, 360, 1677, 360 ) ),
            new MailingLabelVO( "mailingLabels.avery5386", 5759, 4319, 0, 0, new Insets( 1440, 2519, 1440, 2519 ) ),
            new MailingLabelVO( "mailingLabels.avery5388", 5759, 4319, 0, 0, new Insets( 1440, 2519, 1440, 2519 ) ),
            new MailingLabelVO( "mailingLabels.avery5389", 8389, 5759, 0, 0, new Insets( 2160, 1800, 2160, 1800 ) ),

            new MailingLabelVO( "mailingLabels.avery5294", 3599, 3599, 360, 0, new Insets( 720, 360, 720, 360 ) )
    };

    /**
     * The inch unit such as 1".
     */
    public static final int UNIT_INCH = 0;
    /**
     * The centimeter unit such as 1cm.
     */
    public static final int UNIT_CM = 1;
    /**
     * The millimeter unit such as 1mm.
     */
    public static final int UNIT_MM = 2;
    /**
     * The twips unit according to 1440=1". This unit does not depend on the measuration system, like inch and centimeter.
     */
    public static final int UNIT_TWIPS = 3;

    /**
     * Entries in MAILIG_LABELS give name, width, height, hGap, vGap and margins as Insets(top,
     * left, bottom, right), all in twips. The custom entry is all zeros.
     */
    private String name;
    private int width;
    private int height;
    private int hGap;
    private int vGap;
    /**
     * No constructor sets the unit, so new instances start with UNIT_CM. The unit does not convert
     * the values, which are stored as given.
     */
    private int unit = UNIT_CM;
    /**
     * Starts non-null so the package-private constructor and the name-only constructor still give
     * equalDimension and readXMLElement margins to work on.
     */
    private Insets margins = new Insets( 0, 0, 0, 0 );
    private boolean rightDown;

    /**
     * Initializes a Mailing label printer instance that describes properties such as the printing page order (columns first or rows first) and the printing page dimension.
     * Think about mailing label printers like the AVERY 5160 mailing label printer. Those printers can not be rotated because they have no down roller.
     * The unit can currently not changed by this constructor.
     *
     * @param name      The name of the mailing label that should be localized such as "mailingLabels.AVERY5160"
     * @param width     the width of the mailing label in twips (1 inch = 1440 twips)
     * @param height    the height of the mailing label in twips (1 inch = 1440 twips)
     * @param hGap      the horizontal gap between two labels in twips (1 inch = 1440 twips)
     * @param vGap      the vertical gap between two labels in twips (1 inch = 1440 twips)
     * @param margins   the insets for top,left,bottom,right in twips (1 inch = 1440 twips)
     */
    public MailingLabelVO( String name, int width, int height, int hGap, int vGap, Insets margins ) {
        super();
        if( name == null ) {
            throw new IllegalArgumentException( "name is null" );
        }
        this.name = name;
        this.width = width;
        this.height = height;
        this.hGap = hGap;
        this.vGap = vGap;
        this.setMargins( margins );
    }

    /**
     * Creates an empty MailingLabelVO that have all fields set to zero but initializes the field <code>name</code> to the given value.
     *
     * @param name The name of the mailing label printer than should be unlocalized such as "mailingLabels.5160"
     * @throws IllegalArgumentException if name is null
     */
    public MailingLabelVO( String name ) {
        super();
        if( name == null ) {
            throw new IllegalArgumentException( "name is null" );
        }
        this.name = name;
    }

    /**
     * create an empty structure
     */
    MailingLabelVO() {
        // Leaves name null. readXMLElement fills it in later.
        super();
    }

    /**
     * The unloclalized or specific name of the mailing label printer
     *
     * @return The name of the mailing label printer
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the width of a mailing label in twips (1 inch = 1440 twips).
     *
     * @return The width of a mailing label
     */
    public double getWidth() {
        // The int field is widened to double. The same applies to the other dimension getters.
        return width;
    }

    /**
     * @param width The width of a mailing label in twips (1 inch = 1440 twips)
     */
    public void setWidth( int width ) {
        this.width = width;
    }

    /**
     * Gets the height of a mailing label in twips (1 inch = 1440 twips).
     *
     * @return The height of a mailing label
     */
    public double getHeight() {
        return height;
    }

    /**
     * @param height The height of a mailing label in twips (1 inch = 1440 twips)
     */
    public void setHeight( int height ) {
        this.height = height;
    }

    /**
     * Gets the horizontal gap between two mailing labels in twips (1 inch = 1440 twips).
     *
     * @return The horizontal gap between two mailing labels
     */
    public double getHGap() {
        return hGap;
    }

    /**
     * @param hGap The horizontal gap between two labels in twips (1 inch = 1440 twips)
     */
    public void setHGap( int hGap ) {
        this.hGap = hGap;
    }

    /**
     * Gets the vertical gap between two mailing labels in twips (1 inch = 1440 twips).
     *
     * @return The vertical gap between two mailing labels
     */
    public double getVGap() {
        return vGap;
    }

    /**
     * @param vGap The vertical gap between two labels in twips (1 inch = 1440 twips)
     */
    public void setVGap( int vGap ) {
        this.vGap = vGap;
    }

    /**
     * Get the measuration unit as defined in
     * <ul>
     * <li>{@link #UNIT_INCH}
     * <li>{@link #UNIT_MM}
     * <li>{@link #UNIT_CM}
     * </ul>
     *
     * @return The unit
     */
    public int getUnit() {
        return unit;
    }

    /**
     * The measuring unit for the width, height and gaps of the mailing label.
     *
     * @param unit The unit
     */
    public void setUnit( int unit ) {
        this.unit = unit;
    }

    /**
     * @return true if the direction of the printing papers is right / down, otherwise false
     * @see #setRightDown(boolean)
     * @see #getMargins()
     */
    public boolean isRightDown() {
        return rightDown;
    }

    /**
     * Sets the direction of writing on papers for printers like the AVERY 5160.
     * The default AVERY 5160 printer have no down roller to rotate the paper, so that the writing have to be done from right/up to left/down.
     * This means, the first print block is located in the upper right corner and not in the upper left corner
     *
     * @param rightDown Set rightDown=true for rights/down printers and rightDown=false for free rotable printers
     * @see #getMargins()
     */
    public void setRightDown( boolean rightDown ) {
        this.rightDown = rightDown;
    }

    /**
     * Gets the margin insets of the mailing label in twips (1 inch = 1440 twips).
     *
     * @return The margins
     * @see #setMargins(java.awt.Insets)
     */
    public Insets getMargins() {
        return margins;
    }

    /**
     * @param margins The margins
     * @throws IllegalArgumentException if margins is null
     */
    public void setMargins( Insets margins ) {
        if( margins == null ) {
            throw new IllegalArgumentException( "Parameter 'margins' is null." );
        }
        // The Insets passed in is stored by reference, not copied. readXMLElement replaces it with
        // a new object, so that caller's Insets is not changed by reading.
        this.margins = margins;
    }

    /**
     * Creates a copy of this structure.
     *
     * @return The copy of this object
     */
    public MailingLabelVO copy() {
        // The MAILIG_LABELS entries are shared static instances, and setters on them affect every
        // user. copy clones the Insets, so the copy's margins are independent of the original.
        MailingLabelVO vo = new MailingLabelVO( name );
        vo.width = width;
        vo.height = height;
        vo.hGap = hGap;
        vo.vGap = vGap;
        vo.unit = unit;
        vo.rightDown = rightDown;
        vo.margins = (Insets)margins.clone();
        return vo;
    }

    /**
     * Compares two MailingLabelVOs together.
     * This method compares the dimensions and margins, but not <code>name</code>, unit and direction.
     * That means a MailingLabelVO that reperesent the AVERY5160 mailing label printer are equal to a custom MailingLabelVO
     * if both describe the same geometrical properties.
     *
     * @param other another MailingLabelVO
     *
     * @return true if both MailingLabelVOs describe the same geometrical properties, otherwise false
     */
    public boolean equalDimension( MailingLabelVO other ) {
        // The name, unit and rightDown are deliberately not compared here.
        if( width != other.width ) {
            return false;
        }
        if( height != other.height ) {
            return false;
        }
        if( hGap != other.hGap ) {
            return false;
        }
        if( vGap != other.vGap ) {
            return false;
        }
        // Insets.equals compares all four sides.
        if( !margins.equals( other.margins ) ) {
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    public Element getXMLElement( Document xml, Locale lang ) {
        Element xmlVO = xml.createElement( AdHocXmlTag.MailingLabel.name() );
        AdHocXmlAttribute.setAttribute( xmlVO, AdHocXmlAttribute.name, name );
        AdHocXmlAttribute.setAttribute( xmlVO, AdHocXmlAttribute.width, String.valueOf( width ) );
        AdHocXmlAttribute.setAttribute( xmlVO, AdHocXmlAttribute.height, String.valueOf( height ) );
        AdHocXmlAttribute.setAttribute( xmlVO, AdHocXmlAttribute.hgap, String.valueOf( hGap ) );
        AdHocXmlAttribute.setAttribute( xmlVO, AdHocXmlAttribute.vgap, String.valueOf( vGap ) );
        AdHocXmlAttribute.setAttribute( xmlVO, AdHocXmlAttribute.unitType, String.valueOf( unit ) );
        AdHocXmlAttribute.setAttribute( xmlVO, AdHocXmlAttribute.isRightDown, String.valueOf( rightDown ) );
        AdHocXmlAttribute.setAttribute( xmlVO, AdHocXmlAttribute.marginTop, String.valueOf( margins.top ) );
        AdHocXmlAttribute.setAttribute( xmlVO, AdHocXmlAttribute.marginBottom, String.valueOf( margins.bottom ) );
        AdHocXmlAttribute.setAttribute( xmlVO, AdHocXmlAttribute.marginRight, String.valueOf( margins.right ) );
        AdHocXmlAttribute.setAttribute( xmlVO, AdHocXmlAttribute.marginLeft, String.valueOf( margins.left ) );

        return xmlVO;
    }

    /**
     * {@inheritDoc}
     */
    public void readXMLElement( Element xmlDoc ) {
        // The name is taken as read, without the null check the constructors apply. The margins
        // are filled field by field in a new Insets object.
        name = AdHocXmlAttribute.getAttribute( xmlDoc, AdHocXmlAttribute.name );
        width = Integer.parseInt( AdHocXmlAttribute.getAttribute( xmlDoc, AdHocXmlAttribute.width ) );
        height = Integer.parseInt( AdHocXmlAttribute.getAttribute( xmlDoc, AdHocXmlAttribute.height ) );
        hGap = Integer.parseInt( AdHocXmlAttribute.getAttribute( xmlDoc, AdHocXmlAttribute.hgap ) );
        vGap = Integer.parseInt( AdHocXmlAttribute.getAttribute( xmlDoc, AdHocXmlAttribute.vgap ) );
        unit = Integer.parseInt( AdHocXmlAttribute.getAttribute( xmlDoc, AdHocXmlAttribute.unitType ) );
        rightDown = Boolean.parseBoolean( AdHocXmlAttribute.getAttribute( xmlDoc, AdHocXmlAttribute.isRightDown ) );
        margins = new Insets( 0, 0, 0, 0 );
        margins.top = Integer.parseInt( AdHocXmlAttribute.getAttribute( xmlDoc, AdHocXmlAttribute.marginTop ) );
        margins.bottom = Integer.parseInt( AdHocXmlAttribute.getAttribute( xmlDoc, AdHocXmlAttribute.marginBottom ) );
        margins.right = Integer.parseInt( AdHocXmlAttribute.getAttribute( xmlDoc, AdHocXmlAttribute.marginRight ) );
        margins.left = Integer.parseInt( AdHocXmlAttribute.getAttribute( xmlDoc, AdHocXmlAttribute.marginLeft ) );
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals( Object o ) {
        if( o instanceof MailingLabelVO ) {
            MailingLabelVO vo = (MailingLabelVO)o;
            if( rightDown != vo.rightDown ) {
                return false;
            }
            if( height != vo.height ) {
                return false;
            }
            if( hGap != vo.hGap ) {
                return false;
            }
            if( unit != vo.unit ) {
                return false;
            }
            if( vGap != vo.vGap ) {
                return false;
            }
            if( width != vo.width ) {
                return false;
            }
            // Unlike equalDimension, this also compares the name, unit and rightDown, so a custom
            // label with the same geometry as a well-known one is not equal to it.
            if( name != null ? !name.equals( vo.name ) : vo.name != null ) {
                return false;
            }
            if( margins != null ? !margins.equals( vo.margins ) : vo.margins != null ) {
                return false;
            }

            return true;
        }
        return false;
    }
}
