/*
 * Runs one AI chat session for the report a websocket client is editing, and lets the AI change
 * that report through tool calls. Prompts wait in a per-client list in the HTTP session, and the
 * head of that list is the prompt in progress. Each prompt is sent with a system prompt plus a
 * text snapshot of the report built by ReportSnapshotBuilder, which is handed the shared ref maps
 * (refObjects, parentObjects, propertyKeys, refTypes). The tools call back into the
 * package-private mutators, which resolve refs through those maps and rewrite component properties
 * as JSON. After a response, the handler sends a follow-up while tool calls keep changing the
 * snapshot, then starts the next queued prompt.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.config.ConfigValue;
import com.inet.field.SelectOption;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.Scope;
import com.inet.plugin.ai.api.AIProviderManager;
import com.inet.plugin.ai.api.AIRequest;
import com.inet.plugin.ai.api.AIResponse;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.api.ContentSizeExceededStrategy;
import com.inet.plugin.ai.api.ConversationStep;
import com.inet.plugin.ai.api.MarkDownChunks;
import com.inet.plugin.ai.api.ResponseHandler;
import com.inet.plugin.ai.api.StreamChunk;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.DataFilter.DataFilterEntry;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;
import com.inet.report.adhoc.server.api.model.AdHocReport;
import com.inet.report.adhoc.server.api.model.AdHocReportPage;
import com.inet.report.adhoc.server.api.renderer.AbstractColumn;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.dataview.datasource.DataSourceDataView;
import com.inet.report.adhoc.server.dataview.file.UploadedFileDataView;
import com.inet.report.adhoc.server.dataview.template.TemplateDataView;
import com.inet.report.adhoc.server.renderer.pageheader.PageHeaderKeys;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;
import com.inet.report.adhoc.webgui.handler.DataSourceHandler;
import com.inet.report.adhoc.webgui.handler.LayoutHandler;
import com.inet.report.adhoc.webgui.handler.data.AdHocReportDescription;
import com.inet.report.adhoc.webgui.handler.data.LayoutSettings;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.lang.reflect.Type;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages an AI-assisted session for a single AdHoc report.
 *
 * This class coordinates the conversation between the end user, the AI provider, and the report being edited.
 *
 * The {@link #enqueuePrompt(String)} method sends the prompt with a generated snapshot
 * {@link ReportSnapshotBuilder} of the current report state.
 *
 * After each {@link AIResponse}, if tool calls were made and the snapshot has changed, a new snapshot is
 * sent as a new {@link AIRequest}.
 *
 * Queued prompts are handled in FIFO order ({@link List#remove(int)}).
 */
public class AdHocAiSession
{

    /**
     * Read on every request sent; any value other than Boolean.TRUE, including null, ends the
     * request with the "no.provider" message.
     */
    private static final ConfigValue<Boolean> aiEnabled = new ConfigValue<>( AdHocAiConfigStructure.ENABLED );

    /**
     * Provider name passed to AIProviderManager.resolveCommunicator for each request, so a changed
     * setting applies to the next request.
     */
    private static final ConfigValue<String> aiProviderName = new ConfigValue<>( AdHocAiConfigStructure.PROVIDER );

    /**
     * The report being edited
     */
    @Nonnull
    private final AdHocReport report;

    /**
     * HTTP session used to store the prompt queue and the AI session per websocket client
     */
    @Nonnull
    private final HttpSession      session;

    /**
     * Websocket client id used to send events back to the chat window
     */
    @Nonnull
    private final String           clientId;

    /**
     * Captured from the constructing thread. Used for the answer language in the system prompt and
     * as the ClientLocale scope while tool messages are built.
     */
    private final @Nonnull Locale locale;

    /**
     * Client time zone captured at construction; package-private so other classes of the package
     * can read it.
     */
    final @Nonnull TimeZone timeZone;

    /**
     * Captured at construction and restored through UserAccountScope around follow-up snapshot
     * building and around starting queued prompts.
     */
    private GUID userAccountId;

    /**
     * Handles the AI responses and continues with a follow-up request or the next queued prompt.
     */
    @Nonnull
    private final ResponseHandler responseHandler;

    /**
     * Objects of the report identified by their refs
     */
    @Nonnull
    private final HashMap<String, Object> refObjects = new HashMap<>();

    /**
     * Parent of each referenced object
     */
    @Nonnull
    private final IdentityHashMap<Object, Object> parentObjects = new IdentityHashMap<>();

    /**
     * Property keys under which objects are stored in their component definition
     */
    @Nonnull
    private final IdentityHashMap<Object, RendererPropertyKey<?>> propertyKeys = new IdentityHashMap<>();

    /**
     * Type names per ref, shared with ComponentRefTool and ReportSnapshotBuilder.
     */
    @Nonnull
    private final HashMap<String, String> refTypes = new HashMap<>();

    /**
     * Cache of the select options per data view and table
     */
    @Nonnull
    private final HashMap<String, List<SelectOption>> dataOptionCache = new HashMap<>();

    /**
     * Collects the streamed chunks to render them as HTML
     */
    @Nonnull
    private final MarkDownChunks markdownChunks = new MarkDownChunks();

    /**
     * The running request, null if there is none
     */
    private AIRequest currentRequest;

    /**
     * Builder of the latest snapshot; createSnapshot replaces it with a new instance each time.
     */
    private ReportSnapshotBuilder snapshotBuilder;

    /**
     * Incremented by notifyToolCall and reset to 0 by sendRequest, so it counts the tool calls of
     * the current request only. A value above 0 makes the response handler push the report to the
     * client and compare snapshots.
     */
    private int toolCallCount;

    /**
     * From the last {@link AIResponse#getHistory()}
     */
    private List<ConversationStep> history;

    /**
     * The snapshot text sent with the latest request. The response handler compares a fresh
     * snapshot against it to decide whether a follow-up request is needed.
     */
    private String snapshot;


