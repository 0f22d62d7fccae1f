/*
 * Lays out one application page in Echo2 components, either as a bare content pane or, when
 * expanded, as a header (icon, description text, home/help/logout buttons and the logged-in user)
 * above a split area holding a collapsible description pane and the content pane.
 * setHeaderExpanded builds the whole component tree and stores the panes and labels in fields.
 * setContent, setDescription and setHeader then fill those fields, and each of them builds the
 * expanded layout first if no layout exists yet. Switching layouts discards the previous tree, so
 * content must be set again afterwards.
 */
package com.inet.remote.gui.template;

import com.inet.remote.gui.Module;
import com.inet.remote.gui.ModuleHost;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.permissions.RemoteWebUserInfo;
import com.inet.report.permissions.WebUserInfo;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.layout.RowLayoutData;

public class TemplatePane extends ContentPane {

    /**
     * Header labels; they are assigned only when the expanded layout is built and stay null if
     * only the collapsed layout was ever built.
     */
    private Label descriptionLabel;
    private Label iconLabel;

    /**
     * Holder for the page content. It is null until the first layout is built, which is how the
     * setters detect that no layout exists yet.
     */
    private Component contentPane;
    private Component descriptionPane;
    private boolean headerExpanded = false;
    private ModuleHost host;
    /**
     * Last open width of the description split, kept between help-button clicks; null until the
     * pane is first opened or closed.
     */
    private Extent savedSeparator;
    private MessageBundle messages;
    
    /**
     * Constructs the template pane.
     */
    public TemplatePane(ModuleHost host) {
        // The instance must be created while an Echo2 application instance is active, because the
        // message bundle takes its locale from it.
        this.host = host;
        messages = new MessageBundle(ApplicationInstance.getActive().getLocale(), "com.inet.remote.gui.i18n.LanguageResources");
    }

