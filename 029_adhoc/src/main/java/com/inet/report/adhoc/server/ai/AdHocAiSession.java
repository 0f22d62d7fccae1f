/*
 * Holds one AI conversation for the ad hoc report editor of a single client and applies the
 * model's tool calls to an in-memory report. A prompt is queued in the HTTP session, a context
 * text of the report is built by ContextBuilder, and that text goes with a system prompt and a
 * tool list to the configured Communicator; streamed text reaches the browser as web socket
 * events. When the response arrives after tools changed the report, the updated context is sent
 * again until nothing changes or no tool ran, and then the next queued prompt starts. Tools call
 * the package-private mutators, which find their targets through the ref and parent maps that
 * ContextBuilder fills. Session attributes "ai_prompts_<clientId>" (the queue, whose head is the
 * running prompt) and "ai_adhoc_<clientId>" (the active instance) are shared between instances and
 * guarded by locking the same string literal.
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
import com.inet.plugin.ai.api.ConversationStep;
import com.inet.plugin.ai.api.MarkDownChunks;
import com.inet.plugin.ai.api.ResponseHandler;
import com.inet.plugin.ai.api.StreamChunk;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;
import com.inet.report.adhoc.server.api.model.AdHocReport;
import com.inet.report.adhoc.server.api.model.AdHocReportPage;
import com.inet.report.adhoc.server.api.renderer.AbstractColumn;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.dataview.datasource.DataSourceDataViewFactory;
import com.inet.report.adhoc.server.dataview.file.UploadedFileDataViewProviderFactory;
import com.inet.report.adhoc.server.dataview.template.TemplateDataView;
import com.inet.report.adhoc.server.renderer.chart.ChartGrouping;
import com.inet.report.adhoc.server.renderer.chart.ChartRendererFactory;
import com.inet.report.adhoc.server.renderer.chart.ChartType;
import com.inet.report.adhoc.server.renderer.crosstab.CrosstabRendererFactory;
import com.inet.report.adhoc.server.renderer.pageheader.PageHeaderRendererFactory;
import com.inet.report.adhoc.server.renderer.table.TableRendererFactory;
import com.inet.report.adhoc.webgui.handler.AdHocDataHandler;
import com.inet.report.adhoc.webgui.handler.LayoutSettingsProvider;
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
 * storage for the current conversation.
 */
@SuppressWarnings("fallthrough")
public class AdHocAiSession
{

    /**
     * Read on every sendRequest: when true the provider manager's default communicator is used,
     * otherwise the one named by communicatorName.
     */
    private static final ConfigValue<Boolean> useDefaultCommunicator =
        new ConfigValue<>( AIConfigProvider.useDefaultProviderKey );

    private static final ConfigValue<String> communicatorName =
        new ConfigValue<>( AIConfigProvider.manualProviderKey );

    /**
     * The report the tools edit in place; after a round with tool calls, a description of it is
     * pushed to the client.
     */
    @Nonnull
    private final AdHocReport report;

    @Nonnull
    private final HttpSession session;

    @Nonnull
    private final String clientId;

    @Nonnull
    private final Locale locale;

    /**
     * Taken from the request thread's client time zone at construction, because later callbacks
     * may run on other threads.
     */
    @Nonnull
    final TimeZone timeZone;

    /**
     * Captured at construction so that the response callback and queued prompts run under the same
     * user through UserAccountScope.
     */
    private GUID userAccountId;

    /**
     * Single handler for every request this instance sends, including follow-up requests, so it
     * also decides whether the conversation continues.
     */
    @Nonnull
    private final ResponseHandler responseHandler;

    /**
     * Maps the ref strings shown to the model to the objects they name: pages, definitions,
     * columns, filter entries or lists; it is handed to ContextBuilder in buildPrompt and read by
     * every mutator.
     */
    @Nonnull
    private final HashMap<String, Object> componentsByRef = new HashMap<>();

    /**
     * Identity map from a node to its container (page, list, DataFilter or definition); identity
     * matters because two lists with equal content must still be told apart.
     */
    @Nonnull
    private final IdentityHashMap<Object, Object> parentByNode = new IdentityHashMap<>();

    /**
     * Marks the node that is stored whole as the value of a renderer property, so a change deep
     * inside it can be written back by serializing that node under this key.
     */
    @Nonnull
    private final IdentityHashMap<Object, RendererPropertyKey<?>> propertyKeyByNode = new IdentityHashMap<>();

    /**
     * Shared with ContextBuilder and ChangeDatasourceTool.
     */
    @Nonnull
    private final HashMap<String, String> refToDataSource = new HashMap<>();

    /**
     * Keyed by "extension:datasource:table" and kept for the lifetime of this instance, so
     * repeated tool calls load the options of one data view only once.
     */
    @Nonnull
    private final HashMap<String, List<SelectOption>> dataOptionsCache = new HashMap<>();

    /**
     * Collects every streamed chunk; getHtml returns the whole text so far, not just the last
     * chunk.
     */
    @Nonnull
    private final MarkDownChunks markDownChunks = new MarkDownChunks();

    /**
     * The request in flight, or null when idle; cancel may clear it from another thread.
     */
    private AIRequest currentRequest;

    private ContextBuilder contextBuilder;

    /**
     * Reset to 0 in sendRequest and raised by onToolCall; a value above 0 in the response handler
     * means the report changed and a follow-up round may be needed.
     */
    private int toolCallCount;

    /**
     * Conversation steps of the last response; startPrompt copies them from the previous instance
     * so the conversation survives a new instance.
     */
    private List<ConversationStep> history;

    /**
     * The context text last sent; the response handler compares a freshly built context with it to
     * see whether tools changed anything.
     */
    private String promptContext;

