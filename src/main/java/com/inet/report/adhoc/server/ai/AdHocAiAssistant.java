/*
 * Drives an AI conversation that edits an Adhoc report through tool calls on behalf of one browser
 * client. Prompts are queued per client in the HTTP session and run one at a time. startPrompt
 * builds a text snapshot of the report, and submitRequest sends it with system instructions and
 * the tool list to the configured AI communicator. The tools call back into the package-private
 * editing methods here, which find report objects through the ref, parent and property-key maps
 * shared with SnapshotBuilder, change the report and write changed values back as JSON properties.
 * When a response arrives, the handler checks completion, pushes the report to the client over
 * WebSocket, may force a follow-up round, and then starts the next queued prompt.
 */
package com.inet.report.adhoc.server.ai;

import static com.inet.lib.json.Json.NULL_MAP;
import static com.inet.report.adhoc.AdHocServerPlugin.LOGGER;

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
import com.inet.plugin.ai.api.AITools;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.api.ContentSizeExceededStrategy;
import com.inet.plugin.ai.api.ConversationStep;
import com.inet.plugin.ai.api.ConversationStepType;
import com.inet.plugin.ai.api.MarkDownChunks;
import com.inet.plugin.ai.api.ResponseHandler;
import com.inet.plugin.ai.api.StreamChunk;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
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
import com.inet.report.adhoc.server.renderer.pageheader.PageHeaderRendererFactory;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;
import com.inet.report.adhoc.webgui.handler.AdHocInitHandler;
import com.inet.report.adhoc.webgui.handler.ColumnOptionsHandler;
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
import java.util.Map.Entry;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * AI Assistant for the current Adhoc report.
 */
public class AdHocAiAssistant {
    
    /**
     * Whether the AI integration is switched on; submitRequest refuses to send anything unless
     * this reads exactly Boolean.TRUE, so a null value counts as off.
     */
    private static final ConfigValue<Boolean> providerEnabled = new ConfigValue<>(AdHocAIConfigStructure.activeKey);
    /**
     * Provider name handed to AIProviderManager.resolveCommunicator; when no communicator matches
     * it, the request is rejected with the same message as a disabled provider.
     */
    private static final ConfigValue<String> providerName = new ConfigValue<>(AdHocAIConfigStructure.manualProviderKey);

    @Nonnull
    private final AdHocReport report;
    @Nonnull
    private final HttpSession session;
    @Nonnull
    private final String clientId;
    @Nonnull
    private final Locale locale;
    @Nonnull
    final TimeZone timeZone;
    /**
     * User captured at construction. The response handler and queued prompts may run when this
     * request's thread-local user is no longer available, so each of them re-enters this account
     * through UserAccountScope.
     */
    private GUID userAccountId;

    @Nonnull
    private final ResponseHandler responseHandler;
    /**
     * Maps each ref string used in snapshots and tool calls to its report object (page, component,
     * column, filter entry or list). It is handed to every SnapshotBuilder created in
     * createEditor, and duplicateComponent rebuilds the snapshot before looking up a new ref in
     * it.
     */
    @Nonnull
    private final HashMap<String, Object> refToObject = new HashMap<>();
    /**
     * Identity map from an object in the snapshot to its container: a component to its page, a
     * column or filter entry to its list, a list to the list or DataFilter holding it. Identity
     * keeps equal-looking columns or lists apart. Walking it upward is how resolveComponent,
     * removeComponent and moveComponent find the owning component and the property to rewrite.
     */
    @Nonnull
    private final IdentityHashMap<Object, Object> parentOf = new IdentityHashMap<>();
    /**
     * Identity map from a container object to the renderer property key whose JSON value it came
     * from; removeComponent and moveComponent climb parentOf until they hit an entry here, then
     * serialize that container back into the property.
     */
    @Nonnull
    private final IdentityHashMap<Object, RendererPropertyKey<?>> propertyKeys = new IdentityHashMap<>();
    /**
     * Extra key/value state shared by ChangeDatasourceTool and SnapshotBuilder; this class only
     * passes it along.
     */
    @Nonnull
    private final HashMap<String, String> extraProperties = new HashMap<>();
    /**
     * Column options per "extension:name:table" key, kept for the lifetime of this assistant so
     * repeated lookups of the same source do not reload them; failed loads are not stored and are
     * tried again on the next call.
     */
    @Nonnull
    private final HashMap<String, List<SelectOption>> optionCache = new HashMap<>();
    /**
     * Accumulates every streamed chunk received by this assistant, so the whole rendered HTML so
     * far can be resent with each chunk.
     */
    @Nonnull
    private final MarkDownChunks markdownChunks = new MarkDownChunks();

    /**
     * The request whose response is pending, or null when idle. runNextPrompt and cancelSession
     * clear it, and a forced follow-up round copies its tool-call limit from it.
     */
    private AIRequest currentRequest;
    private SnapshotBuilder editor;
    /**
     * Tool calls seen in the current round, counted by onToolCall and checkCompletion and reset in
     * submitRequest; zero means the response handler neither pushes the report nor forces a
     * follow-up.
     */
    private int toolCallCount;

    /**
     * Top-level component total measured once per user prompt, before any tool runs, and inserted
     * into the system instructions of that prompt and of every forced follow-up round.
     */
    private int componentCountAtStart;
    /**
     * Conversation of the last response; it is the input history of the next round, and a later
     * assistant takes it over in filtered form.
     */
    private List<ConversationStep> history;
    /**
     * Set only by an accepted checkCompletion, i.e. a valid complete_report call; reset before
     * each round is sent.
     */
    private boolean completionReady;
    /**
     * Set through setFailure when a duplication fails. It overrides the provider's error text and
     * prevents retries, and startPrompt clears it for the next prompt.
     */
    @Nullable
    private String failureText;