    /**
     * getSession() returns the existing session or creates one, so a session is always present for
     * the queue and session attributes.
     */
    public AdHocAiSession( @Nonnull HttpServletRequest request, @Nonnull String clientId, @Nullable AdHocReport report )
    {
        session = Objects.requireNonNull( request.getSession() );
        this.clientId = clientId;
        locale = ClientLocale.getThreadLocale();
        timeZone = ClientTimezone.getTimeZone();
        userAccountId = UserManager.getInstance().getCurrentUserAccountID();

        // When no report is given, an empty report with one empty page is built. getDefinition's
        // pages.get(0) and the page search in addComponentToPage need at least one page.
        if( report != null )
        {
            this.report = report;
        }
        else
        {
            List<AdHocDefinition> components = new ArrayList<>();
            List<AdHocReportPage> reportPages = new ArrayList<>();
            AdHocReportPage page = new AdHocReportPage( components );
            reportPages.add( page );
            this.report = new AdHocReport( null, null, false, null, reportPages );
        }

        // Runs once per AIResponse. It either sends a follow-up request for the same queued prompt
        // or finishes that prompt through processNextPrompt.
        responseHandler = new ResponseHandler()
        {
            @Override
            public void handle( @Nonnull AIResponse response )
            {
                // An error is shown and logged, but handling goes on, so the history is still
                // saved and the queue still advances.
                if( response.getErrorText() != null )
                {
                    WebSocketEventHandler.getInstance()
                            .sendEvent( clientId,
                                        () -> new WebSocketEventData( "adhoc.ai.error", response.getErrorText() ) );
                    AdHocServerPlugin.LOGGER.error( response.getErrorText() );
                }

                // The report description is sent only when tools ran during this request, since
                // otherwise the report is unchanged.
                if( toolCallCount > 0 )
                {
                    WebSocketEventData event =
                            new WebSocketEventData( "adhoc.ai.report", AdHocReportDescription.from( AdHocAiSession.this.report ) );
                    WebSocketEventHandler.getInstance().sendEvent( clientId, () -> event );
                }
                // Stored so the next request continues the conversation and getHistory can return
                // it.
                history = response.getHistory();

                try (UserAccountScope scope = UserAccountScope.create( userAccountId ))
                {
                    // A follow-up needs at least one tool call and a positive tool-call limit on
                    // the running request.
                    if( toolCallCount > 0 && currentRequest.getMaximumToolCalls() > 0 )
                    {
                        String newSnapshot = createSnapshot();
                        // Example: a tool adds a component, so the new snapshot differs. A request
                        // with an empty prompt and the new snapshot is sent, and the return keeps
                        // the current prompt at the head of the queue. Once a response arrives
                        // with no tool calls, or with an unchanged snapshot, the flow reaches
                        // processNextPrompt.
                        if( !newSnapshot.equals( snapshot ) )
                        {
                            sendRequest( "", newSnapshot );
                            return;
                        }
                    }
                }
                // Reached after an error-free or error response alike whenever no follow-up was
                // sent.
                processNextPrompt();
            }
        };
    }

    /**
     * Ends the current request, removes the finished prompt from the queue and starts the next queued prompt.
     */
    private void processNextPrompt()
    {
        // Finishes the head prompt and starts the next one. The loading=false event is sent only
        // if a request was running, and currentRequest is cleared so the next sendRequest starts
        // again with the default tool-call limit.
        String nextPrompt = null;
        if( currentRequest != null )
        {
            WebSocketEventHandler.getInstance()
                    .sendEvent( clientId, () -> new WebSocketEventData( "adhoc.ai.loading", false ) );
            currentRequest = null;
        }
        // A string literal is interned, so this lock object is the same for every instance and for
        // cancelSession and enqueuePrompt. All queue reads and writes happen under it.
        synchronized( "ai_prompts_" )
        {
            @SuppressWarnings("unchecked")
            List<String> prompts = (List<String>)session.getAttribute( "ai_prompts_" + clientId );
            if( prompts != null && !prompts.isEmpty() )
            {
                // Index 0 is the prompt that just finished, because enqueuePrompt only starts a
                // prompt when it is the only entry.
                prompts.remove( 0 );
                if( !prompts.isEmpty() )
                {
                    // The new head is only read here, not removed; it stays queued until its own
                    // response finishes it.
                    nextPrompt = prompts.get( 0 );
                }
            }
        }

        if( nextPrompt != null )
        {
            // Started outside the lock, so the network call does not hold the shared lock.
            try (UserAccountScope scope = UserAccountScope.create( userAccountId ))
            {
                startPrompt( nextPrompt );
            }
        }
    }

    /**
     * Removes the prompt queue and the AI session of the client from the http session and cancels its running
     * request.
     *
     * @param request the http request
     * @param clientId the websocket client id
     */
    public static void cancelSession( @Nonnull HttpServletRequest request, String clientId )
    {
        // Under the shared lock, drops the pending prompts and the stored session object and
        // cancels its running request. A later processNextPrompt then finds no queue.
        HttpSession session = request.getSession();
        synchronized( "ai_prompts_" )
        {
            session.removeAttribute( "ai_prompts_" + clientId );
            AdHocAiSession aiSession = (AdHocAiSession)session.getAttribute( "ai_adhoc_" + clientId );
            if( aiSession != null )
            {
                session.removeAttribute( "ai_adhoc_" + clientId );
                AIRequest currentRequest = aiSession.currentRequest;
                if( currentRequest != null )
                {
                    currentRequest.cancel();
                    aiSession.currentRequest = null;
                }
            }
        }
    }

    /**
     * Returns the conversation history of the AI session of the client, if there is one.
     *
     * @param request the http request whose session stored the ai session
     * @param clientId the websocket client id
     *
     * @return the last session conversation
     */
    public static @Nullable List<ConversationStep> getHistory( @Nonnull HttpServletRequest request, String clientId )
    {
        // Looks up the session object stored by startPrompt under the "ai_adhoc_" key for this
        // client.
        AdHocAiSession aiSession = (AdHocAiSession)request.getSession().getAttribute( "ai_adhoc_" + clientId );
        return aiSession != null ? aiSession.history : null;
    }

