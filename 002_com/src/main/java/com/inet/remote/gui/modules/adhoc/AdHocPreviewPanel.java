/*
 * Shows a rendered preview of the ad hoc wizard's report in an Echo2 pane, with a toolbar above a
 * viewer area. refresh() compares the workspace revision with the last rendered one and, when they
 * differ, calls showPage with a cache reset. That sets the session render state to started and
 * opens a task queue that RenderPoller runs about once per second. The poller reads the render
 * state that AdHocRenderService keeps in the HttpSession. It syncs the page count, shows a prompt
 * iframe or an error dialog, and removes the queue when rendering ends. Panel and service share
 * state only through session attributes such as ahPageCount, ahPageLimit, ahPromptsCurrent,
 * promptProperties and ahRenderError.
 */
package com.inet.remote.gui.modules.adhoc;

import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.PageChecker;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.viewer.WrapException;
import com.inet.remote.gui.SessionHelper;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.page.ExportDialog;
import com.inet.remote.gui.style.AdHocStyle;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.EngineInfo;
import com.inet.report.PromptChecker;
import com.inet.report.PromptRequestWarning;
import com.inet.report.ReportException;
import com.inet.report.cache.EngineFactory;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;

import echopointng.DirectHtml;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.TaskQueueHandle;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.util.Uid;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webcontainer.command.BrowserOpenWindowCommand;

/**
 * Preview panel of the ad hoc wizard with a toolbar for paging, format change, snapshot and export.
 */
public class AdHocPreviewPanel extends ContentPane implements ActionListener {

    /**
     * Formats for which the toolbar gets true as the third argument of updatePageState; a null
     * exportFormat simply yields false from contains.
     */
    private static final List<String> imageFormats = new ArrayList<String>()
    {{
            add("jpg");
            add("png");
            add("bmp");
            add("gif");
    }};

    private MessageBundle messages;

    private ContentPane viewerPane;

    private SplitPane splitPane;

    private AdhocWorkspace reportHolder;
    
    /**
     * One-based page being shown; the poller sets it to 0 when it assumes a single-page result.
     */
    private int pageNumber = 1;

    /**
     * -1 means the page count is not yet known; syncPageState fills it from the session attribute
     * ahPageCount.
     */
    private int pageCount = -1;

    /**
     * Workspace revision of the last started render; -1 forces the next refresh to render again.
     */
    private int renderRevision = -1;

    private String exportFormat;

    private Label previewLabel;
    
    private ViewerToolbar toolbar;

    /**
     * Appended to render and snapshot URLs so both address the same render; a new one is made on
     * each cache reset.
     */
    private String viewUid = null;
    
    /**
     * Non-null exactly while a poll is active; startRenderPoll and RenderPoller use the null check
     * to decide whether to create or tear down the queue.
     */
    private TaskQueueHandle taskQueue = null;

    /**
     * Revision at which the prompt view was last shown; while it equals renderRevision, refresh
     * renders again even though the revision is unchanged.
     */
    private int promptedRevision = -1;

    /**
     * Last seen user choices; showPage compares them with the current ones to decide whether
     * stored prompt values still apply.
     */
    private VO dataViewVo = null;

    private VO reportVo = null;
    
    public AdHocPreviewPanel( MessageBundle messages, SplitPane splitPane, AdhocWorkspace reportHolder )
    {
        this.messages = messages;

        this.splitPane = splitPane;
        this.reportHolder = reportHolder;

        buildLayout();
        
        // Stores the workspace in the session under ahWizard, next to the other ah* attributes
        // used by the render and prompt services.
        HttpSession session = SessionHelper.getSession( ApplicationInstance.getActive() );
        session.setAttribute("ahWizard", reportHolder );
    }
    
