/*
 * Builds the start page that lists the available modules as buttons, six per page, with previous
 * and next buttons for paging. createContent lays out a centered fixed-size panel with title,
 * logo, prompt, version and logout button, reads the module paths from ModuleAccess and hands the
 * panel to the application's template layout with its header hidden. refreshModuleButtons rebuilds
 * the current page from the shared moduleIds, moduleCount and pageIndex fields, which
 * createContent, the pager buttons and a "module_refresh_requested" input all update before
 * calling it. A module button redirects the browser to the servlet URI followed by that module's
 * path.
 */
package com.inet.remote.gui.modules.start;

import com.inet.remote.gui.GuiModule;
import com.inet.remote.gui.ModuleAccess;
import com.inet.remote.gui.RemoteApplication;
import com.inet.remote.gui.StaticImageReference;
import com.inet.remote.gui.echo2.InetBorderPane;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.template.TemplateButtons;
import com.inet.remote.gui.template.TemplateLayout;
import com.inet.report.permissions.PermissionDefinition;

import echopointng.ContainerEx;

import java.util.ArrayList;
import java.util.Locale;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.layout.RowLayoutData;
import nextapp.echo2.webcontainer.command.BrowserRedirectCommand;
import nextapp.echo2.webrender.WebRenderServlet;

/**
 * Implementation of a generic Start Page modul
 */
public class StartModulePage implements GuiModule
{

    /**
     * Cached size of moduleIds; every place that reloads the list sets both together, since
     * refreshModuleButtons bounds its loop by this value.
     */
    private int moduleCount;

    /**
     * Number of module buttons per page.
     */
    private int pageSize = 6;

    /**
     * Zero-based page; a page covers indices pageSize * pageIndex up to pageSize * (pageIndex + 1)
     * - 1.
     */
    private int pageIndex = 0;

    /**
     * This button, moduleRow and nextButton are created in createContent, so refreshModuleButtons
     * works only after createContent has run.
     */
    private Button prevButton;

    private Row moduleRow;

    /**
     * Module paths from ModuleAccess; each one is a button's action command and the suffix of its
     * redirect URI.
     */
    private ArrayList<String> moduleIds;

    private Button nextButton;

    private MessageBundle messages;

    /**
     * Create a new Object of {@link StartModulePage}
     */
    public StartModulePage()
    {
        super();
        ApplicationInstance instance = ApplicationInstance.getActive();
        // Without an active application instance the messages use the JVM default locale.
        Locale locale = instance == null ? Locale.getDefault() : instance.getLocale();
        messages = new MessageBundle( locale, "com.inet.remote.gui.modules.start.LanguageResources" );
    }

    /**
     * @return a short description or null
     * @category GuiModule
     */
    public String getDescription()
    {
        return "";
    }

    /**
     * @return the resource path of the icon of this module, or null
     * @category GuiModule
     */
    public String getTitle()
    {
        return null;
    }

    /**
     * @return the module name
     * @category GuiModule
     */
    public String getName()
    {
        return "Start";
    }

    /**
     * @return servlet path of module for url
     */
    public String getPath()
    {
        return "/start";
    }

    /**
     * @return true, this module is internal
     * @category GuiModule
     */
    public boolean isInternal()
    {
        return true;
    }

    /**
     * @return a permission definition, default is null
     * @category GuiModule
     */
    public PermissionDefinition getPermission()
    {
        return null;
    }

