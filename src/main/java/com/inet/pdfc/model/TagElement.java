package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.model.CustomDataHolder;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The model representation of a tag element.
 *
 *
 */
@JsonData
@InternalApi
public class TagElement
    extends DrawableElementXY
    implements CustomDataHolder
{

    public static final String KEY_ALT_TEXT = "alt";

    public static final String KEY_ACTUAL_TEXT = "actual";

    /**
     * Bounds of the tag element.
     */
    @Nullable
    private Rectangle2D bounds;

    /**
     * Type of the tag.
     */
    @Nonnull
    private final TagType type;

    /**
     * Language.
     */
    @Nullable
    private String lang;

    /**
     * Actual text representation.
     */
    @Nullable
    private String actualText;

    /**
     * Alternative text representation.
     */
    @Nullable
    private String altText;

    /**
     * Element layout attributes
     */
    @Nullable
    private LayoutAttributes layoutAttributes;

    /**
     * Create a new {@link TagElement} object.
     *
     * @param pageIndex the page index where the tag object appears
     * @param elementID the assigned element ID
     * @param type the type of the tag
     * @param lang the language
     * @param actualText the actual text
     * @param altText the alternative text
     */
    public TagElement( int pageIndex, @Nonnull ElementID elementID, @Nonnull TagType type, @Nullable String lang, @Nullable String actualText, @Nullable String altText )
    {
        super( pageIndex, elementID );
        this.type = type;
        this.lang = lang;
        this.actualText = actualText;
        this.altText = altText;
    }

    /**
     * Create a new {@link TagElement} object.
     *
     * @param pageIndex the page index where the tag object appears
     * @param elementID the assigned element ID
     * @param type the type of the tag
     * @param lang the language
     * @param actualText the actual text
     * @param altText the alternative text
     * @param layoutAttributes the layout attributes
     */
    public TagElement( int pageIndex, @Nonnull ElementID elementID, @Nonnull TagType type, @Nullable String lang, @Nullable String actualText, @Nullable String altText,
                       @Nullable LayoutAttributes layoutAttributes )
    {
        // Delegates the shared fields first and then adds the layout attributes. With the short
        // constructor they stay null.
        this( pageIndex, elementID, type, lang, actualText, altText );
        this.layoutAttributes = layoutAttributes;
    }

    /**
     * Get the {@link TagType} of the tag object.
     *
     * @return the {@link TagType}
     */
    @Nonnull
    public TagType getTagType()
    {
        return type;
    }

    /**
     * Get the language of the tag object.
     *
     * @return the language
     */
    @Nullable
    public String getLang()
    {
        return lang;
    }

    /**
     * Get the actual text of tag object.
     *
     * @return the actual text
     */
    @Nullable
    public String getActualText()
    {
        return actualText;
    }

    /**
     * Get the alternative text of the tag object.
     *
     * @return the alternative text
     */
    @Nullable
    public String getAltText()
    {
        return altText;
    }

    /**
     * Get the layout attributes of the tag object.
     *
     * @return the layout attributes
     */
    @Nullable
    public LayoutAttributes getLayoutAttributes()
    {
        return layoutAttributes;
    }

    /**
     * Layout attributes cover attributes for most sorts of layout.
     */
    @JsonData
    public static class LayoutAttributes
    {

        /**
         * The bounding box. The element is aligned along the horizontal and vertical axes of the parent's coordinate
         * system.
         */
        @Nullable
        private final Rectangle2D bbox;

        /**
         * The intended width of the element.
         */
        private final double width;

        /**
         * The intended height of the element.
         */
        private final double height;

        /**
         * The style of the box.
         */
        @Nullable
        private final BoxStyle boxStyle;

        /**
         * The column layout.
         */
        @Nullable
        private final ColumnLayout columnLayout;

        /**
         * Number of columns spanned by a cell in a table.
         */
        private final int colSpan;

        /**
         * Number of rows spanned by a cell in a table.
         */
        private final int rowSpan;

        /**
         * Create a new {@link LayoutAttributes} object.
         *
         * @param bbox the bounding box
         * @param width the intended width
         * @param height the intended height
         * @param boxStyle the style of the box
         * @param columnLayout the columns layout
         */
        public LayoutAttributes( @Nullable Rectangle2D bbox, double width, double height, @Nullable BoxStyle boxStyle, @Nullable ColumnLayout columnLayout )
        {
            // Spans of 0 mean the element is not a table cell. The span getters turn them into
            // null.
            this( bbox, width, height, boxStyle, columnLayout, 0, 0 );
        }

        /**
         * Create a new {@link LayoutAttributes} object.
         *
         * @param bbox the bounding box
         * @param width the intended width
         * @param height the intended height
         * @param boxStyle the style of the box
         * @param columnLayout the columns layout
         * @param colSpan number of columns spanned by a cell in a table
         * @param rowSpan number of rows spanned by a cell in a table
         */
        public LayoutAttributes( @Nullable Rectangle2D bbox, double width, double height, @Nullable BoxStyle boxStyle, @Nullable ColumnLayout columnLayout, int colSpan, int rowSpan )
        {
            this.bbox = bbox;
            this.width = width;
            this.height = height;
            this.boxStyle = boxStyle;
            this.columnLayout = columnLayout;
            this.colSpan = colSpan;
            this.rowSpan = rowSpan;
        }

        /**
         * Get the bounding box. The element is aligned along the horizontal and vertical axes of the parent's coordinate
         * system.
         *
         * @return the bounding box
         */
        @Nullable
        public Rectangle2D getBBox()
        {
            return bbox;
        }

        /**
         * Get the intended width of the element. If this value is zero then it is intended that the element link its
         * width to the iner width of the parent element, otherwise it is a fixed width.
         *
         * @return the intended width
         */
        @Nullable
        public Double getWidth()
        {
            // NaN means the width is not set and is returned as null. Zero is a real value meaning
            // the width follows the parent, so it is returned as 0.
            return Double.isNaN( width ) ? null : width;
        }

        /**
         * Get the intended height of the element. If this value is zero then it is intended that the element link its
         * height to the iner height of the parent element, otherwise it is a fixed height.
         *
         * @return the intended height
         */
        @Nullable
        public Double getHeight()
        {
            // NaN means the height is not set and gives null. Zero is kept and means the height
            // follows the parent's inner height.
            return Double.isNaN( height ) ? null : height;
        }

        /**
         * Get the style of the box.
         *
         * @return the {@link BoxStyle}
         */
        @Nullable
        public BoxStyle getBoxStyle()
        {
            return boxStyle;
        }

        /**
         * Get the columns information of the region.
         *
         * @return the {@link ColumnLayout}
         */
        @Nullable
        public ColumnLayout getColumnLayout()
        {
            return columnLayout;
        }

        /**
         * Get the number of columns spanned by a cell in a table.
         *
         * @return the column span
         */
        @Nullable
        public Integer getColSpan()
        {
            // Values of zero or below mean no column span is given and are returned as null. The
            // short constructor passes 0 here.
            return colSpan > 0 ? colSpan : null;
        }

        /**
         * Get the number of rows spanned by a cell in a table.
         *
         * @return the row span
         */
        @Nullable
        public Integer getRowSpan()
        {
            // Values of zero or below mean no row span is given and are returned as null. The
            // short constructor passes 0 here.
            return rowSpan > 0 ? rowSpan : null;
        }
    }

    /**
     * Describes the style of the box drawn around a region of content.
     */
    @JsonData
    public static class BoxStyle
    {

        /**
         * The background color. It is backgroundColor _under_ the element and, if {@link #padding} is greater than zero,
         * visible inside the border if one is set or otherwise as padding exterior.
         */
        @Nullable
        private final Color backgroundColor;

        /**
         * The border color (top-right-bottom-left). Optional!
         */
        @Nullable
        private final Color[] borderColors;

        /**
         * The border style (top-right-bottom-left) None = no border, Hidden = no border, Dotted = a series of round
         * dots, Dashed = a series of short line segments, Solid = a single line segment, Double = two parallel solid
         * lines with some space between them, Groove = looks as though it were carved into the page, Ridge = looks as
         * though it were coming out of the page, Inset = makes the entire box looks as though the it were embedded in
         * the page, Outset = entire box looks as though the it were coming out of the page.
         */
        @Nullable
        private final String[] borderStyles;

        /**
         * The padding from content to border (top-right-bottom-left).
         */
        private final double[] padding;

        /**
         * Create a new {@link BoxStyle} object.
         *
         * @param backgroundColor the background color of the region
         * @param borderColors the border colors of the region
         * @param borderStyles the border styles of the region
         * @param padding the padding of the region
         */
        public BoxStyle( @Nullable Color backgroundColor, @Nullable Color[] borderColors, @Nullable String[] borderStyles, double[] padding )
        {
            this.backgroundColor = backgroundColor;
            this.borderColors = borderColors;
            this.borderStyles = borderStyles;
            // The arrays are stored without copying and handed out the same way. Changes made
            // through a getter result change this style.
            this.padding = padding;
        }

        /**
         * Get the background color of the region.
         *
         * @return the background color
         */
        @Nullable
        public Color getBackgroundColor()
        {
            return backgroundColor;
        }

        /**
         * Get the border color of the region.
         *
         * @return the border color
         */
        @Nullable
        public Color[] getBorderColors()
        {
            return borderColors;
        }

        /**
         * Get the border style of the region.
         *
         * @return the border style
         */
        @Nullable
        public String[] getBorderStyles()
        {
            return borderStyles;
        }

        /**
         * Get the padding of the region.
         *
         * @return the padding
         */
        @Nullable
        public double[] getPadding()
        {
            return padding;
        }
    }

    /**
     * Specifies a layout of columns within an element.
     */
    @JsonData
    public static class ColumnLayout
    {

        /**
         * The number of columns in the referencing element. If {@code columnWidths} is supplied, it should have a number
         * of items identical to this.
         */
        private final int columnCount;

        /**
         * An array of widths of individual columns. The default value of this entry (provided as an indication of
         * intent only) is an array of identical widths adding up to the width of the enclosing element's content box.
         */
        private final double[] columnWidths;

        /**
         * The width in points of a gap between columns (empty space between the columns' borders). The default value
         * should be 5.
         */
        private final double[] columnGaps;

        /**
         * Create a new {@link ColumnLayout} object.
         *
         * @param columnCount the number of columns
         * @param columnWidths the columns widths
         * @param columnGaps the columns gaps
         */
        public ColumnLayout( int columnCount, double[] columnWidths, double[] columnGaps )
        {
            this.columnCount = columnCount;
            this.columnWidths = columnWidths;
            this.columnGaps = columnGaps;
        }

        /**
         * Get the number of columns in the region.
         *
         * @return the number of columns
         */
        @Nullable
        public Integer getColumnCount()
        {
            // A count of zero or below means the count is not set and gives null. The width and
            // gap arrays are returned as they are, whatever this count is.
            return columnCount > 0 ? columnCount : null;
        }

        /**
         * Get the width of the columns in the region.
         *
         * @return the columns widths
         */
        @Nullable
        public double[] getColumnWidths()
        {
            return columnWidths;
        }

        /**
         * Get the gap between the columns in the region.
         *
         * @return the columns gaps
         */
        @Nullable
        public double[] getColumnGaps()
        {
            return columnGaps;
        }
    }

    /**
     * TagType contains all standard structure types to group elements of the page. Due to differences within the
     * specification versions, this list contains all types of each version.
     */
    public enum TagType
    {

        /**
         * Grouping elements define nodes
         */
        Document( TagCategory.Grouping ), Part( TagCategory.Grouping ), Art( TagCategory.Grouping ),
        Sect( TagCategory.Grouping ), Div( TagCategory.Grouping ), BlockQuote( TagCategory.Grouping ),
        Caption( TagCategory.Grouping ), TOC( TagCategory.Grouping ), TOCI( TagCategory.Grouping ),
        Index( TagCategory.Grouping ), NonStruct( TagCategory.Grouping ), Private( TagCategory.Grouping ),
        Figure( TagCategory.Grouping ), StructTreeRoot( TagCategory.Grouping ),

        /**
         * Block-level structural elements
         */
        P( TagCategory.Block ), H( TagCategory.Block ), H1( TagCategory.Block ), H2( TagCategory.Block ),
        H3( TagCategory.Block ), H4( TagCategory.Block ), H5( TagCategory.Block ), H6( TagCategory.Block ),
        L( TagCategory.Block ), Lbl( TagCategory.Block ), LI( TagCategory.Block ), LBody( TagCategory.Block ),
        Table( TagCategory.Block ), TR( TagCategory.Block ), TH( TagCategory.Block ),
        TD( TagCategory.Block ), TBody( TagCategory.Block ), THead( TagCategory.Block ), TFoot( TagCategory.Block ),


        /**
         * Inline-level structural elements
         */
        Span( TagCategory.Inline ), Quote( TagCategory.Inline ), Note( TagCategory.Inline ),
        Reference( TagCategory.Inline ), BibEntry( TagCategory.Inline ), Code( TagCategory.Inline ),
        Link( TagCategory.Inline ), Annot( TagCategory.Inline ), Ruby( TagCategory.Inline ),
        Warichu( TagCategory.Inline ), Footnote( TagCategory.Inline ), Endnote( TagCategory.Inline ),

        /**
         * Item mostly artifacts like headline or pagenumbers which are not significant to the context
         */
        Artifact( TagCategory.Grouping );

        /**
         * Helper enum for the category of a tag type.
         */
        public enum TagCategory
        {
            /**
             * Can contain other structure elements, which are listed below.
             */
            Grouping,
            /**
             * The main content elements which are significant to the context (e.g. a paragraph)
             */
            Block,
            /**
             * Elements which usually do not provide further “interesting” information (a word within a paragraph)
             */
            Inline;
        }

        /**
         * Map that holds the lower case names of the enum values and the enum.
         */
        private static final Map<String, TagType> byLowerName = new HashMap<>();
        static
        {
            // Names are lower-cased once here. Two constants that differ only in case would
            // overwrite each other, and the one declared later wins.
            for( TagType type : TagType.values() )
            {
                // toLowerCase uses the default locale. fromName lower-cases the same way, so the
                // keys and lookups stay consistent with each other.
                byLowerName.put( type.name().toLowerCase(), type );
            }
        }

        /**
         * The category of the type
         */
        private TagCategory category;

        /**
         * Gets the enum constant with the specified (nameless of the case) name.
         *
         * @param name the name of the constant to return, could be {@code null}
         * @return the enum constant of the specified name, if it cannot found it returns private
         */
        @Nonnull
        public static TagType fromName( String name )
        {
            // Matching ignores case through the lower-case map. Both a null name and an unknown
            // name give Private, so the result is never null.
            TagType type = name != null ? byLowerName.get( name.toLowerCase() ) : Private;
            return type != null ? type : Private;
        }

        /**
         * Constructor, which initializes the {@link #category} object
         *
         * @param category the category of the type - see {@link #category}
         */
        TagType( TagCategory category )
        {
            // Every constant has a category. Artifact is placed under Grouping, not in a category
            // of its own.
            this.category = category;
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public ElementType getType()
    {
        return ElementType.Tag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel()
    {
        // The label is the constant's name, such as H1 or TD, and never null.
        return getTagType().toString();
    }

    /**
     * Get the bounds of a tag element.
     *
     * @return the bounds
     */
    @Override
    public Rectangle2D getBounds()
    {
        // Null until setBounds is called. The constructors never set bounds.
        return bounds;
    }

    /**
     * Set the bounds of the item.
     *
     * @param bounds the bounds
     */
    public void setBounds( @Nonnull Rectangle2D bounds )
    {
        // The bounds are stored before the position is set, so an overridden setX or setY already
        // sees the new bounds. The position is always the top-left corner of the bounds, and null
        // is not accepted.
        this.bounds = bounds;
        this.setX( bounds.getX() );
        this.setY( bounds.getY() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCompareHash()
    {
        // A fixed value per element type. ShapeElement uses 4 and this class 8, so elements of
        // different types give different values.
        return 8;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public Map<String, String> getCustomData()
    {
        Map<String, String> customData = new HashMap<>();
        // Blank or null texts are left out, so a tag with only whitespace texts has no custom data
        // at all.
        if( altText != null && !altText.isBlank() )
        {
            customData.put( KEY_ALT_TEXT, altText );
        }
        if( actualText != null && !actualText.isBlank() )
        {
            customData.put( KEY_ACTUAL_TEXT, actualText );
        }
        // Returns null instead of an empty map when neither text is present. Callers must check
        // for null.
        return customData.isEmpty() ? null : customData;
    }
}