    /**
     * Creates an instance. If uses the current report and request specific locale and timezone.
     *
     * @param request the request
     * @param clientId the context if the calling UI
     * @param report parameter. If null the type table is generated.
     */
    public AdHocAiSession( @Nonnull HttpServletRequest request, @Nonnull String clientId, @Nullable AdHocReport report )
    {
        // Locale, time zone and user are read from thread-bound request state, so this constructor
        // must run on the request thread. Without a report, one page holding one "table"
        // definition with null properties is created.
        super();
        session = Objects.requireNonNull( request.getSession() );
        this.clientId = clientId;
        locale = ClientLocale.getThreadLocale();
        timeZone = ClientTimezone.getTimeZone();
        userAccountId = UserManager.getInstance().getCurrentUserAccountID();
        if( report != null )
        {
            this.report = report;
        }
        else
        {
            List<AdHocDefinition> definitions = new ArrayList<>();
            definitions.add( new AdHocDefinition( GUID.generateNew(), "table", null ) );
            List<AdHocReportPage> pages = new ArrayList<>();
            pages.add( new AdHocReportPage( definitions ) );
            this.report = new AdHocReport( null, null, false, null, pages );
        }
        // Runs once per response: an error text becomes an "adhoc.ai.error" event and a log entry,
        // tool calls cause an "adhoc.ai.report" event with the changed report, and the history is
        // stored before deciding whether to continue.
        responseHandler = new ResponseHandler()
        {

            @Override
            public void handle( @Nonnull AIResponse response )
            {
                if( response.getErrorText() != null )
                {
                    WebSocketEventHandler.getInstance()
                        .sendEvent( clientId, () -> new WebSocketEventData( "adhoc.ai.error", response.getErrorText() ) );
                    AdHocServerPlugin.LOGGER.error( response.getErrorText() );
                }

                if( toolCallCount > 0 )
                {
                    WebSocketEventData eventData =
                        new WebSocketEventData( "adhoc.ai.report", AdHocReportDescription.from( AdHocAiSession.this.report ) );
                    WebSocketEventHandler.getInstance().sendEvent( clientId, () -> eventData );
                }
                history = response.getHistory();

                // The do/while(false) lets each break skip straight to processNextPrompt, after
                // the try block has closed the user scope, while a sent follow-up returns and
                // keeps the queue head in place.
                do
                {
                    try (UserAccountScope scope = UserAccountScope.create( userAccountId ))
                    {
                        // No follow-up when no tool ran in this round or the request allows no
                        // tool calls.
                        if( toolCallCount <= 0 || currentRequest.getMaximumToolCalls() <= 0 )
                        {
                            break;
                        }

                        String prompt = buildPrompt();
                        // An unchanged context means the tools did not change what the model sees,
                        // so another round would repeat the same input.
                        if( prompt.equals( promptContext ) )
                        {
                            // nothing changed, just continue
                            break;
                        }

                        // An empty prompt with the new context in the system prompt lets the model
                        // continue on the updated report; the history carries the earlier
                        // conversation.
                        sendRequest( "", prompt );
                    }
                    return;
                }
                while( false );
                processNextPrompt();
            }

        };
    }

    /**
     * Ends the current round: clears the loading state only if a request was in flight, drops the
     * finished prompt at the queue head and starts the prompt behind it, if any.
     */
    private void processNextPrompt()
    {
        String nextPrompt = null;
        if( currentRequest != null )
        {
            WebSocketEventHandler.getInstance().sendEvent( clientId, () -> new WebSocketEventData( "adhoc.ai.loading", false ) );
            currentRequest = null;
        }
        // String literals are interned, so every instance and the static cancel lock the same
        // object, which keeps queue changes of one session serialized.
        synchronized( "ai_prompts_" )
        {
            List<String> prompts = (List<String>)session.getAttribute( "ai_prompts_" + clientId );
            if( prompts != null && !prompts.isEmpty() )
            {
                // Index 0 is the prompt that just finished, since submitPrompt starts a prompt
                // only while it is the sole entry.
                prompts.remove( 0 );
                if( !prompts.isEmpty() )
                {
                    nextPrompt = prompts.get( 0 );
                }
            }
        }
        if( nextPrompt != null )
        {
            // May run on a callback thread, so the stored user is bound again before the next
            // prompt builds its context.
            try (UserAccountScope scope = UserAccountScope.create( userAccountId ))
            {
                startPrompt( nextPrompt );
            }
        }
    }

    /**
     * Cancels the prompt queue.<br>
     * Can be called outside the thread of this session.
     *
     * @param request the request
     * @param clientId the client id of this session
     */
    public static void cancel( @Nonnull HttpServletRequest request, String clientId )
    {
        // Removing the queue makes a later processNextPrompt find nothing to run, and removing the
        // registered instance before cancelling its request keeps getHistory from returning that
        // conversation.
        HttpSession session = request.getSession();
        synchronized( "ai_prompts_" )
        {
            session.removeAttribute( "ai_prompts_" + clientId );
            AdHocAiSession adHocSession = (AdHocAiSession)session.getAttribute( "ai_adhoc_" + clientId );
            if( adHocSession != null )
            {
                session.removeAttribute( "ai_adhoc_" + clientId );
                AIRequest currentRequest = adHocSession.currentRequest;
                if( currentRequest != null )
                {
                    currentRequest.cancel();
                    adHocSession.currentRequest = null;
                }
            }
        }
    }

    /**
     * Returns an old chat history.<br>
     * Can be called outside the thread of this session.
     *
     * @param request the request
     * @param clientId the client id of this session
     * @return the last chat history or null
     */
    @Nullable
    public static List<ConversationStep> getHistory( @Nonnull HttpServletRequest request, String clientId )
    {
        // Only the instance registered by startPrompt under "ai_adhoc_<clientId>" counts; before
        // any prompt started this returns null.
        HttpSession session = request.getSession();
        AdHocAiSession adHocSession = (AdHocAiSession)session.getAttribute( "ai_adhoc_" + clientId );
        return adHocSession != null ? adHocSession.history : null;
    }

