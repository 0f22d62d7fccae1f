/*
 * Builds the Swing HTML view tree for report content: each view made by the standard HTMLEditorKit
 * factory is wrapped in a clipping view, and image views load their image before they are
 * returned. computeMinLimit walks such a tree to find the smallest y still waiting to be painted.
 */
package com.inet.report.layout.richhtml;

import com.inet.report.ReportViewerSupport;

import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;
import javax.swing.text.html.InlineView;

/**
 * Creates the HTML views, wraps them and loads images synchronously.
 */
public final class HtmlViewFactory extends HTMLEditorKit.HTMLFactory implements ViewFactory
{
    public HtmlViewFactory()
    {
        super();
    }

    @Override
    public final View create( final Element elem )
    {
        // On Java 1.5 or lower, metadata, style, script, map, applet and unknown tags get a plain
        // ComponentView instead of the standard factory's view.
        if( ReportViewerSupport.getJavaVersion() <= 1.5 )
        {
            Object nameTag = elem.getAttributes().getAttribute( StyleConstants.NameAttribute );
            if( nameTag == HTML.Tag.META || nameTag == HTML.Tag.TITLE || nameTag == HTML.Tag.LINK || nameTag == HTML.Tag.STYLE
                || nameTag == HTML.Tag.SCRIPT || nameTag == HTML.Tag.AREA || nameTag == HTML.Tag.MAP
                || nameTag == HTML.Tag.PARAM || nameTag == HTML.Tag.APPLET || nameTag instanceof HTML.UnknownTag )
            {
                return new ComponentView( elem );
            }
        }
        View superview = super.create( elem );
        return wrapView( superview );
    }

    static View wrapView( View view )
    {
        if( view instanceof ImageView )
        {
            ImageView imageView = (ImageView)view;
            // Synchronous loading makes the following getImage wait until the image is loaded, so
            // painting does not meet a half-loaded image.
            imageView.setLoadsSynchronously( true );
            // loads the image now
            imageView.getImage();
        }
        // Inline views are wrapped in ClippedInlineView, all other views in ClippedView.
        if( view instanceof InlineView )
        {
            return new ClippedInlineView( (InlineView)view );
        }
        else
        {
            return new ClippedView( view );
        }
    }

    static int computeMinLimit( View wrapped )
    {
        int count = wrapped.getViewCount();
        // Starts at Integer.MAX_VALUE, which is also the result for a view without children.
        int min = Integer.MAX_VALUE;
        for( int i = 0; i < count; i++ )
        {
            View view = wrapped.getView( i );
            int value;
            if( view instanceof SpanProvider )
            {
                value = ( (SpanProvider)view ).getPaintLimit();
            }
            else
            {
                // descend into views that do not report a limit themselves
                value = computeMinLimit( view );
            }
            // Children reporting 300 and MAX_VALUE, plus a plain child whose own subtree reports
            // 120, give 120.
            min = Math.min( min, value );
        }
        return min;
    }
}
