/*
 * Answers the ad hoc editor's "adhoc.initialize" service call with one InitResponse that gathers
 * everything the client needs before it starts. This includes the user's stored settings, renderer
 * component settings, layouts, units, themes, summary and filter operations, value formats, export
 * formats, and file and upload options. invoke delegates to buildInitResponse, which reads the
 * current user, plugins, permissions and configuration, then calls the static and private builders
 * in turn. Each builder creates new collections on every call and keeps no fields, so no state is
 * shared between calls. Several builders return maps keyed by integer data class ids or by
 * complexity level, passed to the client as built.
 */
package com.inet.report.adhoc.webgui.handler;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.drive.api.DriveUtils;
import com.inet.lib.ui.UIBuilder;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.angular.filechooser.FileSystemService;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.dataview.file.UploadedFileCache;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.adhoc.server.theming.ThemeManager;
import com.inet.report.adhoc.webgui.AdHocUserSettings;
import com.inet.report.adhoc.webgui.controls.ComponentComplexity;
import com.inet.report.adhoc.webgui.handler.data.AdHocExportFormatDescription;
import com.inet.report.adhoc.webgui.handler.data.AdHocThemeDescription;
import com.inet.report.adhoc.webgui.handler.data.FilterOperationDescription;
import com.inet.report.adhoc.webgui.handler.data.InitResponse;
import com.inet.report.adhoc.webgui.handler.data.LayoutSettings;
import com.inet.report.adhoc.webgui.handler.data.SummaryOperationDescription;
import com.inet.report.adhoc.webgui.handler.data.TimePeriodDescription;
import com.inet.report.adhoc.webgui.handler.data.ValueFormatDescription;
import com.inet.report.exportwebui.api.ExportReportHandlerBase;
import com.inet.report.exportwebui.data.ExportFormatDescription;
import com.inet.report.i18n.PageFormat;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Call this to receive some data.
 */
public class AdHocInitHandler extends ServiceMethod<Void, InitResponse> {