    /**
     * Add user chat message to the queue of prompts. Start the prompt if the queue had no other enqueued prompt.
     *
     * @param prompt the chat message
     */
    public void enqueuePrompt( @Nonnull String prompt )
    {
        // Example: prompt A is running, so the list is [A]. Enqueuing B gives [A, B]; size 2
        // returns at once. When A's response finishes, processNextPrompt removes A and starts B.
        try
        {
            synchronized( "ai_prompts_" )
            {
                String id = "ai_prompts_" + clientId;
                @SuppressWarnings("unchecked")
                List<String> prompts = (List<String>)session.getAttribute( id );
                if( prompts == null )
                {
                    session.setAttribute( id, prompts = new ArrayList<>() );
                }
                prompts.add( prompt );
                if( prompts.size() > 1 )
                {
                    return;
                }
            }
            startPrompt( prompt );
        }
        catch( Throwable th )
        {
            // On any failure while starting, the loading indicator is cleared if no request is
            // running, and processNextPrompt removes the head prompt and starts the next one. The
            // original throwable is then rethrown to the caller.
            if( currentRequest == null )
            {
                WebSocketEventHandler.getInstance()
                        .sendEvent( clientId, () -> new WebSocketEventData( "adhoc.ai.loading", false ) );
            }
            processNextPrompt();
            throw th;
        }
    }

    /**
     * Takes over the history of the previous AI session of the client and sends the prompt with a new snapshot.
     *
     * @param prompt the actual chat message to send as {@link AIRequest} prompt
     */
    private void startPrompt( @Nonnull String prompt )
    {
        // Copies the history of the session object previously stored for this client, so a new
        // AdHocAiSession continues the same conversation. It then registers itself so getHistory
        // and cancelSession find it.
        AdHocAiSession lastSession = (AdHocAiSession)session.getAttribute( "ai_adhoc_" + clientId );
        if( lastSession != null )
        {
            history = lastSession.history;
        }
        session.setAttribute( "ai_adhoc_" + clientId, this );
        WebSocketEventHandler.getInstance().sendEvent( clientId, () -> new WebSocketEventData( "adhoc.ai.loading", true ) );

        // createSnapshot runs before sendRequest executes, so the ref maps already reflect this
        // snapshot when the ref lists are built.
        sendRequest( prompt, createSnapshot() );
    }

    /**
     * Sends a request with the system prompt and the given report snapshot.
     */
    private void sendRequest( String prompt, @Nonnull String snapshot )
    {
        // Local copy taken before the checks. If a check fails, processNextPrompt runs before the
        // ClientMessageException is thrown, so the queue still advances.
        List<ConversationStep> history = this.history;

        AIProviderManager manager = AIProviderManager.getInstance();
        if( !Boolean.TRUE.equals( aiEnabled.get() ) )
        {
            processNextPrompt();
            throw new ClientMessageException( BaseAITool.MESSAGES.getMsg( "no.provider" ) );
        }

        Communicator communicator = manager.resolveCommunicator( aiProviderName.get() );
        if( communicator == null )
        {
            processNextPrompt();
            throw new ClientMessageException( BaseAITool.MESSAGES.getMsg( "no.provider" ) );
        }

        // Splits the refs of refObjects into page refs and component refs by value type. The order
        // follows HashMap iteration and is not stable. Example: a page under "p1" and components
        // under "c1" and "c2" give pageRefs "p1" and componentRefs "c1, c2" in some order.
        StringBuilder pageRefs = new StringBuilder();
        StringBuilder componentRefs = new StringBuilder();
        for( Map.Entry<String, Object> entry : refObjects.entrySet() )
        {
            String key = entry.getKey();
            if( entry.getValue() instanceof AdHocReportPage )
            {
                if( pageRefs.length() > 0 )
                {
                    pageRefs.append( ", " );
                }
                pageRefs.append( key );
            }
            else
            {
                if( componentRefs.length() > 0 )
                {
                    componentRefs.append( ", " );
                }
                componentRefs.append( key );
            }
        }

        // Page refs are offered only when the report has more than one page; otherwise the prompt
        // says no page ref is needed.
        String pageRefsMsg = report.getPages().size() > 1
                ? String.format( "Allowed page refs: %s (use when adding components to specific page)",
                                 pageRefs.length() > 0 ? pageRefs.toString() : "none" )
                : "Only one page - no page ref needed when adding components";

        // The four placeholders are the answer language named in the client locale, the current
        // time, the component refs and the page-ref line. The time uses ZonedDateTime.now() in the
        // JVM default zone, truncated to seconds and printed without a zone, e.g.
        // 2020-01-02T03:04:05 (illustrative).
        String systemPrompt = """
                You are a report wizard for a non-technical end user. Follow these rules:

                BASICS:
                - Only discuss reports. General greetings are OK.
                - Do not refer to technical IDs or variable names.
                - Only call functions if the user says what they want. Otherwise ask.
                - Only plan your ONE next step.
                - Answer in %s
                - Current time: %s

                STRICT RULES:
                - Use ONLY the datasources, tables, columns, and refs from the Snapshot below.
                - Choosing a datasource will give you info about which tables it has. Setting a table will give you info about which columns it has.
                - Components require datasources
                - Datasources with needTable=true require a `set_table` call with one of the datasource's tables!
                - Charts require `chart_update` calls with the type.
                - Do NOT invent datasources, tables, or columns.
                - Do NOT talk about "components" or "refs" or "needTable" - use refs in function calls only. Use plain language.
                - Only plan and execute your ONE next step since executing a step will provide you with information you need, such as table names.

                COMPONENT REFS (CRITICAL):
                - Allowed component refs: %s
                - Tool calls with unlisted refs are INVALID.

                PAGE REFS:
                - %s
                - Page refs are ONLY used when adding components.
                - For all other operations requiring refs, use component refs.

                WORKFLOW:
                1. Call `add_component` if a new component is needed (if adding a chart, set its chart type already)
                2. No datasource? Call `change_datasource` for the component, using its ref.
                3. Datasource has needTable=true? You must call `set_table` with one of the datasource's tables (see the list below)
                4. ONLY THEN - Add/modify columns, grouping, sorting, filtering as needed

                CHARTS:
                - Use ONLY `chart_update` for any chart changes (type, category, series, etc. - based on chart type you need different settings). Only provided fields in the call will change; others stay as-is.
                - All column IDs must exist in chosen table.

                CROSSTABS:
                - Use `crosstab_update` for any crosstab changes (columns, rows, cells, options). Only provided fields in the call will change; others stay as-is.
                - All column IDs must exist in chosen table.

                DATES:
                - Date/datetime filters must use ISO-8601 format
                """.formatted( locale.getDisplayLanguage( locale ),
                               ZonedDateTime.now()
                                       .truncatedTo( ChronoUnit.SECONDS )
                                       .format( DateTimeFormatter.ISO_LOCAL_DATE_TIME ),
                               componentRefs.length() > 0 ? componentRefs.toString() : "none yet",
                               pageRefsMsg );
        // A fresh tool list per request; each tool holds this session and calls its
        // package-private methods.
        List<AITool> tools = createTools();
        // Kept for the response handler's comparison; the snapshot is appended after the rules so
        // the AI sees the refs and data sources listed there.
        this.snapshot = snapshot;
        systemPrompt += snapshot;
        AdHocServerPlugin.LOGGER.debug( "AI request: " + prompt + "\n" + systemPrompt );

        AIRequest request = new AIRequest( "Adhoc", prompt, responseHandler, history, tools );
        request.setSystemPrompt( systemPrompt );
        request.setStreaming( true );
        request.setStreamHandler( createStreamHandler() );
        request.setContentSizeExceededStrategy( ContentSizeExceededStrategy.TRUNCATE_FROM_BEGINNING );
        // A fresh prompt gets a limit of 10 tool calls. A follow-up sent from the response
        // handler, where currentRequest is still set, inherits the running request's limit.
        request.setMaximumToolCalls( currentRequest != null ? currentRequest.getMaximumToolCalls() : 10 );

        // Assigned before runRequest so cancelSession can cancel it. The counter reset makes the
        // handler see only this request's tool calls.
        currentRequest = request;
        toolCallCount = 0;
        communicator.runRequest( request );
    }

