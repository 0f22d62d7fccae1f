package com.inet.remote.gui.modules.adhoc;

import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.PageChecker;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.viewer.WrapException;
import com.inet.remote.gui.SessionUtil;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.RenderService.RenderState;
import com.inet.remote.gui.modules.adhoc.page.AdHocExportDialog;
import com.inet.remote.gui.style.AdHocStyle;

import echopointng.DirectHtml;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.TaskQueueHandle;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.util.Uid;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webcontainer.command.BrowserOpenWindowCommand;

/**
 * Renders the AdHoc preview and navigation panel.
 */
public class AdhocViewerPanel extends ContentPane implements ActionListener {

    /**
     * Command for the {@link Button} to navigate to the next page.
     */
    public static final String COMMAND_NEXT_PAGE = "pageNext";

    /**
     * Command for the {@link Button} to navigate to the last page.
     */
    public static final String COMMAND_LAST_PAGE = "pageLast";

    /**
     * Command for the {@link Button} to navigate to the first page.
     */
    public static final String COMMAND_FIRST_PAGE = "pageFirst";

    /**
     * Command for the {@link Button} to navigate to the previous page.
     */
    public static final String COMMAND_PREV_PAGE = "pagePrev";

    /**
     * Command for changing the output format.
     */
    public static final String COMMAND_CHANGE_FMT = "changeFmt";

    /**
     * Command for the {@link Button} to open the export dialog.
     */
    public static final String COMMAND_EXPORT = "export";

    /**
     * Command for the {@link Button} to open a snapshot of the current page.
     */
    public static final String COMMAND_SNAPSHOT = "snapshot";

    /**
     * The height of the toolbar.
     */
    public static final int SIZE_TOOLBAR = 50;

    /**
     * The default height of the viewer pane.
     */
    public static final int SIZE_DEFAULT_VIEWER_HEIGHT = 100;

    /**
     * The minimal separator position; below it the separator is moved automatically.
     */
    public static final int SIZE_LOWER_AUTO_ZONE = 150;

    /**
     * Output formats that the toolbar treats as images when updating page info.
     */
    private static final List<String> imageFormats = new ArrayList<String>() {

        {
            add("jpg");
            add("png");
            add("bmp");
            add("gif");
        }
    };

    private MessageBundle messages;

    private ContentPane viewerPane;

    private SplitPane splitPane;

    private AdHocPanel adhocContext;

    private int currentPage = 1;

    private int pageCount = -1;

    private int renderCounter = -1;

    private String currentFormat;

    private Label previewLabel;

    private AdhocPageToolbar toolbar;

    private String renderUid = null;

    private TaskQueueHandle taskQueue;

    private int promptsPageMarker = -1;

    private VO dataViewVO = null;

    private VO reportVO = null;

    /**
     * Creates a new instance.
     * @param messages the message bundle for translations
     * @param splitPane the split pane to use for resizing adhoc parts
     * @param adhocContext the context
     */
    public AdhocViewerPanel( MessageBundle messages, SplitPane splitPane, AdHocPanel adhocContext ) {
        this.messages = messages;
        this.splitPane = splitPane;
        this.adhocContext = adhocContext;
        initLayout();
        HttpSession session = SessionUtil.getSession( ApplicationInstance.getActive() );
        // The ad-hoc context is stored in the session so other parts of the application can reach
        // it.
        session.setAttribute( "ahWizard", adhocContext );
    }

    /**
     * Initialize the basic layout and components.
     */
    private void initLayout() {
        SplitPane sp = new SplitPane( 5, new Extent( 30, 1 ) );
        add( sp );
        // create toolbar and listen for events
        toolbar = new AdhocPageToolbar( messages, adhocContext );
        toolbar.setListener( this );
        sp.add( toolbar );
        // create viewer pane
        viewerPane = new ContentPane();
        viewerPane.setStyleName( AdHocStyle.viewerBackground.getName() );
        previewLabel = new Label( messages.getMsg( "viewer.renderPreview" ) );
        viewerPane.add( previewLabel );
        sp.add( viewerPane );
        // Clears a page-limit flag left over from an earlier render in the same session.
        SessionUtil.getSession( ApplicationInstance.getActive() ).removeAttribute( "ahPageLimit" );
        updateNavigation();
    }