    /**
     * Builds the response in a fixed order from the current user and server state, with nothing
     * cached, so each call rereads plugins, themes, permissions and configuration. The request,
     * response and params arguments are not read here; only exceptions from the called services
     * can escape.
     */
    @Nonnull
    public InitResponse buildInitResponse(@Nonnull HttpServletRequest request,
                                          @Nonnull HttpServletResponse response,
                                          Void params) throws IOException {
        // Complexity levels are offered in the enum's declaration order.
        List<ComponentComplexity> complexityLevels = List.of(ComponentComplexity.values());
        AdHocUserSettings settings = null;
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        if (user != null) {
            settings = user.getValue(AdHocServerPlugin.USERFIELD_ADHOC_SETTINGS);
        }
        // With no logged-in user, or a user with nothing stored under the ad hoc settings field, a
        // new AdHocUserSettings supplies defaults, so settings is never null past this point.
        if (settings == null) {
            settings = new AdHocUserSettings();
        }
        // Only factories whose isAvailable() returns true contribute, each with its settings for
        // the user's chosen complexity, in the order the extension manager returns them.
        List componentSettings = new ArrayList<>();
        for (AdHocRendererFactory factory : DynamicExtensionManager.getInstance().get(AdHocRendererFactory.class)) {
            if (factory.isAvailable()) {
                componentSettings.add(factory.getComponentSettings(settings.getComplexity()));
            }
        }
        List<LayoutSettings> layoutSettings = layoutSettings();

        List<LocalizedKey> themes = new ArrayList<>();
        // The first theme entry has an empty key and shows the default theme's name, so the client
        // can pick the default without a concrete theme id. The other themes follow, sorted by
        // name ignoring case, so "dark", "Light", "ocean" keep that order whatever their capitals.
        themes.add(new LocalizedKey("", ThemeManager.defaultTheme.getName()));
        ThemeManager.getInstance().getThemes().stream().sorted((t1, t2) -> {
            return t1.getName().compareToIgnoreCase(t2.getName());
        }).forEach(t -> themes.add(new AdHocThemeDescription(t.getName(), t.getName(), t.getPageHeaderType())));

        Map<ComponentComplexity, List<SummaryOperationDescription>> summaryOperations = summaryOperations();

        // collect ALL formats (plus designer)
        List<ExportFormatDescription> exportFormats = ExportReportHandlerBase.collectExportFormats();
        // Both extra entries are appended after everything collectExportFormats returned, so that
        // list must be modifiable. This also guarantees at least two elements before the
        // positional insert below.
        exportFormats.add(new AdHocExportFormatDescription("", RendererHelper.messages.getMsg("export.reporttemplate"), false, Collections.emptySet(), null, null, true));
        // Defines the option panel attached to the rpt entry: one group titled by the
        // "adhoc.settings.title" key with a single "saveData" checkbox, labelled from the client
        // message bundle.
        UIBuilder ui = new UIBuilder(AdHocServerPlugin.CLIENT_MSG);
        ui.group("adhoc.settings.title").checkbox().create("saveData");
        exportFormats.add(
                new AdHocExportFormatDescription("rpt",
                                                 RendererHelper.messages.getMsg("export.designer"),
                                                 false, Set.of("*.rpt"), ui, "export-format.rpt", true));

        // Inserts at index 2 rather than appending, shifting later entries by one. The two appends
        // just before make the index always valid. Example: with five collected formats, the new
        // entry becomes the third, ahead of the other three collected ones and both appended
        // entries.
        exportFormats.add(2, new ExportFormatDescription("adhoc.html",
                                                                     RendererHelper.messages.getMsg("export.adHocHTML"), false, Set.of("*.adhoc.html"), null, "export-format.adhoc", "html"));

        // collect the extension names of file systems that have roots
        List<String> fileSystemExtensions = fileSystemExtensions();

        // collect formats supported by server for import and select valid suffices
        List<String> filePatterns = exportFormatPatterns();

        // collect possible value formats required in summary
        final Map<Integer, List<ValueFormatDescription>> valueFormats = valueFormats();

        final List<TimePeriodDescription> timePeriodDescriptions = timePeriodDescriptions();

        // Drive counts as available only when the plugin named "drive" is loaded, the current user
        // passes the "drive" permission check and the drive license is valid. The checks
        // short-circuit, so permission and license are not queried when the plugin is absent.
        boolean isDriveAvailable;
        if (ServerPluginManager.getInstance().isPluginLoaded("drive")
                && SystemPermissionChecker.checkAccess(Permission.valueOfExistingOrCreate("drive"))
                && DriveUtils.hasValidLicense()) {
            isDriveAvailable = true;
        } else {
            isDriveAvailable = false;
        }

        // Argument order must match the InitResponse constructor. The upload flag is read from
        // configuration at call time, and the last flag is the negation of the free designer being
        // disabled.
        return new InitResponse(componentSettings,
                                layoutSettings,
                                unitOptions(),
                                complexityLevels,
                                settings,
                                themes,
                                summaryOperations,
                                exportFormats,
                                filterOperations(),
                                (Boolean) ConfigKey.ADHOC_UPLOAD_ENABLED.getCurrent(),
                                isDriveAvailable,
                                fileSystemExtensions,
                                filePatterns,
                                valueFormats,
                                timePeriodDescriptions,
                                !AdHocServerPlugin.isFreedesignerDisabled());
    }

