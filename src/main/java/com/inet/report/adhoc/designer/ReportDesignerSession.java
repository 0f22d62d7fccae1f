package com.inet.report.adhoc.designer;

import com.inet.error.ErrorCode;
import com.inet.lib.ui.UIBuilder;
import com.inet.report.ReportException;
import com.inet.report.adhoc.designer.events.DesignEvent;
import com.inet.report.adhoc.designer.events.PasteElementsEvent;
import com.inet.report.adhoc.webgui.controls.ComponentComplexity;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents the current editable state of a report designer session.
 * <p>
 * The session keeps the active report data, replayable design events, the currently
 * rendered report session, and the latest rendered style state.
 */
public class ReportDesignerSession {

    /**
     * Not final, but this class never reassigns it after the constructor.
     */
    @Nonnull
    private EventHistory eventState;

    @Nullable
    private final String reportName;
    private final byte[] reportData;
    private final String sessionId;

    @Nullable
    private DesignerSession renderedReport;
    @Nullable
    private Consumer<@Nonnull ReportRenderingUpdate> updateListener;

    @Nonnull
    private final RenderedStyleCache styleCache = new RenderedStyleCache();
    /**
     * Copied selections by id, used to create paste events later.
     */
    @Nonnull
    private final Map<@Nonnull String, RenderedPageLayout> ruleStyles = new HashMap<>();

    public ReportDesignerSession(@Nullable String reportName, byte[] reportData, String sessionId) {
        this.eventState = new EventHistory();
        this.reportName = reportName;
        this.reportData = reportData;
        this.sessionId = sessionId;
    }

    /**
     * Discards the current rendering.
     */
    public void reset() {
        try (ServerLock lock = ThreadUtils.getLock(this)) {
            replaceRendering(null);
        }
    }

    /**
     * Registers a client update listener used for pushed rendering changes.
     *
     * @param updateListener listener that receives updates, or {@code null} to remove it
     */
    public void setUpdateListener(@Nullable Consumer<@Nonnull ReportRenderingUpdate> updateListener) {
        this.updateListener = updateListener;
    }

