package com.inet.report.renderer.html;

import com.inet.report.renderer.html.tree.Section2;
import com.inet.report.renderer.html.tree.SectionGroup;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.annotation.Nullable;

/**
 * Store state of a rendered group tree while rendering a document part to HTML.
 */
public class HtmlGroupTreeWriter
{
    /**
     * A stack of the formatted group part trees.
     */
    private Stack<Section2> contextStack = new Stack<Section2>();

    /**
     * A buffer of groups whose headers are written with the next write of pending groups.
     */
    private List<SectionGroup> pendingGroups = new ArrayList<SectionGroup>();

    void pushContext( Section2 section )
    {
        contextStack.push( section );
    }

    /**
     * Returns null when no group is pending.
     */
    @Nullable
    SectionGroup removeLastPendingGroup()
    {
        SectionGroup group = null;
        int size = pendingGroups.size();
        if( size != 0 )
        {
            group = pendingGroups.remove( size - 1 );
        }
        return group;
    }

    /**
     * Returns null on an empty stack instead of throwing, like peekContext.
     */
    @Nullable
    Section2 popContext()
    {
        return contextStack.isEmpty() ? null : contextStack.pop();
    }

    @Nullable
    Section2 peekContext()
    {
        return contextStack.isEmpty() ? null : contextStack.peek();
    }

    /**
     * Close open contexts and add their groups as pending groups.
     *
     * @param target      the stream
     * @param listener    the listener that is notified about closed breakable sections
     * @param allSections {@code true} - close all contexts, {@code false} - close contexts only while they are keep
     *            together
     */
    void closeContexts( MemoryStream target, ContextCloseListener listener, boolean allSections )
    {
        if( contextStack.size() == 0 )
        {
            return; // nothing on the stack
        }
        Section2 nextCtx;
        // Contexts are closed innermost first. Each closed group is put in front of the pending
        // list, so the outermost group ends up first and writePendingGroups reopens them in their
        // original nesting.
        while( (nextCtx = popContext()) != null )
        {
            if( allSections || nextCtx.isKeepTogether() )
            {
                if( listener != null && nextCtx.isBreakable() )
                {
                    listener.sectionClosed( nextCtx );
                }
                // Closes the div that writePendingGroups opened for this context.
                target.writeASCII( " </div>" );

                SectionGroup g = nextCtx.getGroup();
                addPendingGroup( g, true );
            }
            else
            {
                // The first context that must stay open is pushed back and stops the loop, so
                // every context below it stays open too.
                pushContext( nextCtx );
                break;
            }
        }
    }

    /**
     * Delay the writing of a group header until the pending groups are written.
     *
     * @param group  the group tree section that should be written next
     * @param toTopSection <code>true</code> insert the group before the other pending groups. <code>false</code> add
     *            the group after the other pending groups.
     */
    void addPendingGroup( SectionGroup group, boolean toTopSection )
    {
        if( toTopSection )
        {
            pendingGroups.add( 0, group );
        }
        else
        {
            pendingGroups.add( group );
        }
    }

    /**
     * Write the headers of the pending groups and open a context for each of them.
     *
     * @param target  the stream
     * @param visible the state that is passed to the groups to create their sections
     */
    void writePendingGroups( MemoryStream target, boolean visible )
    {
        Section2 parentCtx = peekContext();
        for( SectionGroup group : pendingGroups )
        {
            // Each new section takes the one opened before it as parent, so the pending groups are
            // nested in list order.
            Section2 currentCtx = group.createSection( visible, parentCtx );
            target.writeASCII( "<div class=\"" + currentCtx.getName() + "\" style=\"position:relative\">" );
            ViewerAssets.writeNewline( target );
            target.writeASCII( "<a name='" );
            target.writeUTF8( escapeAttribute( group.getSectionName() ) );
            target.writeASCII( "'>" );
            target.writeASCII( "</a>" );
            ViewerAssets.writeNewline( target );

            pushContext( currentCtx );
            ViewerAssets.debugLog( "writeDelayedGroupHeaders", "open " + currentCtx.getName() + "; rewrite: " + currentCtx.isKeepTogether() );
            parentCtx = currentCtx;
        }
        // The list is cleared after the loop, so each pending group is written once.
        pendingGroups.clear();
    }

    /**
     * Escape a value for the use in an html attribute.
     *
     * @param value the value
     * @return the escaped value
     */
    private static String escapeAttribute( String value )
    {
        if( value == null )
        {
            return null;
        }
        // & is replaced first so the entities added by later replacements are not escaped again.
        // The apostrophe is escaped because the anchor name is quoted with single quotes.
        return value.replace( "&", "&amp;" ).replace( "\"", "&quot;" ).replace( "'", "&#39;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    }
}