    /**
     * Returns the unit choices in display order, each with a factor that turns twips into that
     * unit. Example: 1440 twips × 0.000694… gives 1 inch, and 1440 / 15 gives 96 pixels. The twips
     * entry uses factor 1, so values pass through unchanged. The List.of result is immutable.
     */
    private static List<UnitConfigProperty.Unit> unitOptions() {
        return List.of(
                // inches per twip (1440 twips per inch)
                new UnitConfigProperty.Unit(0.0006944444444444445, AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.unit.inch")),
                // centimeters per twip (2.54 / 1440)
                new UnitConfigProperty.Unit(0.0017638888888888888, AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.unit.cm")),
                // millimeters per twip (25.4 / 1440)
                new UnitConfigProperty.Unit(0.017638888888888888, AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.unit.mm")),
                // points per twip (20 twips per point)
                new UnitConfigProperty.Unit(1 / 20d, AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.unit.point")),
                // pixels per twip (96 pixels per inch)
                new UnitConfigProperty.Unit(1 / 15d, AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.unit.pixel")),
                new UnitConfigProperty.Unit(1d, AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.unit.twips")));
    }

    /**
     * We define some layouts supported in the server.
     *
     * @return the list of supported layouts
     */
    public static @Nonnull List<LayoutSettings> layoutSettings() {

        // The three web layouts go in first, all with group number 0 and the same localized group
        // label.
        List<LayoutSettings> layouts = new ArrayList<>();


        // special layouts
        layouts.add(new LayoutSettings(0, AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.layout.web"), "web-column", RendererHelper.messages.getMsg("weblayout.amongeachother"), 3));
        layouts.add(new LayoutSettings(0, AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.layout.web"), "web-row", RendererHelper.messages.getMsg("weblayout.besideeachother"), 3));
        layouts.add(new LayoutSettings(0, AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.layout.web"), "web-golden-ratio", RendererHelper.messages.getMsg("weblayout.goldenratio"), 2));

        // formats from PageFormat, the page size is divided by 567 twips per centimeter
        for (PageFormat pf : PageFormat.FORMATS) {
            // Only page formats with an id below 256 are offered, each under a "paper-<id>" key
            // with its size in centimeters; for example, a width of 11340 twips becomes 11340 /
            // 567 = 20.0.
            if (pf.getId() < 256) {
                layouts.add(new LayoutSettings(pf.getGroupNumber(),
                                               pf.getGroupName(),
                                               "paper-" + pf.getId(),
                                               pf.getName(),
                                               5,
                                               2,
                                               pf.getWidth() / 567.0,
                                               pf.getHeight() / 567.0,
                                               true));
            }
        }

        // Collections.sort is stable, so entries that compare equal keep their insertion order.
        // That is how the web layouts stay in column, row, golden-ratio order.
        Collections.sort(layouts, new Comparator<LayoutSettings>(){

            // Layouts that are not paper formats sort before paper ones and compare equal to each
            // other. Paper layouts order by group number, then by group name and label ignoring
            // case. For example, group 1 "B5" comes before group 2 "A4", and within one group "A4"
            // precedes "a5" and "Letter".
            int compareLayouts(LayoutSettings arg0, LayoutSettings arg1) {

                if (arg0.isPaperFormat() != arg1.isPaperFormat()) {
                    return arg0.isPaperFormat() ? 1 : -1;
                }
                if (arg0.isPaperFormat()) {
                    int intComp = Integer.compare(arg0.getGroupNumber(),
                                                  arg1.getGroupNumber());
                    if (intComp != 0) {
                        return intComp;
                    }
                    intComp = arg0.getGroupName().compareToIgnoreCase(arg1.getGroupName());
                    if (intComp != 0) {
                        return intComp;
                    }
                    return arg0.getLabel().compareToIgnoreCase(arg1.getLabel());
                } else {
                    return 0;
                }
            }

            // Delegates so that all ordering rules live in the one named helper.
            @Override
            public int compare(LayoutSettings arg0, LayoutSettings arg1) {

                return compareLayouts(arg0, arg1);
            }
        });

        return layouts;
    }

    /**
     * This describes all time periods.
     *
     * @return a description for each time period
     */
    public static @Nonnull List<TimePeriodDescription> timePeriodDescriptions() {
        // One description per TimePeriod constant, in the enum's declaration order.
        return List.of(GroupData.TimePeriod.values()).stream().map((t) -> new TimePeriodDescription(t)).collect(Collectors.toList());
    }

    /**
     * This defines the summary operations that are available for given complexity levels.
     * The higher levels of said complexity include the operations of the simpler levels, too.
     *
     * @return the Summary Operations for each complexity level
     */
    public static Map<ComponentComplexity, List<SummaryOperationDescription>> summaryOperations() {
        // The map holds exactly three keys; a complexity level not put here has no entry and get
        // returns null. Each larger level keeps the earlier entries at its start, so the list
        // sizes grow 7, 14, 19.
        Map<ComponentComplexity, List<SummaryOperationDescription>> ops = new HashMap<>();

        List<SummaryOperationDescription> operations = new ArrayList<>();
        // The numeric ids and flags are passed to SummaryOperationDescription as they stand, and
        // the client receives them in this order.
        operations.add(new SummaryOperationDescription(0, true, false, false, false, true));
        operations.add(new SummaryOperationDescription(1, true, false, false, false, true));
        operations.add(new SummaryOperationDescription(6, false, false, false, false, true));
        operations.add(new SummaryOperationDescription(9, false, false, false, false, true));
        operations.add(new SummaryOperationDescription(13, true, false, false, false, false));
        operations.add(new SummaryOperationDescription(4, false, false, false, false, false));
        operations.add(new SummaryOperationDescription(5, false, false, false, false, false));
        ops.put(ComponentComplexity.simple, operations);

        // Copying before appending keeps the simple list at seven entries; adding to the shared
        // list would also give simple the moderate operations.
        operations = new ArrayList<>(operations);
        operations.add(new SummaryOperationDescription(2, true, false, false, false, true));
        operations.add(new SummaryOperationDescription(3, true, false, false, false, true));
        operations.add(new SummaryOperationDescription(7, true, false, false, false, true));
        operations.add(new SummaryOperationDescription(8, true, false, false, false, true));
        operations.add(new SummaryOperationDescription(15, false, false, true, false, false));
        operations.add(new SummaryOperationDescription(16, false, false, true, false, false));
        operations.add(new SummaryOperationDescription(18, false, false, true, false, false));
        ops.put(ComponentComplexity.moderate, operations);

        // The same copy step for complex, starting from the moderate list of fourteen, which stays
        // unchanged.
        operations = new ArrayList<>(operations);
        operations.add(new SummaryOperationDescription(14, true, false, false, true, true));
        operations.add(new SummaryOperationDescription(10, true, true, false, false, true));
        operations.add(new SummaryOperationDescription(11, true, true, false, false, true));
        operations.add(new SummaryOperationDescription(12, true, true, false, false, true));
        operations.add(new SummaryOperationDescription(17, false, false, false, false, false));
        ops.put(ComponentComplexity.complex, operations);

        return ops;

    }

    /**
     * This defines the summary value formats available for each possible data class.
     *
     * @return the Summary value formats for each data class id
     */
    public static Map<Integer, List<ValueFormatDescription>> valueFormats() {
        // Keys are data class ids; an id not put here has no entry and get returns null.
        Map<Integer, List<ValueFormatDescription>> valueFormats = new HashMap<>();

        // number formats
        List<ValueFormatDescription> operations = new ArrayList<>();
        operations.add(new ValueFormatDescription(AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_INTEGER));
        operations.add(new ValueFormatDescription(AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_INTEGER_PLAIN));
        operations.add(new ValueFormatDescription(AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_FRACTIONAL));
        operations.add(new ValueFormatDescription(AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_PERCENT_INTEGER));
        operations.add(new ValueFormatDescription(AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_PERCENT_FRACTIONAL));
        operations.add(new ValueFormatDescription(AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_CURRENCY));
        // Keys 6 and 7 share one mutable list instance, so a change made through either key shows
        // under both.
        valueFormats.put(6, operations);
        valueFormats.put(7, operations);

        // date formats
        operations = new ArrayList<>();
        operations.add(new ValueFormatDescription(AbstractFormatableColumn.ValueFormat.DATE_FORMAT_SHORT));
        operations.add(new ValueFormatDescription(AbstractFormatableColumn.ValueFormat.DATE_FORMAT_MEDIUM));
        operations.add(new ValueFormatDescription(AbstractFormatableColumn.ValueFormat.DATE_FORMAT_LONG));
        valueFormats.put(9, operations);

        // datetime formats
        operations = new ArrayList<>();
        operations.add(new ValueFormatDescription(AbstractFormatableColumn.ValueFormat.DATETIME_FORMAT_SHORT));
        operations.add(new ValueFormatDescription(AbstractFormatableColumn.ValueFormat.DATETIME_FORMAT_MEDIUM));
        operations.add(new ValueFormatDescription(AbstractFormatableColumn.ValueFormat.DATETIME_FORMAT_LONG));
        // The list under key 15 offers all nine formats, datetime first, then date, then time.
        operations.add(new ValueFormatDescription(AbstractFormatableColumn.ValueFormat.DATE_FORMAT_SHORT));
        operations.add(new ValueFormatDescription(AbstractFormatableColumn.ValueFormat.DATE_FORMAT_MEDIUM));
        operations.add(new ValueFormatDescription(AbstractFormatableColumn.ValueFormat.DATE_FORMAT_LONG));
        operations.add(new ValueFormatDescription(AbstractFormatableColumn.ValueFormat.TIME_FORMAT_SHORT));
        operations.add(new ValueFormatDescription(AbstractFormatableColumn.ValueFormat.TIME_FORMAT_MEDIUM));
        operations.add(new ValueFormatDescription(AbstractFormatableColumn.ValueFormat.TIME_FORMAT_LONG));
        valueFormats.put(15, operations);

        // time formats
        operations = new ArrayList<>();
        // The list under key 10 starts with the time formats and then adds the three datetime
        // formats; it has no date-only formats.
        operations.add(new ValueFormatDescription(AbstractFormatableColumn.ValueFormat.TIME_FORMAT_SHORT));
        operations.add(new ValueFormatDescription(AbstractFormatableColumn.ValueFormat.TIME_FORMAT_MEDIUM));
        operations.add(new ValueFormatDescription(AbstractFormatableColumn.ValueFormat.TIME_FORMAT_LONG));
        operations.add(new ValueFormatDescription(AbstractFormatableColumn.ValueFormat.DATETIME_FORMAT_SHORT));
        operations.add(new ValueFormatDescription(AbstractFormatableColumn.ValueFormat.DATETIME_FORMAT_MEDIUM));
        operations.add(new ValueFormatDescription(AbstractFormatableColumn.ValueFormat.DATETIME_FORMAT_LONG));
        valueFormats.put(10, operations);

        return valueFormats;

    }

    /**
     * We collect the extension names of available file systems and return them sorted with
     * 'file' always as last entry.
     *
     * @return fileSystemExtensions A list of available filesystems.
     */
    private @Nonnull List<String> fileSystemExtensions() {
        // Only file system services whose root list is non-null and non-empty are included, one
        // extension name per service.
        List<String> fileSystemExtensions = new ArrayList<>();
        for (FileSystemService fs : ServerPluginManager.getInstance().get(FileSystemService.class)) {
            List<?> roots = fs.getRoots();
            if ((roots != null) && !roots.isEmpty()) {
                fileSystemExtensions.add(fs.getExtensionName());
            }
        }

        // Names are ordered ignoring case, with "file" in any case placed last. For example,
        // ["file", "beta", "Alpha"] becomes ["Alpha", "beta", "file"].
        Collections.sort(fileSystemExtensions, new Comparator<String>() {

            int compareExtensions(String arg0, String arg1) {
                if ("file".equalsIgnoreCase(arg0)) {
                    return 1;
                }
                if ("file".equalsIgnoreCase(arg1)) {
                    return -1;
                }
                return String.CASE_INSENSITIVE_ORDER.compare(arg0, arg1);
            }

            @Override
            public int compare(String arg0, String arg1) {
                return compareExtensions(arg0, arg1);
            }
        });
        return fileSystemExtensions;
    }

    /**
     * We collect the extension names for available import data formats.
     * Then we compile them to the format used in the client to filter out files from a list box.
     *
     * @return a pattern matching all extensions, followed by one pattern per extension
     */
    private @Nonnull List<String> exportFormatPatterns() {
        // The extension list is fixed except for xlsx, which is added only while UploadedFileCache
        // reports the Excel driver as available, and then comes last.
        List<String> extensions = new ArrayList<>();
        extensions.add("csv");
        extensions.add("json");
        extensions.add("xml");
        if (UploadedFileCache.excelDriverAvailable) {
            extensions.add("xlsx");
        }
        List<String> filePatterns = new ArrayList<>();
        // The first pattern joins all extensions into one alternation, then one pattern follows
        // per extension. Without xlsx the result is "*.(csv|json|xml)", "*.csv", "*.json",
        // "*.xml".
        filePatterns.add("*.(" + String.join("|", extensions) + ")");
        extensions.forEach(v -> filePatterns.add("*." + v));
        return filePatterns;
    }

    /**
     * This defines the filter operations available for given data classes.
     *
     * @return the filter Operations for each data class id
     */
    public static Map<Integer, List<FilterOperationDescription>> filterOperations() {
        // Every list here comes from List.of and is immutable. Labels are localized through
        // RendererHelper.messages on each call, and an id not put here has no entry.
        Map<Integer, List<FilterOperationDescription>> ops = new HashMap<>();

        // Key 8 offers equals as its only operation.
        ops.put(8, List.of(
                new FilterOperationDescription(DataFilter.Operation.equals, RendererHelper.messages.getMsg("adhoc.operation.equals"), false)));

        // Key 11 gets all fourteen operations, including the contains, starts-with and ends-with
        // families. Only the two range operations pass true as the third argument.
        List<FilterOperationDescription> operations = List.of(
                new FilterOperationDescription(DataFilter.Operation.equals, RendererHelper.messages.getMsg("adhoc.operation.equals"), false),
                new FilterOperationDescription(DataFilter.Operation.notequals, RendererHelper.messages.getMsg("adhoc.operation.notequals"), false),
                new FilterOperationDescription(DataFilter.Operation.contains, RendererHelper.messages.getMsg("adhoc.operation.contains"), false),
                new FilterOperationDescription(DataFilter.Operation.notcontains, RendererHelper.messages.getMsg("adhoc.operation.notcontains"), false),
                new FilterOperationDescription(DataFilter.Operation.startswith, RendererHelper.messages.getMsg("adhoc.operation.startswith"), false),
                new FilterOperationDescription(DataFilter.Operation.notstartswith, RendererHelper.messages.getMsg("adhoc.operation.notstartswith"), false),
                new FilterOperationDescription(DataFilter.Operation.endswith, RendererHelper.messages.getMsg("adhoc.operation.endswith"), false),
                new FilterOperationDescription(DataFilter.Operation.notendswith, RendererHelper.messages.getMsg("adhoc.operation.notendswith"), false),
                new FilterOperationDescription(DataFilter.Operation.lessthan, RendererHelper.messages.getMsg("adhoc.operation.lessthan"), false),
                new FilterOperationDescription(DataFilter.Operation.lessthanequals, RendererHelper.messages.getMsg("adhoc.operation.lessthanequals"), false),
                new FilterOperationDescription(DataFilter.Operation.greaterthan, RendererHelper.messages.getMsg("adhoc.operation.greaterthan"), false),
                new FilterOperationDescription(DataFilter.Operation.greaterthanequals, RendererHelper.messages.getMsg("adhoc.operation.greaterthanequals"), false),
                new FilterOperationDescription(DataFilter.Operation.inrange, RendererHelper.messages.getMsg("adhoc.operation.inrange"), true),
                new FilterOperationDescription(DataFilter.Operation.notinrange, RendererHelper.messages.getMsg("adhoc.operation.notinrange"), true));
        ops.put(11, operations);

        // This list is the one for key 11 without its six contains, starts-with and ends-with
        // operations, leaving eight; keys 6 and 7 share this one instance.
        operations = List.of(
                new FilterOperationDescription(DataFilter.Operation.equals, RendererHelper.messages.getMsg("adhoc.operation.equals"), false),
                new FilterOperationDescription(DataFilter.Operation.notequals, RendererHelper.messages.getMsg("adhoc.operation.notequals"), false),
                new FilterOperationDescription(DataFilter.Operation.lessthan, RendererHelper.messages.getMsg("adhoc.operation.lessthan"), false),
                new FilterOperationDescription(DataFilter.Operation.lessthanequals, RendererHelper.messages.getMsg("adhoc.operation.lessthanequals"), false),
                new FilterOperationDescription(DataFilter.Operation.greaterthan, RendererHelper.messages.getMsg("adhoc.operation.greaterthan"), false),
                new FilterOperationDescription(DataFilter.Operation.greaterthanequals, RendererHelper.messages.getMsg("adhoc.operation.greaterthanequals"), false),
                new FilterOperationDescription(DataFilter.Operation.inrange, RendererHelper.messages.getMsg("adhoc.operation.inrange"), true),
                new FilterOperationDescription(DataFilter.Operation.notinrange, RendererHelper.messages.getMsg("adhoc.operation.notinrange"), true));
        ops.put(6, operations);
        ops.put(7, operations);

        // date, datetime and time share the same operations
        operations = List.of(
                new FilterOperationDescription(DataFilter.Operation.equals, RendererHelper.messages.getMsg("adhoc.operation.equals"), false),
                new FilterOperationDescription(DataFilter.Operation.notequals, RendererHelper.messages.getMsg("adhoc.operation.notequals"), false),
                new FilterOperationDescription(DataFilter.Operation.lessthan, RendererHelper.messages.getMsg("adhoc.operation.lessthan"), false),
                new FilterOperationDescription(DataFilter.Operation.lessthanequals, RendererHelper.messages.getMsg("adhoc.operation.lessthanequals"), false),
                new FilterOperationDescription(DataFilter.Operation.greaterthan, RendererHelper.messages.getMsg("adhoc.operation.greaterthan"), false),
                new FilterOperationDescription(DataFilter.Operation.greaterthanequals, RendererHelper.messages.getMsg("adhoc.operation.greaterthanequals"), false),
                new FilterOperationDescription(DataFilter.Operation.inrange, RendererHelper.messages.getMsg("adhoc.operation.inrange"), true),
                new FilterOperationDescription(DataFilter.Operation.notinrange, RendererHelper.messages.getMsg("adhoc.operation.notinrange"), true));
        // Its content equals the list for keys 6 and 7, but it is a separate instance shared by
        // keys 9, 15 and 10.
        ops.put(9, operations);
        ops.put(15, operations);
        ops.put(10, operations);

        return ops;
    }

    /**
     * The service entry point only delegates, so calling buildInitResponse directly gives the same
     * result.
     */
    @Override
    public InitResponse invoke(@Nonnull HttpServletRequest request,
                               @Nonnull HttpServletResponse response,
                               Void params) throws IOException {
        return buildInitResponse(request, response, params);
    }

    /**
     * A fixed name; changing it changes the identifier under which this method is exposed.
     */
    @Override
    public String getMethodName() {
        return "adhoc.initialize";
    }

    /**
     * Always reports the constant type code 1 to the ServiceMethod framework.
     */
    @Override
    public short getMethodType() {
        return 1;
    }

}
