/*
 * Wraps a CellTree and scrolls its selected rows into view after the current event has been
 * handled.
 */
package com.inet.gwt.common.client.widgets.filechooser;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.client.Scheduler.ScheduledCommand;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.user.cellview.client.CellTree;
import com.google.gwt.user.client.ui.Composite;

public class DirectoryTreeWidget extends Composite {

    private CellTree tree;

    /**
     * Scrolls every div of the tree whose class name contains "selectedItem" into view.
     */
    public void scrollSelectedIntoView() {
        // Deferred so that the scan runs once the tree has rendered new rows and styled the
        // selection.
        Scheduler.get().scheduleDeferred(new ScheduledCommand() {

            public void execute() {
                NodeList<Element> divs = ((Element)tree.getElement()).getElementsByTagName("div");
                // Every matching div is scrolled to in document order, so with several matches the
                // last one decides the final scroll position.
                for (int i = 0; i < divs.getLength(); i++) {
                    Element div = divs.getItem(i);
                    String classNames = div.getClassName();
                    if (classNames != null && classNames.contains("selectedItem")) {
                        div.scrollIntoView();
                    }
                }
            }
        });
    }

    /**
     * @return the tree
     */
    public CellTree getTree() {
        return this.tree;
    }

}
