package com.inet.remote.gui.template;

import com.inet.remote.gui.StaticImageReference;
import com.inet.remote.gui.GuiModule;
import com.inet.remote.gui.ModuleAccess;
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
 * This class provides a layout for all pages.
 */
public class TemplateLayout extends ContentPane {

    private static final long serialVersionUID = 1L;

    private Label titleLabel;

    private Label iconLabel;

    private Component contentPane;

    private Component helpPane;

    private boolean headerVisible = false;

    private ModuleAccess remoteContext;

    private Extent savedSeparatorPosition;

    private MessageBundle messages;

    private Label descriptionTitle;

    private Label descriptionText;

    private SplitPane descriptionSplitPane;

    private PreventSelectionSplitPane contentSplitPane;

    // embedded layouts collapse the header
    private boolean embedded = false;

    private Label userLabel;

    private boolean descriptionEnabled = true;

    private boolean autoOpenHelp = true;

    /**
     * @param remoteContext the context of the calling remote module
     */
    public TemplateLayout( ModuleAccess remoteContext )
    {
        this.remoteContext = remoteContext;
        this.messages =
            new MessageBundle( ApplicationInstance.getActive().getLocale(), "com.inet.remote.gui.i18n.LanguageResources" );
    }

    /**
     * An embedded layout collapses the header pane.
     * 
     * @param isEmbedded true, if the layout is embedded
     */
    public void setEmbedded( boolean isEmbedded )
    {
        embedded = isEmbedded;
    }

    /**
     * @return true, if the layout is meant to be embedded into other layouts.
     * @see #setEmbedded(boolean)
     */
    public boolean isEmbedded()
    {
        return embedded;
    }