    private void buildLayout() {
        SplitPane viewerSplit = new SplitPane(5, new Extent(30, 1));
        this.add(viewerSplit);
        
        toolbar = new ViewerToolbar(messages, reportHolder);
        toolbar.setActionListener(this);
        // The toolbar is added before the viewer pane, so it takes the split's fixed first region
        // and the viewer gets the rest.
        viewerSplit.add(toolbar);
        
        viewerPane = new ContentPane();
        viewerPane.setStyleName(AdHocStyle.viewerBackground.getName());
        previewLabel = new Label(messages.getMsg("viewer.renderPreview"));
        // initially a placeholder text is displayed
        viewerPane.add(previewLabel);
        viewerSplit.add(viewerPane);

        // Clears a page-limit flag left from an earlier preview before syncPageState reads it, so
        // the warning starts off.
        SessionHelper.getSession( ApplicationInstance.getActive() ).removeAttribute("ahPageLimit");
        syncPageState();
    }
    
    /** Show the requested page of the current report. This method starts a new render process if
     * the resetCache parameter is true.
     */
    public void showPage( String format, int page, boolean resetCache ) {
        adjustSeparator();

        // server URL for frame URL
        ApplicationInstance active = ApplicationInstance.getActive();
        ContainerContext contextProperty = (ContainerContext) active.getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME );
        HttpSession session = SessionHelper.getSession( active );
        
        // The state is set before rendering and polling start, so the first poll sees started
        // rather than a stale state.
        if( resetCache ) {
            AdHocRenderService.setRenderState( session, AdHocRenderService.RenderState.started );
        }

        VO vo = reportHolder.getUserChoices( PageType.Report );
        VO vo2 = reportHolder.getUserChoices( PageType.DataView );
        // Null-safe comparison of both choice objects; if either changed, the current prompt
        // values belong to another report and are dropped.
        if( (vo != null ? !vo.equals( reportVo ) : reportVo != null) || (vo2 != null ? !vo2.equals(dataViewVo) : dataViewVo != null) ) {
            session.removeAttribute( "ahPromptsCurrent" );
        }
        dataViewVo = vo2;
        reportVo = vo;
        
        // The prompt service location gets the gwt flag and loses a leading slash before it goes
        // into the session.
        String serviceLocation = contextProperty.getServiceUri( PromptDialogService.INSTANCE ) + "&gwt=true";
        if( serviceLocation.startsWith( "/" ) ) {
            serviceLocation = serviceLocation.substring(1);
        }
        session.setAttribute( "ahRemoteServiceLocation", serviceLocation );

        if( viewUid == null || resetCache ) {
            viewUid = Uid.generateUidString();
        }

        // The page goes to the HTML builder separately, while the URL carries the format and view
        // uid.
        renderPage(format, page, contextProperty.getServiceUri( AdHocRenderService.INSTANCE ) + "&type=" + format + "&uid=" + viewUid);
        // Uses the fields, not the arguments: refresh passes page -1 but pageNumber is already 1.
        toolbar.updatePageState( pageNumber, pageCount, imageFormats.contains( format ) );