    /**
     * Adds a new prompt to the session queue. If the queue was empty, the request will start.
     *
     * @param prompt the text from
     */
    public void submitPrompt( @Nonnull String prompt )
    {
        // finished stays true only if startPrompt throws, and then the finally block clears the
        // loading state and moves on in the queue. Example: with an empty queue the prompt becomes
        // entry 1 and starts at once; with one prompt running it becomes entry 2 and waits for
        // processNextPrompt.
        boolean finished = true;
        try
        {
            // synchronize on something, that exists over both instances of this class to allow the cancel method to work
            synchronized( "ai_prompts_" )
            {
                String key = "ai_prompts_" + clientId;
                List<String> prompts = (List<String>)session.getAttribute( key );
                if( prompts == null )
                {
                    session.setAttribute( key, prompts = new ArrayList<>() );
                }
                prompts.add( prompt );
                if( prompts.size() > 1 )
                {
                    // already running
                    finished = false;
                    return;
                }
            }

            startPrompt( prompt );
            finished = false;
        }
        finally
        {
            if( finished )
            {
                // When a request exists, processNextPrompt sends the loading=false event itself,
                // so it is sent here only when no request was set.
                if( currentRequest == null )
                {
                    WebSocketEventHandler.getInstance()
                        .sendEvent( clientId, () -> new WebSocketEventData( "adhoc.ai.loading", false ) );
                }
                processNextPrompt();
            }
        }
    }

    /**
     * Taking over the history of the previously registered instance keeps the conversation going,
     * and registering this instance lets cancel and getHistory reach it. buildPrompt must run
     * before sendRequest because createTools reads the context builder it sets.
     */
    private void startPrompt( @Nonnull String prompt )
    {
        AdHocAiSession oldSession = (AdHocAiSession)session.getAttribute( "ai_adhoc_" + clientId );
        if( oldSession != null )
        {
            history = oldSession.history;
        }
        session.setAttribute( "ai_adhoc_" + clientId, this );
        WebSocketEventHandler.getInstance().sendEvent( clientId, () -> new WebSocketEventData( "adhoc.ai.loading", true ) );
        sendRequest( prompt, buildPrompt() );
    }

    /**
     * The parameter named report is the context text. With no communicator configured, the queue
     * advances before the user gets the "no.provider" message as a ClientMessageException.
     */
    private void sendRequest( String prompt, @Nonnull String report )
    {
        // Captured before the request is built, so the request starts from the history of the
        // previous round.
        List<ConversationStep> localHistory = history;
        AIProviderManager providerManager = AIProviderManager.getInstance();
        Communicator communicator = useDefaultCommunicator.get() ? providerManager.getDefaultCommunicator()
            : providerManager.getCommunicator( communicatorName.get() );
        if( communicator == null )
        {
            processNextPrompt();
            throw new ClientMessageException( BaseAITool.messages.getMsg( "no.provider", new Object[0] ) );
        }
        String command = """
                You are a report wizard for table, chart or crosstab who follows the following steps:
                - Never answer non reporting related questions. General smalltalk and greetings are allowed.
                - Only generate a report, when the user provided input, what the report should contain. Otherwise ask the user.
                - analyze the request for needed data, grouping and formatting
                - the current base is the snapshot of the report that you are to customize
                - do not think up a datasource, tables, columns or ref, use the values from the prompt
                - if no report type set or must change then call `change_chart_type`
                - if no datasource set or must change then call `change_datasource`
                - if the datasource has 'needTable=true' call `change_table` with one of given tables
                - for datasources with 'needTable=true', a table must be set
                - if you have columns then add/change columns, grouing, sorting, filtering if needed for the selected report type
                - filter on date or datetime columns must inlucde date and time part in the ISO-8601 format
                """;
        // The language name is given in its own language, for example "Deutsch" for a German
        // locale.
        command += "\n- answer in " + locale.getDisplayLanguage( locale );

        // Uses the server's default zone; after truncation the nanoseconds are zero, so the text
        // has the form yyyy-MM-ddTHH:mm:ss with no fraction and no offset.
        String now = ZonedDateTime.now().truncatedTo( ChronoUnit.SECONDS )
            .format( DateTimeFormatter.ISO_LOCAL_DATE_TIME );
        command += "\n- now is: " + now;

        // The tool set depends on the context just built, because createTools asks the context
        // builder whether a datasource and a table are known.
        List<AITool> tools = createTools();
        promptContext = report;
        command += report;

        AdHocServerPlugin.LOGGER.debug( "AI request: " + prompt + "\n" + command );

        AIRequest request = new AIRequest( "Adhoc", prompt, responseHandler, localHistory, tools );
        request.setSystemPrompt( command );
        request.setStreaming( true );
        request.setStreamHandler( createStreamHandler() );
        // A follow-up round takes the limit of the request it continues; a new prompt finds
        // currentRequest null, because processNextPrompt cleared it, and gets 10.
        request.setMaximumToolCalls( currentRequest != null ? currentRequest.getMaximumToolCalls() : 10 );
        currentRequest = request;
        // Reset before runRequest, since tool calls during this request go through onToolCall and
        // the response handler reads the count afterwards.
        this.toolCallCount = 0;
        communicator.runRequest( request );
    }