    /**
     * @param isHeaderVisible
     */
    public void setHeaderVisible( boolean isHeaderVisible )
    {
        // When the layout already matches the requested flag the tree is left as is; a null
        // contentPane means nothing has been built yet, so the first call always builds, even when
        // the flag is unchanged.
        if( headerVisible == isHeaderVisible && contentPane != null ) // null --> this is the first call, really decide
        // which layout to use
            return;
        headerVisible = isHeaderVisible;
        // The whole tree is rebuilt on every switch, so any content or help components added
        // earlier are dropped and have to be set again.
        removeAll();
        if( headerVisible )
        {
            SplitPane outerSplit = new SplitPane();
            outerSplit.setOrientation( 5 );
            outerSplit.setStyleName( "template.header" );
            add( outerSplit );
            // An embedded layout keeps the header in the tree but moves the separator to 0, so the
            // header takes no height.
            if( embedded )
                outerSplit.setSeparatorPosition( new Extent( 0 ) );

            ContentPane header = new ContentPane();
            header.setStyleName( "template.header" );
            outerSplit.add( header );

            // add a split pane for the description
            descriptionSplitPane = new SplitPane();
            descriptionSplitPane.setOrientation( 5 );
            // The description heading starts collapsed; setDescription opens it to 50 only when a
            // title is given.
            descriptionSplitPane.setSeparatorPosition( new Extent( 0 ) );
            descriptionSplitPane.setStyleName( "template.descriptionHeading" );
            outerSplit.add( descriptionSplitPane );

            // create the upper (fixed) description pane
            ContentPane upperSplitPane = new ContentPane();
            upperSplitPane.setStyleName( "template.descriptionHeading" );
            Column upperColumn = new Column();
            upperColumn.setStyleName( "template.descriptionHeading" );
            descriptionTitle = new Label();
            descriptionTitle.setStyleName( "heading2" );
            descriptionText = new Label();
            upperColumn.add( descriptionTitle );
            upperColumn.add( descriptionText );
            upperSplitPane.add( upperColumn );
            descriptionSplitPane.add( upperSplitPane );

            // create the lower help pop up panel
            contentSplitPane = new PreventSelectionSplitPane();
            contentSplitPane.setStyleName( "template.description" );
            contentSplitPane.setOrientation( 4 );
            // A separator position of 10 is the hidden state. isDescriptionVisible treats any
            // value under 50 as closed, so this value and that threshold have to stay on opposite
            // sides of 50.
            contentSplitPane.setSeparatorPosition( new Extent( 10 ) ); // hidden by default
            descriptionSplitPane.add( contentSplitPane );

            SplitPane headerRight = new SplitPane();
            headerRight.setOrientation( 4 );
            headerRight.setStyleName( "template.headerHighlightRight" );
            header.add( headerRight );

            ContentPane headerRightBottom = new ContentPane();
            headerRightBottom.setStyleName( "template.headerHighlightRight" );
            headerRight.add( headerRightBottom );

            SplitPane headerRightTopLeft = new SplitPane();
            headerRightTopLeft.setOrientation( 4 );
            headerRightTopLeft.setStyleName( "template.headerHighlightCenter" );
            headerRight.add( headerRightTopLeft );

            ContentPane headerRightTopLeftLeft = new ContentPane();
            headerRightTopLeftLeft.setStyleName( "template.headerHighlightLeft" );
            headerRightTopLeft.add( headerRightTopLeftLeft );
            ColumnLayoutData versionCld = new ColumnLayoutData();
            versionCld.setAlignment( Alignment.ALIGN_RIGHT );
            Column versionCol = new Column();
            Label version = new Label( getVersion() );
            version.setStyleName( "highlight.verysmall" );
            version.setLayoutData( versionCld );
            versionCol.add( version );
            // The right inset of 45 and bottom inset of 18 place the version text inside the left
            // highlight area.
            headerRightTopLeftLeft.setInsets( new Insets( 0, 45, 18, 0 ) );
            headerRightTopLeftLeft.add( versionCol );

            ContentPane headerRightTopLeftRight = new ContentPane();
            headerRightTopLeft.add( headerRightTopLeftRight );

            // With two columns and a row span of 2 on the icon, the icon fills column 0 of both
            // rows and the title goes to column 0... the title goes into the next free cell beside
            // it.
            Grid upperRight = new Grid( 2 );
            upperRight.setInsets( new Insets( 0 ) );
            upperRight.setRowHeight( 0, new Extent( 60 ) );
            upperRight.setRowHeight( 1, new Extent( 50 ) );
            headerRightTopLeftRight.add( upperRight );

            iconLabel = new Label();
            GridLayoutData iconLd = new GridLayoutData();
            iconLd.setRowSpan( 2 );
            iconLd.setInsets( new Insets( 25, 25, 10, 15 ) );
            iconLabel.setLayoutData( iconLd );
            upperRight.add( iconLabel );

            // titleLabel
            titleLabel = new Label();
            titleLabel.setLineWrap( true );
            titleLabel.setStyleName( "template.header" );
            upperRight.add( titleLabel );

            Row headerDetail = new Row();
            headerDetail.setAlignment( Alignment.ALIGN_RIGHT );
            headerDetail.setInsets( new Insets( 5, 0 ) );
            headerRightBottom.add( headerDetail );

            // There are four columns: a 50% spacer, then home, help and logout at 30 px each. The
            // two labels after them use a column span of 4, so each one fills a whole row by
            // itself.
            Grid buttonGrid = new Grid( 4 );
            RowLayoutData rldOfButtonGrid = new RowLayoutData();
            buttonGrid.setLayoutData( rldOfButtonGrid );
            buttonGrid.setRowHeight( 0, new Extent( 60 ) );
            buttonGrid.setRowHeight( 1, new Extent( 25 ) );
            buttonGrid.setColumnWidth( 0, new Extent( 50, Extent.PERCENT ) );
            buttonGrid.setColumnWidth( 1, new Extent( 30 ) );
            buttonGrid.setColumnWidth( 2, new Extent( 30 ) );
            buttonGrid.setColumnWidth( 3, new Extent( 30 ) );
            headerDetail.add( buttonGrid );

            // Home button
            GridLayoutData buttonDetail = new GridLayoutData();
            buttonDetail.setAlignment( Alignment.ALIGN_RIGHT );
            buttonDetail.setInsets( new Insets( 5, 0 ) );

            final Button homeButton = new Button();
            homeButton.setLayoutData( buttonDetail );
            homeButton.setStyleName( "template.button.home" );
            homeButton.setRenderId( "btnHome" );
            homeButton.addActionListener( new ActionListener() {
                private static final long serialVersionUID = 1L;

                public void actionPerformed( ActionEvent e )
                {
                    // The redirect target is worked out at click time from the current request and
                    // its context path. For example, a context path of "/app/" gives
                    // "/app/remote".
                    HttpServletRequest req = WebRenderServlet.getActiveConnection().getRequest();
                    String appPath = req.getContextPath();
                    // strip a trailing slash from the context path
                    if( appPath.endsWith( "/" ) )
                    {
                        appPath = appPath.substring( 0, appPath.length() - 1 );
                    }
                    BrowserRedirectCommand command = new BrowserRedirectCommand( appPath + "/remote" );

                    ApplicationInstance.getActive().enqueueCommand( command );
                }
            } );

            // This empty label fills the 50% spacer cell, so the buttons line up in columns 1 to
            // 3.
            buttonGrid.add( new Label() );
            // with a single module, hide the home button on that module's own page
            final ArrayList<GuiModule> modules = remoteContext.getModules( true );
            // Every branch adds exactly one cell (either the button or an empty label). If that
            // slot were skipped, help, logout and the user labels would all shift one cell in the
            // grid.
            if( modules.size() != 1 )
            {
                buttonGrid.add( homeButton );
            }
            else
            {
                final String path = modules.get( 0 ).getPath();
                final HttpServletRequest servletRequest = WebRenderServlet.getActiveConnection().getRequest();
                String appPath = servletRequest.getContextPath();
                // strip a trailing slash from the context path
                if( appPath.endsWith( "/" ) )
                {
                    appPath = appPath.substring( 0, appPath.length() - 1 );
                }
                final String requestURI = servletRequest.getRequestURI();
                // For a single module, the home page is that module's page or the bare remote
                // root, with or without a trailing slash, so the button would lead to the page
                // already being shown.
                if( requestURI.startsWith( appPath + "/remote" + path ) || requestURI.equals( appPath + "/remote" )
                    || requestURI.equals( appPath + "/remote/" ) )
                {
                    // same page - never show home
                    buttonGrid.add( new Label() );
                }
                else
                {
                    buttonGrid.add( homeButton );
                }
            }

            // help Button
            Button helpButton = new Button();
            helpButton.setLayoutData( buttonDetail );
            helpButton.setStyleName( "template.button.help" );
            helpButton.setRenderId( "btnHelp" );
            helpButton.addActionListener( new ActionListener() {
                private static final long serialVersionUID = 1L;

                public void actionPerformed( ActionEvent e )
                {
                    // The button toggles based on the current separator position, so it also
                    // reflects a position the user has dragged by hand.
                    setHelpVisible( !isDescriptionVisible() );
                }
            } );
            buttonGrid.add( helpButton );

            // logout button
            Button logoutButton = new Button();
            logoutButton.setLayoutData( buttonDetail );
            logoutButton.setStyleName( "template.button.logout" );
            logoutButton.addActionListener( new ActionListener() {
                private static final long serialVersionUID = 1L;

                public void actionPerformed( ActionEvent e )
                {
                    remoteContext.navigate( "/logout" );
                }
            } );
            buttonGrid.add( logoutButton );

            // LoggedInAs Text
            Label loggedinAsLabel = new Label( messages.getMsg( "gui.label.loggedInAs" ) );
            loggedinAsLabel.setStyleName( "light.small" );
            loggedinAsLabel.setLineWrap( false );
            GridLayoutData cld = new GridLayoutData();
            cld.setColumnSpan( 4 );
            cld.setAlignment( new Alignment( Alignment.RIGHT, Alignment.BOTTOM ) );
            loggedinAsLabel.setLayoutData( cld );
            buttonGrid.add( loggedinAsLabel );

            userLabel = new Label();
            userLabel.setStyleName( "light.small.bold" );
            userLabel.setLineWrap( false );
            userLabel.setLayoutData( cld );
            buttonGrid.add( userLabel );

            // userLabel has to be assigned before this call, because updateUserLabel returns early
            // while the label is null.
            updateUserLabel();

            // setup the description pane
            helpPane = new ContentPane();
            helpPane.setStyleName( "template.description" );
            SplitPaneLayoutData helpPaneLayoutData = new SplitPaneLayoutData();
            // The minimum size of 10 matches the hidden separator position, so the collapsed help
            // pane keeps a visible strip.
            helpPaneLayoutData.setMinimumSize( new Extent( 10 ) );
            helpPane.setLayoutData( helpPaneLayoutData );

            // build top right description panel close button
            SplitPane descDetailSpl = new SplitPane( 6, new Extent( 30 ) );
            SplitPaneLayoutData spld2 = new SplitPaneLayoutData();
            spld2.setOverflow( 1 );
            descDetailSpl.setLayoutData( spld2 );

            ContentPane descDetailTopCP = new ContentPane();
            descDetailTopCP.setStyleName( "template.closeHelp.outer" );

            ContentPane bottomCP = new ContentPane();
            bottomCP.setStyleName( "template.closeHelp.inner" );
            Row descHeaderRow = new Row();
            descHeaderRow.setInsets( new Insets( 10, 5 ) );
            descHeaderRow.setAlignment( Alignment.ALIGN_RIGHT );

            RowLayoutData descHeaderRowLD = new RowLayoutData();
            descHeaderRowLD.setAlignment( Alignment.ALIGN_RIGHT );
            Button descHeaderCloseBtn = new Button( messages.getMsg( "gui.label.closehelp" ) );
            descHeaderCloseBtn.setLineWrap( false );
            descHeaderCloseBtn.setLayoutData( descHeaderRowLD );
            descHeaderCloseBtn.setStyleName( "template.closeHelp" );
            descHeaderCloseBtn.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e )
                {
                    setHelpVisible( false );
                }
            } );
            descHeaderRow.add( descHeaderCloseBtn );
            bottomCP.add( descHeaderRow );
            descDetailTopCP.add( bottomCP );
            descDetailSpl.add( descDetailTopCP );
            descDetailSpl.add( helpPane );

            contentSplitPane.add( descDetailSpl );

            contentPane = new ContentPane();
            contentPane.setStyleName( "template.content" );
            contentSplitPane.add( contentPane );
        }
        else
        {
            contentPane = new ContentPane();
            contentPane.setStyleName( "template.content" );
            add( contentPane );
        }

        // Help opens on every rebuild of the header variant; the variant without a header has no
        // help pane to open.
        if( autoOpenHelp && headerVisible )
        {
            setHelpVisible( true );
        }
    }

    @Override
    public void processInput( String inputName, Object inputValue )
    {
        // A refresh request is passed only to the first child of the content pane, which is the
        // component set through setContent. If the content pane is empty, the request is dropped.
        if( "module_refresh_requested".equals( inputName ) )
        {
            if( contentPane.getComponentCount() > 0 )
            {
                contentPane.getComponent( 0 ).processInput( inputName, inputValue );
            }
        }
        else
        {
            super.processInput( inputName, inputValue );
        }
    }

    /**
     * @return true, if the description panel is visible
     */
    public boolean isDescriptionVisible()
    {
        // Positions of 50 or more count as open; the closed state uses 10.
        return contentSplitPane.getSeparatorPosition().getValue() >= 50;
    }

    /**
     * Set the visibility of the description panel.
     * 
     * @param visible
     */
    public void setHelpVisible( boolean visible )
    {
        if( visible )
        {
            // The first opening uses 400. After that, the position saved on the last close is
            // restored, so a width the user dragged to is kept.
            if( savedSeparatorPosition == null )
            {
                savedSeparatorPosition = new Extent( 400 );
            }
            contentSplitPane.setSeparatorPosition( savedSeparatorPosition );
        }
        else
        {
            // An open position is saved before collapsing, so the next open can restore it.
            if( isDescriptionVisible() )
                savedSeparatorPosition = contentSplitPane.getSeparatorPosition();
            contentSplitPane.setSeparatorPosition( new Extent( 10 ) );
        }
    }

    /**
     * @param component the content to display in the content pane
     */
    public void setContent( Component component )
    {
        if( contentPane == null )
        {
            // Content set before any explicit header choice builds the header layout. The second
            // check returns when a subclass does not create contentPane.
            setHeaderVisible( true );
        }
        if( contentPane == null )
            return;
        contentPane.removeAll();
        contentPane.add( component );
    }

    /**
     * @param component the content to display in the help pane
     */
    public void setHelpContent( Component component )
    {
        if( contentPane == null )
        {
            setHeaderVisible( true );
        }
        // Help content is ignored when the current layout has no help pane, as with the layout
        // without a header.
        if( helpPane == null )
            return;
        helpPane.removeAll();
        helpPane.add( component );
    }

    /**
     * @return true if the header is visible
     */
    public boolean isHeaderVisible()
    {
        return headerVisible;
    }

    /**
     * set the internal header flag.
     * 
     * @see #setHeaderVisible(boolean)
     */
    public void setHeaderVisibleState( boolean headerVisible )
    {
        // Only the flag is changed here and no components are rebuilt. Subclasses use it to keep
        // isHeaderVisible in step with a layout they build themselves.
        this.headerVisible = headerVisible;
    }

    /**
     * @return title label component if available
     */
    public Label getTitleLabel()
    {
        return titleLabel;
    }

    /**
     * @param titleLabel label to display as title
     */
    public void setTitleLabel( Label titleLabel )
    {
        this.titleLabel = titleLabel;
    }

    /**
     * get help pane
     * 
     * @return help pane if available, otherwise null
     */
    public Component getHelpPane()
    {
        return helpPane;
    }

    /**
     * set help pane
     * 
     * @param helpPane new help pane to set
     */
    public void setHelpPane( Component helpPane )
    {
        this.helpPane = helpPane;
    }

    /**
     * get content pane
     * 
     * @return content pane if available, otherwise null
     */
    public Component getContentPane()
    {
        return contentPane;
    }

    /**
     * set content pane
     * 
     * @param contentPane new content pane to set
     */
    public void setContentPane( Component contentPane )
    {
        this.contentPane = contentPane;
    }

    /**
     * set the title and the icon of the module.
     * 
     * @param title the title to set
     * @param browserTitle the browser- or client tab title
     * @param module the Module associated with this set title call.
     */
    public void setPageInfo( String title, String browserTitle, GuiModule module )
    {
        if( contentPane == null )
        {
            setHeaderVisible( true );
        }
        if( titleLabel != null )
        {
            titleLabel.setText( title );
        }
        // module must not be null here. Its title is used as the image reference for the icon.
        if( iconLabel != null && module.getTitle() != null )
        {
            iconLabel.setIcon( new StaticImageReference( module.getTitle() ) );
        }

        ApplicationInstance.getActive()
            .getDefaultWindow()
            .setTitle( (browserTitle != null ? browserTitle + " - " : "") + "Remote Interface" );
    }

    /**
     * Set the description title and the description text for the description panel.
     * 
     * @param descTitle the description title, null will collapse the description panel header
     * @param descText the description text, null will reset the text
     */
    public void setDescription( String descTitle, String descText )
    {
        // The labels exist only after the header layout has been built. Without a header build
        // there is no description split pane, and nothing is changed.
        if( descriptionEnabled && descriptionTitle != null && descriptionText != null )
        {
            descriptionTitle.setText( descTitle == null ? "" : descTitle );
            descriptionText.setText( descText == null ? "" : descText );
            // A null title collapses the heading to 0; any title, even an empty one, opens it to
            // 50.
            descriptionSplitPane.setSeparatorPosition( new Extent( descTitle != null ? 50 : 0 ) );
        }
        else if( descriptionSplitPane != null )
        {
            descriptionSplitPane.setSeparatorPosition( new Extent( descriptionEnabled && descTitle != null ? 50 : 0 ) );
        }

    }

    /**
     * @return the remote console version
     */
    public static String getVersion()
    {
        StringBuffer sb = new StringBuffer();
        String betaFlag = "";
        // The parts are joined with dots, giving "10.2.41" followed by the flag, which is empty
        // here.
        sb.append( 10 );
        sb.append( "." );
        sb.append( 2 );
        sb.append( "." );
        sb.append( "41" );
        sb.append( betaFlag );
        return sb.toString();
    }

    /**
     * Show the name of the logged in user, or the anonymous label for no user or a system administrator.
     */
    public void updateUserLabel()
    {
        if( userLabel == null )
            return;
        // Without a session user, with no user name, or for a system administrator, the anonymous
        // text is shown.
        String newUserText = messages.getMsg( "gui.label.anonymous" );
        WebUserInfo info = WebUserInfoFactory.getSessionWebUserInfo();
        if( info != null )
        {
            String sessionLogin = info.getWebUserName();

            if( sessionLogin != null && !info.isSystemAdministrator() )
            {
                newUserText = sessionLogin;
            }
        }
        userLabel.setText( newUserText );
    }

    /**
     * Auto open the help pane.
     * 
     * @param autoOpenHelp the new auto open value
     */
    public void setAutoOpenHelp( boolean autoOpenHelp )
    {
        this.autoOpenHelp = autoOpenHelp;
    }

    /**
     * @param descriptionEnabled true to enable the description pane, false to set it always invisible
     */
    public void setDescriptionEnabled( boolean descriptionEnabled )
    {
        this.descriptionEnabled = descriptionEnabled;
    }
}
