package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.model.CustomDataHolder;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An annotation on a page.
 *
 */
@JsonData
@InternalApi
public class AnnotationElement extends DrawableElementXY implements CustomDataHolder, HasAdditionalBounds {

    private String subtype = AnnotationSubtype.Unknown.name();

    private AnnotationSubtype subtypeEnum = AnnotationSubtype.Unknown;

    private Rectangle2D bounds;

    private String contents;

    private Color color;

    private double opacity;

    private String author;

    private String subject;

    private Date creationDate;

    private STATE state;

    private STATE_MODEL stateModel;

    private int reviewID;

    private int replyToReviewID;

    private ACTION_TYPE actionType;

    private String actionTarget;

    private List<AdditionalBoundsInfo> additionalBounds;

    public AnnotationElement( int pageIndex, ElementID id ) {
        super( pageIndex, id );
    }

    /**
     * Get the author of the annotation
     *
     * @return the author. Can be null.
     */
    public String getAuthor() {
        return author;
    }


    /**
     * Get the subject of the annotation
     *
     * @return the subject. Can be null.
     */
    public String getSubject() {
        return subject;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * Get the state of the state model
     *
     * @return the state. Can be null.
     * @see #getReviewStateModel()
     */
    public STATE getReviewState() {
        return state;
    }

    /**
     * Get the state model of this annotation
     *
     * @return the state model, can be null.
     */
    public STATE_MODEL getReviewStateModel() {
        return stateModel;
    }

    public int getID() {
        return reviewID;
    }

    public int getReplyToID() {
        return replyToReviewID;
    }

    public String getSubtype() {
        return subtype;
    }

    public AnnotationSubtype getSubtypeEnum() {
        return subtypeEnum;
    }

    /**
     * @return true, if this is a link with a target;
     */
    public boolean isLink() {
        // A Link with a null or empty target does not count as a link.
        return subtypeEnum == AnnotationSubtype.Link && actionTarget != null && !actionTarget.isEmpty();
    }

    /**
     * @return true, if this annotation is a link or a text markup annotation.
     */
    public boolean isLinkedToText() {
        switch( subtypeEnum ) {
            case Link:
            case Highlight:
            case Underline:
            case StrikeOut:
                return true;
            default:
                return false;
        }
    }

    @Override
    public String getLabel() {
        // subtypeEnum is null after setSubtype(null), so this falls back to the Unknown label.
        return subtypeEnum != null ? subtypeEnum.name() : AnnotationSubtype.Unknown.name();
    }

    @Override
    public Map<String, String> getCustomData() {
        // Returns null rather than an empty map when there is neither a target nor contents. The
        // map is created lazily on the first entry.
        Map<String, String> customData = null;
        if( actionTarget != null ) {
            customData = addToMap( KEY_LINK, actionTarget, customData );
        }
        if( contents != null ) {
            customData = addToMap( KEY_COMMENT, contents, customData );
        }
        return customData;
    }

    private Map<String, String> addToMap( String key, String value, Map<String, String> map ) {
        if( map == null ) {
            map = new HashMap<>();
        }
        map.put( key, value );
        return map;
    }

    public String getContents() {
        return contents;
    }

    @Override
    public ElementType getType() {
        return ElementType.Annotation;
    }

    @Override
    public Rectangle2D getBounds() {
        return bounds;
    }

    @Override
    public double getX() {
        return bounds != null ? bounds.getX() : 0;
    }

    @Override
    public double getY() {
        return bounds != null ? bounds.getY() : 0;
    }

    @Override
    public int getCompareHash() {
        // The hash depends only on the subtype ordinal, so all annotations of one subtype compare
        // equal here, and reordering AnnotationSubtype changes every hash.
        return 4711 + subtypeEnum.ordinal();
    }

    /**
     * Set the subtype.
     *
     * @param subtype the subtype name
     */
    public void setSubtype( String subtype ) {
        this.subtype = subtype;
        // fromName returns null for a null name, which leaves subtypeEnum null. getLabel covers
        // that case, but getCompareHash, isLinkedToText and setBounds would throw a
        // NullPointerException.
        subtypeEnum = AnnotationSubtype.fromName( subtype );
    }
    /**
     * Set the bounds. Bounds of link and text markup annotations are stored with a negative height.
     *
     * @param bounds the bounds
     */
    public void setBounds( Rectangle2D bounds ) {
        // Only a positive height gets flipped: the rectangle is rebuilt with y at the old maxY and
        // a negative height, so (10, 20, 30, 5) becomes (10, 25, 30, -5). A height that is already
        // zero or negative is stored as is, so calling this twice never flips back. The check
        // reads subtypeEnum, so setSubtype must run first or the bounds stay uninverted.
        if( invertBounds() && bounds.getHeight() > 0 ) {
            this.bounds = new Rectangle2D.Double( bounds.getX(), bounds.getMaxY(), bounds.getWidth(), -bounds.getHeight() );
        } else {
            this.bounds = bounds;
        }
    }

    private boolean invertBounds() {
        switch( subtypeEnum ) {
            case Link:
            case Highlight:
            case Underline:
            case StrikeOut:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void setX( double x ) {
        if( additionalBounds != null ) {
            // Additional bounds are shifted by the same delta as the main bounds, taken from the
            // old x before it is replaced. A null bounds throws here and on the rebuild below, so
            // bounds must be set before the element is moved.
            double dx = x - bounds.getX();
            for( AdditionalBoundsInfo bounds : additionalBounds ) {
                bounds.move( dx, 0 );
            }
        }
        // A new rectangle is built instead of mutating the old one, so a Rectangle2D handed in
        // through setBounds is not changed.
        bounds = new Rectangle2D.Double( x, bounds.getMinY(), bounds.getWidth(), bounds.getHeight() );
    }

    @Override
    public void setY( double y ) {
        if( additionalBounds != null ) {
            // The delta uses getY(), which falls back to 0 when bounds is null, but the rebuild
            // below still dereferences bounds, so a null bounds throws either way.
            double dy = y - getY();
            for( AdditionalBoundsInfo bounds : additionalBounds ) {
                bounds.move( 0, dy );
            }
        }
        bounds = new Rectangle2D.Double( bounds.getMinX(), y, bounds.getWidth(), bounds.getHeight() );
    }

    protected void setContents( String contents ) {
        this.contents = contents;
    }

    protected void setColor( Color color ) {
        this.color = color;
    }

    protected void setOpacity( double opacity ) {
        this.opacity = opacity;
    }

    protected void setAuthor( String author ) {
        this.author = author;
    }

    protected void setSubject( String subject ) {
        this.subject = subject;
    }

    protected void setCreationDate( Date creationDate ) {
        this.creationDate = creationDate;
    }

    protected void setState( STATE state ) {
        this.state = state;
    }

    protected void setStateModel( STATE_MODEL stateModel ) {
        this.stateModel = stateModel;
    }

    protected void setReviewID( int reviewID ) {
        this.reviewID = reviewID;
    }

    protected void setReplyToReviewID( int replyToReviewID ) {
        this.replyToReviewID = replyToReviewID;
    }

    public Color getColor() {
        return color;
    }

    @SuppressWarnings( "nls" )
    @Override
    public String toString() {
        return "Annotation: " + subtype + "\n" + (getAuthor() != null ? "Author    : " + getAuthor() + "\n" : "")
            + (getReviewState() != null ? "State     : " + getReviewState() + "\n" : "")
            + (getReviewStateModel() != null ? "StateModel      : " + getReviewStateModel() + "\n" : "")
            + (getCreationDate() != null ? "Date      : " + getCreationDate() + "\n" : "") + "Opacity      : " + getOpacity()
            + "\n" + "ID      : " + getID() + "\n" + "ReplayID      : " + getReplyToID() + "\n"
            + (getActionType() != null ? "ActionType      : " + getActionType() + "\n" : "")
            + (getActionTarget() != null ? "ActionTarget      : " + getActionTarget() + "\n" : "")
            + (getColor() != null ? "Color      : " + getColor() + "\n" : "")
            + (getContents() != null ? "Contents  : " + contents + "\n" : "") + (getLabel() != null ? "Label  : " + getLabel() + "\n" : "")
            + (getBounds() != null ? "(" + bounds.getX() + "," + bounds.getY() + "," + bounds.getWidth() + "," + bounds.getHeight() + ")"
                : "");
    }

    public double getOpacity() {
        return opacity;
    }

    /**
     * Return the appearance of the annotation as a page.
     *
     * @return the appearance page or null if not available
     */
    public Page getAppearance() {
        // Always null here, matching hasAppearance returning false.
        return null;
    }

    /**
     * @return true, if this annotation provides an appearance.
     * @see #getAppearance()
     */
    public boolean hasAppearance() {
        return false;
    }

    protected void setActionType( ACTION_TYPE actionType ) {
        this.actionType = actionType;
    }

    /**
     * @return the type of action or null if no action is available
     */
    public ACTION_TYPE getActionType() {
        return actionType;
    }

    protected void setActionTarget( String actionTarget ) {
        this.actionTarget = actionTarget;
    }

    /**
     * @return the target of URI of the annotation or null
     */
    public String getActionTarget() {
        return actionTarget;
    }


    @Override
    public void setAdditionalBounds( AdditionalBoundsInfo... additionalBounds ) {
        if( additionalBounds != null && additionalBounds.length > 0 ) {
            // Copied into a mutable list so that later moves don't depend on the caller's array.
            // An empty array is stored as null, which hasAdditionalBounds and
            // createReplacementElements treat as none.
            this.additionalBounds = new ArrayList<>( Arrays.asList( additionalBounds ) );
        } else {
            this.additionalBounds = null;
        }
    }

    @Override
    public List<AdditionalBoundsInfo> getAdditionalBounds() {
        return this.additionalBounds;
    }

    @Override
    public boolean hasAdditionalBounds() {
        return this.additionalBounds != null && !this.additionalBounds.isEmpty();
    }

    @Override
    public void createReplacementElements( List<PagedElement> listToAddTo ) {
        if( additionalBounds == null || additionalBounds.isEmpty() ) {
            return; //Nothing to do
        }
        // Each additional bounds becomes its own element with a descendant ID of this one,
        // numbered with getNext. The subtype is set before the bounds so the copy gets the same
        // inversion rule as the original.
        ElementID runningID = getElementID().getDescendant();

        for( AdditionalBoundsInfo info : getAdditionalBounds() ) {
            AnnotationElement element = new AnnotationElement( getPageIndex(), runningID );
            element.setActionTarget( actionTarget );
            element.setActionType( actionType );
            element.setAuthor( author );
            element.setColor( color );
            element.setContents( contents );
            element.setCreationDate( creationDate );
            element.setOpacity( opacity );
            element.setReplyToReviewID( replyToReviewID );
            element.setReviewID( reviewID );
            element.setState( state );
            element.setStateModel( stateModel );
            element.setSubject( subject );
            // Must stay before setBounds: the inversion check depends on the subtype enum.
            element.setSubtype( subtype );
            element.setBounds( info.getBounds() );
            listToAddTo.add( element );
            runningID = runningID.getNext();
        }
    }

    /**
     * State model of the annotation
     *
     */
    @InternalApi
    public enum STATE_MODEL {

        /** Marked state model */
        Marked,

        /** Review state model */
        Review
    }

    /**
     * State information of the annotation
     *
     */
    @InternalApi
    public enum STATE {

        /** Marked state */
        Marked,
        /** Unmarked state */
        Unmarked,

        /** Accepted state */
        Accepted,
        /** Rejected state */
        Rejected,
        /** Cancelled state */
        Cancelled,
        /** Completed state */
        Completed,

        /** None state */
        None;

        /**
         * Return all states allowed in the <code>Review</code> model.<br/>
         * The list contains:
         * <ul>
         * <li><code>None</code></li>
         * <li><code>Accepted</code></li>
         * <li><code>Cancelled</code></li>
         * <li><code>Completed</code></li>
         * <li><code>Rejected</code></li>
         * </ul>
         *
         * @return the list of states for <code>Review</code>
         */
        public static STATE[] getReviewStates() {
            // A new array on every call, so callers may change it without affecting other callers.
            return new STATE[]{None, Accepted, Cancelled, Completed, Rejected};
        }

        /**
         * Return all states allowed in the <code>Marked</code> model.<br/>
         * The list contains:
         * <ul>
         * <li><code>Marked</code></li>
         * <li><code>Unmarked</code></li>
         * </ul>
         *
         * @return the list of states for <code>Marked</code>
         */
        public static STATE[] getMarkedStates() {
            return new STATE[]{Marked, Unmarked};
        }
    }

    /**
     * Type of an action
     *
     */
    @InternalApi
    public enum ACTION_TYPE {

        /** GoTo action */
        GoTo,

        /** URI Action */
        URI,

        /** GoToR action */
        GoToR
    }

    /**
     * Subtypes of an annotation. The ordinal is part of the compare hash.
     */
    public enum AnnotationSubtype {
        /** Text subtype */
        Text,
        /** Link subtype */
        Link,
        /** FreeText subtype */
        FreeText,
        /** Line subtype */
        Line,
        /** Square subtype */
        Square,
        /** Circle subtype */
        Circle,
        /** Polygon subtype */
        Polygon,
        /** PolyLine subtype */
        PolyLine,
        /** Highlight subtype */
        Highlight,
        /** Underline subtype */
        Underline,
        /** Squiggly subtype */
        Squiggly,
        /** StrikeOut subtype */
        StrikeOut,
        /** Stamp subtype */
        Stamp,
        /** Caret subtype */
        Caret,
        /** Ink subtype */
        Ink,
        /** Popup subtype */
        Popup,
        /** FileAttachment subtype */
        FileAttachment,
        /** Sound subtype */
        Sound,
        /** Movie subtype */
        Movie,
        /** Widget subtype */
        Widget,
        /** Screen subtype */
        Screen,
        /** PrinterMark subtype */
        PrinterMark,
        /** Trap Network subtype */
        TrapNet,
        /** Watermark subtype */
        Watermark,
        /** Unknown subtype */
        Unknown;

        /**
         * Keys are lower-cased names, so lookups in fromName ignore case, e.g. "highlight" finds
         * Highlight.
         */
        private static Map<String, AnnotationSubtype> subtypesByName = new HashMap<>();

        static {
            for( AnnotationSubtype p : AnnotationSubtype.values() ) {
                subtypesByName.put( p.name().toLowerCase(), p );
            }
        }

        /**
         * Returns the AnnotationSubtype for a annotation name like <code>Widget</code>
         *
         * @param name
         *            name of the annotation subtype
         * @return the AnnotationSubtype, <code>Unknown</code> if name was not found or null if name is null
         */
        public static AnnotationSubtype fromName( String name ) {
            if( name == null ) {
                return null;
            }
            // A name that is not null but matches no subtype maps to Unknown, never to null.
            AnnotationSubtype annotationStyle = subtypesByName.get( name.toLowerCase() );
            if( annotationStyle != null ) {
                return annotationStyle;
            }
            return AnnotationSubtype.Unknown;
        }
    }

    /**
     * The prefix text of a comment.
     */
    public static final String COMMENT_PREFIX = "Comment: ";

    /**
     * Subtype Comment
     */
    public static final String SUBTYPE_COMMENT = "Comment";
    /**
     * Subtype Link
     */
    public static final String SUBTYPE_LINK = "Link";

    /**
     * Key for Comment in custom data
     */
    public static final String KEY_COMMENT = "Comment";

    /**
     * Key for Link in custom data
     */
    public static final String KEY_LINK = "Link";

}