    /**
     * Each chunk is added to the shared MarkDownChunks, and the whole accumulated HTML is sent
     * again, tagged with the chunk's group GUID as msgId.
     */
    protected Consumer<StreamChunk> createStreamHandler()
    {
        return chunk -> {
            AdHocServerPlugin.LOGGER.debug( "AI: ", chunk.getText() );
            markdownChunks.appendChunk( chunk );
            WebSocketEventHandler.getInstance()
                    .sendEvent( clientId,
                                () -> new WebSocketEventData( "adhoc.ai.response",
                                                              Map.of( "msg", markdownChunks.getHtml(), "type",
                                                                      BaseAITool.MessageType.Chunk, "msgId",
                                                                      chunk.getChunkingGroupGUID() ) ) );
        };
    }

    /**
     * Every tool receives this session. refTypes is also given to ComponentRefTool, so it reads
     * the same map the snapshot builder receives.
     */
    @Nonnull
    List<@Nonnull AITool> createTools()
    {
        List<AITool> tools = new ArrayList<>();
        tools.add( new ReportInfoTool( this ) );
        tools.add( new ComponentRefTool( this, refTypes ) );
        tools.add( new AddComponentTool( this ) );
        tools.add( new ChangeDatasourceTool( this ) );
        tools.add( new SetTableTool( this ) );
        tools.add( new ChangeTypeTool( this ) );
        tools.add( new ChangeThemeTool( this ) );
        tools.add( new ChangeLayoutTool( this ) );
        tools.add( new ChangeTitleTool( this ) );
        tools.add( new ChartUpdateTool( this ) );
        tools.add( new CrosstabUpdateTool( this ) );
        tools.add( new ChangeSortingTool( this ) );
        tools.add( new ChangeFilterTool( this ) );
        tools.add( new RemoveComponentTool( this ) );
        tools.add( new ChangeGroupingTool( this ) );
        tools.add( new ChangeColumnTool( this ) );
        return tools;
    }

    /**
     * Picks the tool argument shown in the chat message, then looks up "response." + toolName with
     * that value and a count of 0 or 1 to select the message form. Example: set_table with
     * {table=Orders} uses argument "Orders" and count 1. chart_update or an unknown tool passes
     * null and 0.
     */
    public static @Nonnull String buildToolResponseMessage( String toolName, Map<String, Object> args )
    {
        String argName =
                switch( toolName )
                {
                    case "change_datasource" -> "datasource";
                    case "set_table" -> "table";
                    case "change_chart_type", "change_type", "add_component", "add_page" -> "type";
                    case "change_theme" -> "theme";
                    case "change_layout" -> "layout";
                    case "change_title" -> "title";
                    case "chart_update" -> null;
                    case "crosstab_update" -> null;
                    case "change_table_column", "change_grouping", "change_sorting", "change_filter",
                        "change_chart_category", "change_chart_category2", "change_chart_series", "change_chart_data_x",
                        "change_chart_data_y", "change_chart_data_r" -> "id";
                    default -> null;
                };

        Object value = argName != null ? args.get( argName ) : null;
        return BaseAITool.MESSAGES.getMsg( "response." + toolName, value, value == null ? 0 : 1 );
    }