    /**
     * Displays the template with or without an expanded header pane.
     * 
     * @param expanded expanded header
     */
    public void setHeaderExpanded(boolean expanded) {
        // The null check forces the first call to build a layout even if the requested state
        // equals the default false; later calls with an unchanged state keep the existing tree and
        // its content.
        if(headerExpanded == expanded && contentPane != null) {
            return;
        }
        headerExpanded = expanded;
        // Drops the old layout, so components set earlier through setContent or setDescription are
        // no longer shown.
        removeAll();
        if(headerExpanded) {

            // The outer split separates the header from the description/content area below it.
            SplitPane splitPane0 = new SplitPane();
            splitPane0.setOrientation(5);
            splitPane0.setStyleName("template.header");
            add(splitPane0);
            
            ContentPane headerPane = new ContentPane();
            headerPane.setStyleName("template.header");
            splitPane0.add(headerPane);

            // Holds the description and content panes; its separator starts at 0, which the help
            // button treats as closed.
            final SplitPane splitPane1 = new SplitPane();
            splitPane1.setStyleName("template.description");
            splitPane1.setOrientation(4);
            splitPane1.setSeparatorPosition(new Extent(0));
            splitPane0.add(splitPane1);
            
            // Nested splits only carry the right, centre and left highlight styles; the header
            // grid ends up in contentPane3 and the navigation in contentPane1.
            SplitPane splitPane2 = new SplitPane();
            splitPane2.setOrientation(4);
            splitPane2.setStyleName("template.headerHighlightRight");
            headerPane.add(splitPane2);
            
            ContentPane contentPane1 = new ContentPane();
            contentPane1.setStyleName("template.headerHighlightRight");
            splitPane2.add(contentPane1);
            
            SplitPane splitPane3 = new SplitPane();
            splitPane3.setOrientation(4);
            splitPane3.setStyleName("template.headerHighlightCenter");
            splitPane2.add(splitPane3);
            
            ContentPane contentPane0 = new ContentPane();
            contentPane0.setStyleName("template.headerHighlightLeft");
            splitPane3.add(contentPane0);
            
            ContentPane contentPane3 = new ContentPane();
            splitPane3.add(contentPane3);
            
            // Two columns: the icon spans both rows of column 0, and the description text takes
            // row 0 of column 1.
            Grid gridBaseHeader = new Grid(2);
            gridBaseHeader.setInsets(new Insets(0));
            gridBaseHeader.setRowHeight(0, new Extent(60));
            gridBaseHeader.setRowHeight(1, new Extent(50));
            contentPane3.add(gridBaseHeader);

            iconLabel = new Label();
            GridLayoutData gridBaseLayout = new GridLayoutData();
            gridBaseLayout.setRowSpan(2);
            gridBaseLayout.setInsets(new Insets(25, 25, 10, 15));
            iconLabel.setLayoutData(gridBaseLayout);
            gridBaseHeader.add(iconLabel);

            descriptionLabel = new Label();
            descriptionLabel.setLineWrap(true);
            descriptionLabel.setStyleName("template.header");
            gridBaseHeader.add(descriptionLabel);
            
            Row row0 = new Row();
            row0.setAlignment(Alignment.ALIGN_RIGHT);
            row0.setInsets(new Insets(5, 0));
            contentPane1.add(row0);
            
            // Four columns per row. Row 0 gets a 50% filler label plus three 30-wide button cells,
            // and rows 1 and 2 each hold one label spanning all four columns.
            Grid gridBaseNavigation = new Grid(4);
            gridBaseNavigation.setLayoutData(new RowLayoutData());
            gridBaseNavigation.setRowHeight(0, new Extent(60));
            gridBaseNavigation.setRowHeight(1, new Extent(25));
            gridBaseNavigation.setColumnWidth(0, new Extent(50, Extent.PERCENT));
            gridBaseNavigation.setColumnWidth(1, new Extent(30));
            gridBaseNavigation.setColumnWidth(2, new Extent(30));
            gridBaseNavigation.setColumnWidth(3, new Extent(30));
            row0.add(gridBaseNavigation);

            // One layout-data object is shared by all three buttons, so changing it affects every
            // button cell.
            GridLayoutData gridLayoutData = new GridLayoutData();
            gridLayoutData.setAlignment(Alignment.ALIGN_RIGHT);
            gridLayoutData.setInsets(new Insets(5, 0));
            
            Button imageButton0 = new Button();
            imageButton0.setLayoutData(gridLayoutData);
            imageButton0.setStyleName("template.button.home");
            imageButton0.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    host.navigate("/start");
                }
            });
            Component c = new Label();
            gridBaseNavigation.add(c);
            // With exactly one module there is nowhere to go home to, so an empty label takes the
            // home button's cell and keeps help and logout in their columns.
            if(host.getModuleIds(true).size() != 1) {
                gridBaseNavigation.add(imageButton0);
            } else {
                Component c1 = new Label();
                gridBaseNavigation.add(c1);
            }

            Button imageButton1 = new Button();
            imageButton1.setLayoutData(gridLayoutData);
            imageButton1.setStyleName("template.button.help");
            imageButton1.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // toggle the description pane, restoring its last open size
                    if(splitPane1.getSeparatorPosition().getValue()<10) {
                        if(savedSeparator==null) {
                            savedSeparator = new Extent(400);
                        }
                        splitPane1.setSeparatorPosition(savedSeparator);
                    } else {
                        savedSeparator = splitPane1.getSeparatorPosition();
                        splitPane1.setSeparatorPosition(new Extent(0));
                    }
                }
            });
            gridBaseNavigation.add(imageButton1);

            Button imageButton2 = new Button();
            imageButton2.setLayoutData(gridLayoutData);
            imageButton2.setStyleName("template.button.logout");
            imageButton2.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    host.navigate("/logout");
                }
            });
            gridBaseNavigation.add(imageButton2);

            // Falls back to the localized anonymous text when the session has no web user info.
            String userName = messages.getText("gui.label.anonymous");
            WebUserInfo webUserInfo = RemoteWebUserInfo.getSessionWebUserInfo();
            if (webUserInfo != null) {
                userName = webUserInfo.getWebUserName();
            }
            Label label1 = new Label(messages.getText("gui.label.loggedInAs"));
            label1.setStyleName("light.small");
            label1.setLineWrap(false);
            // Shared by both user labels; the four-column span puts each label on its own row
            // below the buttons.
            GridLayoutData gridLayoutData1 = new GridLayoutData();
            gridLayoutData1.setColumnSpan(4);
            gridLayoutData1.setAlignment(new Alignment(Alignment.RIGHT, Alignment.BOTTOM));
            label1.setLayoutData(gridLayoutData1);
            gridBaseNavigation.add(label1);
            Label label2 = new Label(userName);
            label2.setStyleName("light.small.bold");
            label2.setLineWrap(false);
            label2.setLayoutData(gridLayoutData1);
            gridBaseNavigation.add(label2);
            
            descriptionPane = new ContentPane();
            descriptionPane.setStyleName("template.description");
            // Added to splitPane1 before the content pane, so the two panes keep this order inside
            // the split.
            splitPane1.add(descriptionPane);

            contentPane = new ContentPane();
            contentPane.setStyleName("template.content");
            splitPane1.add(contentPane);
        } else {
            // In the collapsed layout only the content pane exists; no header labels or
            // description pane are created.
            contentPane = new ContentPane();
            contentPane.setStyleName("template.content");
            add(contentPane);
        }
    }

    /**
     * Sets the Component for the main content pane. The 'setHeaderExpanded' is only called once (the first time), after
     * header expanded is already set to 'true' or 'false'
     * 
     * @param content - new Component for the content
     */
    public void setContent(final Component content) {
        // Builds the expanded layout only on first use; a layout chosen earlier through
        // setHeaderExpanded is kept.
        if(contentPane == null) {
            setHeaderExpanded(true);
        }
        if(contentPane == null) {
            return;
        }
        // Replaces any previous content, so the pane always holds a single child.
        contentPane.removeAll();
        contentPane.add(content);
    }
    
    /**
     * Sets the Component for the description pane. The 'setHeaderExpanded' is only called once (the first
     * time), after header expanded is already set to 'true' or 'false'
     * 
     * @param content - new Component for the description
     */
    public void setDescription(final Component content) {
        if(contentPane == null) {
            setHeaderExpanded(true);
        }
        // Null when only the collapsed layout has been built; the description is then ignored.
        if(descriptionPane == null) {
            return;
        }
        descriptionPane.removeAll();
        descriptionPane.add(content);
    }

    /**
     * Sets the new Header text and title
     *
     * @param description header description
     * @param title header title
     * @param module instance of {@link Module} for getting the icon path
     */
    public void setHeader(String description, String title, Module module) {
        if(contentPane == null) {
            setHeaderExpanded(true);
        }
        
        // The null checks skip text and icon silently when the collapsed layout is active.
        if (descriptionLabel != null) {
            descriptionLabel.setText(description);
        }
        if (iconLabel != null) {
            // A module without an icon path leaves the previously shown icon in place.
            if (module.getIconPath() != null) {
                iconLabel.setIcon(new ResourceImageReference(module.getIconPath()));
            }
        }
        // The window title is the fixed prefix, plus " - " and the title when one is given; for
        // example a title of "Reports" gives "Remote Interface - Reports".
        StringBuilder titleBuilder = new StringBuilder();
        titleBuilder.append("Remote Interface");
        if (title != null) {
            titleBuilder.append(" - ").append(title);
        }
        ApplicationInstance.getActive().getDefaultWindow().setTitle(titleBuilder.toString());
    }
    
}
