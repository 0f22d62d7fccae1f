/*
 * Adds Ad Hoc support to the drive web GUI, but only when the "remotegui" plugin is loaded.
 * registerExtension builds a combined JavaScript file, registers it as "drive.js", and registers
 * the context menu entries, the ".adhoc" file type handler and the icon CSS. init must run
 * afterwards: it attaches runtime data to that same combined file. That data is the render script
 * with the current list of export formats filled in each time it is requested.
 */
package com.inet.report.adhoc.server.drive;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.exportwebui.api.ExportReportHandlerBase;
import com.inet.report.exportwebui.data.ExportFormatDescription;
import com.inet.report.plugins.drive.ReplaceOutputStream;
import com.inet.theme.server.ThemeResource;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class AdHocDriveExtension {

    /**
     * Set only by registerExtension when "remotegui" is loaded. It stays null otherwise, so init
     * does nothing when the plugin is absent or registerExtension has not run yet.
     */
    private FileCombiner.CombinedFile combinedFile;

    /**
     * The messages
     */
    public static final I18nMessages messages =
            new I18nMessages("com.inet.report.adhoc.server.drive.client.i18n.LanguageResources", AdHocServerPlugin.class);

    private static final ConfigValue<String> defaultFormat = new ConfigValue<>(ConfigKey.DEFAULT_RENDERING_FORMAT);

    public void registerExtension(ServerPluginManager spm) {
        if (spm.isPluginLoaded("remotegui")) {
            // The JavaScript bundle holds the open-extension script and the localized messages.
            // init later appends the generated render script to it.
            combinedFile = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
            combinedFile.add(AdHocRenderMenuExtension.class, "client/js/openadhocextension.js");
            combinedFile.addMessages(new I18nMessages("com.inet.report.adhoc.server.drive.client.i18n.LanguageResources", AdHocDriveExtension.class));
            spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "drive.js", combinedFile));
            // register Open Ad Hoc Extension menu entry
            spm.register(ContextMenuExtension.class, new AdHocOpenMenuExtension());
            // register Ad Hoc file type
            spm.register(DriveFileTypeHandler.class, new AdHocFileTypeHandler());
            // register Render Ad Hoc Extension menu entry
            spm.register(ContextMenuExtension.class, new AdHocRenderMenuExtension());
            // register Ad Hoc Icon styles
            FileCombiner.CombinedFile cssfile = new FileCombiner.CombinedFile("text/css");
            cssfile.add(getClass(), "/com/inet/report/adhoc/server/drive/client/css/cr-drive-plugin-sprites.css");
            // The sprite CSS is registered into the remotegui "defaulttheme.css" bundle, so the Ad
            // Hoc file icons get their styles.
            spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 108, "defaulttheme.css", cssfile));
            // The LESS version of the sprites is registered as a theme resource, but only when the
            // theme plugin is present.
            spm.runIfPluginLoaded("theme", () -> new Executable() {

                @Override
                public void execute() {
                    spm.register(ThemeResource.class, new ThemeResource("remotegui", getClass().getResource(
                            "/com/inet/report/adhoc/server/drive/client/css/cr-drive-plugin-sprites.less")));

                }
            });
        }
    }

    public void init(ServerPluginManager spm) {
        if (combinedFile != null) {
            combinedFile.addRuntimeData(new FileCombiner.RuntimeData() {

                @Override
                public InputStream getDataStream() {
                    // The default format is read on every request, so a change to the configured
                    // default shows up without registering again.
                    String defaultFormat = AdHocDriveExtension.defaultFormat.get();
                    Map<String, String> formats = new LinkedHashMap<>();
                    for (ExportFormatDescription description : ExportReportHandlerBase.collectExportFormats()) {
                        // Formats with an empty key are skipped. If two descriptions share a key,
                        // the later display name wins but the key keeps its first position in the
                        // map.
                        if (description.getKey().length() > 0) {
                            formats.put(description.getKey(), description.getDisplayName());
                        }
                    }
                    Map<String, String> sorted = new LinkedHashMap<>();
                    // This moves the default format to the front and leaves the rest in collection
                    // order. For example, formats pdf, xlsx, html with default "xlsx" become xlsx,
                    // pdf, html. If the default is not among the formats, the order stays as
                    // collected.
                    if (formats.containsKey(defaultFormat)) {
                        sorted.put(defaultFormat, formats.remove(defaultFormat));
                    }
                    sorted.putAll(formats);

                    // Single quotes in the JSON are escaped and the whole JSON is wrapped in
                    // single quotes, so it can be pasted into the script as a JavaScript string
                    // literal in place of the placeholder.
                    String fileFormats = "'" + new Json().toJson(sorted).replace("'", "\\'") + "'";

                    Map<String, String> replace = new TreeMap<>();
                    replace.put("AVAILABLE_FORMATS", fileFormats);

                    try (InputStream in = AdHocDriveExtension.class.getResourceAsStream("client/js/renderadhocextension.js")) {
                        if (in != null) {
                            FastByteArrayOutputStream buffer = new FastByteArrayOutputStream();
                            // Text passes through ReplaceOutputStream, which swaps the
                            // AVAILABLE_FORMATS placeholder for the quoted JSON. The stream is
                            // closed before the buffer is read, so its output is complete.
                            try (ReplaceOutputStream out = new ReplaceOutputStream(buffer, replace)) {
                                IOFunctions.copyData(in, out);
                            }
                            return new FastByteArrayInputStream(buffer.toByteArray());
                        }
                    } catch (IOException e) {
                        LogManager.getApplicationLogger().error(e);
                    }
                    // Reached when the script resource is missing or copying fails; the failure is
                    // logged first.
                    return null;
                }
            });
        }
    }
}