        if( resetCache ) {
            // A new render starts without a page limit, and the poller takes over from here.
            session.removeAttribute("ahPageLimit");
            startRenderPoll();
        }
    }

    /**
     * When the request handler is an EngineFactory, it first checks whether the report needs
     * prompts. Prompt values already entered (promptProperties) take precedence and turn
     * promptonrefresh off. Otherwise the current prompt values are used with promptonrefresh on.
     * If the check asks for prompts, format becomes "prompt" and the builder emits the prompt
     * fragment. Any other ReportException is only logged in debug mode, and the original format is
     * kept.
     */
    private void renderPage(String format, int page, String url) {
        
        IRequestHandler reqHandler = reportHolder.getConfig().getReqHandler();
        if (reqHandler instanceof EngineFactory) {
            Properties props = new Properties();
            props.setProperty("export_fmt", format);

            HttpSession session = SessionHelper.getSession( ApplicationInstance.getActive() );
            Object promptProperties = session.getAttribute("promptProperties");
            // An empty promptProperties set counts as absent, so the current prompts are used
            // instead.
            if (promptProperties instanceof Properties && ((Properties)promptProperties).size() > 0 ) {
                props.putAll((Properties)promptProperties);
                props.setProperty( "promptonrefresh", "false" );
            } else {
                Object object = session.getAttribute( "ahPromptsCurrent" );
                if( object instanceof Properties ) {
                    props.putAll((Properties)object);
                }
                props.setProperty( "promptonrefresh", "true" );
            }
            
            try {
                // check whether the report needs prompts before rendering
                Engine engine = ((EngineFactory) reqHandler).createEngine(props);
                PromptChecker.checkPrompts(EngineInfo.forEngine(engine), props, false);
            } catch( PromptRequestWarning e ) {
                format = "prompt";
            } catch( ReportException e ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug(e);
                }
            } catch( ViewerException e ) {
                if( e.isNeedPrompts() ) {
                    format = "prompt";
                }
            }
        }
        
        PreviewHtmlBuilder previewContent = new PreviewHtmlBuilder( url );
        DirectHtml preview = new DirectHtml(previewContent.buildFragment(format, page));

        // Replaces whatever was shown before (placeholder, prompt iframe or earlier page) with the
        // new fragment.
        viewerPane.removeAll();
        viewerPane.add(preview);
    }

    private void adjustSeparator() {
        // ensure that the separator leaves enough room for the preview area
        Extent separatorPosition = splitPane.getSeparatorPosition();
        // A missing separator counts as 0 and a missing button height as 150 in the check below.
        Extent determinedHeight = reportHolder.getNavigationBar().getRenderButton().getDeterminedHeight();
        if( separatorPosition == null ) {
            separatorPosition = new Extent( 0 );
        }
        if( determinedHeight == null ) {
            determinedHeight = new Extent( 150 );
        }
        // Moves the separator to the button height minus 150, but at least 50, when it sits above
        // 150 or leaves less than 200 below the button. Example: height 450, separator 300 gives
        // gap 150, so the separator moves to 300. Height 600, separator 100 moves to 450. With
        // both defaults it becomes max(50, 0) = 50.
        int gap = determinedHeight.getValue() - separatorPosition.getValue();
        if( separatorPosition.getValue() < 150 || gap < 200 ) {
            Extent extent = Extent.add( determinedHeight, new Extent( -150 ) );
            // ensure that at least minimal viewer area is shown
            splitPane.setSeparatorPosition( new Extent( Math.max( 50, extent.getValue() ) ) );
        }
    }

    /** Update the report preview: leaves the prompt view, stops a running render or starts
     * a new render if the report has been modified.
     */
    public void refresh() {
        // if the prompt view is shown, leave it and clear the preview
        HttpSession session = SessionHelper.getSession( ApplicationInstance.getActive() );
        // Exactly one of three outcomes per call: leave the prompt view, stop a running render, or
        // render again if the revision changed. The first two return without starting a render, so
        // another refresh is needed for that.
        AdHocRenderService.RenderState renderState = AdHocRenderService.getRenderState( session );
        if( renderState == AdHocRenderService.RenderState.prompt ) {
            AdHocRenderService.setRenderState( session, AdHocRenderService.RenderState.inactive );
            session.removeAttribute("ahRenderError");
            updateWarning( false );
            viewerPane.removeAll();
            reportHolder.adjustSeparatorPosition();
            return;
        }
        
        // stop current page render 
        RenderData renderData = AdHocRenderService.getRenderData();
        // Only stops in the started, rendering and pageDone states; on pageDone the finished page
        // stays visible.
        if( renderData != null && (renderState == AdHocRenderService.RenderState.started || renderState == AdHocRenderService.RenderState.rendering || renderState == AdHocRenderService.RenderState.pageDone) ) {
            renderData.stop();
            renderRevision = -1;
            AdHocRenderService.setRenderState( session, AdHocRenderService.RenderState.inactive );
            session.removeAttribute("ahRenderError");
            updateWarning( false );
            if( renderState != AdHocRenderService.RenderState.pageDone ) {
                // clear last page that was rendering
                viewerPane.removeAll();
            }
            // Clearing exportFormat makes the next render take the format currently chosen in the
            // toolbar.
            pageCount = -1;
            exportFormat = null;
            return;
        }
        
        int revision = reportHolder.getRevision();
        
        // report has not been modified
        if( revision == renderRevision && promptedRevision != renderRevision ) {
            adjustSeparator();
            updateWarning( false );
            return;
        }
        // report has been modified - start render report
        renderRevision = revision;
        pageCount = -1;
        session.removeAttribute("ahPageCount");
        session.removeAttribute("promptProperties");
        pageNumber = 1;
        // A format survives later refreshes until a format change or a stopped render clears it.
        if (exportFormat == null) {
            exportFormat = toolbar.getFormat();
        }

        // Page -1 with a cache reset starts a fresh render; pageNumber was reset to 1 above for
        // the toolbar.
        showPage( exportFormat, -1, true );
    }

    /**
     * Pulls the page count from the session only while it is unknown; once positive, later session
     * changes are ignored until pageCount is reset.
     */
    private void syncPageState() {
        if( pageCount > 0 ) {
            return;
        }
        HttpSession session = SessionHelper.getSession( ApplicationInstance.getActive() );
        Object pCount = session.getAttribute("ahPageCount");
        if (pCount instanceof Integer) {
            pageCount = ((Integer)pCount).intValue();
            // Without a format the toolbar gets -1, which it receives as an unknown count.
            toolbar.updatePageState(pageNumber, exportFormat != null ? pageCount : -1, imageFormats.contains(exportFormat));
            // Clamps to the last page when the render has fewer pages than the current position,
            // then shows that page without a reset. Example: on page 5 with a count of 3, page 3
            // is shown.
            if (pageNumber > pageCount && pageCount > 0 ) {
                pageNumber = pageCount;
                showPage(exportFormat, pageNumber, false);
            }
        } else {
            toolbar.updatePageState(pageNumber, -1, imageFormats.contains(exportFormat));
        }
        
        Object pLimit = session.getAttribute("ahPageLimit");
        updateWarning( Boolean.TRUE.equals( pLimit ) );
    }

    /**
     * The page-limit warning wins. Otherwise the workspace warning is shown only when the render
     * has exactly one page, and in every other case it is cleared.
     */
    private void updateWarning( boolean pageLimit ) {
        PageChecker.WARNING theWarning = reportHolder.getWarning();
        if( !pageLimit ) {
            if( pageCount == 1 && theWarning != null ) {
                toolbar.setWarning( theWarning );
            } else {
                toolbar.setWarning( (PageChecker.WARNING)null );
            }
        } else {
            toolbar.setWarning( PageChecker.WARNING.pagelimit );
        }
    }
    
    /** Receive actions and start page change or format change. */
    @Override
    public void actionPerformed(ActionEvent event) {
        if( event.getActionCommand() == "pageNext" ) {
            // if the pageCount is known and we are at the end, no further action is performed
            if( pageNumber < pageCount || pageCount == -1 || pageCount == 0 ) {
                pageNumber++;
                showPage(exportFormat, pageNumber, false);                
            }
        } else if( event.getActionCommand() == "pagePrev" ) {
            if( pageNumber > 1 ) {
                pageNumber--;
                showPage(exportFormat, pageNumber, false);
            }
        } else if( event.getActionCommand() == "pageLast" ) {
            // While the count is unknown (-1), pageNumber is never below it, so this does nothing.
            if( pageNumber < pageCount ) {
                pageNumber = pageCount;
                showPage(exportFormat, pageNumber, false);
            }
        } else if( event.getActionCommand() == "pageFirst" ) {
            if( pageNumber > 1 ) {
                pageNumber = 1;
                showPage(exportFormat, pageNumber, false);
            }
        } else if( event.getActionCommand() == "changeFmt" ) {
            if( exportFormat != toolbar.getFormat() ) {
                // Resetting renderRevision makes refresh treat the report as modified, unless it
                // first leaves the prompt view or stops a running render.
                exportFormat = null;
                renderRevision = -1;
                refresh();
            }
        } else if( event.getActionCommand() == "snapshot" ) {
            // Snapshot and export both need at least one known page.
            if( pageCount > 0 ) {
                openSnapshotWindow();
            }
        } else if( event.getActionCommand() == "export" ) {
            if( pageCount > 0 ) {
                Extent separatorPosition = splitPane.getSeparatorPosition();
                Extent determinedHeight = reportHolder.getNavigationBar().getRenderButton().getDeterminedHeight();
                if( separatorPosition == null ) {
                    separatorPosition = new Extent( 0 );
                }
                if( determinedHeight == null ) {
                    // With no button height, the separator also counts as 0, so the dialog gets
                    // 150.
                    separatorPosition = new Extent( 0 );
                    determinedHeight = new Extent( 150 );
                }
                new ExportDialog( exportFormat, reportHolder, pageNumber, pageCount, determinedHeight.getValue() - separatorPosition.getValue() );
            }
        }
    }
    
    private void openSnapshotWindow() {
        ApplicationInstance active = ApplicationInstance.getActive();
        ContainerContext contextProperty = (ContainerContext)active.getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME );
        // The snapshot URL repeats the format, view uid and page, so it names the page currently
        // shown.
        String serviceURI = contextProperty.getServiceUri( PreviewSnapshotService.INSTANCE ) + "&format=" + exportFormat + "&uid=" + viewUid + "&page=" + pageNumber;
        
        active.enqueueCommand( new BrowserOpenWindowCommand( serviceURI, null, "scrollbars=yes" ) );
    }
    
    /**
     * Task-queue job that checks the session render state. Each run either re-enqueues itself,
     * counting polls in count, or removes the queue and ends polling.
     */
    private class RenderPoller implements Runnable
    {
        private final ReportToolbar renderer;
        private int count = 0;
        
        public RenderPoller(ReportToolbar renderer) {
            this.renderer = renderer;
            // Marks the navigation bar as rendering; the cleanup at the end of run sets this back
            // to false.
            renderer.setRendering( true );
        }
        
        @Override
        public void run() {
            ApplicationInstance active = ApplicationInstance.getActive();
            ContainerContext contextProperty = (ContainerContext)active.getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME );
            HttpSession session = SessionHelper.getSession( active );
            
            // Once the panel is no longer registered, the queue is dropped and polling ends.
            if( !isRegistered() ) {
                active.removeTaskQueue( taskQueue );
                taskQueue = null;
                return;
            }
            
            // Without a session the poller returns without re-enqueueing itself.
            if( session == null ) {
                return;
            }
            
            AdHocRenderService.RenderState renderState = AdHocRenderService.getRenderState( session );

            switch (renderState) {
                case started:
                    // rendering still not started after several polls, assume a single page
                    if( count > 1 ) {
                        session.setAttribute("ahPageCount", 1);
                        AdHocRenderService.setRenderState( session, AdHocRenderService.RenderState.inactive );
                        pageNumber = 0;
                        break;
                    }
                    // rendering has not started yet, poll again
                    active.enqueueTask(taskQueue, this);
                    count++;
                    return;
                case inactive:
                    // Rendering has finished, so the cleanup below runs.
                    break;
                // The old queue is removed and taskQueue set to null before showPage, so
                // startRenderPoll inside showPage creates a fresh queue with its own RenderPoller,
                // which takes over the polling; this poller ends here.
                case promptsSet:
                    {
                        // prompts have been entered, restart rendering
                        renderer.setRendering( false );
                        active.removeTaskQueue( taskQueue );
                        taskQueue = null;
                        syncPageState();
                        showPage( exportFormat, -1, true );
                        // The state is set to started again after showPage, so the new poller sees
                        // started.
                        AdHocRenderService.setRenderState( session, AdHocRenderService.RenderState.started );
                        return;
                    }
                case rendering:
                case pageDone:
                    // The count may arrive mid-render, so it is synced on each poll while
                    // rendering goes on.
                    syncPageState();
                    active.enqueueTask(taskQueue, this);
                    count++;
                    return;
                case waitingForPrompts:
                    {
                        Object attribute = session.getAttribute("ahRenderError");
                        if( attribute instanceof Throwable ) {
                            Throwable error = (Throwable)attribute;
                            session.removeAttribute("ahRenderError");
                            // Only a WrapException that reports missing prompts leads to the
                            // prompt view; any other state reaching this point falls through to
                            // error handling.
                            if( error instanceof WrapException && ((WrapException)error).isNeedPrompts() ) {
                                promptedRevision = renderRevision;
                                StringBuilder content = new StringBuilder();

                                content.append("<iframe width=\"100%\" height=\"100%\" style=\"overflow:hidden; border:none; min-height:430px;\"");
                                content.append("src=\"");

                                String serviceUri = contextProperty.getServiceUri(PromptDialogService.INSTANCE);
                                // The timestamp makes each iframe URL distinct, so the prompt
                                // dialog loads fresh each time it is shown.
                                content.append( serviceUri + "&t=" + System.currentTimeMillis() );

                                content.append("\">");
                                content.append("</iframe>");

                                DirectHtml preview = new DirectHtml(content.toString());
                                viewerPane.removeAll();
                                viewerPane.add(preview);

                                // In the prompt state the default branch keeps polling until the
                                // state changes, for example to promptsSet.
                                AdHocRenderService.setRenderState( session, AdHocRenderService.RenderState.prompt );
                                active.enqueueTask(taskQueue, this);
                                count++;

                                return;
                            }
                        }
                    }
                    // not a prompt request, handled as error below
                case error:
                    {
                        Object attribute = session.getAttribute("ahRenderError");
                        // Shows the error fragment with no URL before the dialog opens.
                        renderPage("error", 1, null);
                        if( attribute instanceof Throwable ) {
                            Throwable error = (Throwable)attribute;
                            session.removeAttribute("ahRenderError");
                            String title = messages.getMsg("viewer.renderErrorTitle");
                            String details = messages.getMsg("viewer.renderError", error.getMessage());
                            new MessageDialog(title, details, error, 2);
                            // Forces the next refresh to render again, even if the report has not
                            // changed.
                            renderRevision = -1;
                        }
                        
                        // Set to inactive and re-enqueued; the next run reaches the inactive case
                        // and tears the queue down.
                        AdHocRenderService.setRenderState(session, AdHocRenderService.RenderState.inactive);
                        active.enqueueTask(taskQueue, this);
                        count++;
                        return;
                    }
                default:
                    active.enqueueTask(taskQueue, this);
                    count++;
                    return;
            }
            // Shared cleanup for finished or assumed single-page renders. It resets the state,
            // releases the navigation bar and removes the queue, then does a final page-count
            // sync.
            AdHocRenderService.setRenderState(session, AdHocRenderService.RenderState.inactive);
            renderer.setRendering( false );
            active.removeTaskQueue( taskQueue );
            taskQueue = null;
            syncPageState();
        }
    }
    
    /**
     * Creates a queue only when none exists; the callback interval of 1000 ms sets the poll rate.
     * If a poll is already running, it stops the current render data, or releases the navigation
     * bar if there is none. The existing poller keeps running.
     */
    private void startRenderPoll() {
        if (taskQueue == null) {
            // Shows page 1 with an unknown count until the poller finds the real count.
            toolbar.updatePageState(1, -1, false);
            ApplicationInstance active = ApplicationInstance.getActive();
            taskQueue = active.createTaskQueue();
            ContainerContext contextProperty = (ContainerContext)active.getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME );
            contextProperty.setTaskQueueCallbackInterval( taskQueue, 1000 );
            active.enqueueTask(taskQueue, new RenderPoller(reportHolder.getNavigationBar()));
        } else {
            RenderData renderData = AdHocRenderService.getRenderData();
            if( renderData != null ) {
                renderData.stop();
            } else {
                reportHolder.getNavigationBar().setRendering( false );
            }
        }
    }
}