    /**
     * Returns a full rendering update for the current event state.
     * <p>
     * If there is no rendering yet, the report is rendered from the report data and the active events first.
     *
     * @return the full report rendering update
     */
    public @Nonnull ReportRenderingUpdate getRenderingUpdate() {
        // Unlike renderUpdate, this full update does not replace the rendering, advance the style
        // cache generation or notify the listener.
        try (ServerLock lock = ThreadUtils.getLock(this)) {
            if (renderedReport == null) {
                // Rendered report bootstrapping
                return renderUpdate(eventState.getActiveEvents());
            }
            try {
                // Full update of the current rendered state; the rendered report stays in place.
                List<PageRenderingUpdate> pageUpdates = new ArrayList<>();
                // Pages are numbered from 1.
                for (int pageNumber = 1; pageNumber <= renderedReport.getPageCount(); ++pageNumber) {
                    RenderedPage page = renderedReport.renderPage(pageNumber);
                    pageUpdates.add(new PageRenderingUpdate(page.getElements(), Collections.emptyList(),
                            page.getStyles(), Collections.emptyList()));
                }
                return new ReportRenderingUpdate(true, pageUpdates,
                        renderedReport.getReportRoot(), renderedReport.getFieldsRoot(), renderedReport.getExportFormats());
            } catch (ReportException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Returns the text content of a rendered item, rendering the report first if needed.
     *
     * @param id the client renderer identifier
     * @return simplified text content of the editable rich-text component
     */
    public @Nonnull DesignerTextContent getTextContent(@Nonnull String id) {
        try (ServerLock lock = ThreadUtils.getLock(this)) {
            if (renderedReport == null) {
                renderUpdate(eventState.getActiveEvents());
            }
            // renderUpdate always sets renderedReport on success, so it is non-null here.
            return renderedReport.getTextContent(id);
        }
    }

    /**
     * Applies an undo operation for the given stream and returns the resulting rendering update.
     *
     * @param streamId the stream whose last event should be undone
     * @return rendering update for the resulting state
     */
    public @Nonnull ReportRenderingUpdate undo(@Nonnull String streamId) {
        try (ServerLock lock = ThreadUtils.getLock(this)) {
            eventState.undo(streamId);
            return renderUpdate(eventState.getActiveEvents());
        }
    }

    /**
     * Applies a redo operation for the given stream and returns the resulting rendering update.
     *
     * @param streamId the stream whose undone events should be replayed
     * @return rendering update for the resulting state
     */
    public @Nonnull ReportRenderingUpdate redo(@Nonnull String streamId) {
        try (ServerLock lock = ThreadUtils.getLock(this)) {
            eventState.redo(streamId);
            return renderUpdate(eventState.getActiveEvents());
        }
    }

    /**
     * Checks whether an undo operation is currently available for the given stream.
     *
     * @param streamId the stream to check
     * @return whether an undo step exists
     */
    public boolean isUndoable(@Nonnull String streamId) {
        try (ServerLock lock = ThreadUtils.getLock(this)) {
            return eventState.hasUndo(streamId);
        }
    }

    /**
     * Checks whether a redo operation is currently available for the given stream.
     *
     * @param streamId the stream to check
     * @return whether a redo step exists
     */
    public boolean isRedoable(@Nonnull String streamId) {
        try (ServerLock lock = ThreadUtils.getLock(this)) {
            return eventState.hasRedo(streamId);
        }
    }

    /**
     * Copies the given selection of the current rendering and stores it under the given id.
     * <p>
     * The report is rendered first if there is no rendering yet.
     *
     * @param id       the identifier to store the copy under
     * @param selector the selected items
     * @return whether a copy could be stored
     */
    public boolean putStyleSelection(@Nonnull String id, @Nonnull List<@Nonnull String> selector) {
        try (ServerLock lock = ThreadUtils.getLock(this)) {
            try {
                if (renderedReport == null) {
                    renderUpdate(eventState.getActiveEvents());
                }
                RenderedPageLayout ruleStyle = renderedReport.copySelection(selector);
                if (ruleStyle == null) {
                    // A failed copy removes any older copy under the same id, so a later paste
                    // cannot use stale content.
                    ruleStyles.remove(id);
                    return false;
                }

                ruleStyles.put(id, ruleStyle);
                return true;
            } catch (ReportException ex) {
                // ErrorCode.throwAny throws and does not return; the cast only satisfies the
                // compiler's need for a throw statement.
                throw (RuntimeException)ErrorCode.throwAny(ex);
            }
        }
    }

    /**
     * Creates a paste event for a previously stored copy.
     *
     * @param id       the identifier the copy was stored under
     * @param selector the paste target
     * @return a paste-elements event, or {@code null} if no copy exists for the id
     */
    public @Nullable PasteElementsEvent resolveEvent(@Nonnull String id, @Nonnull String selector, @Nullable Integer targetSectionHeightTwips, @Nullable Integer targetSectionWidthTwips) {
        try (ServerLock lock = ThreadUtils.getLock(this)) {
            RenderedPageLayout ruleStyle = ruleStyles.get(id);
            if (ruleStyle == null) {
                return null;
            }

            try {
                if (renderedReport == null) {
                    renderUpdate(eventState.getActiveEvents());
                }
                return renderedReport.createMoveEvent(ruleStyle, selector, targetSectionHeightTwips, targetSectionWidthTwips);
            } catch (ReportException ex) {
                throw ErrorCode.throwAny(ex);
            }
        }
    }

    public byte[] exportReport() {
        try (ServerLock lock = ThreadUtils.getLock(this)) {
            try {
                // The export is rebuilt from the original report data plus the active events, not
                // taken from the current rendering.
                return com.inet.report.adhoc.designer.DesignerSession.saveReport(reportName, reportData, eventState.getActiveEvents());
            } catch (ReportException ex) {
                throw ErrorCode.throwAny(ex);
            }
        }
    }

    /**
     * Adds a new event to the given stream and returns an updated rendering result.
     *
     * @param streamId the stream the event is added to
     * @param event  the event to append
     * @return rendering update for the resulting state
     */
    public @Nonnull ReportRenderingUpdate applyEvent(@Nonnull String streamId, @Nonnull DesignEvent event) {
        try (ServerLock lock = ThreadUtils.getLock(this)) {
            eventState.appendOrReplace(streamId, event);
            return renderUpdate(eventState.getActiveEvents());
        }
    }

    /**
     * The diff must be computed before replaceRendering, because it reads the old renderedReport.
     * The style generation advances only after the new rendering is built, so styles it reused
     * from the previous generation keep their selectors. A ReportException leaves the old
     * rendering in place.
     */
    private @Nonnull ReportRenderingUpdate renderUpdate(@Nonnull List<DesignEvent> events) {
        try {
            DesignerSession newRender = buildRendering(events);
            ReportRenderingUpdate update = createRenderingUpdate(newRender);
            replaceRendering(newRender);
            styleCache.nextGeneration();
            if (updateListener != null) {
                updateListener.accept(update);
            }
            return update;
        } catch (ReportException ex) {
            throw ErrorCode.throwAny(ex);
        }
    }

    /**
     * The field is switched before the old rendering's cache is discarded, so a cleanup failure
     * cannot leave the old rendering active.
     */
    private void replaceRendering(@Nullable DesignerSession newRenderedReport) {
        DesignerSession oldRenderedReport = renderedReport;
        renderedReport = newRenderedReport;
        if (oldRenderedReport != null) {
            try {
                oldRenderedReport.discardCache();
            } catch (ReportException ignore) {
                // Best-effort cleanup for replaced rendering state.
            }
        }
    }

    private @Nonnull DesignerSession buildRendering(@Nonnull List<DesignEvent> events) throws ReportException {
        return new com.inet.report.adhoc.designer.DesignerSession(reportName, reportData, events, styleCache);
    }

    private @Nonnull ReportRenderingUpdate createRenderingUpdate(@Nonnull DesignerSession newRender) throws ReportException {
        List<PageRenderingUpdate> pageUpdates = new ArrayList<>();
        // With no previous pages (no rendering yet, or a previous rendering of 0 pages) every page
        // is sent in full and the refresh flag is set.
        int oldCount = renderedReport != null ? renderedReport.getPageCount() : 0;
        if (oldCount == 0) {
            // Initial render: return full reset
            int newCount = newRender.getPageCount();
            for (int pageNumber = 1; pageNumber <= newCount; ++pageNumber) {
                RenderedPage newPage = newRender.renderPage(pageNumber);
                pageUpdates.add(new PageRenderingUpdate(
                        newPage.getElements(), Collections.emptyList(), newPage.getStyles(), Collections.emptyList()));
            }
        } else {
            // Diff against previous render
            int newCount = newRender.getPageCount();
            // Example: going from 5 pages to 3, pages 1 to 3 are diffed and nothing is sent for
            // pages 4 and 5. Going from 3 pages to 5, pages 1 to 3 are diffed and pages 4 and 5
            // are sent in full.
            int numPagesToDiff = Math.min(oldCount, newCount);
            for (int pageNumber = 1; pageNumber <= numPagesToDiff; ++pageNumber) {
                pageUpdates.add(diffPage(renderedReport, newRender, pageNumber));
            }

            // Only emit full page updates for pages that did not exist in oldRender
            for (int pageNumber = numPagesToDiff + 1; pageNumber <= newCount; ++pageNumber) {
                RenderedPage newPage = newRender.renderPage(pageNumber);
                pageUpdates.add(new PageRenderingUpdate(
                        newPage.getElements(), Collections.emptyList(), newPage.getStyles(), Collections.emptyList()));
            }
        }

        boolean refresh = oldCount == 0;
        return new ReportRenderingUpdate(refresh, pageUpdates, newRender.getReportRoot(),
                newRender.getFieldsRoot(), refresh ? newRender.getExportFormats(): null);
    }

    private @Nonnull PageRenderingUpdate diffPage(@Nonnull DesignerSession oldRender,
                                                  @Nonnull DesignerSession newRender, int pageNumber) throws ReportException {
        RenderedPage oldPage = oldRender.renderPage(pageNumber);
        RenderedPage newPage = newRender.renderPage(pageNumber);
        // Collectors.toMap throws IllegalStateException on a duplicate renderer id or selector
        // within one page.
        Map<@Nonnull String, @Nonnull RenderedElement> oldMap = oldPage.getElements().stream()
                .collect(Collectors.toMap(RenderedElement::rendererID, e -> e));
        Map<@Nonnull String, @Nonnull RenderedElement> newMap = newPage.getElements().stream()
                .collect(Collectors.toMap(RenderedElement::rendererID, e -> e));
        List<RenderedElement> changedElements = new ArrayList<>();
        List<String> deletedElements = new ArrayList<>();
        diffEntries(oldMap, newMap, changedElements, deletedElements);

        Map<@Nonnull String, @Nonnull RenderedElementStyle> oldStyleMap = oldPage.getStyles().stream()
                .collect(Collectors.toMap(RenderedElementStyle::getSelectorText, e -> e));
        Map<@Nonnull String, @Nonnull RenderedElementStyle> newStyleMap = newPage.getStyles().stream()
                .collect(Collectors.toMap(RenderedElementStyle::getSelectorText, e -> e));
        Set<RenderedElementStyle> changedStyles = new LinkedHashSet<>();
        List<String> deletedStyles = new ArrayList<>();
        diffEntries(oldStyleMap, newStyleMap, changedStyles, deletedStyles);

        return new PageRenderingUpdate(changedElements, deletedElements, changedStyles, deletedStyles);
    }

    /**
     * Keys missing from the new map are reported as deleted, and keys whose values are unequal as
     * changed. Keys present only in the new map are added as changed.
     */
    private <T> void diffEntries(@Nonnull Map<@Nonnull String, @Nonnull T> oldMap,
                                 Map<@Nonnull String, @Nonnull T> newMap, @Nonnull Collection<@Nonnull T> changed,
                                 @Nonnull List<@Nonnull String> deleted) {
        Set<@Nonnull String> deletedKeys = new HashSet<>();
        for (String key : oldMap.keySet()) {
            T oldValue = oldMap.get(key);
            T newValue = newMap.get(key);
            if (newValue == null) {
                deleted.add(key);
            } else if (!newValue.equals(oldValue)) {
                changed.add(newValue);
            }
            // Every old key is recorded here, not only the deleted ones, so the second loop only
            // picks up keys that are new.
            deletedKeys.add(key);
        }
        // Add all others as changed
        for (Map.Entry<@Nonnull String, @Nonnull T> newEntry : newMap.entrySet()) {
            if (deletedKeys.contains(newEntry.getKey())) {
                continue;
            }
            changed.add(newEntry.getValue());
        }
    }


    /**
     * Like the other public methods, these take the lock and render first if there is no
     * rendering yet.
     */
    public @Nonnull UIBuilder createControlsUI(@Nonnull List<@Nonnull String> streamIds, @Nonnull ComponentComplexity gui) {
        try (ServerLock lock = ThreadUtils.getLock(this)) {
            if (renderedReport == null) {
                renderUpdate(eventState.getActiveEvents());
            }
            return renderedReport.buildComponentProperties(streamIds, gui);
        }
    }

    public @Nonnull UIBuilder createControlUI(@Nonnull ComponentComplexity gui) {
        try (ServerLock lock = ThreadUtils.getLock(this)) {
            if (renderedReport == null) {
                renderUpdate(eventState.getActiveEvents());
            }
            return renderedReport.buildReportOptions(gui);
        }
    }

}
