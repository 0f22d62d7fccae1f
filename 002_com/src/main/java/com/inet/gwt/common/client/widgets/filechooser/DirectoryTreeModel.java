/*
 * Supplies the directory cell tree with a data provider, a cell and one shared selection model for
 * the root level and for each directory item's children. Each level first shows a loading
 * placeholder row. When the root items or subdirectories arrive asynchronously, the level's list
 * is replaced inside a scheduleFinally command, and the tree widget may be asked to scroll the
 * selection into view. Placeholder items have an empty path, so the selection model refuses to
 * select them.
 */
package com.inet.gwt.common.client.widgets.filechooser;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.client.Scheduler.ScheduledCommand;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.SingleSelectionModel;
import com.google.gwt.view.client.TreeViewModel;
import com.inet.gwt.common.client.ClientCallback;
import com.inet.gwt.common.client.i18n.CommonMessages;
import com.inet.gwt.common.client.images.Images;
import com.inet.gwt.common.client.widgets.ImageHtmlFactory;
import com.inet.gwt.common.shared.model.filechooser.BasicDirectoryInfo;
import com.inet.gwt.common.shared.model.filechooser.DirectoryItem;
import com.inet.gwt.common.shared.model.filechooser.DirectoryItem.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Custom TreeViewModel for the directory cell tree.
 *
 */
public class DirectoryTreeModel implements TreeViewModel {

    /**
     * Returned by every placeholder for subdirectories and filenames; placeholders report their
     * subdirectories as loaded, so getNodeInfo never appends to this shared list.
     */
    private static final List<DirectoryItem> EMPTY_LIST = new ArrayList<>(0);

    /**
     * Holds the provider last built for each directory item's node; an item whose node info is
     * requested again gets its entry replaced.
     */
    private Map<DirectoryItem, ListDataProvider<DirectoryItem>> providersByItem;

    /**
     * One model for every level of the tree, so selecting a directory anywhere deselects the
     * previous one.
     */
    private SingleSelectionModel<DirectoryItem> selectionModel;

    /**
     * Backing list of the root provider, filled in getNodeInfo(null) with the optional initial
     * root item followed by the loading placeholder.
     */
    private List<DirectoryItem> rootItems;

    private BasicDirectoryInfo rootInfo;

    /**
     * The widget that displays the tree.
     */
    DirectoryTreeWidget treeWidget;

    /**
     * Passed to every fetchSubDirs call, so all child levels are loaded with the same filter.
     */
    private String filter;

    public DirectoryTreeModel(BasicDirectoryInfo rootInfo, DirectoryTreeWidget treeWidget, String initialPath,
            String initialFilter) {
        this.providersByItem = new HashMap<>();
        this.rootItems = new ArrayList<>();
        this.rootInfo = rootInfo;
        this.treeWidget = treeWidget;
        // AClosure ignores items whose path is blank or equals the loading message, so an
        // initialPath that is blank selects nothing.
        this.selectionModel = new AClosure();
        if (initialPath != null) {
            this.selectionModel.setSelected(new BasicDirectoryItem(initialPath), true);
        }
        this.filter = initialFilter;
    }

    /**
     * The display cell of the directory tree. It displays the name of a directory, with the optional icon to the left.
     *
     */
    private final class DirectoryCell extends AbstractCell<DirectoryItem> {

        private DirectoryCell() {
            super();
        }

        /**
         * Renders the given item into the given {@link SafeHtmlBuilder}. Nothing is rendered for a null item.
         *
         * @param item item to render
         * @param sb the {@link SafeHtmlBuilder} to render into
         */
        public void renderItem(Context context, DirectoryItem item, SafeHtmlBuilder sb) {
            if (item != null) {
                // Compared case-insensitively with the placeholder's display name; such rows
                // render empty, while LoadingDirectoryItem overrides the name and is drawn
                // normally.
                if ("0No Directories%&$/\\".equalsIgnoreCase(item.getDisplayName())) {
                    return;
                }
                Image image = item.getIcon();
                if (image != null) {
                    // The icon markup goes before the name, and only the name is escaped.
                    sb.append(ImageHtmlFactory.instance.imageToHtml(image));
                }
                sb.appendEscaped(item.getDisplayName());
            }
        }

        public void dispatchBrowserEvent(Context context, Element parent, DirectoryItem value, NativeEvent event,
                ValueUpdater<DirectoryItem> valueUpdater) {
            // Uses AbstractCell's default event handling; onBrowserEvent goes through this method.
            super.onBrowserEvent(context, parent, value, event, valueUpdater);
        }

        @Override
        public void render(Context context, DirectoryItem value, SafeHtmlBuilder sb) {
            renderItem(context, value, sb);
        }

        @Override
        public void onBrowserEvent(Context context, Element parent, DirectoryItem value, NativeEvent event,
                ValueUpdater<DirectoryItem> valueUpdater) {
            dispatchBrowserEvent(context, parent, value, event, valueUpdater);
        }
    }