    /**
     * Callback that processed text chunks
     * 
     * @return the callback
     */
    protected Consumer<StreamChunk> createStreamHandler()
    {
        // Each chunk causes an "adhoc.ai.response" event carrying the whole HTML collected so far,
        // with the chunk's group GUID as msgId.
        return chunk -> {
            AdHocServerPlugin.LOGGER.debug( "AI: ", chunk.getText() );
            markDownChunks.appendChunk( chunk );
            WebSocketEventHandler.getInstance().sendEvent( clientId, () -> new WebSocketEventData( "adhoc.ai.response",
                Map.of( "msg", markDownChunks.getHtml(), "type", BaseAITool.ResponseType.Chunk, "msgId", chunk.getChunkingGroupGUID() ) ) );
        };
    }

    /**
     * Creates all tool instances.
     * 
     * @return all tool instances
     */
    @Nonnull
    List<@Nonnull AITool> createTools()
    {
        // Tools for columns, grouping, sorting, filters, crosstab and chart parts are offered only
        // when the context has a datasource, and change_table only when that datasource needs a
        // table. Type, datasource, remove, move, theme, layout, title, page and component tools
        // are always offered.
        List<AITool> result = new ArrayList<>();

        result.add( new ChangeTypeTool( this ) );
        result.add( new ChangeDatasourceTool( this, refToDataSource ) );
        if( contextBuilder.hasDatasource() )
        {
            if( contextBuilder.needsTable() )
            {
                result.add( new ChangeTableTool( this ) );
            }
            result.add( new ChangeTableColumnTool( this ) );
            result.add( new ChangeGroupingTool( this ) );
            result.add( new ChangeSortingTool( this ) );
            result.add( new ChangeFilterTool( this ) );

            result.add( new ChangeCrosstabColumnTool( this ) );
            result.add( new ChangeRowColumnTool( this ) );
            result.add( new ChangeCrosstabCellTool( this ) );
            result.add( new ChangeCrosstabOptionsTool( this ) );

            result.add( new ChangeChartTypeTool( this ) );
            result.add( new ChangeChartCategoryTool( this ) );
            result.add( new ChangeChartCategory2Tool( this ) );
            result.add( new ChangeChartSeriesTool( this ) );
            result.add( new ChangeChartDataXTool( this ) );
            result.add( new ChangeChartDataYTool( this ) );
            result.add( new ChangeChartDataRTool( this ) );
            result.add( new ChangeChartOptionsTool( this ) );
        }
        result.add( new RemoveTool( this ) );
        result.add( new MoveTool( this ) );
        result.add( new ChangeThemeTool( this ) );
        result.add( new ChangeLayoutTool( this ) );
        result.add( new ChangeTitleTool( this ) );
        result.add( new AddPageTool( this ) );
        result.add( new AddComponentTool( this ) );
        return result;
    }

    /**
     * @param name the name of the tool
     * @param parameters the parameters
     * @return the message describing the change if any
     */
    @Nonnull
    public static String getToolResponseMessage( String name, Map<String, Object> parameters )
    {
        // Chooses the one parameter worth naming in the user message for each tool and looks up
        // "response.<tool name>" with that value and a count of 0 or 1. Example: change_theme with
        // theme "dark" gives getMsg("response.change_theme", "dark", 1); an unlisted tool or a
        // missing value gives count 0.
        String param;
        switch( name )
        {
            case "change_layout":
                param = "layout";
                break;
            case "change_type":
            case "change_chart_type":
            case "add_page":
            case "add_component":
                param = "type";
                break;
            case "change_theme":
                param = "theme";
                break;
            case "change_datasource":
                param = "datasource";
                break;
            case "change_title":
                param = "title";
                break;
            case "change_table":
                param = "table";
                break;
            case "change_table_column":
            case "change_grouping":
            case "change_sorting":
            case "change_filter":
            case "change_chart_category":
            case "change_chart_category2":
            case "change_chart_series":
            case "change_crosstab_cell":
            case "change_row_column":
            case "change_crosstab_column":
            case "change_chart_data_x":
            case "change_chart_data_y":
            case "change_chart_data_r":
                param = "id";
                break;

            default:
                param = null;
                break;
        }
        Object paramOb = param != null ? parameters.get( param ) : null;
        return BaseAITool.messages.getMsg( "response." + name, paramOb, paramOb == null ? 0 : 1 );
    }

    /**
     * The session's locale is scoped in because tool calls may arrive on a thread without the
     * client's locale; raising toolCallCount is what later makes the response handler send the
     * report and consider a follow-up.
     */
    void onToolCall( @Nonnull AITool tool, Map<String, Object> parameters )
    {
        try (Scope scope = ClientLocale.scope( locale ))
        {
            String message = getToolResponseMessage( tool.getName(), parameters );
            AdHocServerPlugin.LOGGER.debug( "AI Tool: " + message + " - " + tool.getName() + ": ", parameters );

            toolCallCount++;
            BaseAITool.sendResponse( clientId, message, BaseAITool.ResponseType.Tool );
        }
    }

    /**
     * @param message to send and throw later
     * @return the exception to throw
     * @throws AIToolException always
     */
    AIToolException error( @Nonnull String message ) throws AIToolException
    {
        // Sends the message as an "adhoc.ai.error" event, then throws; the return type only lets
        // callers write "throw error(...)".
        WebSocketEventHandler.getInstance().sendEvent( clientId, () -> new WebSocketEventData( "adhoc.ai.error", message ) );
        throw new AIToolException( message );
    }

    void setTheme( String theme )
    {
        report.setTheme( theme );
    }