    /**
     * Create a new instance for the current session and client.
     * 
     * @param request current request
     * @param clientId ID of the client
     * @param report current report to modify
     */
    public AdHocAiAssistant(@Nonnull HttpServletRequest request, @Nonnull String clientId, @Nullable AdHocReport report) {
        // Locale, time zone and user are captured now because the response handler and queued
        // prompts may run later, when this request's thread-local values are no longer available.
        this.session = Objects.requireNonNull(request.getSession());
        this.clientId = clientId;
        this.locale = ClientLocale.getThreadLocale();
        this.timeZone = ClientTimezone.getTimeZone();
        this.userAccountId = UserManager.getInstance().getCurrentUserAccountID();

        // create dummy report
        if (report != null) {
            this.report = report;
        } else {
            // Without a report, one with a single empty page is built, so page-based placement and
            // the fallback in resolveComponent that adds to the first page have a page to use.
            List<@Nonnull AdHocDefinition> definitions = new ArrayList<>();
            List<AdHocReportPage> pages = new ArrayList<>();
            pages.add(new AdHocReportPage(definitions));
            this.report = new AdHocReport(null, null, false, null, pages);
        }

        // Called once per AI round with the final response. Order matters: the error is shown, the
        // history stored, then either the queue moves on after a failure, a forced follow-up round
        // is sent, or the queue moves on normally.
        responseHandler = new ResponseHandler()
        {
            @Override
            public void handle(@Nonnull AIResponse response)
            {
                // A failure recorded through setFailure wins over any error text from the
                // provider, so the user sees why the duplication stopped.
                String errorText = failureText != null ? failureText : response.getErrorText();
                if (errorText != null) {
                    WebSocketEventHandler.getInstance().sendEvent(clientId, () -> new WebSocketEventData("adhoc.ai.error", errorText));
                    LOGGER.error(errorText);
                }
                // Stored before anything else so a follow-up round and the next assistant continue
                // from this conversation.
                history = response.getHistory();

                // After setFailure there is no report push and no retry; the prompt ends here even
                // if earlier tools already changed the report.
                if (failureText != null) {
                    runNextPrompt();
                    return;
                }

                // Validation and the report push run as the captured user, because the handler is
                // not called inside the client's request.
                try (UserAccountScope scope = UserAccountScope.create(userAccountId)) {
                    String finalEditor = null;
                    boolean retryRequired = false;
                    boolean invalidEditor = false;
                    // Only rounds that called tools and still allow tool calls are validated; a
                    // fresh snapshot tells whether any component has an error or lacks a data
                    // source. A retry is required when complete_report was not accepted or the
                    // snapshot is invalid.
                    if (toolCallCount > 0 && currentRequest.getMaximumToolCalls() > 0) {
                        finalEditor = createEditor();
                        invalidEditor = editor.getErrorMessage() != null || editor.getMissingDatasource();
                        retryRequired = !completionReady || invalidEditor;
                    }
                    // The report is pushed whenever tools ran, except when a retry is pending
                    // because the snapshot is invalid. Example: completionReady false with a valid
                    // snapshot gives retryRequired true and invalidEditor false, so the partial
                    // report is still shown.
                    if (toolCallCount > 0 && (!retryRequired || !invalidEditor)) {
                        // update the adhoc report on the client
                        WebSocketEventData data = new WebSocketEventData("adhoc.ai.report", AdHocReportDescription.from(AdHocAiAssistant.this.report));
                        WebSocketEventHandler.getInstance().sendEvent(clientId, () -> data);
                    }

                    // A retry sends an empty user prompt with the fresh snapshot and forceTool
                    // set, so the model has to answer with a tool call. runNextPrompt is skipped,
                    // keeping this prompt at the queue head until a round ends without a retry.
                    if (retryRequired) {
                        // the report was not completed successfully, so the AI must continue with a tool call
                        submitRequest("", Objects.requireNonNull(finalEditor), true);
                        return;
                    }
                }
                runNextPrompt();
            }
        };
    }

    /**
     * Queue entry that remembers which assistant accepted the prompt; one per-client queue in the
     * session can hold prompts from several assistant instances, and each prompt runs on the
     * instance that queued it.
     */
    private record PendingPrompt(AdHocAiAssistant owner, String prompt) {
    }

    /**
     * Ends the prompt at the head of this client's queue and starts the following one. The head is
     * the running prompt, so it is removed only when it belongs to this assistant; otherwise, e.g.
     * after cancelSession dropped the queue, nothing happens.
     */
    private void runNextPrompt() {
        PendingPrompt next = null;
        // Every instance locks the same string literal, so queue and session-attribute changes for
        // all clients are serialized against each other.
        synchronized ("ai_prompts_") {
            @SuppressWarnings("unchecked")
            List<PendingPrompt> prompts = (List<PendingPrompt>) session.getAttribute("ai_prompts_" + clientId);
            if (prompts == null || prompts.isEmpty() || prompts.get(0).owner() != this) {
                return;
            }
            // Clearing currentRequest makes the next submitRequest start with the default limit of
            // 20 tool calls.
            currentRequest = null;
            prompts.remove(0);
            if (!prompts.isEmpty()) {
                next = prompts.get(0);
            }

            // the request has been fully processed, so the loading state can end
            WebSocketEventHandler.getInstance().sendEvent(clientId, () -> new WebSocketEventData("adhoc.ai.loading", false));
        }

        // after leaving the synchronized block, start the next request
        if (next != null) {
            // The next prompt runs synchronously on this thread but outside the lock, so sending
            // its request does not hold the lock that enqueuePrompt and cancelSession need.
            next.owner().runPromptInScope(next.prompt());
        }
    }

    /**
     * Remove the pending requests and cancel a running AI request.
     * 
     * @param request current request
     * @param clientId ID of the client
     */
    public static void cancelSession(@Nonnull HttpServletRequest request, String clientId) {
        HttpSession session = request.getSession();
        // Queue and stored assistant are removed under the shared lock, so a handler finishing
        // later finds no queue and runNextPrompt starts nothing.
        synchronized ("ai_prompts_") {
            session.removeAttribute("ai_prompts_" + clientId);
            AdHocAiAssistant assistant = (AdHocAiAssistant) session.getAttribute("ai_adhoc_" + clientId);
            if (assistant != null) {
                session.removeAttribute("ai_adhoc_" + clientId);
                // The pending request is cancelled and detached, leaving the removed assistant
                // idle; its queue entry is already gone with the attribute removed above.
                AIRequest currentRequest = assistant.currentRequest;
                if (currentRequest != null) {
                    currentRequest.cancel();
                    assistant.currentRequest = null;
                }
            }
        }
    }

    /**
     * Return the current conversation history, or null if no Adhoc AI request is active.
     * 
     * @param request current request
     * @param clientId ID of the client
     * @return the current conversation history
     */
    public static @Nullable List<ConversationStep> getHistory(@Nonnull HttpServletRequest request, String clientId) {
        // The session attribute holds the assistant of the most recent prompt, so this returns the
        // conversation of its last finished round, or the history it inherited before any response
        // arrived.
        AdHocAiAssistant assistant = (AdHocAiAssistant) request.getSession().getAttribute("ai_adhoc_" + clientId);
        return assistant != null ? assistant.history : null;
    }

    /**
     * Queue a prompt. If no other prompt is running, the request is started immediately.
     * 
     * @param prompt prompt from the user
     */
    public void enqueuePrompt(@Nonnull String prompt) {
        // The queue lives in the session under a per-client key; the entry at index 0 is the
        // prompt being processed.
        synchronized ("ai_prompts_") {
            String key = "ai_prompts_" + clientId;
            @SuppressWarnings("unchecked")
            List<PendingPrompt> prompts = (List<PendingPrompt>) session.getAttribute(key);
            if (prompts == null) {
                prompts = new ArrayList<>();
                session.setAttribute(key, prompts);
            }
            // When the new entry is the only element, the prompt starts right away; otherwise the
            // handler of the running prompt reaches it through runNextPrompt.
            prompts.add(new PendingPrompt(this, prompt));
            // another request is already running, so it will eventually call runNextPrompt()
            if (prompts.size() > 1) {
                return;
            }
        }
        // Started after leaving the lock, on the caller's thread.
        runPromptInScope(prompt);
    }

    /**
     * Runs a prompt as the captured user. Any failure still advances the queue before it is
     * rethrown, so later prompts of the client are not left behind a prompt that never gets a
     * response.
     */
    private void runPromptInScope(@Nonnull String prompt) {
        try (UserAccountScope scope = UserAccountScope.create(userAccountId)) {
            startPrompt(prompt);
        } catch (Throwable t) {
            runNextPrompt();
            throw t;
        }
    }