    @Override
    public <T> NodeInfo<?> getNodeInfo(T value) {
        // A null value is the root level, which gets a fresh provider and a new request for root
        // items each time it is built.
        if (value == null) {
            // Scrolling after the load is wanted only when an initial root item is shown, because
            // that is when a selection may already sit among the rows.
            boolean scrollToSelection = rootInfo.getInitialRootItem() != null;
            if (scrollToSelection) {
                // Show the initial root item first
                rootItems.add(rootInfo.getInitialRootItem());
            }
            // Placeholder shown while the root items are loading
            rootItems.add(new LoadingDirectoryItem(null));
            // Starts with [initial root, loading] or just [loading] until the result replaces it.
            ListDataProvider<DirectoryItem> rootProvider = new ListDataProvider<>(rootItems);
            rootInfo.getRootItems(new ClientCallback<List<DirectoryItem>>() {

                public void populateRoots(List<DirectoryItem> result) {
                    // The list is replaced after the current event handling finishes rather than
                    // inside the callback.
                    Scheduler.get().scheduleFinally(new ScheduledCommand() {

                        List<DirectoryItem> roots = result;

                        @Override
                        public void execute() {
                            rootProvider.setList(roots);
                            if (scrollToSelection) {
                                treeWidget.scrollSelectedIntoView();
                            }
                            // With exactly one root, its node is opened at once by opening child 0
                            // of the tree's root node.
                            if (roots.size() == 1) {
                                treeWidget.getTree().getRootTreeNode().setChildOpen(0, true);
                            }
                        }
                    });
                }

                @Override
                public void handleFailure(Throwable caught) {
                    // On failure only a log entry is written, and the loading row stays in place.
                    GWT.log("Cannot get information about root-directories.", caught);
                }

                public void onSuccess(List<DirectoryItem> result) {
                    populateRoots(result);
                }
            });

            Cell<DirectoryItem> cell = new DirectoryCell();
            return new DefaultNodeInfo<>(rootProvider, cell, selectionModel, null);
        }
        if (value instanceof DirectoryItem) {
            DirectoryItem dirItem = (DirectoryItem)value;
            // The item's own list is used; the loading row is added directly to it.
            List<DirectoryItem> children = dirItem.getSubDirs();
            // Taken before the placeholder is added, so an item with no known children yet (empty
            // list) does not scroll once its subdirectories arrive.
            boolean scrollToSelection = !children.isEmpty();
            // Example: an unloaded item with an empty list becomes [loading], which gives the node
            // one child and therefore an expand handle.
            if (!dirItem.hasSubDirsLoaded()) {
                // Add a dummy fill entry, so there will be 1 children and the node will provide an expand handle
                children.add(new LoadingDirectoryItem(dirItem));
            }
            ListDataProvider<DirectoryItem> provider = new ListDataProvider<>(children);
            if (!dirItem.hasSubDirsLoaded()) {
                // When fetching completes, the provider is pointed at the item's current
                // subdirectory list.
                dirItem.fetchSubDirs(new Callback() {

                    @Override
                    public void run() {
                        Scheduler.get().scheduleFinally(new ScheduledCommand() {

                            @Override
                            public void execute() {
                                provider.setList(dirItem.getSubDirs());
                                if (scrollToSelection) {
                                    treeWidget.scrollSelectedIntoView();
                                }
                            }
                        });
                    }
                }, filter);
            }
            providersByItem.put(dirItem, provider);
            return new DefaultNodeInfo<>(provider, new DirectoryCell(), selectionModel, null);
        }
        // Values that are not directory items get no node info.
        return null;
    }

    /**
     * Is this node a leaf, meaning no expander/folder icon will be shown.
     *
     * @param value the value of the node, may be null for the root node
     * @return true if the node represents a leaf, false if not
     */
    public boolean isLeaf(Object value) {
        if (value instanceof DirectoryItem) {
            List<DirectoryItem> children = ((DirectoryItem)value).getSubDirs();
            // An unloaded item is never a leaf, so it keeps its expander; a loaded item is a leaf
            // only when it has no subdirectories.
            return !(((DirectoryItem)value).hasSubDirsLoaded()) ? false : children.isEmpty();
        }
        // The root (null) and any non-directory value count as non-leaves.
        return false;
    }

    /**
     * Beware, this dirItem is not a "real" directory item. This is purely for technical purpose and used for display as
     * placeholder.
     *
     *
     */
    public static class PlaceholderDirectoryItem implements DirectoryItem {

        private DirectoryItem parent;

        /**
         * @param parent the parent item
         */
        public PlaceholderDirectoryItem(DirectoryItem parent) {
            super();
            this.parent = parent;
        }

        @Override
        public boolean hasPermissionsFile() {
            return false;
        }

        @Override
        public String getPath() {
            // The empty path makes AClosure reject this item, so placeholder rows cannot be
            // selected.
            return "";
        }

        @Override
        public String getDisplayName() {
            // Matched by renderItem, which draws nothing for an item with this name.
            return "0No Directories%&$/\\";
        }

        @Override
        public List<DirectoryItem> getSubDirs() {
            return EMPTY_LIST;
        }

        /**
         * @return empty list
         */
        @Override
        public List<DirectoryItem> getFilenames() {
            return EMPTY_LIST;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void fetchSubDirs(Callback callback, String filterString) {
            // nothing
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void fetchFilenames(Callback callback, String filterString) {
            // nothing
        }

        @Override
        public boolean isDirectory() {
            return true;
        }

        @Override
        public DirectoryItem getParent() {
            return parent;
        }

        @Override
        public Image getIcon() {
            return null;
        }

        @Override
        public boolean hasSubDirsLoaded() {
            // Reporting the list as loaded makes isLeaf return true for the placeholder, since the
            // empty list leaves it without an expander or further children.
            return true;
        }
    }

    /**
     * Keeps the empty path of its parent class but shows the localized loading message with a
     * loader icon.
     */
    public static class LoadingDirectoryItem extends PlaceholderDirectoryItem {

        /**
         * @param parent the parent item
         */
        public LoadingDirectoryItem(DirectoryItem parent) {
            super(parent);
        }

        @Override
        public String getDisplayName() {
            return CommonMessages.INSTANCE.fileChooser_LoadingDirectories();
        }

        /**
         * @return the icon for the display or null
         */
        @Override
        public Image getIcon() {
            return new Image(Images.INSTANCE.loader());
        }
    }
}
