/*
 * Builds the second chooser tool bar: two toggles that switch the ResourceView between its first
 * and second view, refresh and search buttons, a tag button, and at the right end a toggle that
 * shows or hides the details. Switching views sets the current view and passes the chooser's
 * current folder to it, so the new view loads that folder. The tag button's state comes from
 * resourcesChanged, which combines the permissions of the selected resources. initViewMode labels
 * the two view buttons from the views and selects the first one.
 */
package com.inet.report.repository.filechooser.toolbar;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.ChooserState;
import com.inet.report.repository.filechooser.actions.RefreshAction2;
import com.inet.report.repository.filechooser.actions.SearchAction;
import com.inet.report.repository.filechooser.actions.TagAction;
import com.inet.report.repository.filechooser.i18n.Messages;
import com.inet.report.repository.filechooser.view.ResourceView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;

/**
 * Tool bar with the view mode buttons, the resource actions and the details toggle.
 */
public class ViewToolBar extends ToolBarBase {

    /**
     * Assigned only after super returns, while buildToolBar runs inside super; the listeners built
     * there read it at click time, after it has been set.
     */
    private final ResourceView viewModes;
    /**
     * These fields are set in buildToolBar during the superclass constructor; they must stay
     * without initializers, because an initializer runs after super returns and would overwrite
     * them.
     */
    private JToggleButton detailsButton;
    private JToggleButton previewButton;
    private JToggleButton toggleDetailsButton;
    private JButton uploadButton;

