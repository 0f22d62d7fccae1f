/*
 * Root pane that builds the page chrome around a module's content area. setHeaderEnabled rebuilds
 * the component tree. Without a header it is just a content pane. With a header it is nested split
 * panes holding the version, icon, title, home/help/logout buttons, the logged-in user, a
 * collapsible description strip and a help area that shares a split with the content. setContent,
 * setHelpContent and setModuleInfo build the header layout on first use if nothing exists yet.
 * Help visibility is read from the help split's separator position, and the last open position is
 * remembered between close and reopen.
 */
package com.inet.remote.gui.template;

import com.inet.remote.gui.IModule;
import com.inet.remote.gui.ModuleManager;
import com.inet.remote.gui.StaticImageReference;
import com.inet.remote.gui.echo2.PreventSelectionSplitPane;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.ColumnLayoutData;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.layout.RowLayoutData;
import nextapp.echo2.app.layout.SplitPaneLayoutData;
import nextapp.echo2.webcontainer.command.BrowserRedirectCommand;
import nextapp.echo2.webrender.WebRenderServlet;

/**
 * ContentTemplate is the pane of which all other panes are children.
 * The template sets up the header and the main content area.
 */
public class ContentTemplate extends ContentPane  {
    
    private Label titleLabel;
    private Label iconLabel;
    /**
     * Stays null until setHeaderEnabled has run. The public setters use that null as the sign that
     * no layout has been built yet.
     */
    private Component contentPane;
    /**
     * Only created in header mode, so it stays null when the header is off.
     */
    private Component helpPane;
    private boolean headerEnabled = false;
    private ModuleManager moduleManager;
    /**
     * Separator position the help split had when it was last closed. It is null until the first
     * close, and the first open then uses 400.
     */
    private Extent savedSeparatorPosition;
    private MessageBundle resources;
    private Label descriptionHeading;
    private Label descriptionText;
    private SplitPane descriptionSplit;
    private PreventSelectionSplitPane helpSplit;
    /**
     * Read only while the header is built, so it must be set before setHeaderEnabled(true) to take
     * effect.
     */
    private boolean embedded = false;
    private Label loggedInUserLabel;
    private boolean descriptionEnabled  = true;
    private boolean showHelpByDefault  = true;
    
