/*
 * Shows the resources of a repository folder as a grid of thumbnail buttons and keeps the
 * selection in step with a shared RepositoryBrowserState. The layout is built lazily on the first
 * getContentPane call, and folder events reload the grid, sorted by name and padded with spacers.
 * One click listener shared by every button moves the selected style, passes the resource to the
 * state, and on a double-click event may open an export window. Placeholder images and reflection
 * settings are static and shared by all buttons.
 */
package com.inet.remote.gui.modules.repositorybrowser.view;

import com.inet.lib.swing.image.ImageReflection;
import com.inet.remote.gui.echo2.DoubleClickButton;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchResultFolder;
import com.inet.remote.gui.style.XmlStyleSheet;
import com.inet.report.BaseUtils;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.abstracts.AbstractResource;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JLabel;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.AwtImageReference;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;

public class ResourceListView implements BrowserView {
    private ContentPane contentPane;
    private Grid thumbnailGrid;
    private ActionListener clickListener;
    private GridLayoutData thumbnailLayout;
    private final RepositoryBrowserState controller;
    /**
     * The button currently shown with the selected style, or null; the click listener and
     * onResourceSelected both reset it.
     */
    private ThumbnailButton selectedButton;

    private final MessageBundle messages;

    public ResourceListView(final RepositoryBrowserState controller, MessageBundle msgs,
            final BrowserContentPane browserContentPane) {
        this.controller = controller;
        this.messages = msgs;
        // Registering here lets folder and resource events reach the view before any layout
        // exists; onFolderSet ignores them until the pane is built and registered.
        controller.addChangeListener(this);
        this.clickListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Object source = e.getSource();
                if (source instanceof ThumbnailButton) {
                    // The previous button is cleared first so that at most one button carries the
                    // selected style.
                    if (selectedButton != null) {
                        selectedButton.setSelected(false);
                    }

                    ThumbnailButton button = (ThumbnailButton) source;
                    CCResource res = button.getResource();
                    // In a search result the resources come from different folders, so the state
                    // is told about the resource's own parent before the resource is set.
                    if (controller.getFolder() instanceof SearchResultFolder) {
                        final CCFolder parent = res == null ? null : res.getParent();
                        if (parent != null) {
                            controller.notifyFolderUpdated(null, parent);
                        }
                    }
                    button.setSelected(true);
                    selectedButton = button;
                    controller.setResource(res);

                    // Only events with this action command and a non-null resource go on to the
                    // export check.
                    if ("dblActionCommand".equals(e.getActionCommand()) && res != null) {
                        int exportPermission = 0;
                        CCFolder parent = res.getParent();
                        if (parent == null || parent instanceof SearchResultFolder) {
                            parent = res.getParent();
                        }
                        if (parent != null) {
                            exportPermission = parent.getPermission(res.getName());
                        }

                        // Bit 1 of the permission decides export: a permission of 3 gives 3 & 1 =
                        // 1 and opens the window, while 2 gives 0 and nothing happens.
                        if ((exportPermission & 1) > 0) {
                            // The window goes to the grandparent of the browser content pane when
                            // there is one; the return keeps it from also being added to this
                            // view's pane below.
                            Component component = browserContentPane.getParent();
                            if (component != null) {
                                component = component.getParent();
                                if (component != null) {
                                    component.add(browserContentPane.createExportWindow());
                                    return;
                                }
                            }

                            getContentPane().add(browserContentPane.createExportWindow());
                        }
                    }
                }
            }
        };
    }

    @Override
    public ContentPane getContentPane() {
        // thumbnailGrid only exists after createLayout, so code that loads thumbnails must go
        // through here first.
        if (contentPane == null) {
            createLayout();
        }
        return contentPane;
    }

    private void createLayout() {
        contentPane = new ContentPane();
        contentPane.setStyleName("template.spacing");

        // The split pane holds a 30-pixel header button with the localized files label as its
        // first child and the thumbnail pane as its second.
        SplitPane splitPane = new SplitPane(5, new Extent(30, Extent.PX));
        nextapp.echo2.app.Button label = new nextapp.echo2.app.Button(messages.getMsg("gui.label.files"));
        label.setAlignment(Alignment.ALIGN_CENTER);
        splitPane.add(label);
        contentPane.add(splitPane);

        ContentPane thumbnailPane = new ContentPane();
        thumbnailPane.setStyleName("repositorybrowser.previewView");
        splitPane.add(thumbnailPane);

        thumbnailGrid = new Grid();
        thumbnailGrid.setStyleName("repositorybrowser.previewView");
        // This single layout object is shared by every button added in loadThumbnails, so all
        // cells use the same alignment.
        thumbnailLayout = new GridLayoutData();
        thumbnailLayout.setAlignment(new Alignment(4, 6));
        thumbnailPane.add(thumbnailGrid);
    }

    private void loadThumbnails(CCFolder currentFolder) {
        // Clearing the state's resource before rebuilding leaves no selection pointing at a button
        // that is about to be removed.
        controller.setResource((CCResource) null);
        thumbnailGrid.removeAll();

        // A null folder or a null resource list leaves the grid empty, without even spacers.
        if (currentFolder != null) {
            List<CCResource> list = currentFolder.getResources();
            if (list != null) {
                // The returned list is sorted in place, ignoring case, so "beta.rpt" comes before
                // "Gamma.rpt".
                Collections.sort(list, new Comparator() {

                    public int compareByName(CCResource a, CCResource b) {

                        return a.getName().compareToIgnoreCase(b.getName());

                    }

                    @Override
                    public int compare(Object obj1, Object obj2) {
                        return compareByName((CCResource) obj1, (CCResource) obj2);
                    }

                });
                for (CCResource res : list) {
                    // A resource whose button cannot be built is logged and skipped, so the other
                    // resources still appear.
                    try {
                        ThumbnailButton button = new ThumbnailButton(res);
                        button.setLayoutData(thumbnailLayout);
                        button.addActionListener(clickListener);
                        thumbnailGrid.add(button);
                    } catch (Throwable t) {
                        BaseUtils.printStackTrace(t);
                    }
                }
                // pad the grid with spacers so that it always has at least five cells
                if (list.size() < 5) {
                    // With two resources i runs 2, 3, 4, adding three spacers for five cells in
                    // all.
                    for (int i = list.size(); i < 5; i++) {

                        Grid grid = new Grid();

                        grid.setStyleName("repositorybrowser.previewView.spacer");

                        thumbnailGrid.add(grid);

                    }

                }

            }
        }
    }

    @Override
    public void onFolderSet(CCFolder folder) {
        // Without this guard the grid could be used before createLayout has run.
        if (contentPane == null || !contentPane.isRegistered()) {
            return;
        }
        loadThumbnails(folder);
    }

    @Override
    public void onResourceSet(CCResource resource) {
    }

    @Override
    public void onResourceSelected(CCResource resource) {

        // The resource passed to the state is the one held by the matching button, or null when no
        // button's resource equals the argument, in which case no button stays selected.
        CCResource result = null;
        selectedButton = null;
        if (thumbnailGrid != null)
        for (Component component : thumbnailGrid.getComponents()) {
            if (component instanceof ThumbnailButton) {
                ThumbnailButton thumbnailButton = (ThumbnailButton) component;
                // Every button's style is updated, so all buttons except a match are shown
                // unselected.
                boolean equals = thumbnailButton.getResource().equals(resource);
                if (equals) {
                    result = thumbnailButton.getResource();
                    selectedButton = thumbnailButton;
                }
                thumbnailButton.setSelected(equals);
            }
        }
        controller.setResource(result);
    }

    @Override
    public void onFolderEntered(CCFolder folder) {
        // The state is notified with two nulls, then the layout is ensured to exist before
        // loading, because loadThumbnails needs the grid.
        controller.notifyFolderUpdated(null, null);
        getContentPane();
        loadThumbnails(folder);
    }

    @Override
    public String toString() {
        // The view's text form is its localized label rather than object identity.
        return messages.getMsg("gui.label.previewview");
    }

    /**
     * Button holding one resource, whose icon is rendered once at construction from the resource's
     * thumbnail or a placeholder.
     */
    private static class ThumbnailButton extends DoubleClickButton {
        private final CCResource resource;

        private static Image noReportImage = null;
        private static Image noThumbnailImage = null;
        private Font font = new Font("sans", Font.PLAIN, 11);
        private static ImageReflection reflection = null;
        static {
            reflection = new ImageReflection();
            reflection.setReflectionBGColor(new Color(XmlStyleSheet.BACKGROUND_COLOR.getRed(), XmlStyleSheet.BACKGROUND_COLOR.getGreen(), XmlStyleSheet.BACKGROUND_COLOR.getBlue()));
            reflection.setTargetSize(96, 96, false);
            reflection.setReflectionSize(25, false);
            reflection.setBorder(1, Color.GRAY);
            reflection.setCenterMode(ImageReflection.CENTER_MODE.baseline);
            reflection.setMargin(new Insets(4, 8, 4, 8));
            reflection.setReflectBorder(false);

        }

        public ThumbnailButton(CCResource resource) {

            // Placeholder images are loaded on first use and cached statically; the tracker waits
            // up to 2000 ms so the image is ready before it is drawn, and an interruption is only
            // printed.
            if(noThumbnailImage==null) {
                noThumbnailImage = Toolkit.getDefaultToolkit().getImage(ResourceListView.class.getResource("/com/inet/remote/gui/template/images/no_thumbnail.png"));
                MediaTracker tracker = new MediaTracker(new JLabel());
                tracker.addImage(noThumbnailImage, 1); 
                try {
                    tracker.waitForAll(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if(noReportImage==null) {
                noReportImage = Toolkit.getDefaultToolkit().getImage(ResourceListView.class.getResource("/com/inet/remote/gui/template/images/no_report.png"));
                MediaTracker tracker = new MediaTracker(new JLabel());
                tracker.addImage(noReportImage, 1); 
                try {
                    tracker.waitForAll(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            this.resource = resource;
            setStyleName("repositorybrowser.previewView");
            // The resource must not be null, since its name is read here and again below.
            setToolTipText(resource.getName());
            Image icon = null;
            try {
                // A failed thumbnail load is printed and leaves icon null, so a placeholder is
                // used instead.
                icon = resource.getThumbnail();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The reflection object is static, so its alpha must be set on every construction;
            // otherwise the value from the previous button would carry over. Real thumbnails use
            // 190, placeholders 255.
            reflection.setStartAlpha(190);

            if (icon == null) {
                // Names accepted by the extended resource filter get the no-thumbnail image; all
                // others get the no-report image.
                if(AbstractResource.EXTENDED_RESOURCE_FILE_FILTER.accept(new File(resource.getName()))) {
                    icon = noThumbnailImage;
                }
                else {
                    icon = noReportImage;
                }
                reflection.setStartAlpha(255);
            } 

            
            // The resource name is drawn as a black caption in the 11-point font alongside the
            // reflected image.
            Image newIcon = reflection.createReflection( icon,resource.getName(),Color.BLACK,font);

            setIcon(new AwtImageReference(newIcon));

        }

        public CCResource getResource() {
            return this.resource;
        }

        public void setSelected(boolean value) {
            // Selection is shown only through the style name, switching between the base name and
            // the same name with "Selected" appended.
            setStyleName("repositorybrowser.previewView" + (value ? "Selected": ""));
        }
    }

}