    /**
     * @category GuiModule
     */
    public ContentPane createContent( final ModuleAccess moduleAccess )
    {
        // Captured once here and passed to every refresh, and cast to RemoteApplication at the end
        // to get the template layout.
        final ApplicationInstance application = ApplicationInstance.getActive();
        ContainerEx mainContainer = new ContainerEx()
        {
            @Override
            public void processInput( String inputName, Object inputValue )
            {
                // Reloads the module list on a client refresh request; if the last slot of the
                // current page lies past the new count, paging restarts at page 0. Example: 8
                // modules on page 1 gives 2 * 6 = 12 > 8, so the page resets to 0.
                if( "module_refresh_requested".equals( inputName ) )
                {
                    moduleIds = moduleAccess.getModulePaths();
                    moduleCount = moduleIds.size();
                    if( ( pageIndex + 1 ) * pageSize > moduleCount )
                    {
                        pageIndex = 0;
                    }
                    refreshModuleButtons( moduleAccess, application );
                }
                else
                {
                    // Any other input is handled by the container as usual.
                    super.processInput( inputName, inputValue );
                }
            }
        };
        mainContainer.setPosition( 2 );
        // Outsets of minus half the width (310 of 620) and minus half the height (210 of 420),
        // with left and top at 50 %, center the container.
        mainContainer.setOutsets( new Insets( -310, -210, 0, 0 ) );
        mainContainer.setWidth( new Extent( 620 ) );
        mainContainer.setHeight( new Extent( 420 ) );
        mainContainer.setLeft( new Extent( 50, Extent.PERCENT ) );
        mainContainer.setTop( new Extent( 50, Extent.PERCENT ) );
        // A 840 by 150 centered bar holding the bordered module selector, into which the pager row
        // is added later.
        ContainerEx bar = TemplateButtons.createCenteredContainer( 840, 150 );
        InetBorderPane iBorderPane = new InetBorderPane();
        iBorderPane.setStyleName( "start.moduleselect" );
        bar.add( iBorderPane );
        ContainerEx selectContainer = new ContainerEx();
        selectContainer.setStyleName( "start.moduleselect" );
        iBorderPane.add( selectContainer );
        mainContainer.setStyleName( "start.maincontainer" );
        mainContainer.add( bar );
        Grid grid = new Grid( 1 );
        grid.setWidth( new Extent( 600 ) );
        grid.setHeight( new Extent( 400 ) );
        grid.setInsets( new Insets( 40, 40 ) );
        mainContainer.add( grid );

        // Two columns filled row by row: title and logo, the prompt spanning both columns, then
        // version and logout; the three rows are 80, 100 and 140 pixels high.
        Grid innerGrid = new Grid( 2 );
        GridLayoutData layoutData = new GridLayoutData();
        layoutData.setAlignment( Alignment.ALIGN_TOP );
        innerGrid.setLayoutData( layoutData );
        innerGrid.setInsets( new Insets( 0 ) );
        innerGrid.setWidth( new Extent( 520 ) );
        innerGrid.setRowHeight( 0, new Extent( 80 ) );
        innerGrid.setRowHeight( 1, new Extent( 100 ) );
        innerGrid.setRowHeight( 2, new Extent( 140 ) );
        grid.add( innerGrid );

        Label title = new Label( messages.getMsg( "gui.label.title" ) );
        GridLayoutData titleLayoutData = new GridLayoutData();
        titleLayoutData.setAlignment( new Alignment( Alignment.LEFT, Alignment.TOP ) );
        title.setLayoutData( titleLayoutData );
        title.setStyleName( "heading1" );
        innerGrid.add( title );

        Label logo = new Label();
        GridLayoutData logoLayoutData = new GridLayoutData();
        logoLayoutData.setAlignment( new Alignment( Alignment.RIGHT, Alignment.TOP ) );
        logo.setLayoutData( logoLayoutData );
        logo.setStyleName( "start.logo" );
        innerGrid.add( logo );

        Label preSelection = new Label( messages.getMsg( "gui.label.selecttask" ) );
        GridLayoutData preLayoutData = new GridLayoutData();
        preLayoutData.setColumnSpan( 2 );
        preLayoutData.setAlignment( new Alignment( Alignment.CENTER, Alignment.TOP ) );
        preSelection.setLayoutData( preLayoutData );
        innerGrid.add( preSelection );

        GridLayoutData versionLayoutData = new GridLayoutData();
        versionLayoutData.setAlignment( new Alignment( Alignment.LEFT, Alignment.BOTTOM ) );
        Label version = new Label( TemplateLayout.getVersion() );
        version.setStyleName( "highlight.verysmall" );
        version.setLayoutData( versionLayoutData );
        innerGrid.add( version );

        Button logout = new Button( messages.getMsg( "gui.label.logout" ) );
        GridLayoutData logoutLayoutData = new GridLayoutData();
        logoutLayoutData.setAlignment( new Alignment( Alignment.RIGHT, Alignment.BOTTOM ) );
        Row logoutContainer = new Row();
        logoutContainer.setLayoutData( logoutLayoutData );
        logoutContainer.add( logout );
        innerGrid.add( logoutContainer );

        logout.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                moduleAccess.navigate( "/logout" );
            }
        } );

        Row modulePager = new Row();
        modulePager.setAlignment( Alignment.ALIGN_CENTER );
        modulePager.setCellSpacing( new Extent( 0 ) );
        prevButton = new Button( "<" );
        prevButton.setStyleName( "start.prevbutton" );
        RowLayoutData layoutData2 = new RowLayoutData();
        layoutData2.setWidth( new Extent( 25 ) );
        layoutData2.setAlignment( Alignment.ALIGN_LEFT );
        prevButton.setLayoutData( layoutData2 );
        prevButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // No bound check here: refreshModuleButtons enables this button only when start >
                // 0, which keeps the index from going below zero.
                pageIndex--;
                refreshModuleButtons( moduleAccess, application );
            }
        } );
        modulePager.add( prevButton );

        moduleRow = new Row();
        RowLayoutData layoutData3 = new RowLayoutData();
        layoutData3.setWidth( new Extent( 750 ) );
        moduleRow.setLayoutData( layoutData3 );
        modulePager.add( moduleRow );

        nextButton = new Button( ">" );
        nextButton.setStyleName( "start.nextbutton" );
        RowLayoutData layoutDataNext = new RowLayoutData();
        layoutDataNext.setWidth( new Extent( 25 ) );
        layoutDataNext.setAlignment( Alignment.ALIGN_RIGHT );
        nextButton.setLayoutData( layoutDataNext );
        nextButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Likewise, this button is enabled only when another module exists past the
                // current page.
                pageIndex++;
                refreshModuleButtons( moduleAccess, application );
            }
        } );
        modulePager.add( nextButton );

        // Every newly created content starts on the first page with a fresh module list.
        moduleIds = moduleAccess.getModulePaths();
        moduleCount = moduleIds.size();
        pageIndex = 0;
        refreshModuleButtons( moduleAccess, application );
        moduleRow.setCellSpacing( new Extent( 5 ) );
        moduleRow.setAlignment( new Alignment( Alignment.CENTER, Alignment.CENTER ) );

        selectContainer.add( modulePager );

        TemplateLayout layout = ( (RemoteApplication)application ).getTemplateSetup().getTemplateLayout();
        layout.setHeaderVisible( false );
        layout.setContent( mainContainer );
        layout.setPageInfo( "", null, this );
        return layout;
    }

    private void refreshModuleButtons( ModuleAccess moduleAccess, ApplicationInstance instance )
    {
        moduleRow.removeAll();
        // First index of the page; with pageIndex 1 this is 6 and the loop covers indices 6 to 11
        // or up to moduleCount - 1.
        int start = pageSize * pageIndex;
        // An empty list shows only the message; the loop does not run and both pager buttons are
        // hidden because 0 > 6 is false.
        if( moduleCount == 0 )
        {
            Label emptyMsg = new Label( messages.getMsg( "gui.label.nomodules" ) );
            emptyMsg.setStyleName( "errormessage" );
            RowLayoutData msgLayout = new RowLayoutData();
            msgLayout.setAlignment( new Alignment( Alignment.CENTER, Alignment.CENTER ) );
            msgLayout.setInsets( new Insets( 0, 40 ) );
            emptyMsg.setLayoutData( msgLayout );
            moduleRow.add( emptyMsg );
        }
        for( int i = start; i < moduleCount && i < pageSize * ( pageIndex + 1 ); i++ )
        {
            String id = moduleIds.get( i );
            final GuiModule module = moduleAccess.getModule( id );
            Button moduleButton = new Button();
            moduleButton.setStyleName( "start.modulebutton" );
            moduleButton.setActionCommand( id );
            moduleButton.setText( module.getName() );
            // Render id from the module path with slashes removed, for example "/start" becomes
            // "btnstart".
            moduleButton.setRenderId( "btn" + module.getPath().replaceAll( "/", "" ) );
            // The module's title is used as the icon resource path; null leaves a text-only
            // button.
            String url = module.getTitle();
            if( url != null )
            {
                moduleButton.setIcon( new StaticImageReference( url )
                {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public String getRenderId()
                    {
                        return "btn" + module.getName();
                    }
                } );
                // check if there is a hover image
                int i2 = url.lastIndexOf( '.' );
                if( i2 > 0 )
                {
                    String start2 = url.substring( 0, i2 );
                    String end2 = url.substring( i2 );
                    String hoverUrl = start2 + "_hover" + end2;
                    if( getClass().getResource( hoverUrl ) != null )
                    {
                        moduleButton.setRolloverEnabled( true );
                        moduleButton.setRolloverIcon( new StaticImageReference( hoverUrl ) );
                    }
                }
            }
            moduleButton.addActionListener( new ActionListener()
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // The action command carries the module path; a trailing slash is cut from the
                    // servlet URI, so "/app/" and "/start" join to "/app/start" rather than
                    // "/app//start".
                    String moduleId = e.getActionCommand();
                    String uri = WebRenderServlet.getActiveConnection().getUserInstance().getServletUri();
                    if( uri.endsWith( "/" ) )
                    {
                        uri = uri.substring( 0, uri.length() - 1 );
                    }
                    ApplicationInstance.getActive().enqueueCommand( new BrowserRedirectCommand( uri + moduleId ) );
                }
            } );
            moduleButton.setToolTipText( module.getDescription() );
            moduleRow.add( moduleButton );
        }
        // Pager buttons appear only with more than one page. For 8 modules: on page 0, start is 0,
        // so previous is disabled and next is enabled (0 + 6 < 8); on page 1, start is 6, so
        // previous is enabled and next is disabled (12 < 8 is false).
        prevButton.setVisible( moduleCount > pageSize );
        prevButton.setEnabled( start > 0 );
        nextButton.setVisible( moduleCount > pageSize );
        nextButton.setEnabled( start + pageSize < moduleCount );
    }
}
