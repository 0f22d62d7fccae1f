/*
 * Backs up and restores ad hoc templates and themes held in the persistence store, as one task of
 * the maintenance backup framework. execute zips the persistence folders adhoc/templates and
 * adhoc/themes into adhoc-templates.zip and adhoc-themes.zip under the backup path, updating task
 * details and progress from each zip callback. restore reads the same two file names back.
 * Templates are parsed from JSON and saved through TemplateDataViewManager. Themes are first
 * unpacked into a temporary persistence folder, grouped by base name with their logo files and
 * saved through ThemeManager. In both parts a backup item matching a stored one takes over the
 * stored ID, and items equal to what is stored are not saved again.
 */
package com.inet.report.adhoc.server.maintenance;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupHelper;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.backup.FileProgress;
import com.inet.maintenance.api.backup.ProgressUpdater;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ApplicationDescription;
import com.inet.report.adhoc.server.api.dataview.PersistenceTemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.dataview.template.TemplateDataViewManager;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.LogoMetaData;
import com.inet.report.adhoc.server.theming.ThemeManager;
import com.inet.shared.utils.Version;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * BackupTask for ad hoc related data that is stored in persistence.
 */
public class AdHocBackupTask implements BackupTask {

    /**
     * The key also labels the detail lines that addTaskDetails stores in the backup content
     * information.
     */
    @Override
    public String getKey() {
        return "adhoc";
    }

    @Override
    public String getTitle() {
        return RendererHelper.messages.getMsg("adhoc.backup.task.title");
    }

    @Override
    public String getDescription() {
        return RendererHelper.messages.getMsg("adhoc.backup.task.description");
    }

    /**
     * Class.getResource resolves this absolute classpath path and yields null if the image is not
     * on the classpath.
     */
    @Override
    public URL getIconURL() {
        return AdHocBackupTask.class.getResource("/com/inet/report/adhoc/server/images/adhoc_32.png");
    }

    /**
     * Stores two detail lines under getKey(), the template count and the theme count, each
     * formatted into its message. Both counters are passed in, so every call writes the current
     * value of each; during the template zip the theme line still shows 0.
     */
    private void addTaskDetails(BackupContentInformation contentInformation,
                                AtomicInteger templateFilesProcessed,
                                AtomicInteger themeFilesProcessed) {
        contentInformation.putTaskDetails(getKey(), new ArrayList<String>() {{
            add(RendererHelper.messages.getMsg("adhoc.backup.task.templates.detail", templateFilesProcessed.get()));
            add(RendererHelper.messages.getMsg("adhoc.backup.task.themes.detail", themeFilesProcessed.get()));
        }});
    }

    /**
     * The two zips run one after the other. Each callback reports half of the helper's progress
     * value, so a callback with progress 80 sends 40 to the updater. The closing call then sets
     * 100.
     */
    @Override
    public void execute(Path path,
                        BackupRunningStatus runningStatus,
                        BackupContentInformation contentInformation,
                        ProgressUpdater progressUpdater) throws Throwable {
        BackupHelper backupHelper = new BackupHelper();
        Persistence instance = Persistence.getInstance();

        // templates
        final AtomicInteger tFilesProcessed = new AtomicInteger();
        // Created before the template zip because the template callback already passes the theme
        // counter to addTaskDetails.
        final AtomicInteger thFilesProcessed = new AtomicInteger();
        // These zip names must match the ones restore resolves, adhoc-templates.zip and
        // adhoc-themes.zip, or restore skips that part.
        backupHelper.createZipFromFolderContent(instance.resolve("adhoc/templates"), path.resolve("adhoc-templates.zip"), new FileProgress() {

            @Override
            public void progressUpdate(int progress, int filesProcessed) {
                // Set, not added, so the counter holds the last count the helper reported.
                tFilesProcessed.set(filesProcessed);
                addTaskDetails(contentInformation, tFilesProcessed, thFilesProcessed);
                progressUpdater.updateProgress(progress / 2);
            }

        });

        // themes
        backupHelper.createZipFromFolderContent(instance.resolve("adhoc/themes"), path.resolve("adhoc-themes.zip"), new FileProgress() {

            @Override
            public void progressUpdate(int progress, int filesProcessed) {
                // Same steps as the template callback, but it updates the theme counter, so the
                // final detail lines show both counts.
                thFilesProcessed.set(filesProcessed);
                addTaskDetails(contentInformation, tFilesProcessed, thFilesProcessed);
                progressUpdater.updateProgress(progress / 2);
            }

        });

        // Marks the task complete whatever the last callback reported.
        progressUpdater.updateProgress(100);
    }