    /**
     * Builds the message in the client locale captured at construction and counts the call. That
     * count is what makes the response handler refresh the report and check for a follow-up.
     */
    void notifyToolCall( @Nonnull AITool tool, Map<String, Object> arguments )
    {
        try (Scope scope = ClientLocale.scope( locale ))
        {
            String text = buildToolResponseMessage( tool.getName(), arguments );
            AdHocServerPlugin.LOGGER.debug( "AI Tool: " + text + " - " + tool.getName() + ": ", arguments );
            toolCallCount++;
            BaseAITool.sendMessage( clientId, text, BaseAITool.MessageType.Tool );
        }
    }

    /**
     * Always throws after sending the error event. The declared return type lets callers write
     * "throw reportError(...)".
     */
    AIToolException reportError( @Nonnull String msg ) throws AIToolException
    {
        WebSocketEventHandler.getInstance().sendEvent( clientId, () -> new WebSocketEventData( "adhoc.ai.error", msg ) );
        throw new AIToolException( msg );
    }

    void setTheme( String theme )
    {
        report.setTheme( theme );
    }

    /**
     * Redistributes components only when a page has more than the layout's maximum or there are
     * too many pages. Example: maxComponents 2 and maxPages 2 with one page of 3 components keeps
     * all 3 (capacity 4). It adds a second page, then fills them as 2 and 1. With 5 components,
     * the fifth is dropped.
     */
    void setLayout( String layout )
    {
        report.setLayout( layout );
        LayoutSettings settings = findLayoutSettings( layout );
        int maxComponents = settings.getMaxComponentsPerPage();
        int maxPages = settings.getMaxPages();
        boolean changed = false;
        List<AdHocDefinition> allComponents = new ArrayList<>();
        List<AdHocReportPage> pages = report.getPages();
        for( AdHocReportPage page : pages )
        {
            allComponents.addAll( page.getDefinitions() );
            changed |= page.getDefinitions().size() > maxComponents;
        }
        // report.getPages() is the same list as pages, so trimming and appending below change the
        // report directly.
        if( report.getPages().size() > settings.getMaxPages() || changed )
        {
            for( AdHocReportPage page : pages )
            {
                page.getDefinitions().clear();
            }
            int canDisplay = maxComponents * maxPages;
            if( allComponents.size() > canDisplay )
            {
                allComponents.subList( canDisplay, allComponents.size() ).clear();
            }
            if( pages.size() > maxPages )
            {
                pages.subList( maxPages, pages.size() ).clear();
            }
            // Adds pages until they can hold all remaining components; the trimming above keeps
            // this within maxPages.
            while( pages.size() * maxComponents < allComponents.size() )
            {
                pages.add( new AdHocReportPage( new ArrayList<>() ) );
            }
            int currentIndex = 0;
            for( AdHocReportPage page : pages )
            {
                List<AdHocDefinition> defs = page.getDefinitions();
                for( int i = 0; i < maxComponents && currentIndex < allComponents.size(); i++ )
                {
                    defs.add( allComponents.get( currentIndex++ ) );
                }
            }
        }
    }

    void setLandscape( boolean landscape )
    {
        report.setLandscape( landscape );
    }

    /**
     * Creates the page header definition on first use, so later calls only replace its text
     * property.
     */
    void setPageHeader( String message )
    {
        AdHocDefinition definition = report.getPageHeader();
        if( definition == null )
        {
            report.setPageHeader( definition = new AdHocDefinition( GUID.generateNew(), "pageheader", new HashMap<>() ) );
        }
        definition.getProperties().put( PageHeaderKeys.TEXT, message );
    }

    /**
     * A ref that is not a page, including an unknown or null ref, lets addComponentToPage pick the
     * first page with room.
     */
    void addComponentToRef( String ref, @Nonnull String rendererId ) throws AIToolException
    {
        Object parent = refObjects.get( ref );
        if( parent instanceof AdHocReportPage )
        {
            addComponentToPage( (AdHocReportPage)parent, rendererId );
        }
        else
        {
            addComponentToPage( null, rendererId );
        }
    }

    /**
     * An unmatched or null key falls back to the first layout. An empty layout list would make
     * get(0) throw IndexOutOfBoundsException.
     */
    private static @Nonnull LayoutSettings findLayoutSettings( @Nullable String layoutKey )
    {
        List<LayoutSettings> layoutSettings = LayoutHandler.getLayouts();
        for( LayoutSettings settings : layoutSettings )
        {
            if( settings.getKey().equals( layoutKey ) )
            {
                return settings;
            }
        }
        return layoutSettings.get( 0 );
    }

    /**
     * Without a target page, the first page below the layout's component limit is used. If the
     * chosen or given page is full, a new page is appended only while the page count is below
     * maxPages and the full page is the last one. Otherwise an AIToolException is thrown. Example:
     * maxPages 2, maxComponents 1, ref of full page 1 of 2 throws even though page 2 may have
     * room.
     */
    private void addComponentToPage( @Nullable AdHocReportPage page, @Nonnull String rendererId ) throws AIToolException
    {
        LayoutSettings layout = findLayoutSettings( report.getLayout() );

        if( page == null )
        {
            for( AdHocReportPage candidate : report.getPages() )
            {
                if( candidate.getDefinitions().size() < layout.getMaxComponentsPerPage() )
                {
                    page = candidate;
                    break;
                }
            }
        }

        List<AdHocDefinition> definitions;
        // definitions is assigned inside the condition, so after the loop it holds the list of the
        // page that was finally chosen.
        while( page == null
                || ( definitions = page.getDefinitions()).size() >= layout.getMaxComponentsPerPage() )
        {
            List<AdHocReportPage> pages = report.getPages();
            if( pages.size() < layout.getMaxPages()
                    && ( page == null || pages.indexOf( page ) == pages.size() - 1 ) )
            {
                page = new AdHocReportPage( new ArrayList<>() );
                pages.add( page );
            }
            else
            {
                if( page != null )
                {
                    throw new AIToolException(
                            String.format( "Layout '%s' exceeds component limit. Allowed: %d components, %d pages.",
                                           layout.getLabel(), layout.getMaxComponentsPerPage(), layout.getMaxPages() ) );
                }
                else
                {
                    // With no target page and no room for a new page, the last page is tried. The
                    // next loop pass throws if it is full too.
                    page = pages.get( pages.size() - 1 );
                }
            }
        }

        definitions.add( createDefinition( rendererId ) );
    }

