/*
 * Tracks the group wrapper div elements that are open in the HTML output and carries them across
 * section or page breaks. Open parts sit on a stack with the innermost on top. Closing pops parts,
 * writes their closing tags and records their group properties in a delayed list, outermost first.
 * writeDelayedGroupHeaders later reopens that list in order, pushing each new part back on the
 * stack, and then empties it.
 */
package com.inet.report.renderer.html;

import com.inet.report.renderer.html.tree.GroupPart;
import com.inet.report.renderer.html.tree.GroupProperty;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.annotation.Nullable;

public class HtmlGroupHandler {

    /**
     * Innermost open group part is on top; parts are pushed when reopened and popped when closed.
     */
    private Stack<GroupPart> openedGroupsStack = new Stack<>();
    
    /**
     * Group properties waiting to be reopened; the closing loop fills this list outermost first.
     */
    private List<GroupProperty> delayedGroups = new ArrayList<>();
    
    void addGroupPart(GroupPart groupPart){
        openedGroupsStack.push(groupPart);
    }
    
    @Nullable
    GroupProperty takeLastDelayedGroupProperty(){
        // Takes from the end of the list, which holds the innermost delayed group; returns null
        // when nothing is delayed.
        int numD= delayedGroups.size();
        if(numD==0){
            return null;
        }
        return delayedGroups.remove(numD-1);
    }
    
    @Nullable
    GroupPart takeCurrentGroupPart(){
        return openedGroupsStack.isEmpty() ? null : openedGroupsStack.pop();
    }
    
    @Nullable
    GroupPart getCurrentGroupPart(){
        return openedGroupsStack.isEmpty() ? null : openedGroupsStack.peek();
    }
    
    /**
     * Close all opened &lt;div &gt; tags.
     *  They will be reopened in next section / page. 
     */
    void closeOpenedGroupsAndSaveThemAsDelayed(MemoryStream stream, CssStyleCollector collector, boolean forcePageBreak){
        if(openedGroupsStack.size()==0){
            return;
        }
        GroupPart gp;
        // Pops innermost first. The first group that is not duplicated, when no page break is
        // forced, is pushed back and ends the loop, so it and every group outside it stay open.
        while((gp= takeCurrentGroupPart())!=null){
            // groups that are not duplicated stay open unless a page break is forced
            if (!forcePageBreak && ! gp.isDuplicateIfNotClosed()) {
                addGroupPart(gp);
                break;
            }
            else if (collector != null) {
                if (gp.isWriteSelector()) {
                    collector.addGroupStyle(gp);
                }
            }
            // The closing tag is written whether or not a collector is given.
            stream.writeASCII(" </div>");
            // Inserting at index 0 while popping innermost first leaves the list outermost first,
            // e.g. stack A,B with B on top yields [A, B].
            addDelayedGroupProperty(gp.getGroupProperty(), true);
        }
    }
    
    void addDelayedGroupProperty(GroupProperty gr, boolean atStart){
        if (atStart) {
            delayedGroups.add(0, gr);
        } else {
            delayedGroups.add(gr);
        }
    }
    
    void writeDelayedGroupHeaders(MemoryStream stream, boolean forcePageBreak){
        GroupPart currentGroupPart = getCurrentGroupPart(); 
        GroupProperty gpid;
        for (Iterator<GroupProperty> it = delayedGroups.iterator(); it.hasNext();) {
            gpid = it.next();
            // Each new part is built with the part reopened just before it, so the outer group
            // becomes the context of the inner one.
            GroupPart gp = gpid.getGroupPart(forcePageBreak, currentGroupPart);
            currentGroupPart = gp;
            stream.writeASCII("<div class=\"" + gp.getPartId() + "\" style=\"position:relative\">");
            HtmlDocumentWriter.makeNewLine(stream);
            // An empty named anchor carrying the group's mark is written right after the div
            // opens.
            stream.writeASCII("<a name='");
            stream.writeUTF8(gpid.getMark());
            stream.writeASCII("'>");
            stream.writeASCII("</a>");
            HtmlDocumentWriter.makeNewLine(stream);
            addGroupPart(gp);

            HtmlDocumentWriter.trace("writeDelayedGroupHeaders", "open " + gp.getPartId() + "; rewrite: " + gp.isDuplicateIfNotClosed());
        }
        // Cleared so that each delayed group is reopened only once.
        delayedGroups.clear();
    }
}
