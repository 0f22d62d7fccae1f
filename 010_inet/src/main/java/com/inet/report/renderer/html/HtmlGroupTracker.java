package com.inet.report.renderer.html;

import com.inet.report.renderer.html.tree.GroupHeader;
import com.inet.report.renderer.html.tree.Section;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.annotation.Nullable;

/**
 * Tracks currently open groups and group headers that are written again later.
 */
public class HtmlGroupTracker
{

    /**
     * The innermost open section is on top.
     */
    private Stack<Section> openGroups = new Stack<Section>();

    /**
     * writeDelayedHeaders reads this list from the front, while pollDelayedHeader takes from the
     * end.
     */
    private List<GroupHeader> delayedHeaders = new ArrayList<GroupHeader>();

    void pushOpenGroup( Section section )
    {
        openGroups.push( section );
    }

    @Nullable
    GroupHeader pollDelayedHeader()
    {
        GroupHeader result = null;
        int size = delayedHeaders.size();
        if( size != 0 )
        {
            // Returns the most recently appended header, or null if the list is empty.
            result = delayedHeaders.remove( size - 1 );
        }
        return result;
    }

    @Nullable
    Section popOpenGroup()
    {
        return openGroups.isEmpty() ? null : openGroups.pop();
    }

    /**
     * @return The next group to close or null if no more groups are open.
     */
    @Nullable
    Section peekOpenGroup()
    {
        return openGroups.isEmpty() ? null : openGroups.peek();
    }

    /**
     * Closes open groups as long as either all is true or the group is pinned.
     * 
     * @param stream the stream to write the closing elements to
     * @param cssWriter css writer to output group css, may be null
     * @param all if true, close all groups.
     */
    void closeGroups( MemoryStream stream, CssWriter cssWriter, boolean all )
    {
        if( openGroups.size() != 0 )
        {
            Section section;
            while( ( section = popOpenGroup() ) != null )
            {
                // Closing stops at the first group that is neither pinned nor covered by all.
                // Groups below it stay open even if they are pinned.
                if( all || section.isPinned() )
                {
                    // cssWriter may be null, and sticky group styles are then not written.
                    if( cssWriter != null )
                    {
                        if( section.isSticky() )
                        {
                            cssWriter.addGroupStyle( section );
                        }
                    }
                    // One closing div is written for each popped group.
                    stream.writeASCII( " </div>" );
                    // Inserted at the front as groups pop from inner to outer. Closing inner B and
                    // then outer A gives [A, B], so A is rewritten first and B nests inside it.
                    addDelayedHeader( section.getOwner(), true );
                }
                else
                {
                    pushOpenGroup( section );
                    break;
                }
            }
        }
    }

    void addDelayedHeader( GroupHeader header, boolean beginning )
    {
        if( beginning )
        {
            delayedHeaders.add( 0, header );
        }
        else
        {
            delayedHeaders.add( header );
        }
    }

    /**
     * Write headers that have been delayed from previous pages.
     * 
     * @param stream the stream to write to.
     * @param firstOnPage true if we are still writing out top of page headers.
     */
    void writeDelayedHeaders( MemoryStream stream, boolean firstOnPage )
    {
        // The first rewritten header nests in the innermost open group, and each one after it
        // nests in the one before.
        Section parent = peekOpenGroup();
        for( GroupHeader delayedHeader : delayedHeaders )
        {
            Section dummy = delayedHeader.createSection( firstOnPage, parent );
            stream.writeASCII( "<div class=\"" + dummy.getName() + "\" style=\"position:relative\">" );
            HtmlDocumentWriter.writeNewline( stream );
            stream.writeASCII( "<a name='" );
            stream.writeUTF8( delayedHeader.getBaseName() );
            stream.writeASCII( "'>" );
            stream.writeASCII( "</a>" );
            HtmlDocumentWriter.writeNewline( stream );
            // Pushed so that a later closeGroups writes this div's closing tag.
            pushOpenGroup( dummy );
            HtmlDocumentWriter.trace( "writeDelayedGroupHeaders", "open " + dummy.getName() + "; rewrite: " + dummy.isPinned() );
            parent = dummy;
        }
        // Cleared so each header is written once per call. Closing the groups again puts them back
        // in the list.
        delayedHeaders.clear();
    }

}