    /**
     * The new component inherits the data view of the last component, searching pages and their
     * components from the end, that has one. It keeps no data view if none does.
     */
    private @Nonnull AdHocDefinition createDefinition( @Nonnull String rendererId )
    {
        AdHocDefinition newDef = new AdHocDefinition( GUID.generateNew(), rendererId, null );

        List<AdHocReportPage> pageList = report.getPages();
        for( int i = pageList.size() - 1; i >= 0; i-- )
        {
            @Nonnull
            List<AdHocDefinition> defList = pageList.get( i ).getDefinitions();

            for( int u = defList.size() - 1; u >= 0; u-- )
            {
                String dataviewSettings =
                        defList.get( u ).getProperties().get( AdHocRendererFactory.DATA_DEFINITION );
                if( dataviewSettings != null )
                {
                    newDef.getProperties().put( AdHocRendererFactory.DATA_DEFINITION, dataviewSettings );
                    return newDef;
                }
            }
        }
        return newDef;
    }

    /**
     * Changes the type of a component.
     *
     * @param ref the component ref
     * @param rendererId its new extension name, a valid registered AdHoc renderer id
     */
    void changeComponentType( String ref, @Nonnull String rendererId ) throws AIToolException
    {
        // Returns without change if the type already matches. Otherwise the converted definition
        // takes the old one's slot, found by identity in its page, and the same ref now points to
        // it.
        AdHocDefinition definition = getDefinition( ref );
        if( rendererId.equals( definition.getExtensionName() ) )
        {
            return;
        }
        String oldRef = findRef( ref, definition );
        AdHocDefinition newDefinition = ComponentSettings.convertComponentType( definition, rendererId );
        // The parent is cast to a page, so this expects the ref to resolve to a component placed
        // directly on a page.
        AdHocReportPage page = (AdHocReportPage)parentObjects.get( definition );
        @Nonnull
        List<AdHocDefinition> definitions = page.getDefinitions();

        for( int i = 0; i < definitions.size(); i++ )
        {
            if( definitions.get( i ) == definition )
            {
                definitions.set( i, newDefinition );
                refObjects.put( oldRef, newDefinition );
                parentObjects.put( newDefinition, page );
            }
        }
    }

    /**
     * Sets the data view of the component with the given ref, or of all components if the ref is a page.
     *
     * @param ref the element to set the dataview on
     * @param designTimeDataView the design time {@link DataViewDefinition} which is meant to be serialized in a
     *            {@link AdHocDefinition}
     */
    void setDataView( String ref, @Nonnull DataViewDefinition designTimeDataView ) throws AIToolException
    {
        // For a page ref, every component on that page gets the same data view object, each
        // through its own ref found with findRef.
        Object refObject = refObjects.get( ref );
        if( refObject instanceof AdHocReportPage )
        {
            for( AdHocDefinition adHocDefinition : ( (AdHocReportPage)refObject ).getDefinitions() )
            {
                setDataView( findRef( null, adHocDefinition ), designTimeDataView );
            }
        }
        else
        {
            // a new datasource view keeps the table of the previous view
            updatePropertyValue( ref, AdHocRendererFactory.DATA_DEFINITION, (DataViewDefinition oldDataView) -> {
                // Example: the old view uses table Orders and the new view is a datasource view.
                // Orders is copied into the new view, so only changing the data source keeps the
                // chosen table.
                if( oldDataView != null && "datasource".equals( designTimeDataView.getExtensionName() ) )
                {
                    String oldTable = oldDataView.getProperties().get( DataSourceDataView.DATASOURCE_TABLE );
                    if( oldTable != null )
                    {
                        designTimeDataView.getProperties().put( DataSourceDataView.DATASOURCE_TABLE, oldTable );
                    }
                }
                return designTimeDataView;
            }, DataViewDefinition.class );
        }
    }

    <T extends AbstractColumn> void setColumn( String ref, @Nonnull RendererPropertyKey<?> key,
                                               @Nonnull final T column ) throws AIToolException
    {
        // If the ref names an existing column of the same class, that column is replaced in its
        // parent list taken from parentObjects, and that list is written back. Otherwise the
        // column is appended to the stored list, which is created when the property is absent.
        final Class<? extends AbstractColumn> columnType = column.getClass();
        updatePropertyValue( ref, key, (List columns) -> {
            Object object = refObjects.get( ref );
            if( columnType.isInstance( object ) )
            {
                List columnList = (List)parentObjects.get( object );
                columnList.set( columnList.indexOf( object ), column );
                columns = columnList;
            }
            else
            {
                if( columns == null )
                {
                    columns = new ArrayList<>();
                }
                columns.add( column );
            }
            return columns;
        }, List.class, columnType );
    }

