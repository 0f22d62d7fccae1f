/*
 * Builds the per-page annotation payload sent to the web client under the event name
 * "pageannotations". The constructor passes the page's highlights to
 * AnnotationTreeEntry.convertHighlights and wraps each resulting tree entry in a CommentData. Each
 * CommentData holds the entry's bounds and a recursively built CommentEntry tree with author,
 * caption, localized date and color. The static filter method is independent of that path. It
 * keeps only annotation highlights whose caption is a non-empty name outside COMMENT_TYPES, and
 * returns null rather than an empty list when none qualify.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.http.servlet.ClientLocale;
import com.inet.pdfc.generator.filter.AnnotationTreeEntry;
import com.inet.pdfc.generator.message.HighlightData;

import java.awt.Color;
import java.awt.Rectangle;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

@SuppressWarnings("rawtypes")
@JsonData
public class AnnotationsPageData
{

    public static final String EVENT_NAME = "pageannotations";

    /**
     * PDF Annotation types which are not used in the annotation view
     */
    private static final Set<String> COMMENT_TYPES = Arrays.asList("Text", "Link",
                                                                   "FreeText", "Line",
                                                                   "Square", "Circle",
                                                                   "Polygon", "PolyLine",
                                                                   "Highlight", "Underline",
                                                                   "Squiggly", "StrikeOut",
                                                                   "Stamp", "Caret", "Ink",
                                                                   "Popup", "FileAttachment",
                                                                   "Sound", "Movie",
                                                                   "Widget", "Screen",
                                                                   "PrinterMark",
                                                                   "TrapNet", "Watermark",
                                                                   "3D")
                                                           .stream()
                                                           .collect(Collectors.toUnmodifiableSet());

    @SuppressWarnings("unused")
    private int pageIndex;

    @SuppressWarnings("unused")
    private boolean first;

    /**
     * One CommentData per tree entry returned by convertHighlights for this page and side; built
     * once in the constructor and handed out unchanged by getAnnotations.
     */
    private List<CommentData> annotations;

    /**
     * new instance
     *
     * @param index page index
     * @param first first (true) or second (false) file
     * @param highlights page highlights
     */
    public AnnotationsPageData( int index, boolean first, List<HighlightData.Highlight> highlights )
    {
        this.pageIndex = index;
        this.first = first;
        // convertHighlights gets the page index and side along with the highlights; each returned
        // entry goes through the private CommentData constructor, which only this enclosing class
        // can reach.
        this.annotations = AnnotationTreeEntry.convertHighlights( highlights, index, first )
                                              .stream()
                                              .map(CommentData::new)
                                              .collect( Collectors.toList() );
    }

    /**
     * @return the annotations
     */
    public List<CommentData> getAnnotations()
    {
        return annotations;
    }

    /**
     * Remove annotation types with no comment relevance
     *
     * @param highlights list of annotations
     * @return list of comments
     */
    public static List<HighlightData.Highlight> filter(List<HighlightData.Highlight> highlights)
    {
        // Null or empty input yields null instead of an empty list, so callers must check the
        // result for null.
        if( highlights == null || highlights.isEmpty() )
        {
            return null;
        }

        List<HighlightData.Highlight> filtered = null;
        for( HighlightData.Highlight highlight : highlights )
        {
            // Highlights not flagged as annotations are dropped before their caption is looked at.
            if(!highlight.isAnnotation() )
            {
                continue;
            }
            String caption = highlight.getCaption();
            // The caption is compared case-sensitively against the type names in COMMENT_TYPES: a
            // caption of exactly "Highlight" is dropped, while any other non-empty caption is
            // kept; null or empty captions are always dropped.
            if( caption != null && !caption.isEmpty() )
            {
                if( !COMMENT_TYPES.contains( caption) )
                {
                    // The list is created lazily, so when every highlight is filtered out the
                    // method also returns null.
                    if( filtered == null )
                    {
                        filtered = new ArrayList<>();
                    }
                    filtered.add( highlight );
                }
            }
        }
        return filtered;
    }

    @JsonData
    public static class CommentData
    {

        @SuppressWarnings("unused")
        private int x;

        @SuppressWarnings("unused")
        private int y;

        @SuppressWarnings("unused")
        private int width;

        @SuppressWarnings("unused")
        private int height;

        @SuppressWarnings("unused")
        private CommentEntry comment;


        /**
         * comment data
         *
         * @param entry annotation tree entry
         */
        private CommentData(AnnotationTreeEntry entry)
        {
            // Bounds are copied into four ints instead of keeping the Rectangle, so later changes
            // to the highlight's Rectangle do not reach this object.
            Rectangle bounds = entry.getHighlight().getBounds();
            this.x = bounds.x;
            this.y = bounds.y;
            this.width = bounds.width;
            this.height = bounds.height;
            this.comment = convert( entry );
        }

        /**
         * @return bounds
         */
        public Rectangle getBounds() {
            // A new Rectangle is built on each call, so callers cannot alter the stored bounds
            // through the returned object.
            return new Rectangle( x, y, width, height );
        }

        /**
         * @return the comment
         */
        public CommentEntry getComment()
        {
            return comment;
        }

        /**
         * convert an annotation tree entry to a comment entry
         *
         * @param entry tree entry
         * @return comment for the tree entry
         */
        @SuppressWarnings("unchecked")
        private CommentEntry convert( AnnotationTreeEntry entry )
        {
            // A missing date or one at epoch 0 becomes an empty string; otherwise it is formatted
            // in MEDIUM style with the locale bound to the current thread, so the text depends on
            // which request thread builds this object.
            Date date = entry.getHighlight().getCreationDate();
            String dateStr = date == null || date.getTime() == 0
                             ? ""
                             : DateFormat.getDateInstance( DateFormat.MEDIUM, ClientLocale.getThreadLocale() ).format( date );
            Color color = entry.getColor();
            String colorStr;
            // The color is sent only if it differs from the direct parent's color; a root entry
            // sends any non-null color. For example, a red child under a red parent gets null,
            // while a blue child gets "rgb(0,0,255)".
            if (color == null || entry.getParent() != null && Objects.equals(color, entry.getParent().getColor()))
            {
                colorStr = null; //color not set or same as in ancestor
            } else
            {
                colorStr = "rgb(" + color.getRed() + "," + color.getGreen() + "," + color.getBlue() + ")";
            }

            String author = entry.getAuthor();
            // A null author is sent as an empty string; the caption is passed on as it is, even if
            // null.
            CommentEntry commentEntry = new CommentEntry(author!=null?author:"", entry.getCaption(), dateStr, colorStr);
            // children stays null when the entry has no child list; an empty child list gives an
            // empty ArrayList, so the client can see either form.
            if( entry.getChildren() != null )
            {
                commentEntry.children = new ArrayList<>();
                // The raw double cast lets the untyped child list be iterated as
                // AnnotationTreeEntry; the recursion goes as deep as the annotation tree.
                for( AnnotationTreeEntry child : (List<AnnotationTreeEntry>)(List)entry.getChildren() )
                {
                    commentEntry.children.add( convert(child) );
                }
            }
            return commentEntry;
        }

    }

    @JsonData
    public static class CommentEntry {

        @SuppressWarnings("unused")
        private String author;
        @SuppressWarnings("unused")
        private String caption;
        @SuppressWarnings("unused")
        private String date;
        @SuppressWarnings("unused")
        private String color;
        /**
         * Null for entries without a child list; filled directly by CommentData.convert, not
         * through the constructor.
         */
        @SuppressWarnings("unused")
        private List<CommentEntry> children;

        /**
         * @param author author of the comment
         * @param caption caption of the comment
         * @param date formatted creation date
         * @param color css color or null
         */
        public CommentEntry( String author, String caption, String date, String color )
        {
            super();
            this.author = author;
            this.caption = caption;
            this.date = date;
            this.color = color;
        }

        /**
         * @return the author
         */
        public String getAuthor()
        {
            return author;
        }

        /**
         * @return the caption
         */
        public String getCaption()
        {
            return caption;
        }

        /**
         * @return the date
         */
        public String getDate()
        {
            return date;
        }

        /**
         * @return the children
         */
        public List<CommentEntry> getChildren()
        {
            return children;
        }

    }

}