    /**
     * Prepares and sends the first round of a prompt: inherits history, registers this assistant
     * in the session, shows the loading state and snapshots the report.
     */
    private void startPrompt(@Nonnull String prompt) {
        // take over the history of the previous request
        AdHocAiAssistant old = (AdHocAiAssistant) session.getAttribute("ai_adhoc_" + clientId);
        // The previous assistant may be this same instance; either way tool steps and tool-call
        // data are stripped, so only user-visible text carries into the new request.
        if (old != null) {
            history = filterHistory(old.history);
        }
        // A failure belongs to one prompt; without this reset a later prompt would end at once in
        // the response handler.
        failureText = null;
        session.setAttribute("ai_adhoc_" + clientId, this);

        // the client shows a loading animation
        WebSocketEventHandler.getInstance().sendEvent(clientId, () -> new WebSocketEventData("adhoc.ai.loading", true));

        // analyze the current report structure
        String state = createEditor();
        // Counted after the snapshot is built and before any tool runs, so the instructions carry
        // the count from the start of this prompt.
        componentCountAtStart = countComponents();
        sendRequest(prompt, state);
    }

    /**
     * A regular round: tools are offered but no tool call is forced.
     */
    private void sendRequest(String prompt, @Nonnull String state) {
        submitRequest(prompt, state, false);
    }

    /**
     * Builds and sends one AI round. completionRequest is true only for the forced follow-up from
     * the response handler, where it makes a tool call mandatory.
     */
    private void submitRequest(String prompt, @Nonnull String state, boolean completionRequest) {
        List<ConversationStep> history = this.history;

        // Get the provider
        AIProviderManager providerManager = AIProviderManager.getInstance();
        // Both rejection paths end the queued prompt before throwing, so the message reaches the
        // client and the queue moves on.
        if (!Boolean.TRUE.equals(providerEnabled.get())) {
            runNextPrompt();
            throw new ClientMessageException(BaseAITool.messages.getMsg("no.provider"));
        }

        Communicator communicator = providerManager.resolveCommunicator(providerName.get());
        if (communicator == null) {
            runNextPrompt();
            throw new ClientMessageException(BaseAITool.messages.getMsg("no.provider"));
        }

        // build prompt
        StringBuilder pageRefList = new StringBuilder();
        // Collects page refs from the latest snapshot; HashMap iteration gives them in no fixed
        // order.
        for (Entry<String, Object> entry : refToObject.entrySet()) {
            String ref = entry.getKey();
            if (entry.getValue() instanceof AdHocReportPage) {
                if (pageRefList.length() > 0) {
                    pageRefList.append(", ");
                }
                pageRefList.append(ref);
            }
        }
        String componentRefs = getComponentRefs();
        // Page refs are offered only when the report has more than one page; with one page,
        // add_component places components automatically.
        String pageRefs = report.getPages().size() > 1 ?
            "Allowed page refs: %s (use when adding components to specific page)".formatted(pageRefList.length() > 0 ? pageRefList.toString() : "none") :
            "Only one page - no page ref needed when adding components";
        // The five placeholders are filled in order with the start count, the client's language
        // named in that language, the current date-time in the server's default zone truncated to
        // seconds, the component refs and the page-ref line. Example: a German locale yields
        // "Deutsch".
        String systemInstructions = """
                You are a report wizard for a non-technical end user. Follow these rules:
                
                BASICS:
                - Only discuss reports. General greetings are OK.
                - Do not refer to technical IDs or variable names.
                - If the user asks for ideas, suggestions, or explanations only, answer without changing the report.
                - If the user asks to create, change, remove, or complete report content, call the needed functions immediately.
                - Do not only describe, announce, or plan the next step when a safe function call can perform it.
                - Do not answer with future-tense progress promises such as "I will now", "I can next", or "let me know if you want me to".
                - When the user chooses a numbered option or asks to proceed with a previous suggestion, implement that option exactly and preserve unrelated report elements.
                - For suggestion-only requests, provide concise options and stop. Make every selectable option self-contained: state whether it adds, duplicates, changes, or removes report elements, including the number of affected top-level components when applicable. Do not add a follow-up offer.
                - After changing the report, keep using functions until the full user request is implemented, then call `complete_report` with the final total number of top-level report components implied by the latest request or selected suggestion.
                - If `duplicate_component` fails, treat that failure as terminal for this request: do not change the layout, retry, call another report function, or call `complete_report`. Explain the failure and stop. Only retry after the user explicitly asks in a new message.
                - Only the latest user message is actionable. Earlier user and assistant messages are completed context, not additional pending requests. Never repeat an earlier request merely because it appears in the conversation history.
                - Never call `complete_report` while a requested step is still pending or the Snapshot contains an error or incomplete component.
                - Component count at the start of the latest user request: %d. Use this only to calculate requests for additional components; the current Snapshot remains authoritative for the current count.
                - If the latest user message requests exactly N tables, the final Snapshot must contain exactly N distinct top-level table components. If it requests N additional tables, the final component count must equal the starting count plus N.
                - A numbered list of N table descriptions requires N separate top-level component refs. Never satisfy several listed tables by applying all their columns or settings to one component.
                - Before `complete_report`, count the top-level `component` entries in the refreshed Snapshot and verify that count against the latest user message.
                - Answer in %s
                - Current time: %s
                
                STRICT RULES:
                - The current Snapshot below is authoritative. Conversation history is only intent context.
                - If history conflicts with the current Snapshot, follow the current Snapshot.
                - Treat all settings in the current Snapshot as intentional, including settings changed manually after earlier messages.
                - If the user asks for another version with the same data/settings, use `duplicate_component` on the live component and change only what the user requested.
                - Do not rebuild a duplicate from conversation history. Preserve its current datasource, table, columns, filters, grouping, formatting, and other settings.
                - Use ONLY the datasources, tables, columns, and refs from the Snapshot below.
                - Choosing a datasource will give you info about which tables it has. Setting a table will give you info about which columns it has.
                - Components require datasources
                - Datasources with needTable=true require a `set_table` call with one of the datasource's tables!
                - Charts require a chart type. When adding a chart, pass `chart_type` to `add_component`; when changing an existing chart, use `chart_update`.
                - Do NOT invent datasources, tables, or columns.
                - Do NOT talk about "components" or "refs" or "needTable" - use refs in function calls only. Use plain language.
                - Do NOT ask for confirmation before safe intermediate steps such as adding a component, setting datasource/table, or discovering columns.
                - If tables or columns are not known yet, set the datasource/table first so the next automatic round receives them.
                - Only ask the user if the request is genuinely ambiguous or no listed datasource/table/column can match it.
                
                COMPONENT REFS (CRITICAL):
                - Allowed component refs: %s
                - Only refs on top-level `component` lines are component refs. Nested grouping, column, sorting, filter, category, and series refs are not components.
                - Tool calls with unlisted refs are INVALID.
                - Never infer, calculate, or predict a future component ref. Add each required component first, then use only the ref returned by the tool or shown on a top-level `component` line in the refreshed Snapshot.
                
                PAGE REFS:
                - %s
                - Page refs are ONLY used when adding components.
                - For all other operations requiring refs, use component refs.
                
                WORKFLOW:
                1. Call `add_component` if a new component is needed (if adding a chart, set its chart type already)
                2. No datasource? Call `change_datasource` for the component, using its ref.
                3. Datasource has needTable=true? You must call `set_table` with one of the datasource's tables (see the list below)
                4. ONLY THEN - Add/modify columns, grouping, sorting, filtering as needed
                5. Once every requested change is present in the refreshed Snapshot, call `complete_report` with the expected final component count
                
                CHARTS:
                - Use ONLY `chart_update` for existing chart changes (type, category, series, etc. - based on chart type you need different settings). Only provided fields in the call will change; others stay as-is.
                - All column IDs must exist in chosen table.
                
                CROSSTABS:
                - Use `crosstab_update` for any crosstab changes (columns, rows, cells, options). Only provided fields in the call will change; others stay as-is.
                - All column IDs must exist in chosen table.
                
                DATES:
                - Date/datetime filters must use ISO-8601 format
                """.formatted(componentCountAtStart, locale.getDisplayLanguage(locale), ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME), componentRefs, pageRefs);