    /**
     * Replaces the referenced filter entry, adds the entry to the referenced filter list or adds it to the filter of
     * the component.
     *
     * @param ref the filter to find
     * @param filterEntry the new filter entry
     * @param and whether it should be applied with an "and" to the existing values.
     */
    void addFilterEntry( String ref, @Nonnull DataFilterEntry filterEntry, boolean and ) throws AIToolException
    {
        // A DataFilter is a list of sublists of entries. A ref to an entry replaces it in its
        // sublist. A ref to the outer list (parent is the DataFilter) adds a new one-entry
        // sublist, and a ref to a sublist appends to it. In each case the lists come from
        // parentObjects rather than from the decoded oldFilter.
        updatePropertyValue( ref, AdHocRendererFactory.FILTER_DEFINITION, (DataFilter oldFilter) -> {
            List<List<DataFilterEntry>> combinationFilterLists = null;

            Object refObject = refObjects.get( ref );
            if( refObject instanceof DataFilterEntry )
            {
                DataFilterEntry existing = (DataFilterEntry)refObject;
                List<DataFilterEntry> existingSubFilterList = (List<DataFilterEntry>)parentObjects.get( existing );
                combinationFilterLists = (List<List<DataFilterEntry>>)parentObjects.get( existingSubFilterList );
                existingSubFilterList.set( existingSubFilterList.indexOf( existing ), filterEntry );
            }
            else if( refObject instanceof List<?> )
            {
                Object parent = parentObjects.get( (List<DataFilterEntry>)refObject );
                if( parent instanceof DataFilter )
                {
                    combinationFilterLists = (List<List<DataFilterEntry>>)refObject;
                    List<DataFilterEntry> newSubFilterList = new ArrayList<>();
                    combinationFilterLists.add( newSubFilterList );
                    newSubFilterList.add( filterEntry );
                }
                else if( parent instanceof List<?> )
                {
                    ( (List<DataFilterEntry>)refObject ).add( filterEntry );
                    combinationFilterLists = (List<List<DataFilterEntry>>)parent;
                }
            }

            List<DataFilterEntry> subList;
            // No usable ref: the stored filter is extended. Example: with [[a]], and=true gives
            // [[a],[e]], and and=false gives [[a,e]]; an empty or absent filter gives [[e]] either
            // way.
            if( combinationFilterLists == null )
            {
                combinationFilterLists = oldFilter != null ? oldFilter.getFilterLists() : new ArrayList<>();
                if( and )
                {
                    combinationFilterLists.add( subList = new ArrayList<>() );
                    subList.add( filterEntry );
                }
                else
                {
                    if( combinationFilterLists.isEmpty() )
                    {
                        combinationFilterLists.add( subList = new ArrayList<>() );
                    }
                    else
                    {
                        subList = combinationFilterLists.get( 0 );
                    }
                    subList.add( filterEntry );
                }
            }

            return new DataFilter( combinationFilterLists );
        }, DataFilter.class );
    }

    /**
     * An unknown ref is ignored and a page ref removes the page. An object stored directly under a
     * property key removes that property. An object inside a list is removed from it, and the
     * nearest ancestor with a property key is saved again as JSON. A component directly on a page
     * is removed from the page. getDefinition runs first and may throw or create a component.
     */
    void removeComponent( String ref ) throws AIToolException
    {
        Object object = refObjects.get( ref );
        if( object == null )
        {
            return;
        }

        if( object instanceof AdHocReportPage )
        {
            report.getPages().remove( (AdHocReportPage)object );
            return;
        }

        AdHocDefinition definition = getDefinition( ref );
        Map<RendererPropertyKey<?>, String> map = definition.getProperties();
        RendererPropertyKey<?> key = propertyKeys.get( object );
        if( key != null )
        {
            map.remove( key );
            return;
        }

        Object parent = parentObjects.get( object );
        if( parent instanceof List<?> )
        {
            List<?> itemList = (List<?>)parent;
            // Walks up from the list itself. Example: a column inside a list stored under a key is
            // removed, and that list is serialized back under its key.
            do
            {
                Object newParent = parentObjects.get( parent );
                key = propertyKeys.get( parent );
                if( key != null )
                {
                    // remove from list and save modified json
                    itemList.remove( object );
                    String json = new Json().toJson( parent );
                    map.put( key, json );
                    break;
                }
                parent = newParent;
            } while( parent != null );
            return;
        }
        if( parent instanceof AdHocReportPage )
        {
            ( (AdHocReportPage)parent ).getDefinitions().remove( definition );
            return;
        }
    }

    /**
     * Moves a component within its page or an item within its list. position is "before", "first",
     * "last", or anything else (null included) meaning "after". The index is computed after
     * removal. Example: [A,B,C] with A after C gives [B,C] with C at 1, inserted at 2, so [B,C,A].
     */
    void moveComponent( String ref, String positionReferenceRef, String position ) throws AIToolException
    {
        Object component = refObjects.get( ref );
        Object parent = parentObjects.get( component );
        List<Object> compList;
        if( parent instanceof AdHocReportPage )
        {
            compList = (List)( (AdHocReportPage)parent ).getDefinitions();
        }
        else if( parent instanceof List<?> )
        {
            compList = (List<Object>)parent;
        }
        else
        {
            return;
        }
        AdHocDefinition definition = getDefinition( ref );
        if( position == null )
        {
            position = "after";
        }
        Object positionReference = refObjects.get( positionReferenceRef );
        compList.remove( compList.indexOf( component ) );
        int newPosition = 0;
        switch( position )
        {
            case "before" -> {
                if( positionReference != null )
                {
                    newPosition = compList.indexOf( positionReference );
                    // A missing reference in "before" mode moves to the front; in the "after" mode
                    // it moves to the end.
                    if( newPosition == -1 )
                    {
                        newPosition = 0;
                    }
                }
            }
            case "first" -> newPosition = 0;
            case "last" -> newPosition = compList.size();
            default -> {
                if( positionReference != null )
                {
                    newPosition = compList.indexOf( positionReference );
                    newPosition = newPosition == -1 ? compList.size() : newPosition + 1;
                }
                else
                {
                    newPosition = compList.size();
                }
            }
        }
        compList.add( newPosition, component );
        RendererPropertyKey<?> key = null;
        // Saves the nearest ancestor that has a property key as JSON. For components on a page, no
        // key is found on the way up and nothing is written.
        do
        {
            Object newParent = parentObjects.get( parent );
            key = propertyKeys.get( parent );
            if( key != null )
            {
                String json = new Json().toJson( parent );
                definition.getProperties().put( key, json );
                break;
            }
            parent = newParent;
        } while( parent != null );
    }