    /**
     * Display the given page of both the current report or data-view
     * object. Starts the background render task, if the <tt>start</tt> flag is given.
     * @param type the rendering type
     * @param page the page number to render
     * @param start set true to start a new rendering and the background task.
     */
    public void show( String type, int page, boolean start ) {

        // The separator is adjusted before each render, so the viewer gets usable height.
        adjustSeparatorPosition();

        // gather session and context information
        ApplicationInstance app = ApplicationInstance.getActive();
        ContainerContext cc = (ContainerContext)app.getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME );
        HttpSession session = SessionUtil.getSession( app );

        if( start ) {
            RenderService.setRenderState( session, RenderState.started );
        }

        VO report = adhocContext.getUserChoices( PageType.Report );
        VO dataView = adhocContext.getUserChoices( PageType.DataView );
        // Null-safe comparison of both choice objects with the ones from the last call. Stored
        // prompt values are dropped as soon as either the report or the data-view choices differ.
        if( !(report != null ? report.equals( reportVO ) : reportVO == null) || !(dataView != null ? dataView.equals( dataViewVO ) : dataViewVO == null) ) {
            session.removeAttribute( "ahPromptsCurrent" );
        }
        dataViewVO = dataView;
        reportVO = report;

        // The service URI is stored without a leading slash, e.g. "/x?sid=1&gwt=true" becomes
        // "x?sid=1&gwt=true".
        String srsURI = cc.getServiceUri( PromptDialogService.INSTANCE ) + "&gwt=true";
        if( srsURI.startsWith( "/" ) ) {
            // remove the leading /
            srsURI = srsURI.substring( 1 );
        }
        session.setAttribute( "ahRemoteServiceLocation", srsURI );
        // A new render id is created for each started render and on the first call. Paging with
        // start=false keeps the id, so page requests address the same render.
        if( renderUid == null || start ) {
            renderUid = Uid.generateUidString();
        }
        String url = cc.getServiceUri( RenderService.INSTANCE );
        url += "&type=" + type + "&uid=" + renderUid;
        renderPage( type, page, url );
        toolbar.updatePageInfo( currentPage, pageCount, imageFormats.contains( type ) );
        if( start ) {
            // The page-limit flag is cleared before the background task starts, so only this
            // render can set it.
            session.removeAttribute( "ahPageLimit" );
            startRenderTask();
        }

    }

    /**
     * Renders the snapshot for the given page.
     * @param type the render type
     * @param page the page number
     * @param url the render service url
     */
    private void renderPage( String type, int page, String url ) {
        SnapshotPreview view = new SnapshotPreview( url );
        DirectHtml frame = new DirectHtml( view.getEmbedMarkup( type, page ) );
        viewerPane.removeAll();
        viewerPane.add( frame );
    }

    /**
     * Moves the separator of the split pane, if the separator is too high or too little space is left below it.
     */
    private void adjustSeparatorPosition() {
        Extent sepPos = splitPane.getSeparatorPosition();
        Extent buttonHeight = adhocContext.getNavigator().getRenderButton().getDeterminedHeight();
        if( sepPos == null ) {
            sepPos = new Extent( 0 );
        }
        if( buttonHeight == null ) {
            buttonHeight = new Extent( SIZE_LOWER_AUTO_ZONE );
        }
        int spaceLeft = buttonHeight.getValue() - sepPos.getValue();
        // The separator is moved when it sits above 150 or leaves less than 200 below it before
        // the button height.
        boolean inporper = sepPos.getValue() < SIZE_LOWER_AUTO_ZONE || spaceLeft < SIZE_LOWER_AUTO_ZONE + 50;
        if( inporper ) {
            // The new position is the button height minus 150, but never below 50. For example, a
            // height of 600 gives 450 and a height of 120 gives 50.
            spaceLeft = Extent.add( buttonHeight, new Extent( -SIZE_LOWER_AUTO_ZONE ) ).getValue();
            splitPane.setSeparatorPosition( new Extent( Math.max( 50, spaceLeft ) ) );
        }
    }

    /**
     * Called when the ad-hoc data has changed. Starts a new rendering, unless the revision is unchanged or a prompt
     * dialog is active.
     */
    public void onDataChanged() {
        HttpSession session = SessionUtil.getSession( ApplicationInstance.getActive() );

        // ignore events during prompt handling
        if( RenderService.getRenderState( session ) == RenderState.prompt ) {
            RenderService.setRenderState( session, RenderState.inactive );
            session.removeAttribute( "ahRenderError" );
            updateWarning( false );
            viewerPane.removeAll();
            adhocContext.adjustSplitPosition();
            return;
        }

        int revision = adhocContext.getRevision();
        // Skips rendering when the revision was already rendered. A revision that stopped for
        // prompts is rerendered anyway.
        if( revision == renderCounter && promptsPageMarker != renderCounter ) {
            adjustSeparatorPosition();
            updateWarning( false );
            return;
        }
        renderCounter = revision;
        pageCount = -1;
        session.removeAttribute( "ahPageCount" );
        session.removeAttribute( "promptProperties" );
        currentPage = 1;
        if( currentFormat == null ) {
            currentFormat = toolbar.getSelectedFormat();
        }
        // Page -1 is passed as the page for a new render.
        show( currentFormat, -1, true );
    }

    /**
     * Updates the page information and the warning of the toolbar from the session.
     */
    private void updateNavigation() {
        // only update, if the page count has not been read yet
        if( pageCount > 0 ) {
            return;
        }

        HttpSession session = SessionUtil.getSession( ApplicationInstance.getActive() );
        // check, if the page count is already known
        Object count = session.getAttribute( "ahPageCount" );
        if( count instanceof Integer ) {
            pageCount = ((Integer)count).intValue();
            toolbar.updatePageInfo( currentPage, currentFormat != null ? pageCount : -1,
                imageFormats.contains( currentFormat ) );
            // The current page is clamped to the last page once the real count is known. This can
            // happen after "next" was pressed while the count was still unknown.
            if( currentPage > pageCount && pageCount > 0 ) {
                currentPage = pageCount;
                show( currentFormat, currentPage, false );
            }
        } else {
            toolbar.updatePageInfo( currentPage, -1, imageFormats.contains( currentFormat ) );
        }

        Object pageLimit = session.getAttribute( "ahPageLimit" );
        updateWarning( Boolean.TRUE.equals( pageLimit ) );
    }

    /**
     * Updates the warning label at the toolbar.
     * @param limitSel true to show a page limit warning
     */
    private void updateWarning( boolean limitSel ) {
        PageChecker.WARNING warning = adhocContext.getWarning();
        if( !limitSel ) {
            // The checker warning is shown only when the result has exactly one page. Otherwise
            // the warning is cleared unless the page limit was hit.
            if( pageCount == 1 && warning != null ) {
                toolbar.setWarning( warning );
            } else {
                toolbar.setWarning( (PageChecker.WARNING)null );
            }
        } else {
            toolbar.setWarning( PageChecker.WARNING.pagelimit );
        }
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        // Commands are compared by reference. This only matches when the toolbar passes these same
        // constant instances.
        if( e.getActionCommand() == COMMAND_NEXT_PAGE ) {
            // While the page count is unknown (-1) or zero, "next" is always allowed, so paging
            // can go on during rendering.
            if( (currentPage < pageCount) || (pageCount == -1) || (pageCount == 0) ) {
                currentPage++;
                show( currentFormat, currentPage, false );
            }
        } else if( e.getActionCommand() == COMMAND_PREV_PAGE ) {
            if( currentPage > 1 ) {
                currentPage--;
                show( currentFormat, currentPage, false );
            }
        } else if( e.getActionCommand() == COMMAND_LAST_PAGE ) {
            if( currentPage < pageCount ) {
                currentPage = pageCount;
                show( currentFormat, currentPage, false );
            }
        } else if( e.getActionCommand() == COMMAND_FIRST_PAGE ) {
            if( currentPage > 1 ) {
                currentPage = 1;
                show( currentFormat, currentPage, false );
            }
        } else if( e.getActionCommand() == COMMAND_CHANGE_FMT ) {
            // A format change clears the format and renderCounter. onDataChanged then takes the
            // toolbar's format and renders again even though the revision is unchanged.
            if( currentFormat != toolbar.getSelectedFormat() ) {
                currentFormat = null;
                renderCounter = -1;
                onDataChanged();
            }
        } else if( e.getActionCommand() == COMMAND_SNAPSHOT ) {
            if( pageCount > 0 ) {
                openSnapshotWindow();
            }
        } else if( e.getActionCommand() == COMMAND_EXPORT ) {
            if( pageCount > 0 ) {
                Extent sepPos = splitPane.getSeparatorPosition();
                Extent buttonHeight = adhocContext.getNavigator().getRenderButton().getDeterminedHeight();
                if( sepPos == null ) {
                    sepPos = new Extent( 0 );
                }
                // Without a known button height, the available space defaults to the full 150.
                if( buttonHeight == null ) {
                    sepPos = new Extent( 0 );
                    buttonHeight = new Extent( SIZE_LOWER_AUTO_ZONE );
                }
                int spaceLeft = buttonHeight.getValue() - sepPos.getValue();
                new AdHocExportDialog( currentFormat, adhocContext, currentPage, pageCount, spaceLeft );
            }
        }
    }

    /**
     * Opens the snapshot service for the current format and page
     */
    private void openSnapshotWindow() {
        ApplicationInstance app = ApplicationInstance.getActive();
        ContainerContext cc = (ContainerContext)app.getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME );
        String url = cc.getServiceUri( PreviewSnapshotService.INSTANCE );
        url += "&format=" + currentFormat + "&uid=" + renderUid + "&page=" + currentPage;
        app.enqueueCommand( new BrowserOpenWindowCommand( url, null, "scrollbars=yes" ) );
    }

    /**
     * Starts the background render task.
     */
    private void startRenderTask() {
        // The page count is reset to unknown and image-format handling is off until rendering
        // reports a count.
        toolbar.updatePageInfo( 1, -1, false );
        Button button = adhocContext.getNavigator().getRenderButton();
        button.setEnabled( false );
        ApplicationInstance app = ApplicationInstance.getActive();
        taskQueue = app.createTaskQueue();
        ContainerContext cc = (ContainerContext)app.getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME );
        // The client polls the task queue once a second. Each run of RenderTask handles one poll
        // and re-queues itself to keep polling.
        cc.setTaskQueueCallbackInterval( taskQueue, 1000 );
        app.enqueueTask( taskQueue, new RenderTask( taskQueue, button ) );
    }

    /**
     * The background task that query the current {@link RenderState}.
     */
    private class RenderTask implements Runnable {

        private final TaskQueueHandle taskQueue;

        private final Button button;

        private ImageReference loaderIcon = AdhocModule.getImageReference( "loader.gif" );

        /**
         * Counts the polls so far. The "started" branch reads it to decide when to stop waiting.
         */
        private int count = 0;

        public RenderTask( TaskQueueHandle taskQueue, Button button ) {
            this.taskQueue = taskQueue;
            this.button = button;
            button.setRolloverIcon( loaderIcon );
            button.setPressedIcon( loaderIcon );
            button.setDisabledIcon( loaderIcon );
            button.setIcon( loaderIcon );
        }

        @Override
        public void run() {

            ApplicationInstance app = ApplicationInstance.getActive();
            ContainerContext cc = (ContainerContext)app.getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME );
            HttpSession session = SessionUtil.getSession( app );

            // Once this panel is no longer registered, the queue is removed, which stops polling.
            if( !isRegistered() ) {
                app.removeTaskQueue( taskQueue );
                return;
            }
            if( session == null ) {
                return;
            }
            RenderState state = RenderService.getRenderState( session );

            switch( state ) {
            case promptsSet: {
                button.setEnabled( true );
                // The button is always enabled on the line above, so this always picks the normal
                // refresh icon.
                ImageReference refreshIcon = button.isEnabled() ? AdhocToolbar.refreshIcon
                        : AdhocToolbar.refreshDisabledIcon;
                button.setIcon( refreshIcon );
                button.setRolloverIcon( refreshIcon );
                button.setPressedIcon( refreshIcon );
                button.setDisabledIcon( refreshIcon );
                app.removeTaskQueue( taskQueue );
                updateNavigation();
                // show with start=true sets the state to started and starts a fresh task on a new
                // queue, which takes over the polling; this task ends here.
                show( currentFormat, -1, true );

                RenderService.setRenderState( session, RenderState.started );
                return;
            }
            case waitingForPrompts: {
                Object error = session.getAttribute( "ahRenderError" );
                if( error instanceof Throwable ) {
                    Throwable t = (Throwable)error;
                    session.removeAttribute( "ahRenderError" );
                    if( t instanceof WrapException && ((WrapException)t).isNeedPrompts() ) {
                        // Recording the revision here lets onDataChanged rerender the same
                        // revision once prompts are answered. Its shortcut applies only while
                        // promptsPageMarker differs from renderCounter.
                        promptsPageMarker = renderCounter;
                        StringBuilder builder = new StringBuilder();
                        builder.append( "<iframe width=\"100%\" height=\"100%\" style=\"overflow:hidden; border:none; min-height:430px;\"" );
                        builder.append( "src=\"" );
                        // The timestamp makes each prompt iframe URL distinct, so the browser
                        // loads a fresh dialog instead of a cached one.
                        String uri = cc.getServiceUri( PromptDialogService.INSTANCE ) + "&t="
                                + System.currentTimeMillis();
                        builder.append( uri );
                        builder.append( "\">" );
                        builder.append( "</iframe>" );
                        DirectHtml html = new DirectHtml( builder.toString() );
                        viewerPane.removeAll();
                        viewerPane.add( html );
                        button.setIcon( AdhocToolbar.stopIcon );
                        button.setRolloverIcon( AdhocToolbar.stopIcon );
                        button.setEnabled( true );
                        RenderService.setRenderState( session, RenderState.prompt );
                        app.enqueueTask( taskQueue, this );
                        count++;
                        return;

                    }
                }
            } // fall through
            case error: {

                Object error = session.getAttribute( "ahRenderError" );
                renderPage( "error", 1, null );
                if( error instanceof Throwable ) {
                    Throwable t = (Throwable)error;
                    session.removeAttribute( "ahRenderError" );
                    String title = messages.getMsg( "viewer.renderErrorTitle" );
                    String parm = messages.getMsg( "viewer.renderError", t.getMessage() );
                    // display message
                    new MessageDialog( title, parm, t, 2 );
                    // Resetting renderCounter makes the next onDataChanged render again even if
                    // the revision has not changed.
                    renderCounter = -1;
                }
                RenderService.setRenderState( session, RenderState.inactive );
                app.enqueueTask( taskQueue, this );
                count++;
                return;
            }
            case started: {
                // The state is still "started" on the second poll after the task is queued (count
                // above 1). The view then falls back to a single page and leaves the loop via the
                // inactive case. Until then the task re-queues itself.
                if( count > 1 ) {
                    session.setAttribute( "ahPageCount", Integer.valueOf( 1 ) );
                    RenderService.setRenderState( session, RenderState.inactive );
                    currentPage = 0;
                } else {
                    app.enqueueTask( taskQueue, this );
                    count++;
                    return;
                }
            }
            // Both "started" (once it stops waiting) and "inactive" reach this break. Only these
            // paths run the finishing steps after the switch: reset the state, restore the render
            // button and drop the task queue.
            case inactive: {
                break;
            }
            case pageDone:
            case rendering: {
                updateNavigation();
                app.enqueueTask( taskQueue, this );
                count++;
                return;
            }
            default: {
                app.enqueueTask( taskQueue, this );
                count++;
                return;
            }
            }
            RenderService.setRenderState( session, RenderState.inactive );

            button.setEnabled( true );
            ImageReference refreshIcon = button.isEnabled() ? AdhocToolbar.refreshIcon : AdhocToolbar.refreshDisabledIcon;
            button.setIcon( refreshIcon );
            button.setRolloverIcon( refreshIcon );
            button.setPressedIcon( refreshIcon );
            button.setDisabledIcon( refreshIcon );

            app.removeTaskQueue( taskQueue );
            updateNavigation();
        }
    }

}