    /**
     * Restores templates, then themes, from the two zip files in backupFile. Either file may be
     * absent, and that part is then skipped. templateProgress carries the template share into the
     * progress formula of the theme loop.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "A temporary file is being created using the persistence entry file name which is not determined by a user.")
    @Override
    public void restore(Path backupFile,
                        BackupRunningStatus runningStatus,
                        ProgressUpdater progressUpdater,
                        @Nonnull Version version) throws Throwable {
        // Starts at 100 so that without a template zip the theme phase reports from 50 upward:
        // with 2 theme groups, the first gives 100/2 + 50/2 = 75.
        int templateProgress = 100;

        // templates
        Path templateZip = backupFile.resolve("adhoc-templates.zip");

        if (Files.isRegularFile(templateZip)) {
            TemplateDataViewManager manager = TemplateDataViewManager.getInstance();

            // try-with-resources closes the zip even when parsing or saving a template throws.
            try (ZipFile file = new ZipFile(templateZip.toFile())) {
                Json json = new Json();

                int processedFiles = 0;
                // Counts every entry, directories and non-template files included, because
                // progress advances once per entry.
                int totalFileCount = file.size();
                Enumeration<? extends ZipEntry> enumeration = file.entries();

                while (enumeration.hasMoreElements()) {
                    ZipEntry entry = enumeration.nextElement();

                    // Only regular entries whose name ends in .template are parsed; other entries
                    // only advance the progress.
                    if (!entry.isDirectory() && entry.getName().endsWith(".template")) {
                        // A null result is handled below, and such an entry is skipped.
                        PersistenceTemplateDataViewDefaults template = json.fromJson(file.getInputStream(entry), PersistenceTemplateDataViewDefaults.class, Json.NULL_MAP, null);
                        if (template != null) {
                            // Templates are matched to stored ones by extension name, not by ID.
                            TemplateDataViewDefaults existingTemplate = manager.getByExtensionName(template.getExtensionName());

                            if (existingTemplate != null && !Objects.equals(template.getID(), existingTemplate.getID())) {
                                // a template for the same extension already exists with another ID: use the ID of the existing template
                                template = new PersistenceTemplateDataViewDefaults(existingTemplate.getID(), template.getExtensionName(), template.getDescription(),
                                        template.getAccessList(), template.getProperties());
                            }

                            // save the template when there is no existing template or if they are different
                            if (existingTemplate == null || !Objects.equals(template, existingTemplate)) {
                                // A template that still has no ID after the steps above is not
                                // saved.
                                if (template.getID() != null) {
                                    manager.save(template);
                                }
                            }
                        }
                    }

                    processedFiles++;
                    // Rounds up. For example, 3 of 4 entries gives ceil(75.0) = 75, which is
                    // reported as 37 after integer halving.
                    templateProgress = (int)Math.ceil(((double)processedFiles / totalFileCount) * 100);
                    progressUpdater.updateProgress(templateProgress / 2);
                }
            }
        }

        // themes
        Path themesZip = backupFile.resolve("adhoc-themes.zip");

        // All theme entries are unpacked first, because a theme, its logo and its logo metadata
        // are grouped by base name only after every entry has been read.
        if (Files.isRegularFile(themesZip)) {
            ThemeManager manager = ThemeManager.getInstance();
            // The generated GUID gives each restore its own temporary folder, and the finally
            // block deletes it.
            PersistenceEntry tempFolder = Persistence.getRecoveryEnabledInstance().resolve("temp-adhoc-themes-" + GUID.generateNew().toString());
            try {
                try (ZipFile file = new ZipFile(themesZip.toFile())) {
                    Enumeration<? extends ZipEntry> enumeration = file.entries();

                    while (enumeration.hasMoreElements()) {
                        ZipEntry entry = enumeration.nextElement();

                        if (entry.isDirectory()) {
                            continue;
                        }

                        // Each non-directory entry is written under its entry name, so getChildren
                        // below lists it.
                        tempFolder.resolve(entry.getName()).setInputStream(file.getInputStream(entry));
                    }
                }

                Map<String, ThemeFileEntries> themeFileEntries = new HashMap<>();
                for (PersistenceEntry themePersistenceEntry : tempFolder.getChildren()) {
                    // Picks .theme, else .logo, else .logometadata. The next check drops names
                    // that end in none of these; for example, blue.txt gets .logometadata and is
                    // skipped.
                    String fileExtension = themePersistenceEntry.getName().endsWith(".theme")
                            ? ".theme"
                            : (themePersistenceEntry.getName().endsWith(".logo") ? ".logo" : ".logometadata");

                    if (!themePersistenceEntry.getName().endsWith(fileExtension)) {
                        // skip files of other types
                        continue;
                    }

                    // The key is the name minus its extension, so blue.theme, blue.logo and
                    // blue.logometadata share one group under blue.
                    ThemeFileEntries fileEntries = themeFileEntries.computeIfAbsent(
                            themePersistenceEntry.getName().substring(0, themePersistenceEntry.getName().length() - fileExtension.length()),
                            xx -> new ThemeFileEntries());
                    switch (fileExtension) {
                        case ".theme":
                            fileEntries.themeEntry = themePersistenceEntry;
                            break;
                        case ".logo":
                            fileEntries.logoEntry = themePersistenceEntry;
                            break;
                        case ".logometadata":
                            fileEntries.logoMetaEntry = themePersistenceEntry;
                            break;
                        default:
                            break;
                    }
                }

                int processedFiles = 0;
                // Counts groups, including groups without a theme file, since each group advances
                // the progress once.
                int totalFileCount = themeFileEntries.size();
                Json json = new Json();

                for (ThemeFileEntries themeFileEntry : themeFileEntries.values()) {
                    // we need the theme entry to restore anything
                    if (themeFileEntry.themeEntry != null) {
                        AdHocTheme theme;
                        try (InputStream inputStream = themeFileEntry.themeEntry.getInputStream()) {
                            theme = json.fromJson(inputStream, AdHocTheme.class, Json.NULL_MAP, null);
                        }

                        // the theme may not be readable if it is corrupted
                        if (theme != null) {
                            // A logo is only passed on when both the logo file and readable
                            // metadata exist. Otherwise the theme is saved with a null logo stream
                            // and null metadata.
                            PersistenceEntry entryToRead = null;
                            LogoMetaData logoMetaData = null;
                            if (themeFileEntry.logoEntry != null && themeFileEntry.logoMetaEntry != null) {
                                try (InputStream inputStream = themeFileEntry.logoMetaEntry.getInputStream()) {
                                    logoMetaData = json.fromJson(inputStream, LogoMetaData.class, Json.NULL_MAP, null);
                                }
                                if (logoMetaData != null) {
                                    entryToRead = themeFileEntry.logoEntry;
                                }
                            }
                            // The result is used without a null check. The name comparison below
                            // covers a returned theme that has another name.
                            AdHocTheme existingTheme = manager.getThemeByName(theme.getName());
                            if (existingTheme.getName().equals(theme.getName()) && !Objects.equals(theme.getID(), existingTheme.getID())) {
                                // use existing id
                                theme = new AdHocTheme(existingTheme.getID(), theme.getName(), theme.getProperties());
                            }
                            // Defaults to saving. It is cleared only when theme, metadata and logo
                            // all match what is stored.
                            boolean restore = true;
                            if (Objects.equals(theme, existingTheme) && Objects.equals(logoMetaData, manager.getLogoMetaData(existingTheme.getID()))) {
                                // if logo exist it must be equal
                                try (InputStream logoStream = manager.getLogoStream(existingTheme.getID())) {
                                    // When neither logo is present nothing differs. When exactly
                                    // one is present, restore stays true.
                                    if (logoStream != null || entryToRead != null) {
                                        if (logoStream != null && entryToRead != null) {
                                            try (InputStream entryStream = entryToRead.getInputStream()) {
                                                // Logos are compared by their full byte content.
                                                if(Arrays.equals(IOFunctions.readBytes(logoStream), IOFunctions.readBytes(entryStream))) {
                                                    restore = false;
                                                }
                                            }
                                        }
                                    } else {
                                        restore = false;
                                    }
                                }
                            }
                            // The stream is opened here and closed in the finally block after
                            // saveTheme returns or throws.
                            if (restore) {
                                // if there is no logo entry then reset it when it exist
                                InputStream logoStream =
                                        entryToRead != null ? entryToRead.getInputStream() : null;
                                try {
                                    manager.saveTheme(theme, logoStream, logoMetaData);
                                } finally {
                                    // A failure while closing is swallowed, so it cannot replace
                                    // an exception thrown by saveTheme.
                                    if (logoStream != null) {
                                        try {
                                            logoStream.close();
                                        } catch (Throwable e) {
                                            // ignore
                                        }
                                    }
                                }
                            }
                        }
                    }

                    processedFiles++;
                    // For example, 1 of 4 groups gives 25, which is added as 12 to the template
                    // half.
                    int themeProgress = (int)Math.ceil(((double)processedFiles / totalFileCount) * 100);
                    progressUpdater.updateProgress(templateProgress / 2 + themeProgress / 2);
                }
            } finally {
                // Runs whether unpacking and saving succeed or fail, so the temporary theme files
                // are removed in both cases.
                tempFolder.deleteTree();
            }
        }

        // Marks the restore complete, including when neither zip was present.
        progressUpdater.updateProgress(100);
    }

    // simply a collection for a theme persistence entries
    private class ThemeFileEntries {
        /**
         * A field stays null when the backup has no file of that kind for the base name. Only
         * groups with themeEntry set are restored.
         */
        PersistenceEntry themeEntry;
        PersistenceEntry logoEntry;
        PersistenceEntry logoMetaEntry;
    }

    /**
     * Accepts backups from version 25.4 up to the version of the running application. A backup
     * made by a newer application is rejected.
     */
    @Override
    public boolean isVersionSupportedForRestore(@Nonnull Version version) {
        return version.isHigherOrEquals(new Version("25.4"))
                && ApplicationDescription.get().getVersion().isHigherOrEquals(version);
    }
}