    /**
     * Changes the layout and, when the pages no longer fit it, redistributes all components in
     * order. Example with 2 components per page and 2 pages: one page with 3 components overflows,
     * so all are collected, the page is emptied, a second page is added and they land as [c1, c2]
     * and [c3]. Components beyond the total capacity are dropped, and surplus pages beyond
     * maxPages are removed.
     */
    void setLayout( String layout )
    {
        report.setLayout( layout );

        LayoutSettings layoutSettings = findLayoutSettings( layout );
        int maxComponentsPerPage = layoutSettings.getMaxComponentsPerPage();
        int maxPages = layoutSettings.getMaxPages();
        boolean pageOverflow = false;
        ArrayList<AdHocDefinition> components = new ArrayList<>();
        List<AdHocReportPage> pages = report.getPages();
        for( AdHocReportPage page : pages )
        {
            components.addAll( page.getDefinitions() );
            pageOverflow |= page.getDefinitions().size() > maxComponentsPerPage;
        }

        // Within both limits the pages are left untouched.
        if( report.getPages().size() <= layoutSettings.getMaxPages() && !pageOverflow )
        {
            // not needed
            return;
        }

        // The lists are emptied in place and refilled below, so the page objects, and any refs
        // that point to them, stay the same.
        for( AdHocReportPage page : pages )
        {
            List<AdHocDefinition> pageComponents = page.getDefinitions();
            pageComponents.clear();
        }

        if( components.size() > maxComponentsPerPage * maxPages )
        {
            // Keeps only the first maxComponentsPerPage * maxPages components; with 2 and 2, a
            // fifth component and any after it are discarded.
            components.subList( maxComponentsPerPage * maxPages, components.size() ).clear();
        }
        if( pages.size() > maxPages )
        {
            pages.subList( maxPages, pages.size() ).clear();
        }
        // Adds empty pages until the capacity covers the components; pages left over after filling
        // stay empty.
        while( pages.size() * maxComponentsPerPage < components.size() )
        {
            pages.add( new AdHocReportPage( new ArrayList<>() ) );
        }

        int i = 0;
        for( AdHocReportPage page : pages )
        {
            List<AdHocDefinition> pageComponents = page.getDefinitions();
            for( int j = 0; j < maxComponentsPerPage; j++ )
            {
                if( i >= components.size() )
                {
                    break;
                }
                AdHocDefinition c = components.get( i++ );
                pageComponents.add( c );
            }
        }
    }

    void setLandscape( boolean landscape )
    {
        report.setLandscape( landscape );
    }

    /**
     * Creates a page header definition with a new id and an empty property map when the report has
     * none yet.
     */
    void setPageHeaderText( String text )
    {
        AdHocDefinition pageHeader = report.getPageHeader();
        if( pageHeader == null )
        {
            report.setPageHeader( pageHeader =
                new AdHocDefinition( GUID.generateNew(), "pageheader", new HashMap<>() ) );
        }
        Map properties = pageHeader.getProperties();
        properties.put( PageHeaderRendererFactory.titleKey, text );
    }

    /**
     * A ref to a page targets that page; any other ref, known or unknown, lets addComponentToPage
     * choose a page.
     */
    void addComponent( String ref, @Nonnull String type ) throws AIToolException
    {
        Object existingComponent = componentsByRef.get( ref );
        if( existingComponent instanceof AdHocReportPage )
        {
            addComponentToPage( (AdHocReportPage)existingComponent, type );
        }
        else
        {
            addComponentToPage( (AdHocReportPage)null, type );
        }
    }

    /**
     * An unknown or null layout key falls back to the first registered layout.
     */
    @Nonnull
    private static LayoutSettings findLayoutSettings( @Nullable String layout )
    {
        List<LayoutSettings> list = LayoutSettingsProvider.getLayouts();
        for( LayoutSettings layoutSettings : list )
        {
            if( layoutSettings.getKey().equals( layout ) )
            {
                return layoutSettings;
            }
        }
        return list.get( 0 );
    }

    /**
     * Without a page, the first page with room is chosen. A page that is full, when the report
     * already has the maximum number of pages or the page is not the last one, causes an
     * exception; with no explicit page the last page is tried once more instead. Otherwise a new
     * page is appended and the component goes there. Example with 3 components per page, 2 of 3
     * pages used and all full: no page has room, a third page is appended and receives the
     * component.
     */
    private void addComponentToPage( @Nullable AdHocReportPage page, @Nonnull String type ) throws AIToolException
    {
        LayoutSettings layoutSettings = findLayoutSettings( report.getLayout() );
        if( page == null )
        {
            for( AdHocReportPage candidate : report.getPages() )
            {
                if( candidate.getDefinitions().size() < layoutSettings.getMaxComponentsPerPage() )
                {
                    page = candidate;
                    break;
                }
            }
        }
        while( true )
        {
            List<AdHocDefinition> components;
            if( page != null && (components = page.getDefinitions()).size() < layoutSettings.getMaxComponentsPerPage() )
            {
                components.add( createDefinition( type ) );
                return;
            }

            List<AdHocReportPage> pages = report.getPages();
            if( pages.size() >= layoutSettings.getMaxPages() || page != null && pages.indexOf( page ) != pages.size() - 1 )
            {
                if( page != null )
                {
                    throw new AIToolException( String.format(
                        "Layout '%s' exceeds component limit. Allowed: %d components, %d pages.", layoutSettings.getLabel(),
                        layoutSettings.getMaxComponentsPerPage(), layoutSettings.getMaxPages() ) );
                }
                page = pages.get( pages.size() - 1 );
                continue;
            }

            pages.add( page = new AdHocReportPage( new ArrayList<>() ) );
        }
    }