    /**
     * Read-modify-write of one JSON property of the component that the ref resolves to. The
     * modifier receives null when the property is absent. typeParameterTypes supplies the element
     * type for generic values such as column lists.
     */
    private <T> void updatePropertyValue( String refId, @Nonnull RendererPropertyKey<?> propertyKey,
                                          @Nonnull Function<@Nullable T, @Nonnull T> modifier,
                                          @Nonnull Class<T> typeClass, Type... typeParameterTypes )
            throws AIToolException
    {
        AdHocDefinition definition = getDefinition( refId );
        Map<RendererPropertyKey<?>, String> map = definition.getProperties();
        Json json = new Json();
        String oldJson = map.get( propertyKey );
        T newDataView = modifier.apply( oldJson != null ? json.fromJson( oldJson, Json.NULL_MAP, typeClass, typeParameterTypes ) : null );
        String newJson = json.toJson( newDataView );
        map.put( propertyKey, newJson );
    }

    /**
     * Returns iRef if it already maps to this exact object. Otherwise it returns the first key
     * found that maps to it by identity. If none does, iRef is returned unchanged, so a null iRef
     * can stay null.
     */
    public String findRef( @Nullable String iRef, @Nonnull Object object )
    {
        if( refObjects.get( iRef ) != object )
        {
            for( Map.Entry<String, Object> entry : refObjects.entrySet() )
            {
                if( object == entry.getValue() )
                {
                    return entry.getKey();
                }
            }
        }
        return iRef;
    }

    /**
     * Resolves a ref to its component. A definition is returned directly; otherwise parents are
     * walked until a definition or a page is reached. A reached page, or for an unknown ref the
     * whole report, must hold at most one component. More than one raises reportError. None
     * creates a "table" component that is registered in parentObjects but not in refObjects.
     */
    @Nonnull
    AdHocDefinition getDefinition( String ref ) throws AIToolException
    {
        Object refObject = refObjects.get( ref );
        if( refObject instanceof AdHocDefinition )
        {
            return (AdHocDefinition)refObject;
        }
        AdHocDefinition component = null;
        Object object = refObject;
        // The loop stops at a page. A null ref object skips it and falls through to the
        // report-wide search.
        while( object != null && component == null && !( object instanceof AdHocReportPage ) )
        {
            object = parentObjects.get( object );
            if( object instanceof AdHocDefinition )
            {
                component = (AdHocDefinition)object;
            }
        }
        if( component == null )
        {
            if( object instanceof AdHocReportPage )
            {
                component = null;
                List<AdHocDefinition> items = ( (AdHocReportPage)object ).getDefinitions();
                for( int i = 0; i < items.size(); i++ )
                {
                    if( component != null )
                    {
                        throw reportError(
                                "The parameter ref was wrong: " + ref
                                        + "\nThe page has more than one component. "
                                        + "Use the ref of the component." );
                    }
                    component = items.get( i );
                }
                if( component == null )
                {
                    component = new AdHocDefinition( GUID.generateNew(), "table", null );
                    ( (AdHocReportPage)object ).getDefinitions().add( component );
                    parentObjects.put( component, object );
                }
            }
            else
            {
                component = null;
                List<AdHocReportPage> pages = report.getPages();
                for( AdHocReportPage pageItem : pages )
                {
                    List<AdHocDefinition> items = pageItem.getDefinitions();
                    for( int i = 0; i < items.size(); i++ )
                    {
                        if( component != null )
                        {
                            throw reportError(
                                    "The parameter ref was wrong: " + ref
                                            + "\nThe report has more than one component. "
                                            + "Use the ref of the component." );
                        }
                        component = items.get( i );
                    }
                }
                if( component == null )
                {
                    component = new AdHocDefinition( GUID.generateNew(), "table", null );
                    AdHocReportPage pageItem = pages.get( 0 );
                    pageItem.getDefinitions().add( component );
                    parentObjects.put( component, pageItem );
                }
            }
        }
        return component;
    }

    /**
     * Builds a source id as "extension:id" and caches options under that id plus ":" and the
     * table. Example: datasource Sales with table Orders gives the cache key
     * "datasource:Sales:Orders". A template view has no table, so its key ends in ":null".
     * Failures are logged at debug level, not cached, and give an empty list, as does an unknown
     * extension.
     */
    @Nonnull
    List<SelectOption> getDataOptions( AdHocDefinition definition )
    {
        String designTimeDataView = definition.getProperties().get( AdHocRendererFactory.DATA_DEFINITION );
        if( designTimeDataView != null )
        {
            DataViewDefinition dataViewDefinition =
                    new Json().fromJson( designTimeDataView, DataViewDefinition.class, Json.NULL_MAP );
            Map<String, String> properties = dataViewDefinition.getProperties();
            String id;
            String secondId;
            String databaseId;
            switch( dataViewDefinition.getExtensionName() )
            {
                case "datasource" -> {
                    id = properties.get( DataSourceDataView.DATASOURCE_NAME );
                    databaseId = properties.get( DataSourceDataView.DATASOURCE_TABLE );
                }
                case "template" -> {
                    id = properties.get( TemplateDataView.TEMPLATE_ID );
                    databaseId = null;
                }
                case "uploadedfile", "uploadedfilewithtables" -> {
                    id = properties.get( UploadedFileDataView.FILE_ID );
                    databaseId = properties.get( UploadedFileDataView.FILE_TABLE );
                }
                default -> {
                    return List.of();
                }
            }
            id = dataViewDefinition.getExtensionName() + ":" + id;
            try
            {
                secondId = id + ":" + databaseId;
                List<SelectOption> selects = dataOptionCache.get( secondId );
                if( selects == null )
                {
                    selects = DataSourceHandler.getSelectOptions( id, databaseId, null );
                    dataOptionCache.put( secondId, selects );
                }
                return selects;
            }
            catch( Throwable th )
            {
                AdHocServerPlugin.LOGGER.debug( th );
            }
        }
        return List.of();
    }

    /**
     * A new builder per snapshot receives the live report and the shared ref maps, so the refs the
     * tools use match the latest snapshot sent.
     */
    private @Nonnull String createSnapshot()
    {
        snapshotBuilder = new ReportSnapshotBuilder( this, report, session, parentObjects, refObjects, propertyKeys,
                                                     refTypes );
        return snapshotBuilder.build();
    }
}
