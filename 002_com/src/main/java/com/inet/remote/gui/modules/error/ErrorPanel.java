/*
 * Builds the error layout shared by every concrete error panel: a fixed 515 by 135 pixel box with
 * a background image, holding a split pane with the subclass's image on one side and its message
 * on the other. Subclasses supply only getImage and getMessage, which buildComponent calls once
 * each while building, and some subclasses add more components to the returned container. The
 * container also intercepts the "module_refresh_requested" input, so a refresh while the error is
 * shown asks the module manager to create the module named by the current request path.
 */
package com.inet.remote.gui.modules.error;

import com.inet.remote.gui.ModuleManager;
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
import nextapp.echo2.webrender.WebRenderServlet;

/**
 * ErrorPanel builds a view that shows an error.
 */
public abstract class ErrorPanel implements ErrorView {

    /**
     * {@inheritDoc}
     */
    @Override
    public Component buildComponent() {
        // An anonymous ContainerEx subclass, so that processInput can be overridden on this
        // instance alone.
        ContainerEx cont = new ContainerEx() {

            @Override
            public void processInput( String name, Object value ) {
                if( "module_refresh_requested".equals( name ) ) {
                    // With context path "/app" and request URI "/app/remote/repositorybrowser",
                    // the two substring cuts below leave "/repositorybrowser" for createContent;
                    // the URI must begin with the context path followed by "/remote" or substring
                    // throws.
                    HttpServletRequest req = WebRenderServlet.getActiveConnection().getRequest();
                    // context-root will be part of getRequestURI().
                    // it contains /remote/<module-path>.
                    // We want to process the module-path.
                    String module = req.getRequestURI().substring( req.getContextPath().length() ).substring( "/remote".length() );
                    ApplicationInstance ai = ApplicationInstance.getActive();
                    // The refresh is dropped when the active instance is not a RemoteApplication.
                    if( ai instanceof RemoteApplication ) {
                        ModuleManager moduleManager = ((RemoteApplication)ai).getModuleManager();
                        moduleManager.createContent( module );
                    }
                } else {
                    // Every other input keeps the container's default handling.
                    super.processInput( name, value );
                }
            }
        };
        cont.setPosition( 2 );
        // With left at 50 percent and a left outset of -257, about half the 515 pixel width, the
        // box's centre sits on the horizontal middle.
        cont.setOutsets( new Insets( -257, 0, 0, 0 ) );
        cont.setWidth( new Extent( 515 ) );
        cont.setHeight( new Extent( 135 ) );
        cont.setLeft( new Extent( 50, Extent.PERCENT ) );
        cont.setBackgroundImage( new FillImage( new StaticImageReference( "/com/inet/remote/gui/template/images/error/error-bg.png" ) ) );
        ContentPane contentPane = new ContentPane();

        // The separator position fixes the image side at 100 pixels; the message side takes the
        // rest.
        SplitPane splitPane = new SplitPane( 3, new Extent( 100, Extent.PX ) );
        SplitPaneLayoutData spLayoutData = new SplitPaneLayoutData();
        spLayoutData.setInsets( new Insets( 30, 30, 0, 30 ) );
        // getImage is called here, once per build.
        LabelEx pict = new LabelEx( getImage() );
        pict.setLayoutData( spLayoutData );
        splitPane.add( pict );
        // A second layout data object, so the message pane's insets and alignment do not change
        // the image's.
        spLayoutData = new SplitPaneLayoutData();
        spLayoutData.setInsets( new Insets( 20, 30, 30, 30 ) );
        spLayoutData.setAlignment( new Alignment( 3, 4 ) );
        ContentPane panel = new ContentPane();
        panel.setInsets( new Insets( 20, 30, 30, 30 ) );
        panel.setLayoutData( spLayoutData );
        // A one-column grid, 75 pixels high, holding only the message label.
        Grid grid = new Grid( 1 );
        grid.setHeight( new Extent( 75 ) );
        GridLayoutData gridData = new GridLayoutData();
        gridData.setAlignment( new Alignment( 3, 4 ) );
        // getMessage is called here, once per build.
        LabelEx label = new LabelEx( getMessage() );
        label.setLayoutData( gridData );
        label.setStyleName( "heading3" );
        // Wrapping keeps long messages inside the fixed-width box.
        label.setLineWrap( true );
        grid.add( label );
        panel.add( grid );
        splitPane.add( panel );
        contentPane.add( splitPane );
        cont.add( contentPane );
        // The result is a ContainerEx, which subclasses rely on when they cast it to append
        // components.
        return cont;
    }

    /**
     * @return returns a image reference for this view.
     */
    protected abstract ResourceImageReference getImage();

    /**
     * @return returns a message for this view.
     */
    protected abstract String getMessage();
}