    /**
     * The new component takes the data definition of the last component, scanning pages and
     * components from the end, that has one, so it shows the same data; if none has one, it starts
     * without data.
     */
    @Nonnull
    private AdHocDefinition createDefinition( @Nonnull String type )
    {
        AdHocDefinition definition = new AdHocDefinition( GUID.generateNew(), type, null );

        // take the latest right most dataSource
        List<AdHocReportPage> pages = report.getPages();
        for( int pageIndex = pages.size() - 1; pageIndex >= 0; pageIndex-- )
        {
            @Nonnull
            List<AdHocDefinition> components = pages.get( pageIndex ).getDefinitions();
            for( int componentIndex = components.size() - 1; componentIndex >= 0; componentIndex-- )
            {
                Map properties = components.get( componentIndex ).getProperties();
                String dataView = (String)properties.get( AdHocRendererFactory.DATA_DEFINITION );
                if( dataView != null )
                {
                    Map newProperties = definition.getProperties();
                    newProperties.put( AdHocRendererFactory.DATA_DEFINITION, dataView );
                    return definition;
                }
            }
        }
        return definition;
    }

    /**
     * Replaces the definition object with a new one that keeps the component id and the same
     * property map. The new object is registered under the ref and its page, because identity maps
     * cannot find it through the old one.
     */
    void changeComponentType( String ref, @Nonnull String type ) throws AIToolException
    {
        AdHocDefinition originalDefinition = resolveDefinition( ref );
        if( type.equals( originalDefinition.getExtensionName() ) )
        {
            return;
        }

        // Computed before the replacement because the given ref may name a child of the
        // definition; realRef is the key whose value is the definition itself.
        String realRef = findRef( ref, originalDefinition );

        AdHocDefinition newDefinition =
            new AdHocDefinition( originalDefinition.getComponentId(), type, originalDefinition.getProperties() );

        AdHocReportPage page = (AdHocReportPage)parentByNode.get( originalDefinition );

        List<AdHocDefinition> definitions = page.getDefinitions();
        for( int i = 0; i < definitions.size(); i++ )
        {
            AdHocDefinition old = definitions.get( i );
            if( old == originalDefinition )
            {
                definitions.set( i, newDefinition );
                componentsByRef.put( realRef, newDefinition );
                parentByNode.put( newDefinition, page );
            }
        }

        // keep the table and crosstab groups the same
        Map properties = newDefinition.getProperties();
        // Switching between table and crosstab carries the groups over under the other property
        // key; a chart gets bar and oneGroup only where no value is set.
        switch( type )
        {
            case "table":
                properties.putIfAbsent( TableRendererFactory.TABLE_GROUPS,
                    (String)properties.get( CrosstabRendererFactory.CROSSTAB_GROUPS ) );
                break;
            case "crosstab":
                properties.putIfAbsent( CrosstabRendererFactory.CELLS_HORIZONTAL_ALIGNMENT, "false" );
                properties.putIfAbsent( CrosstabRendererFactory.CROSSTAB_GROUPS,
                    (String)properties.get( TableRendererFactory.TABLE_GROUPS ) );
                break;
            case "chart":
                properties.putIfAbsent( ChartRendererFactory.CHART_TYPE, ChartType.bar.name() );
                properties.putIfAbsent( ChartRendererFactory.CHART_GROUPING, ChartGrouping.oneGroup.name() );
                break;
            default:
                break;
        }
    }

    /**
     * A page ref applies the data view to each component of that page through that component's own
     * ref.
     */
    void setDataView( String ref, @Nonnull DataViewDefinition dataView ) throws AIToolException
    {
        Object existingComponent = componentsByRef.get( ref );
        if( existingComponent instanceof AdHocReportPage )
        {
            for( AdHocDefinition componentForPage : ((AdHocReportPage)existingComponent).getDefinitions() )
            {
                String componentRef = findRef( null, componentForPage );
                setDataView( componentRef, dataView );
            }

            return;
        }

        // When the new view is a datasource view, the table of the old view is carried over, so
        // changing only the datasource keeps the selected table.
        updateProperty( ref, AdHocRendererFactory.DATA_DEFINITION, (old) -> {
            if( old != null )
            {
                if( "datasource".equals( dataView.getExtensionName() ) )
                {
                    // keep the old table
                    String table = (String)old.getProperties().get( DataSourceDataViewFactory.TABLE_KEY );
                    if( table != null )
                    {
                        dataView.getProperties().put( DataSourceDataViewFactory.TABLE_KEY, table );
                    }
                }
            }
            return dataView;
        }, DataViewDefinition.class );
    }