    /**
     *
     * @param chooser the corresponding chooser state
     * @param viewModes the views that can be switched
     */
    public ViewToolBar(ChooserState chooser, ResourceView viewModes) {
        super(chooser);
        this.viewModes = viewModes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildToolBar(){

        // Details...
        this.detailsButton = new JToggleButton(
                new ImageIcon(this.getClass().getResource(
                        "/com/inet/report/repository/filechooser/images/view_details_16.gif")));
        this.detailsButton.addActionListener(new AbstractAction(){

            /**
             * {@inheritDoc}
             */
            public void actionPerformed(ActionEvent e) {
                // The two view toggles are kept mutually exclusive by hand; they share no button
                // group.
                detailsButton.setSelected(true);
                previewButton.setSelected(false);
                // Only an actual switch changes the view, and passing getCurrentFolder to
                // folderChanged makes the newly current view show the same folder.
                if(!ViewToolBar.this.viewModes.getView(0).equals(ViewToolBar.this.viewModes.getCurrentView())){
                    ViewToolBar.this.viewModes.setCurrentView(ViewToolBar.this.viewModes.getView(0));
                    ViewToolBar.this.viewModes.folderChanged(ViewToolBar.this.getChooser().getCurrentFolder());
                }
            }
        });
        this.addButton(this.detailsButton);

        // Preview...
        this.previewButton = new JToggleButton(
                new ImageIcon(this.getClass().getResource(
                        "/com/inet/report/repository/filechooser/images/view_preview_16.gif")));
        this.previewButton.addActionListener(new AbstractAction(){

            /**
             * {@inheritDoc}
             */
            public void actionPerformed(ActionEvent e) {
                previewButton.setSelected(true);
                detailsButton.setSelected(false);
                if(!ViewToolBar.this.viewModes.getView(1).equals(ViewToolBar.this.viewModes.getCurrentView())){
                    ViewToolBar.this.viewModes.setCurrentView(ViewToolBar.this.viewModes.getView(1));
                    ViewToolBar.this.viewModes.folderChanged(ViewToolBar.this.getChooser().getCurrentFolder());
                }
            }
        });
        this.addButton(this.previewButton);

        this.addComponent(Box.createHorizontalStrut(20));

        // Refresh
        this.addButton(new JButton(new RefreshAction2(this.getChooser())));

        // Search...
        this.addButton(new JButton(new SearchAction(this.getChooser())));

        // Tags...
        this.addComponent(Box.createHorizontalStrut(20));

        // The field is named uploadButton but holds the TagAction button; resourcesChanged enables
        // or disables it.
        this.uploadButton = new JButton(new TagAction(this.getChooser()));
        this.addButton(this.uploadButton);

        // The glue pushes the details toggle to the right end of the bar.
        this.addComponent(Box.createHorizontalGlue());

        // Details button...
        this.toggleDetailsButton = new JToggleButton(Messages.getText("gui.label.report.hidedetails"),
                new ImageIcon(this.getClass().getResource(
                "/com/inet/report/repository/filechooser/images/details_open_16.gif"))){

            /**
             * {@inheritDoc}
             */
            @Override
            public void setSelected(boolean b) {
                // Label and rollover icon follow the state: selected means details shown, labelled
                // with the hide text and using the selected icon on rollover; unselected shows the
                // other text and the plain icon.
                super.setSelected(b);

                ViewToolBar.this.toggleDetailsButton.setText(
                        ViewToolBar.this.toggleDetailsButton.isSelected() ?
                            Messages.getText("gui.label.report.hidedetails") :
                            Messages.getText("gui.label.report.showdetails"));

                if(b){
                    ViewToolBar.this.toggleDetailsButton.setRolloverIcon(
                            ViewToolBar.this.toggleDetailsButton.getSelectedIcon());
                }else{
                    ViewToolBar.this.toggleDetailsButton.setRolloverIcon(
                            ViewToolBar.this.toggleDetailsButton.getIcon());
                }
            }
        };

        // Details start shown; the rollover icon this call sets is replaced two statements later.
        this.toggleDetailsButton.setSelected(true);
        this.toggleDetailsButton.setToolTipText(Messages.getText("gui.label.report.details"));
        this.toggleDetailsButton.setRolloverIcon(
                new ImageIcon(this.getClass().getResource(
                        "/com/inet/report/repository/filechooser/images/details_open_16.gif")));
        this.toggleDetailsButton.setSelectedIcon(
                new ImageIcon(this.getClass().getResource(
                        "/com/inet/report/repository/filechooser/images/details_close_16.gif")));
        this.toggleDetailsButton.addActionListener(new AbstractAction(){

            /**
             * {@inheritDoc}
             */
            public void actionPerformed(ActionEvent e) {
                // A click toggles the button model directly, bypassing the overridden setSelected,
                // so calling it with the new state refreshes label and rollover icon before the
                // view is told.
                toggleDetailsButton.setSelected(toggleDetailsButton.isSelected());
                viewModes.setDetailsVisible(toggleDetailsButton.isSelected());
            }
        });
        this.addButton(this.toggleDetailsButton);
    }

    /**
     * {@inheritDoc}
     */
    public void folderChanged(DavFolder newfolder) {
        // Folder changes do not affect these buttons.
        return;
    }

    /**
     * {@inheritDoc}
     */
    public void resourcesChanged(DavResource... list) {
        // No selection, an empty array or a null first entry disables the tag button.
        if (list == null || list.length <= 0 || list[0] == null) {
            this.uploadButton.setEnabled(false);
        } else {
            // The list is non-empty here, so the mask starts at 7 and each AND keeps only the bits
            // every resource has. Example: permissions 7, 6 and 3 give 2, so the bit with value 2
            // is set and the button is enabled if the tool bar is.
            int permissions = list.length == 0 ? 0 : 7;
            for (DavResource res : list) {
                permissions &= res.getPermission();
            }
            this.uploadButton.setEnabled(isEnabled() && (permissions & 2) > 0);
        }
    }

    /**
     * Sets the tool tips of the view buttons and selects the first view.
     */
    public void initViewMode(){
        // Tool tips are taken from each view's toString.
        this.detailsButton.setToolTipText(this.viewModes.getView(0).toString());
        this.previewButton.setToolTipText(this.viewModes.getView(1).toString());

        // Only the details toggle is selected and view 0 made current; no folder is passed on to
        // the view here.
        this.detailsButton.setSelected(true);
        this.viewModes.setCurrentView(this.viewModes.getView(0));
    }

    /**
     * @return the toggleDetailsButton
     */
    public JToggleButton getToggleDetailsButton() {
        return this.toggleDetailsButton;
    }
}