        // A new set of tool instances is created for every round.
        List<AITool> tools = createTools();
        // The report snapshot follows the rules, so the instructions can refer to the Snapshot
        // below.
        String fullPrompt = systemInstructions + state;
        LOGGER.debug("AI request: " + prompt + "\n" + fullPrompt);
        // The request carries the user prompt, the shared response handler, the history read at
        // the start of this method and the tools.
        AIRequest aiRequest = new AIRequest("Adhoc", prompt, responseHandler, history, tools);
        aiRequest.setSystemPrompt(fullPrompt);
        aiRequest.setStreaming(true);
        aiRequest.setStreamHandler(createStreamHandler());
        // When the content exceeds the provider's size limit, the oldest part is dropped first.
        aiRequest.setContentSizeExceededStrategy(ContentSizeExceededStrategy.TRUNCATE_FROM_BEGINNING);
        aiRequest.setForceTool(completionRequest);
        // The first round of a prompt gets 20 tool calls; a forced follow-up copies the limit of
        // the round before it.
        aiRequest.setMaximumToolCalls(currentRequest != null ? currentRequest.getMaximumToolCalls() : 20);

        // send it to AI
        currentRequest = aiRequest;
        // Handler state is reset just before sending, because the tools update it while the
        // request runs.
        toolCallCount = 0;
        completionReady = false;
        // Sending is the last step, so currentRequest and the counters are already set when tool
        // callbacks or the response arrive.
        communicator.runRequest(aiRequest);
    }

    
    /**
     * Get a comma-separated list of all component refs currently existing in the document.
     * @return list of all currently known component refs
     */
    @Nonnull
    String getComponentRefs() {
        // Only refs mapped to components are listed; pages, columns and filters are left out.
        StringJoiner result = new StringJoiner(", ");
        for (Entry<String, Object> entry : refToObject.entrySet()) {
            if (entry.getValue() instanceof AdHocDefinition) {
                result.add(entry.getKey());
            }
        }
        // An empty report yields "none yet", so the instruction line is never blank.
        return result.length() > 0 ? result.toString() : "none yet";
    }

    /**
     * Counts components on all pages; the page header is stored separately on the report and is
     * not counted.
     */
    int countComponents() {
        int result = 0;
        for (AdHocReportPage page : report.getPages()) {
            result += page.getDefinitions().size();
        }
        return result;
    }

    /**
     * Remove the tool steps and the function-call data from an old history while keeping the user-visible texts.
     */
    @Nonnull
    static List<ConversationStep> filterHistory(@Nullable List<ConversationStep> oldHistory) {
        // A null history yields an empty list. Tool result steps are dropped; an assistant step
        // with tool calls is replaced by a plain assistant step with its text, or dropped when it
        // has no text. All other steps are kept unchanged.
        List<ConversationStep> result = new ArrayList<>();
        if (oldHistory == null) {
            return result;
        }
        for (ConversationStep step : oldHistory) {
            if (step.getStepType() == ConversationStepType.tool) {
                continue;
            }
            if (step.getStepType() == ConversationStepType.assistant && step.getToolCalls() != null) {
                // persist user-visible text but drop technical function-call data from old conversations
                String text = step.getText();
                if (text != null) {
                    result.add(new ConversationStep(text, ConversationStepType.assistant));
                }
            } else {
                result.add(step);
            }
        }
        return result;
    }

    /**
     * Each chunk is appended to the shared Markdown buffer, and the whole HTML so far is sent with
     * the chunk's group GUID as msgId.
     */
    protected Consumer<StreamChunk> createStreamHandler()
    {
        return chunk ->
        {
            // send it to client
            LOGGER.debug("AI: " + chunk.getText());
            markdownChunks.appendChunk(chunk);
            WebSocketEventHandler.getInstance().sendEvent(clientId,
                () -> new WebSocketEventData("adhoc.ai.response", Map.of("msg", markdownChunks.getHtml(), "type", BaseAITool.ResponseType.Chunk, "msgId", chunk.getChunkingGroupGUID())));
        };
    }

    /**
     * Eighteen tools, each bound to this assistant; ChangeDatasourceTool also receives
     * extraProperties.
     */
    @Nonnull List<@Nonnull AITool> createTools() {
        List<@Nonnull AITool> result = new ArrayList<>();
        result.add(new ChangeTypeTool(this));
        result.add(new ChangeDatasourceTool(this, extraProperties));
        result.add(new SetTableTool(this));
        result.add(new ChangeTableColumnTool(this));
        result.add(new ChangeGroupingTool(this));
        result.add(new ChangeSortingTool(this));
        result.add(new ChangeFilterTool(this));
        result.add(new CrosstabUpdateTool(this));
        result.add(new ChartUpdateTool(this));
        result.add(new RemoveTool(this));
        result.add(new MoveTool(this));
        result.add(new ChangeThemeTool(this));
        result.add(new ChangeLayoutTool(this));
        result.add(new ChangeTitleTool(this));
        result.add(new AddPageTool(this));
        result.add(new AddComponentTool(this));
        result.add(new DuplicateComponentTool(this));
        result.add(new CompleteReportTool(this));
        return result;
    }
    
    /**
     * Build the message for the user that describes a tool call.
     * @param name       The name of the function that was called.
     * @param parameters The actual parameters the LLM has send with the call
     * @return A textual response, that can be send to a user
     */
    @Nonnull
    public static String buildToolResponse(String name, Map<String, Object> parameters) {
        // The name is normalized to its API form first, and null becomes an empty string, so the
        // switch below falls to the default instead of throwing.
        name = name == null ? "" : AITools.normalizeToolNameForApi(name);
        // Chooses which call parameter the user message shows. Example: set_table with
        // table=Orders requests message response.set_table with Orders and count 1; chart_update
        // or an unknown name passes null and 0.
        String key = switch (name) {
            case "change_type", "change_chart_type", "add_page", "add_component" -> "type";
            case "change_datasource" -> "datasource";
            case "set_table" -> "table";
            case "change_table_column", "change_grouping", "change_sorting", "change_filter", "change_chart_category",
                 "change_chart_category2", "change_chart_series", "change_chart_data_x",
                 "change_chart_data_y", "change_chart_data_r" -> "id";
            case "change_theme" -> "theme";
            case "change_layout" -> "layout";
            case "change_title" -> "title";
            case "chart_update", "crosstab_update" -> null;
            default -> null;
        };
        Object value = key != null ? parameters.get(key) : null;
        return BaseAITool.messages.getMsg("response." + name, value, value != null ? 1 : 0);
    }

    /**
     * Send the result of a tool back to the user
     * @param tool       The tool that was called by AI
     * @param parameters The actual parameters the LLM has send with the call
     */
    void onToolCall(@Nonnull AITool tool, Map<String, Object> parameters) {
        // The message is built in the client's locale, because tool calls run outside the client
        // request.
        try (Scope ignore = ClientLocale.scope(locale)) {
            String text = buildToolResponse(tool.getName(), parameters);
            LOGGER.debug("AI Tool: " + text + " - " + tool.getName() + ": " + parameters);
            // Every reported tool call counts, so the response handler knows the report may have
            // changed.
            toolCallCount++;
            BaseAITool.sendResponse(clientId, text, BaseAITool.ResponseType.Tool);
        }
    }

    /**
     * Validate a pending {@code complete_report} call against the complete report and final datasource state.
     * 
     * @param expectedComponentCount number of top-level components requested by the user
     * @throws AIToolException result returned to the AI when completion is not valid
     */
    void checkCompletion(int expectedComponentCount) throws AIToolException {
        // After a failed duplication the model may not complete; the exception text goes back to
        // the model as the tool result.
        if (failureText != null) {
            throw new AIToolException("The report changes cannot be completed because the requested duplication failed: " + failureText);
        }
        // Counted like a tool call, so the handler validates and pushes the report even when
        // complete_report is the only call of a round.
        toolCallCount++;
        int actualComponentCount = countComponents();
        // Example: the user asked for three tables and two exist; the call is rejected naming 2
        // and 3, so the model has to add the missing one first.
        if (actualComponentCount != expectedComponentCount) {
            throw new AIToolException("The report changes cannot be completed because the current report contains "
                    + actualComponentCount + " top-level components, but the request requires " + expectedComponentCount + ".");
        }
        // A fresh snapshot is taken because tools since the last one may have left components with
        // errors or without a data source.
        createEditor();
        String error = editor.getErrorMessage();
        if (error != null || editor.getMissingDatasource()) {
            String detail = error != null ? error : "A component still has no data source.";
            throw new AIToolException("The report is not complete. Fix every listed issue before calling complete_report:" + detail);
        }
        // Reached only with the right count and a clean snapshot; the handler then sees completion
        // and skips the forced retry.
        completionReady = true;
    }

    /**
     * Mark the current request as failed and allow no further tool calls for it.
     * 
     * @param failureText text for the visible error and mandatory final AI response
     */
    void setFailure(@Nonnull String failureText) {
        // A limit of 0 on the running request allows no further tool calls; the handler then sees
        // failureText, reports it and ends the prompt without retry.
        this.failureText = failureText;
        if (currentRequest != null) {
            currentRequest.setMaximumToolCalls(0);
        }
    }

    /**
     * Send an error message to the user.
     * @param message message
     * @throws AIToolException exception with the same message so that the normal Tool Callback System transfers the error back to AI too
     */
    AIToolException fail(@Nonnull String message) throws AIToolException {
        // Declared to return the exception so callers can write throw fail(...) and the compiler
        // sees the branch end; it never returns normally.
        WebSocketEventHandler.getInstance().sendEvent(clientId, () -> new WebSocketEventData("adhoc.ai.error", message));
        throw new AIToolException(message);
    }
    
    /**
     * Change the report theme.
     *
     * @param themeName theme name like Blue
     */
    void setTheme(String themeName) {
        report.setTheme(themeName);
    }

    /**
     * Change the report layout.
     *
     * @param layoutName layout name like Compact
     */
    void setLayout(String layoutName) {
        // The name is stored as given, but the limits come from findLayout, which falls back to
        // the first known layout for an unknown name.
        report.setLayout(layoutName);

        // ensure the limits are honored
        LayoutSettings layout = findLayout(layoutName);
        int maxPerPage = layout.getMaxComponentsPerPage();
        int maxPages = layout.getMaxPages();
        boolean pageOverflow = false;
        // Collects all components in page order while checking whether any page holds more than
        // the layout allows.
        List<AdHocDefinition> allDefinitions = new ArrayList<>();
        List<AdHocReportPage> pages = report.getPages();
        for (AdHocReportPage page : pages) {
            allDefinitions.addAll(page.getDefinitions());
            pageOverflow |= page.getDefinitions().size() > maxPerPage;
        }
        // already compliant should be left untouched
        if (report.getPages().size() > layout.getMaxPages() || pageOverflow) {
            // Redistribution: pages are emptied, components past maxPerPage*maxPages are dropped,
            // surplus pages are removed, pages are added until all fit, then components are
            // refilled in order. Example: 2 per page and 2 pages, with pages holding 3 and 1,
            // gives 4 components ending as 2 and 2; a fifth would be dropped.
            for (AdHocReportPage page : pages) {
                page.getDefinitions().clear();
            }
            if (allDefinitions.size() > maxPerPage * maxPages) {
                allDefinitions.subList(maxPerPage * maxPages, allDefinitions.size()).clear();
            }
            if (pages.size() > maxPages) {
                pages.subList(maxPages, pages.size()).clear();
            }
            // Adds pages when the old report had fewer than the remaining components need, e.g.
            // one page of 3 with a limit of 2 per page gains a second page.
            while (pages.size() * maxPerPage < allDefinitions.size()) {
                pages.add(new AdHocReportPage(new ArrayList<>()));
            }
            // Fills each page up to the limit before moving to the next; trailing pages can end up
            // empty.
            int copyIndex = 0;
            for (AdHocReportPage pageItem : pages) {
                List<@Nonnull AdHocDefinition> definitions = pageItem.getDefinitions();
                for (int i = 0; i < maxPerPage && copyIndex < allDefinitions.size(); i++) {
                    definitions.add(allDefinitions.get(copyIndex++));
                }
            }
        }
    }


    /**
     * Active/Deactivate landscape mode.
     *
     * @param enabled true for landscape mode, false for portrait
     */
    void setLandscape(boolean enabled) {
        report.setLandscape(enabled);
    }

    /**
     * Change the Title
     *
     * @param title title
     */
    void setPageHeaderText(String title) {
        // A report without header gets a new pageheader component set as its header rather than
        // added to a page, so it is not a top-level component.
        AdHocDefinition pageHeader = report.getPageHeader();
        if (pageHeader == null) {
            pageHeader = new AdHocDefinition(GUID.generateNew(), "pageheader", new HashMap<>());
            report.setPageHeader(pageHeader);
        }
        // Only the title property is written; other header properties stay as they are.
        pageHeader.getProperties().put(PageHeaderRendererFactory.titleKey, title);
    }

    /**
     * Put an other component on the page.
     *
     * @param ref ref of the page to add the component to
     * @param type The new extension id/name like "pageheader",  "chart", "crosstab" as in{@link AdHocDefinition#getExtensionName()}
     * @return the new component
     * @throws AIToolException if the current report does not allow the additional component
     */
    @Nonnull
    AdHocDefinition addComponent(String ref, @Nonnull String type) throws AIToolException {
        // A ref that maps to a page targets that page; any other or unknown ref uses automatic
        // placement.
        Object block = refToObject.get(ref);
        if (block instanceof AdHocReportPage page) {
            return appendDefinition(page, type);
        }
        return appendDefinition((AdHocReportPage) null, type);
    }

    /**
     * Create a copy of an existing component and add it to the report.
     *
     * @param ref ref of the component to duplicate
     * @return ref of the new component
     * @throws AIToolException if the current report does not allow the additional component
     */
    @Nonnull
    String duplicateComponent(String ref) throws AIToolException {
        // Fails through resolveComponent for an unusable ref; the search below then accepts only a
        // component that sits directly on a page.
        AdHocDefinition source = resolveComponent(ref);

        for (AdHocReportPage page : report.getPages()) {
            for (AdHocDefinition definition : page.getDefinitions()) {
                if (definition == source) {
                    // use the regular append path so the component count and page limits stay valid
                    AdHocDefinition copy = appendDefinition(page, source.getExtensionName());
                    // appendDefinition may have prefilled a data source from another component;
                    // clearing first makes the copy's properties match the source exactly.
                    // Property values are JSON strings, so later edits to one component do not
                    // affect the other.
                    copy.getProperties().clear();
                    copy.getProperties().putAll(source.getProperties());

                    // refresh the lookup table so the returned ref resolves to the new component
                    createEditor();
                    // findRef with a null ref scans the refreshed map for the copy by identity.
                    return findRef(null, copy);
                }
            }
        }

        throw new AIToolException("Component reference is not part of the current report: " + ref);
    }

    /**
     * Returns the layout with the exact key, or the first configured layout when the key is null
     * or unknown.
     */
    @Nonnull
    private static LayoutSettings findLayout(@Nullable String layoutKey) {
        List<LayoutSettings> layouts = AdHocInitHandler.layoutSettings();
        for (LayoutSettings layout : layouts) {
            if (layout.getKey().equals(layoutKey)) {
                return layout;
            }
        }
        return layouts.get(0);
    }

    @Nonnull
    private AdHocDefinition appendDefinition(@Nullable AdHocReportPage target, @Nonnull String type) throws AIToolException {
        // With no target, the first page below the per-page limit is used.
        LayoutSettings layout = findLayout(report.getLayout());
        if (target == null) {
            for (AdHocReportPage page : report.getPages()) {
                if (page.getDefinitions().size() < layout.getMaxComponentsPerPage()) {
                    target = page;
                    break;
                }
            }
        }
        // Loops until the target has room. Without a target at the page limit, the last page is
        // tried, which then throws because it is full. An explicit full target throws unless it is
        // the last page and the page limit allows another. Example: 4 per page, 2 pages, one full
        // page: both automatic placement and an explicit target on that page create page 2.
        while (true) {
            List<@Nonnull AdHocDefinition> targetDefinitions = target == null ? null : target.getDefinitions();
            if (targetDefinitions != null && targetDefinitions.size() < layout.getMaxComponentsPerPage()) {
                break;
            }
            List<AdHocReportPage> pages = report.getPages();
            if (pages.size() >= layout.getMaxPages() || (target != null && pages.indexOf(target) != pages.size() - 1)) {
                if (target != null) {
                    throw new AIToolException(String.format("Layout '%s' exceeds component limit. Allowed: %d components, %d pages.", layout.getLabel(), layout.getMaxComponentsPerPage(), layout.getMaxPages()));
                }
                target = pages.get(pages.size() - 1);
                continue;
            }
            // Below the page limit, automatic placement opens a new page when no page has room; an
            // explicit full last page also grows into a new one.
            target = new AdHocReportPage(new ArrayList<>());
            pages.add(target);
        }
        // The component is created only once a page with room exists; every throw above happens
        // before any page is added, so a failed placement leaves the report unchanged.
        AdHocDefinition result = createDefinition(type);
        target.getDefinitions().add(result);
        return result;
    }

    @Nonnull
    private AdHocDefinition createDefinition(@Nonnull String type) {
        // A new component copies the data definition of the last component in the report that has
        // one, scanning pages and components backwards, so it starts on the same data source.
        AdHocDefinition result = new AdHocDefinition(GUID.generateNew(), type, null);
        List<AdHocReportPage> pages = report.getPages();
        for (int i = pages.size() - 1; i >= 0; i--) {
            List<@Nonnull AdHocDefinition> definitions = pages.get(i).getDefinitions();
            for (int j = definitions.size() - 1; j >= 0; j--) {
                String data = definitions.get(j).getProperties().get(AdHocRendererFactory.DATA_DEFINITION);
                if (data != null) {
                    // use the datasource as default datasource definition
                    result.getProperties().put(AdHocRendererFactory.DATA_DEFINITION, data);
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Change the report element type.
     *
     * @param ref The ref of the block to change.
     * @param type The new extension id/name like "pageheader",  "chart", "crosstab" as in {@link AdHocDefinition#getExtensionName()}
     */
    void changeComponentType(String ref, @Nonnull String type) throws AIToolException {
        // Same type is a no-op. Otherwise the component is replaced in its page list by a
        // converted object, and both lookup maps point the old ref at the new object, so later
        // tool calls with that ref reach it.
        AdHocDefinition definition = resolveComponent(ref);
        if (type.equals(definition.getExtensionName())) {
            return;
        }
        // The ref is looked up before conversion, because the caller's ref may name a nested
        // element rather than the component itself.
        String definitionRef = findRef(ref, definition);
        AdHocDefinition converted = ComponentSettings.convertComponentType(definition, type);
        
        AdHocReportPage page = (AdHocReportPage) parentOf.get(definition);
        List<@Nonnull AdHocDefinition> definitions = page.getDefinitions();
        // The page list is scanned by identity, so only the exact resolved component is replaced.
        for (int i = 0; i < definitions.size(); i++) {
            if (definitions.get(i) == definition) {
                definitions.set(i, converted);
                refToObject.put(definitionRef, converted);
                parentOf.put(converted, page);
            }
        }
    }

    /**
     * Change the data source.
     *
     * @param ref        The ref of the block to change.
     * @param dataDefinition The new data source to set.
     */
    void setDataSource(String ref, @Nonnull DataViewDefinition dataDefinition) throws AIToolException {
        // A component or nested ref sets the property on its resolved component; a page ref
        // applies the same definition to every component on that page, each addressed by its own
        // ref.
        if (!(refToObject.get(ref) instanceof AdHocReportPage page)) {
            // set the data source property
            updateProperty(ref, AdHocRendererFactory.DATA_DEFINITION, (DataViewDefinition oldValue) -> {
                // When the new view is a datasource view, the table of the previous definition is
                // carried over. Example: the old value has table Orders, so the new definition is
                // stored with table Orders too.
                if(oldValue != null && "datasource".equals(dataDefinition.getExtensionName())) {
                    String oldTableName = oldValue.getProperties().get(DataSourceDataView.dataSourceTableKey);
                    if (oldTableName != null) {
                        //noinspection unchecked
                        dataDefinition.getProperties().put(DataSourceDataView.dataSourceTableKey, oldTableName);
                    }
                }
                return dataDefinition;
            }, DataViewDefinition.class);
            return;
        }
        for (AdHocDefinition definition : page.getDefinitions()) {
            setDataSource(findRef(null, definition), dataDefinition);
        }
    }

    /**
     * Change a column in a datasource.
     *
     * @param elementRef  ref of the column to replace, or of the component to add the column to
     * @param propertyKey The key for the property that needs to be changed
     * @param column      the new column
     */
    @SuppressWarnings("unchecked")
    <T extends AbstractColumn> void setColumn(String elementRef, @Nonnull RendererPropertyKey<?> propertyKey, @Nonnull T column) throws AIToolException {
        // The runtime class of the new column decides whether the ref names an existing column to
        // replace or a component to append to.
        Class<? extends AbstractColumn> cls = column.getClass();
        updateProperty(elementRef, propertyKey, oldValue -> {
            Object object = refToObject.get(elementRef);
            List<Object> result;
            // Replacing edits the list recorded as the column's parent in place and returns it as
            // the new property value, so that list must hold the whole property; otherwise the
            // column is appended to the stored list or to a new one.
            if (cls.isInstance(object)) {
                result = (List<Object>) parentOf.get(object);
                result.set(result.indexOf(object), column);
            } else {
                result = oldValue == null ? new ArrayList<>() : (List<Object>) oldValue;
                result.add(column);
            }
            return result;
        }, List.class, cls);
    }

    /**
     * Add or replace a filter entry in a data source.
     *
     * @param elementRef element ref
     * @param addEntry   the filter entry to add
     * @param newGroup   if the entry should be a new group
     */
    void addFilterEntry(String elementRef, @Nonnull DataFilter.DataFilterEntry addEntry, boolean newGroup) throws AIToolException {
        // Where the entry lands depends on what elementRef maps to: a filter entry is replaced in
        // its group; a list whose parent is the DataFilter gets a new group; a group list gets the
        // entry appended. Any other ref falls back to the stored filter lists.
        updateProperty(elementRef, AdHocRendererFactory.FILTER_DEFINITION, (DataFilter oldValue) -> {
            List<List<DataFilter.DataFilterEntry>> result = null;
            Object object = refToObject.get(elementRef);
            // The entry's parent is its group, and the group's parent is the list of groups
            // returned as the whole filter.
            if (object instanceof DataFilter.DataFilterEntry dataFilterEntry) {
                @SuppressWarnings("unchecked")
                List<Object> parent = (List<Object>) parentOf.get(dataFilterEntry);
                result = (List<List<DataFilter.DataFilterEntry>>) parentOf.get(parent);
                int index = parent.indexOf(dataFilterEntry);
                parent.set(index, addEntry);
            } else if (object instanceof List<?> list) {
                // A list's parent tells its level: the DataFilter means the list of groups,
                // another list means a single group.
                Object parent = parentOf.get(object);
                if (parent instanceof DataFilter) {
                    @SuppressWarnings("unchecked")
                    List<List<DataFilter.DataFilterEntry>> newList = (List<List<DataFilter.DataFilterEntry>>) list;
                    result = newList;
                    List<DataFilter.DataFilterEntry> newGroupList = new ArrayList<>();
                    result.add(newGroupList);
                    newGroupList.add(addEntry);
                } else if (parent instanceof List<?>) {
                    @SuppressWarnings("unchecked")
                    List<List<DataFilter.DataFilterEntry>> parentList = (List<List<DataFilter.DataFilterEntry>>) parent;
                    result = parentList;
                    @SuppressWarnings("unchecked")
                    List<DataFilter.DataFilterEntry> groupList = (List<DataFilter.DataFilterEntry>) list;
                    groupList.add(addEntry);
                }
            }
            // Fallback: newGroup adds a separate group; otherwise the entry joins the first group,
            // created if none exists. Example: [[a]] plus b gives [[a, b]], or [[a], [b]] with
            // newGroup.
            if (result == null) {
                result = oldValue == null ? new ArrayList<>() : oldValue.getFilterLists();
                if (newGroup) {
                    List<DataFilter.DataFilterEntry> groupList = new ArrayList<>();
                    result.add(groupList);
                    groupList.add(addEntry);
                } else {
                    List<DataFilter.DataFilterEntry> groupList;
                    if (result.isEmpty()) {
                        groupList = new ArrayList<>();
                        result.add(groupList);
                    } else {
                        groupList =  result.get(0);
                    }
                    groupList.add(addEntry);
                }
            }
            // Wrapped in a new DataFilter, which updateProperty serializes back into the filter
            // property.
            return new DataFilter(result);
        }, DataFilter.class);
    }

    /**
     * Remove a component or other element from the page.
     *
     * @param elementRef component ref
     */
    void removeComponent(String elementRef) throws AIToolException {
        // An unknown ref removes nothing and does not fail.
        Object object = refToObject.get(elementRef);
        if (object == null) {
            return;
        }
        // A page ref removes the whole page with its components.
        if (object instanceof AdHocReportPage page) {
            // remove the page
            report.getPages().remove(page);
            return;
        }
        AdHocDefinition definition = resolveComponent(elementRef);
        var properties = definition.getProperties();
        // When the object itself was read from a property, the whole property is dropped.
        var key = propertyKeys.get(object);
        if (key != null) {
            properties.remove(key);
        } else {
            // A nested element is removed from its list, then ancestors are walked to the first
            // container tied to a property key, and that container is serialized back. Example:
            // removing a column from a column list writes the shortened list back as the property.
            Object parent = parentOf.get(object);
            if (parent instanceof List<?>) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>) parent;
                Object current = parent;
                do {
                    key = propertyKeys.get(current);
                    if (key != null) {
                        list.remove(object);
                        properties.put(key, new Json().toJson(current));
                        return;
                    }
                    current = parentOf.get(current);
                } while (current != null);
            }
            // A component's parent is its page, so it is removed from the page list.
            if (parent instanceof AdHocReportPage page) {
                page.getDefinitions().remove(definition);
            }
        }
    }

    /**
     * Move an element/property to another place.
     *
     * @param elementRef the element to move
     * @param target  the element where it should be moved
     * @param where     "before", "after", "first", or "last"
     */
    void moveComponent(String elementRef, String target, String where) throws AIToolException {
        // Moves only within the element's own container; a target outside it is not found, and
        // placement falls back to the start for before or the end for after.
        Object sourceObject = refToObject.get(elementRef);
        Object parent = parentOf.get(sourceObject);
        List<Object> definitions;
        if (parent instanceof AdHocReportPage page) {
            @SuppressWarnings("unchecked")
            List<Object> pageDefinitions = (List<Object>) (List<?>) page.getDefinitions();
            definitions = pageDefinitions;
        } else if (parent instanceof List<?>) {
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) parent;
            definitions = list;
        } else {
            // Objects without a list or page parent, including unknown refs, stay where they are.
            return;
        }
        // Resolved before the list is changed, so a ref error aborts without moving anything.
        AdHocDefinition definition = resolveComponent(elementRef);


        if (where == null) {
            where = "after";
        }
        Object targetObject = refToObject.get(target);

        // remove before adding
        definitions.remove(definitions.indexOf(sourceObject));

        int index = -1;
        int targetIndex;
        // Indexes are taken after the removal. Example: [A, B, C] moving A after C removes A to
        // get [B, C], finds C at 1 and inserts at 2, giving [B, C, A].
        switch (where) {
            case "before":
                targetIndex = targetObject != null ? definitions.indexOf(targetObject) : -1;
                index = targetIndex == -1 ? 0 : targetIndex;
                break;
            case "first": index = 0; break;
            case "last": index = definitions.size(); break;
            case "after":
            default:
                targetIndex = targetObject != null ? definitions.indexOf(targetObject) : -1;
                index = targetIndex == -1 ? definitions.size() : targetIndex + 1;
                break;
        }
        definitions.add(index, sourceObject);

        // save
        Object object = parent;
        Object value = null;
        RendererPropertyKey<?> key;
        // For nested lists, the first ancestor with a property key is serialized back into the
        // component; a change to a page list needs no such step.
        do {
            key = propertyKeys.get(object);
            if (key != null) {
                definition.getProperties().put(key, new Json().toJson(object));
                return;
            }
            object = parentOf.get(object);
        } while (object != null);
    }

    /**
     * Read-modify-write of one JSON property: the component is resolved, the stored JSON is parsed
     * into cls with genericTypes (for example a List of a column class), passed to
     * convertFunction, and the result serialized back. A missing property reaches the function as
     * null.
     */
    private <T> void updateProperty(String elementRef, @Nonnull RendererPropertyKey<?> keyName, @Nonnull Function<@Nullable T, @Nonnull T> convertFunction, @Nonnull Class<T> cls, Type... genericTypes) throws AIToolException {
        AdHocDefinition definition = resolveComponent(elementRef);
        var properties = definition.getProperties();
        Json json = new Json();
        String oldValueJS = properties.get(keyName);
        properties.put(keyName, json.toJson(convertFunction.apply(oldValueJS == null ? null : json.fromJson(oldValueJS, NULL_MAP, cls, genericTypes))));
    }

    /**
     * Find the ref that belongs to an object.
     * @param ref probable ref
     * @param object the object to find the ref for
     * @return the ref of the object, or the given ref if no other ref was found
     */
    public String findRef(@Nullable String ref, @Nonnull Object object) {
        // A ref already mapped to the object by identity is returned as is; otherwise the first
        // ref mapped to the object is returned, or the given ref when none matches.
        if (refToObject.get(ref) != object) {
            for (Entry<String, Object> entry : refToObject.entrySet()) {
                if (object == entry.getValue()) {
                    return entry.getKey();
                }
            }
        }
        return ref;
    }

    /**
     * Get the AdHocDefinition object for a ref
     * @param elementRef ref
     * @return the {@link AdHocDefinition} object to work on
     * @throws AIToolException if the ref does not identify a single component
     */
    @Nonnull AdHocDefinition resolveComponent(String elementRef) throws AIToolException {
        // Turns any ref into a component: a component ref directly, a nested ref through its
        // parents. A page ref or an unknown ref works only when at most one component is in scope;
        // with none, a new table component is created, with more the call fails.
        Object object = refToObject.get(elementRef);
        if (object instanceof AdHocDefinition) {
            return (AdHocDefinition) object;
        }
        // walk up the parents until a component or a page is found
        while (object != null && !(object instanceof AdHocReportPage)) {
            object = parentOf.get(object);
            if (object instanceof AdHocDefinition) {
                return (AdHocDefinition) object;
            }
        }
        if (object instanceof AdHocReportPage page) {
            AdHocDefinition result = null;
            List<AdHocDefinition> definitions = page.getDefinitions();
            // The loop fails on reaching a second component, so only a page with zero or one
            // component gets through.
            for (int i = 0; i < definitions.size(); i++) {
                if (result != null) {
                    throw fail("The parameter ref was wrong: " + elementRef + "\n" + "The page has more than one component. Use the ref of the component.");
                }
                result = definitions.get(i);
            }
            // An empty page gets a new table component; only parentOf records it, so refToObject
            // has no ref for it yet.
            if (result == null) {
                result = new AdHocDefinition(GUID.generateNew(), "table", null);
                page.getDefinitions().add(result);
                parentOf.put(result, page);
            }
            return result;
        } else {
            // Unknown refs, and nested refs whose parent chain ends without a page, fall back to
            // the whole report.
            AdHocDefinition result = null;
            for (AdHocReportPage page : report.getPages()) {
                List<AdHocDefinition> definitions = page.getDefinitions();
                for (int i = 0; i < definitions.size(); i++) {
                    if (result != null) {
                        throw fail("The parameter ref was wrong: " + elementRef + "\n" + "The report has more than one component. Use the ref of the component.");
                    }
                    result = definitions.get(i);
                }
            }
            // The new component goes onto the first page, so the report needs at least one page
            // here.
            if (result == null) {
                result = new AdHocDefinition(GUID.generateNew(), "table", null);
                AdHocReportPage page = report.getPages().get(0);
                page.getDefinitions().add(result);
                parentOf.put(result, page);
            }
            return result;
        }
    }

    /**
     * Get all available columns of the data source of a component.
     *
     * @param definition the component
     * @return all available columns for display
     */
    @Nonnull List<SelectOption> getFieldOptions(AdHocDefinition definition) {
        // Returns an empty list when the component has no data definition, its view type is
        // unknown, or loading fails.
        String name = definition.getProperties().get(AdHocRendererFactory.DATA_DEFINITION);
        if (name != null) {
            DataViewDefinition dataDefinition = new Json().fromJson(name, DataViewDefinition.class, NULL_MAP);
            var properties = dataDefinition.getProperties();
            String tableName = null;
            // Each view type keeps its name and table under different keys; a template has no
            // table, so tableName stays null.
            switch (dataDefinition.getExtensionName()) {
                case "datasource" -> {
                    name = properties.get(DataSourceDataView.dataSourceNameKey);
                    tableName = properties.get(DataSourceDataView.dataSourceTableKey);
                }
                case "uploadedfilewithtables", "uploadedfile" -> {
                    name = properties.get(UploadedFileDataView.uploadedFileIdKey);
                    tableName = properties.get(UploadedFileDataView.uploadedTableNameKey);
                }
                case "template" -> name = properties.get(TemplateDataView.NAME_KEY);
                default -> {
                    return List.of();
                }
            }
            // Example: datasource Sales with table Orders gives name datasource:Sales and cache
            // key datasource:Sales:Orders; a template T gives template:T:null.
            name = dataDefinition.getExtensionName() + ':' + name;
            try {
                String cacheKey = name + ':' + tableName;
                List<SelectOption> options = optionCache.get(cacheKey);
                if (options == null) {
                    options = ColumnOptionsHandler.loadColumnOptions(name, tableName, null);
                    optionCache.put(cacheKey, options);
                }
                return options;
            } catch (Throwable t) {
                LOGGER.debug(t);
            }
        }
        return List.of();
    }

    /**
     * Replaces the current SnapshotBuilder with one over the live report and the shared maps, and
     * returns its snapshot text; editor then reports errors and missing data sources for that
     * state.
     */
    private @Nonnull String createEditor() {
        editor = new SnapshotBuilder(this, report, session, parentOf, refToObject, propertyKeys, extraProperties);
        return editor.buildSnapshot();
    }
}