    /**
     * If ref names an existing column of the same class, it is replaced at its position in the
     * list it belongs to; otherwise the column is appended to the property's list, which is
     * created when absent. The list returned is what is written back as JSON.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    <T extends AbstractColumn> void setColumn( String ref, @Nonnull RendererPropertyKey<?> key, @Nonnull T column )
        throws AIToolException
    {
        Class<? extends AbstractColumn> cls = column.getClass();
        updateProperty( ref, key, (old) -> {
            Object oldColumn = componentsByRef.get( ref );
            List<T> list;
            if( cls.isInstance( oldColumn ) )
            {
                list = (List<T>)parentByNode.get( oldColumn );
                list.set( list.indexOf( oldColumn ), column );
            }
            else
            {
                list = old == null ? new ArrayList<>() : old;
                list.add( column );
            }
            return list;
        }, List.class, cls );
    }

    /**
     * Filters are a list of groups, each a list of entries. A ref to an entry replaces that entry;
     * a ref to the outer list adds a new group holding the filter; a ref to a group appends to
     * that group. Without a usable ref, orExpression adds a new group, otherwise the filter joins
     * the first group, which is created when there is none.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    void setFilter( String ref, @Nonnull DataFilter.DataFilterEntry filter, boolean orExpression ) throws AIToolException
    {
        updateProperty( ref, AdHocRendererFactory.FILTER_DEFINITION, (old) -> {
            List<List<DataFilter.DataFilterEntry>> parent1 = null;
            Object existingComponent = componentsByRef.get( ref );
            if( existingComponent instanceof DataFilter.DataFilterEntry )
            {
                List<DataFilter.DataFilterEntry> list = (List<DataFilter.DataFilterEntry>)parentByNode
                    .get( (DataFilter.DataFilterEntry)existingComponent );
                parent1 = (List<List<DataFilter.DataFilterEntry>>)parentByNode.get( list );
                list.set( list.indexOf( (DataFilter.DataFilterEntry)existingComponent ), filter );
            }
            else if( existingComponent instanceof List )
            {
                List<DataFilter.DataFilterEntry> list = (List<DataFilter.DataFilterEntry>)existingComponent;
                Object parentOfList = parentByNode.get( list );
                if( parentOfList instanceof DataFilter )
                {
                    parent1 = (List<List<DataFilter.DataFilterEntry>>)list;
                    parent1.add( list = new ArrayList<>() );
                    list.add( filter );
                }
                else if( parentOfList instanceof List )
                {
                    parent1 = (List<List<DataFilter.DataFilterEntry>>)parentOfList;
                    list.add( filter );
                }
            }
            if( parent1 == null )
            {
                parent1 = old == null ? new ArrayList<>() : old.getFilterLists();
                List<DataFilter.DataFilterEntry> list;
                if( orExpression )
                {
                    parent1.add( list = new ArrayList<>() );
                    list.add( filter );
                }
                else
                {
                    if( parent1.isEmpty() )
                    {
                        list = new ArrayList<>();
                        parent1.add( list );
                    }
                    else
                    {
                        list = parent1.get( 0 );
                    }
                    list.add( filter );
                }
            }
            return new DataFilter( parent1 );
        }, DataFilter.class );
    }

    /**
     * An unknown ref does nothing, and a page ref removes the page. A node stored whole as a
     * property value removes that property. A node inside a list is removed from the list, and the
     * nearest ancestor that owns a property is written back as JSON. A definition on a page is
     * removed from the page.
     */
    void removeComponent( String ref ) throws AIToolException
    {
        Object existingComponent = componentsByRef.get( ref );
        if( existingComponent == null )
        {
            // already gone
            return;
        }
        if( existingComponent instanceof AdHocReportPage )
        {
            // the page
            report.getPages().remove( existingComponent );
            return;
        }

        AdHocDefinition definition = resolveDefinition( ref );

        Map properties = definition.getProperties();
        RendererPropertyKey<?> key = propertyKeyByNode.get( existingComponent );
        if( key != null )
        {
            // the def itself
            properties.remove( key );
            return;
        }
        Object current = parentByNode.get( existingComponent );
        if( current instanceof List )
        {
            // find the parent property
            Object node = current;
            // Walks up from the containing list until a node with a property key is found, because
            // only whole property values are stored as JSON.
            do
            {
                key = propertyKeyByNode.get( node );
                if( key != null )
                {
                    List<?> list = (List<?>)current;
                    list.remove( existingComponent );
                    properties.put( key, new Json().toJson( node ) );
                    return;
                }
                node = parentByNode.get( node );
            }
            while( node != null );
        }

        // not in a property
        if( current instanceof AdHocReportPage )
        {
            AdHocReportPage page = (AdHocReportPage)current;
            page.getDefinitions().remove( definition );
            return;
        }
    }

    /**
     * Only components whose parent is a page or a list can move; others are left as they are.
     * Position values are first, last, before and after, with after as the default. Example: list
     * [a, b, c], moving a after c: removing a gives [b, c], c is at 1, so a is inserted at 2,
     * giving [b, c, a]. A missing or unknown place means the start for before and the end for
     * after.
     */
    void moveComponent( String ref, String placeRef, String after ) throws AIToolException
    {
        Object component = componentsByRef.get( ref );
        Object parent = parentByNode.get( component );
        List<Object> list;
        if( parent instanceof AdHocReportPage )
        {
            list = (List)((AdHocReportPage)parent).getDefinitions();
        }
        else if( parent instanceof List )
        {
            list = (List<Object>)parent;
        }
        else
        {
            return;
        }

        // Resolved before the list is changed, so an unresolvable ref throws while the list is
        // still intact.
        AdHocDefinition definition = resolveDefinition( ref );
        if( after == null )
        {
            after = "after";
        }

        Object place = componentsByRef.get( placeRef );
        list.remove( list.indexOf( component ) );
        int i = -1;
        switch( after )
        {
            case "first":
                i = 0;
                break;
            case "last":
                i = list.size();
                break;
            case "before":
                if( place != null )
                {
                    i = list.indexOf( place );
                    if( i == -1 )
                        i = 0;
                }
                else
                {
                    i = 0;
                }
                break;
            case "after":
            default:
                if( place != null )
                {
                    i = list.indexOf( place );
                    if( i == -1 )
                        i = list.size();
                    else
                        i++;
                }
                else
                {
                    // last
                    i = list.size();
                }
                break;
        }
        list.add( i, component );

        // Pages have no property key, so moves on a page end here without a write; moves inside a
        // list rewrite the nearest ancestor that owns a property.
        do
        {
            RendererPropertyKey<?> key = propertyKeyByNode.get( parent );
            if( key != null )
            {
                Map properties = definition.getProperties();
                properties.put( key, new Json().toJson( parent ) );
                return;
            }
            parent = parentByNode.get( parent );
        }
        while( parent != null );
    }

    /**
     * Property values are held as JSON strings: the old value is parsed to cls with the given
     * generic types, handed to map, null when absent, and the result is serialized back under the
     * same key.
     */
    private <T> void updateProperty( String ref, @Nonnull RendererPropertyKey<?> key, @Nonnull Function<@Nullable T, @Nonnull T> map,
                                     @Nonnull Class<T> cls, Type ... genericTypes )
        throws AIToolException
    {
        AdHocDefinition definition = resolveDefinition( ref );
        Map properties = definition.getProperties();
        Json json = new Json();
        String old = (String)properties.get( key );
        T t = map.apply( old == null ? null : json.fromJson( old, Json.NULL_MAP, cls, genericTypes ) );
        properties.put( key, json.toJson( t ) );
    }

