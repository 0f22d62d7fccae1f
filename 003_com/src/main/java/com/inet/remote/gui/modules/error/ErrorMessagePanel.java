/*
 * Builds the shared error box: a fixed 515 by 135 pixel container with a background image, split
 * into an icon area and a wrapped heading message. Subclasses supply the text and icon through
 * getMessage and getIconReference, which createComponent calls while it builds, so each call
 * yields a new component tree. The container also handles a refresh request from the client by
 * sending the remote application to the module path of the current request.
 */
package com.inet.remote.gui.modules.error;

import com.inet.remote.gui.RemoteApplication;
import com.inet.remote.gui.StaticImageReference;

import echopointng.ContainerEx;
import echopointng.LabelEx;

import javax.servlet.http.HttpServletRequest;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.FillImage;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.layout.SplitPaneLayoutData;
import nextapp.echo2.webrender.Connection;
import nextapp.echo2.webrender.WebRenderServlet;

/**
 * Base panel showing an icon and a message.
 */
public abstract class ErrorMessagePanel implements ErrorView
{

    /**
     * Resource folder of the error images.
     */
    public static final String IMAGE_PATH = "/com/inet/remote/gui/template/images/error/"; //$NON-NLS-1$

    /**
     * {@inheritDoc}
     */
    @Override
    public Component createComponent()
    {
        ContainerEx center = new ContainerEx()
        {
            @Override
            public void processInput( String inputName, Object inputValue )
            {
                // A refresh request reloads the module addressed by the current URL, while every
                // other input keeps the default handling.
                if( "module_refresh_requested".equals( inputName ) ) //$NON-NLS-1$
                {
                    Connection connection = WebRenderServlet.getActiveConnection();
                    HttpServletRequest request = connection.getRequest();
                    // Takes the path after the servlet context: URI /ctx/remote/reports with
                    // context /ctx gives /remote/reports, which becomes /reports once the
                    // seven-character prefix is dropped below.
                    String path = request.getRequestURI().substring( request.getContextPath().length() );

                    // remove the "/remote" prefix to get the module path
                    path = path.substring( "/remote".length() );
                    ApplicationInstance active = ApplicationInstance.getActive();
                    // Navigation happens only inside a RemoteApplication; otherwise the refresh
                    // request is ignored.
                    if( active instanceof RemoteApplication )
                    {
                        RemoteApplication remoteApplication = (RemoteApplication)active;
                        remoteApplication.getNavigator().navigateTo( path );
                    }
                }
                else
                {
                    super.processInput( inputName, inputValue );
                }
            }
        };
        center.setPosition( 2 );
        // -257 is about half of the 515 pixel width, so together with the 50 percent left position
        // the box is centred horizontally.
        center.setOutsets( new Insets( -257, 0, 0, 0 ) );
        center.setWidth( new Extent( 515 ) );
        center.setHeight( new Extent( 135 ) );
        center.setLeft( new Extent( 50, Extent.PERCENT ) );
        FillImage backgroundImage = new FillImage( new StaticImageReference( IMAGE_PATH + "error-bg.png" ) );
        center.setBackgroundImage( backgroundImage );

        ContentPane cp = new ContentPane();

        // The first pane, sized by the 100 pixel separator position, takes the icon that is added
        // first, and the second pane takes the message content.
        SplitPane split = new SplitPane( 3, new Extent( 100 ) );
        SplitPaneLayoutData layout = new SplitPaneLayoutData();
        layout.setInsets( new Insets( 30, 30, 0, 30 ) );
        LabelEx icon = new LabelEx( getIconReference() );
        icon.setLayoutData( layout );
        split.add( icon );
        layout = new SplitPaneLayoutData();
        layout.setInsets( new Insets( 20, 30, 30, 30 ) );
        layout.setAlignment( new Alignment( 3, 4 ) );
        ContentPane center2 = new ContentPane();
        center2.setInsets( new Insets( 20, 30, 30, 30 ) );
        center2.setLayoutData( layout );
        // A one-column grid of fixed 75 pixel height holds the message label, which wraps long
        // text.
        Grid grid = new Grid( 1 );
        grid.setHeight( new Extent( 75 ) );
        GridLayoutData layoutData = new GridLayoutData();
        layoutData.setAlignment( new Alignment( 3, 4 ) );
        // getMessage runs here once per build, so any locale lookup in a subclass uses the locale
        // active at build time.
        LabelEx lab = new LabelEx( getMessage() );
        lab.setLayoutData( layoutData );
        lab.setStyleName( "heading3" );
        lab.setLineWrap( true );
        grid.add( lab );
        center2.add( grid );
        split.add( center2 );
        cp.add( split );
        center.add( cp );

        return center;
    }

    /**
     * @return the message to display in the panel
     */
    protected abstract String getMessage();

    /**
     * @return the reference to display as icon in the panel
     */
    protected abstract ResourceImageReference getIconReference();

}