    public ContentTemplate(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
        // Only loads the message bundle for the manager's locale. No components are created until
        // setHeaderEnabled or one of the content setters runs.
        this.resources = new MessageBundle(moduleManager.getLocale(),"com.inet.remote.gui.i18n.LanguageResources");
        
    }
    
    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }
    
    public boolean isEmbedded() {
        return embedded;
    }
    
    public void setHeaderEnabled(boolean headerEnabled) {
        // Skips the rebuild only when the mode is unchanged and a layout already exists. The very
        // first call therefore always builds, even with false. Any rebuild discards the current
        // children, including content that was set earlier.
        if (this.headerEnabled==headerEnabled&&contentPane!=null) return;
        this.headerEnabled = headerEnabled;
        this.removeAll();
        
        if (headerEnabled)
        {
            //setup the header
            SplitPane main = new SplitPane();
            main.setOrientation(5);
            main.setStyleName("template.header");
            this.add(main);
            if (embedded) {
                // In embedded mode the outer split separator sits at 0, giving the header pane no
                // space.
                main.setSeparatorPosition(new Extent(0));
            }
            
            ContentPane headerMain = new ContentPane();
            headerMain.setStyleName("template.header");
            main.add(headerMain);
            
            //setup description area
            descriptionSplit = new SplitPane();
            descriptionSplit.setOrientation(5);
            // The description strip starts collapsed at 0 and is opened to 50 only by
            // setDescription with a non-null heading.
            descriptionSplit.setSeparatorPosition(new Extent(0));
            descriptionSplit.setStyleName("template.descriptionHeading");
            main.add(descriptionSplit);
            ContentPane descriptionPane = new ContentPane();
            descriptionPane.setStyleName("template.descriptionHeading");
            Column column = new Column();
            column.setStyleName("template.descriptionHeading");
            descriptionHeading = new Label();
            descriptionHeading.setStyleName("heading2");
            descriptionText = new Label();
            column.add(descriptionHeading);
            column.add(descriptionText);
            descriptionPane.add(column);
            descriptionSplit.add(descriptionPane);
            
            helpSplit = new PreventSelectionSplitPane();
            helpSplit.setStyleName("template.description");
            helpSplit.setOrientation(4);
            // Starting at 10 counts as closed for isHelpVisible, because that method treats
            // anything below 50 as hidden.
            helpSplit.setSeparatorPosition(new Extent(10));
            descriptionSplit.add(helpSplit);
            
            
            //setup header highlight area
            SplitPane condensQuery = new SplitPane();
            condensQuery.setOrientation(4);
            condensQuery.setStyleName("template.headerHighlightRight");
            headerMain.add(condensQuery);
            ContentPane contentLeft = new ContentPane();
            contentLeft.setStyleName("template.headerHighlightRight");
            condensQuery.add(contentLeft);
            
            SplitPane splitTop = new SplitPane();
            splitTop.setOrientation(4);
            splitTop.setStyleName("template.headerHighlightCenter");
            condensQuery.add(splitTop);
    
            ContentPane contentCenterLeft = new ContentPane();           
            contentCenterLeft.setStyleName("template.headerHighlightLeft");
            splitTop.add(contentCenterLeft);
            ColumnLayoutData columnLayoutData = new ColumnLayoutData();
            columnLayoutData.setAlignment(Alignment.ALIGN_RIGHT);
            Column column3 = new Column();
            Label version = new Label(getVersion());
            version.setStyleName("highlight.verysmall");
            version.setLayoutData(columnLayoutData);
            column3.add(version);
            contentCenterLeft.setInsets(new Insets(0,45,18,0));
            contentCenterLeft.add(column3);
            
            ContentPane contentCenterCenter = new ContentPane();
            splitTop.add(contentCenterCenter);
            Grid mainGrid = new Grid(2);
            mainGrid.setInsets(new Insets(0));
            // The icon label spans both rows, 60 and 50 high, in the first column, and the title
            // sits in the second column of the first row.
            mainGrid.setRowHeight(0, new Extent(60));
            mainGrid.setRowHeight(1, new Extent(50));
            contentCenterCenter.add(mainGrid);
            
            //icon
            iconLabel = new Label();
            GridLayoutData gridLayoutData = new GridLayoutData();
            gridLayoutData.setRowSpan(2);
            gridLayoutData.setInsets(new Insets(25, 25, 10 , 15 ));
            iconLabel.setLayoutData(gridLayoutData);
            mainGrid.add(iconLabel);            
            
            //module name
            titleLabel = new Label();
            titleLabel.setLineWrap(true);
            titleLabel.setStyleName("template.header"); 
            mainGrid.add(titleLabel);
    
            //setup buttons
            Row row2 = new Row();
            row2.setAlignment(Alignment.ALIGN_RIGHT);
            row2.setInsets(new Insets(5, 0));
            contentLeft.add(row2);
            // Cells fill in order: an empty spacer label, the home slot, help and logout form the
            // first row. Then the two user labels, each spanning all four columns, take one row
            // each.
            Grid grid = new Grid(4);
            grid.setLayoutData(new RowLayoutData());
            grid.setRowHeight(0, new Extent(60));
            grid.setRowHeight(1, new Extent(25));
            grid.setColumnWidth(0, new Extent(50,Extent.PERCENT));
            grid.setColumnWidth(1, new Extent(30));
            grid.setColumnWidth(2, new Extent(30));
            grid.setColumnWidth(3, new Extent(30));
            row2.add(grid);
            GridLayoutData gridLayout = new GridLayoutData();
            gridLayout.setAlignment(Alignment.ALIGN_RIGHT);
            gridLayout.setInsets(new Insets(5, 0));
            
            Button homeButton = new Button();
            homeButton.setLayoutData(gridLayout);
            homeButton.setStyleName("template.button.home");
            homeButton.setRenderId("btnHome");
            // The redirect target is the context path without a trailing slash plus "/remote". For
            // example, "/app/" becomes "/app/remote".
            homeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    HttpServletRequest r = WebRenderServlet.getActiveConnection().getRequest();
                    String contextPath = r.getContextPath();
                    if (contextPath.endsWith("/")) {
                        contextPath = contextPath.substring(0,contextPath.length()-1);
                    }
                    ApplicationInstance.getActive().enqueueCommand(new BrowserRedirectCommand(contextPath+"/remote"));
                }
            });

            
            Label label3 = new Label();
            grid.add(label3);
            
            // The home button appears whenever the module count is not exactly one, including
            // zero. With one module it is replaced by an empty label, which keeps the four-column
            // cell order, if the request is already inside that module or at the remote root. For
            // example, with context "/app", module path "/reports" and URI
            // "/app/remote/reports/x", the label is used.
            ArrayList<IModule> modules = moduleManager.getModules(true);
            if (modules.size()!=1) {
                grid.add(homeButton);
            } else {                
                String moduleContext = modules.get(0).getPath();
                // This branch reads the current HTTP request, so building the header with a single
                // module needs an active Echo2 connection.
                HttpServletRequest r = WebRenderServlet.getActiveConnection().getRequest();
                String contextPath = r.getContextPath();
                if (contextPath.endsWith("/")) {
                    contextPath = contextPath.substring(0,contextPath.length()-1);
                }
                String requestURI = r.getRequestURI();
                if (requestURI.startsWith(contextPath+"/remote"+moduleContext) || requestURI.equals(contextPath+"/remote") || requestURI.equals(contextPath+"/remote/")) {
                    grid.add(new Label());
                } else {
                    grid.add(homeButton);
                }
            }
            
            
            Button helpButton = new Button();
            helpButton.setLayoutData(gridLayout);
            helpButton.setStyleName("template.button.help");
            helpButton.setRenderId("btnHelp");
            helpButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setHelpVisible(!isHelpVisible());
                }
            });
            
            grid.add(helpButton);
            
            Button logoutButton = new Button();
            logoutButton.setLayoutData(gridLayout);
            logoutButton.setStyleName("template.button.logout");
            logoutButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Clearing "redirectPath" happens before the redirect. The servlet URI loses
                    // its trailing slash and then its last segment, so "/app/remote/gui/" becomes
                    // "/app/remote/gui", then "/app/remote", and finally redirects to
                    // "/app/remote/logout". A URI without any slash just gets "/logout" appended.
                    ApplicationInstance active = ApplicationInstance.getActive();
                    active.setContextProperty("redirectPath", null);
                    String servletUri = WebRenderServlet.getActiveConnection().getUserInstance().getServletUri();
                    if (servletUri.endsWith("/")) {
                        servletUri = servletUri.substring(0,servletUri.length()-1);
                    }
                    int pos = servletUri.lastIndexOf("/");
                    if (pos!=-1) {
                        servletUri = servletUri.substring(0,pos);
                    }
                    active.enqueueCommand(new BrowserRedirectCommand(servletUri+"/logout"));
                }
            });
            
            grid.add(logoutButton);
            
            Label loggedInAs = new Label(resources.getMsg("gui.label.loggedInAs"));
            loggedInAs.setStyleName("light.small");
            loggedInAs.setLineWrap(false);
            // One layout instance serves both user labels. The four-column span puts each of them
            // on its own full row, aligned right and bottom.
            GridLayoutData gridLayout2 = new GridLayoutData();
            gridLayout2.setColumnSpan(4);
            gridLayout2.setAlignment(new Alignment(Alignment.RIGHT, Alignment.BOTTOM));
            loggedInAs.setLayoutData(gridLayout2);
            grid.add(loggedInAs);
            
            loggedInUserLabel = new Label();
            loggedInUserLabel.setStyleName("light.small.bold");
            loggedInUserLabel.setLineWrap(false);
            loggedInUserLabel.setLayoutData(gridLayout2);
            grid.add(loggedInUserLabel);
            // Called here because the label only now exists. Before this point updateUserLabel
            // returns without doing anything.
            updateUserLabel();
            
            helpPane = new ContentPane();
            helpPane.setStyleName("template.description");
            SplitPaneLayoutData spLayoutData = new SplitPaneLayoutData();
            // The minimum size of 10 matches the closed separator position used by
            // setHelpVisible(false).
            spLayoutData.setMinimumSize(new Extent(10));
            helpPane.setLayoutData(spLayoutData);
            
            
            // The wrapper reserves 30 for the close-help row and gives the rest to helpPane. The
            // whole wrapper becomes the first child of helpSplit.
            SplitPane virtualWrapper = new SplitPane(6, new Extent(30));
            SplitPaneLayoutData splitPaneLayoutData = new SplitPaneLayoutData();
            splitPaneLayoutData.setOverflow(1);
            virtualWrapper.setLayoutData(splitPaneLayoutData);
            
            
            ContentPane cp = new ContentPane();
            cp.setStyleName("template.closeHelp.outer");
            
            ContentPane cp2 = new ContentPane();
            cp2.setStyleName("template.closeHelp.inner");
            
            Row row = new Row();
            row.setInsets(new Insets(10,5));
            row.setAlignment(Alignment.ALIGN_RIGHT);
            RowLayoutData rowLayoutData = new RowLayoutData();
            rowLayoutData.setAlignment(Alignment.ALIGN_RIGHT);
            Button closehelp = new Button(resources.getMsg("gui.label.closehelp"));
            closehelp.setLineWrap(false);
            closehelp.setLayoutData(rowLayoutData);
            closehelp.setStyleName("template.closeHelp");
            closehelp.addActionListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    setHelpVisible(false);
                }
            });
            
            row.add(closehelp);
            
            cp2.add(row);
            cp.add(cp2);            
            virtualWrapper.add(cp);
            virtualWrapper.add(helpPane);
            helpSplit.add(virtualWrapper);
            
            
            // As the second child of helpSplit, the content shares that split with the help
            // wrapper. Moving the separator therefore trades space between help and content.
            contentPane = new ContentPane();
            contentPane.setStyleName("template.content");
            helpSplit.add(contentPane);
        }
        else
        {
            contentPane = new ContentPane();
            contentPane.setStyleName("template.content");
            this.add(contentPane);
        }
        // Runs after every rebuild, so help reopens at its saved or default position whenever the
        // header is rebuilt with showHelpByDefault set.
        if (showHelpByDefault && headerEnabled) {
            setHelpVisible(true);
        }
    }
    
    @Override
    public void processInput(String inputName, Object inputValue) {
        // The refresh input goes only to the first child of the content pane, which is the single
        // component set by setContent. Every other input name takes the default handling.
        if ("module_refresh_requested".equals(inputName)) {
            if (contentPane.getComponentCount()>0) {
                contentPane.getComponent(0).processInput(inputName, inputValue);
            }
        } else {
            super.processInput(inputName, inputValue);
        }
    }
    
    
    public boolean isHelpVisible() {
        // The separator's numeric value is compared without regard to its unit. The closed value
        // 10 gives false and the default open value 400 gives true.
        return helpSplit.getSeparatorPosition().getValue()>=50;
    }
    
    public void setHelpVisible(boolean open) {
        
        if (open) {
            // On a close, the current position is saved so that the next open restores the size
            // the user left. 400 is used only when nothing has been saved yet.
            if (savedSeparatorPosition==null) {
                savedSeparatorPosition = new Extent(400);
            }
            helpSplit.setSeparatorPosition(savedSeparatorPosition);
        } else {
            savedSeparatorPosition = helpSplit.getSeparatorPosition();
            helpSplit.setSeparatorPosition(new Extent(10));
        }
    }
    
    
    public void setContent(Component c) {
        // If no layout exists yet, this builds the full header layout first. The content pane is
        // then emptied, so it always holds just the newest component.
        if (contentPane==null) this.setHeaderEnabled(true);
        if (contentPane==null) return;
        contentPane.removeAll();
        contentPane.add(c);
    }
    public void setHelpContent(Component c) {
        if (contentPane==null) this.setHeaderEnabled(true);
        // In non-header mode helpPane is null, so help content is silently ignored.
        if (helpPane==null) return;
        helpPane.removeAll();
        helpPane.add(c);
    }
    /**
     * Title and icon are updated only when the header exists. In that case module must be
     * non-null, and a null icon URL leaves the previous icon in place. A page title "Reports"
     * gives the window title "Reports - Remote Interface", and null gives "Remote Interface".
     */
    public void setModuleInfo(String moduleTitle, String l10nPageTitle, IModule module) {
        if (contentPane==null) this.setHeaderEnabled(true);
        if (titleLabel!=null)  {
            titleLabel.setText(moduleTitle);
        }
        if (iconLabel != null) {
            String iconUrl = module.getIconUrl();
            // allow modules without icon
            if (iconUrl != null) {
                iconLabel.setIcon(new StaticImageReference(iconUrl));
            }
        }
        ApplicationInstance.getActive().getDefaultWindow().setTitle((l10nPageTitle!=null?l10nPageTitle + " - ":"")+"Remote Interface");
    }

    public void setDescription(String heading, String text) {
        // A null heading or text is shown as empty text. The strip opens to 50 only for a non-null
        // heading, so text without a heading stays collapsed.
        if (descriptionEnabled && descriptionHeading!=null && descriptionText!=null) {
            descriptionHeading.setText(heading==null?"":heading);
            descriptionText.setText(text==null?"":text);
            descriptionSplit.setSeparatorPosition(new Extent(heading!=null?50:0));
        } else if (descriptionSplit!=null) {
            // When descriptions are disabled, the strip is collapsed to 0 and the labels keep
            // their old text.
            descriptionSplit.setSeparatorPosition(new Extent( descriptionEnabled && heading!=null?50:0));
        }
    }
    
    /**
     * Get the version of the module.
     * @return version
     */
    public static String getVersion() {
        // Concatenates the fixed parts with dots and the empty suffix, giving "13.1.225".
        StringBuffer ret = new StringBuffer();
        int major   = 13;
        int minor   = 1;
        int release = 225;
        String extra = "";
        ret.append(major).append('.').append(minor).append('.').append(release).append(extra);
        return ret.toString();
    }
    
    public void updateUserLabel() {
        // Does nothing until the header has created the label. The anonymous text stays when there
        // is no session user info, when the name is null, or when the user is a system
        // administrator.
        if (loggedInUserLabel == null) return;
        String userName = resources.getMsg("gui.label.anonymous");
        WebUserInfo sessionWebUserInfo = WebUserInfoFactory.getSessionWebUserInfo();
        if (sessionWebUserInfo!=null) {
            if (sessionWebUserInfo.getWebUserName()!=null&&!sessionWebUserInfo.isSystemAdministrator()) {
                userName = sessionWebUserInfo.getWebUserName();
            }
        }
        loggedInUserLabel.setText(userName);
    }


    public void setShowHelpByDefault(boolean autoOpenHelp) {
        // Only affects the next setHeaderEnabled call. It does not open or close help on the
        // current layout.
        showHelpByDefault = autoOpenHelp;
        
    }


    public void setDescriptionEnabled(boolean enableDescription) 
    {
        // Takes effect on the next setDescription call. The strip's current position is left
        // unchanged.
        descriptionEnabled   = enableDescription;
    }

}