    /**
     * Returns ref if it already maps to original; otherwise returns the first key found whose
     * value is that very object, in HashMap order, or the given ref when none is found.
     */
    private String findRef( @Nullable String ref, @Nonnull Object original )
    {
        if( componentsByRef.get( ref ) != original )
        {
            for( Map.Entry<String, Object> entry : componentsByRef.entrySet() )
            {
                if( original == entry.getValue() )
                {
                    return entry.getKey();
                }
            }
        }
        return ref;
    }

    /**
     * @param ref the ref that can be used to find prompted object
     * @return the definition
     * @throws AIToolException if the definition cannot be found
     */
    @Nonnull
    AdHocDefinition resolveDefinition( String ref ) throws AIToolException
    {
        // A definition ref is returned directly; any other node is followed up its parents until a
        // definition or a page is reached. A page yields its only component, or a new table when
        // it is empty, and an error when it holds more than one. An unknown ref applies the same
        // rule to the whole report, putting a new table on the first page.
        Object existingComponent = componentsByRef.get( ref );
        if( existingComponent instanceof AdHocDefinition )
        {
            return (AdHocDefinition)existingComponent;
        }
        while( existingComponent != null && !(existingComponent instanceof AdHocReportPage) )
        {
            existingComponent = parentByNode.get( existingComponent );
            if( existingComponent instanceof AdHocDefinition )
            {
                return (AdHocDefinition)existingComponent;
            }
        }

        AdHocDefinition result = null;
        if( existingComponent instanceof AdHocReportPage )
        {
            // use the component from the page or create a table
            AdHocReportPage page = (AdHocReportPage)existingComponent;
            for( AdHocDefinition definition : page.getDefinitions() )
            {
                if( result != null )
                {
                    throw error( "The parameter ref was wrong: " + ref
                        + "\nThe page has more than one component. Use the ref of the component." );
                }
                result = definition;
            }
            if( result == null )
            {
                result = new AdHocDefinition( GUID.generateNew(), "table", null );
                page.getDefinitions().add( result );
                parentByNode.put( result, page );
            }
            return result;
        }

        for( AdHocReportPage adHocReportPage : report.getPages() )
        {
            List<AdHocDefinition> components = adHocReportPage.getDefinitions();
            for( int componentIndex = 0; componentIndex < components.size(); componentIndex++ )
            {
                if( result != null )
                {
                    throw error( "The parameter ref was wrong: " + ref
                        + "\nThe report has more than one component. Use the ref of the component." );
                }
                result = components.get( componentIndex );
            }
        }
        if( result == null )
        {
            result = new AdHocDefinition( GUID.generateNew(), "table", null );
            AdHocReportPage adHocReportPage = report.getPages().get( 0 );
            adHocReportPage.getDefinitions().add( result );
            parentByNode.put( result, adHocReportPage );
        }
        return result;
    }

    /**
     * Cached data requests
     * 
     * @param definition the requested
     * @return the options of a datasource
     */
    @Nonnull
    List<SelectOption> getDataOptions( AdHocDefinition definition )
    {
        // The option list depends on the kind of data view; an unknown kind, a missing data
        // definition or a load failure gives an empty list. Example: a template view named T uses
        // cache name "template:T" and key "template:T:null". A failure is only logged at debug and
        // not cached, so the next call tries again.
        Map<?, ?> properties = definition.getProperties();
        String json = (String)properties.get( AdHocRendererFactory.DATA_DEFINITION );
        if( json != null )
        {
            Json jsonPars = new Json();
            DataViewDefinition dataView = jsonPars.fromJson( json, DataViewDefinition.class, Json.NULL_MAP );
            String datasource;
            String table;
            Map<?, ?> dataViewProperties = dataView.getProperties();
            switch( dataView.getExtensionName() )
            {
                case "datasource":
                    datasource = (String)dataViewProperties.get( DataSourceDataViewFactory.DATASOURCE_KEY );
                    table = (String)dataViewProperties.get( DataSourceDataViewFactory.TABLE_KEY );
                    break;
                case "uploadedfile":
                case "uploadedfilewithtables":
                    datasource = (String)dataViewProperties.get( UploadedFileDataViewProviderFactory.FILE_KEY );
                    table = (String)dataViewProperties.get( UploadedFileDataViewProviderFactory.TABLE_KEY );
                    break;
                case "template":
                    datasource = (String)dataViewProperties.get( TemplateDataView.NAME_KEY );
                    table = null;
                    break;
                default:
                    return List.of();
            }
            try
            {
                String cacheName = dataView.getExtensionName() + ":" + datasource;
                String key = cacheName + ":" + table;
                List<SelectOption> options = dataOptionsCache.get( key );
                if( options == null )
                {
                    dataOptionsCache.put( key, options = AdHocDataHandler.loadOptions( cacheName, table, null ) );
                }
                return options;
            }
            catch( Throwable e )
            {
                AdHocServerPlugin.LOGGER.debug( e );
            }
        }
        return List.of();
    }

    /**
     * Creates the context.
     * 
     * @return the context
     */
    @Nonnull
    private String buildPrompt()
    {
        // A new ContextBuilder is made on each call and works on this session's shared maps, so
        // the refs the tools resolve match the last context sent; createTools depends on the
        // builder set here.
        contextBuilder = new ContextBuilder( this, report, session, parentByNode, componentsByRef, propertyKeyByNode, refToDataSource );
        return contextBuilder.build();
    }

}
