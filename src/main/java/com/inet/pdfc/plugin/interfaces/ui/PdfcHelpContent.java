package com.inet.pdfc.plugin.interfaces.ui;

import com.inet.annotations.JsonData;
import com.inet.classloader.I18nMessages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Titled help content of a descriptor, made up of titled sections.
 */
@JsonData
public final class PdfcHelpContent {

    @Nonnull
    private String title;
    @Nonnull
    private List<Section> sections;

    private PdfcHelpContent(@Nonnull String title, @Nonnull List<Section> sections) {
        this.title = title;
        // The defensive copy keeps later changes to the caller's list out of this help content,
        // and wrapping it stops callers of getSections from changing it.
        this.sections = Collections.unmodifiableList(new ArrayList<>(sections));
    }

    /**
     * Builds optional help from a plugin's message bundle.
     *
     * <p>Prefix{@code .title} is the main title. Prefix{@code .sections} contains a comma-separated list of
     * section identifiers. Each section uses Prefix{@code .<id>.title} and
     * Prefix{@code .<id>.text}. Sections with a missing title or text are skipped.
     * A missing title, section list or a result without sections produces {@code null}.</p>
     */
    public static @Nullable PdfcHelpContent fromMessages(@Nonnull I18nMessages messages, @Nonnull String prefix) {
        String title = trimToNull(messages.getMsgAllowMissing(prefix + ".title"));
        String rawSections = trimToNull(messages.getMsgAllowMissing(prefix + ".sections"));
        if (title == null || rawSections == null) {
            return null;
        }

        List<Section> sections = new ArrayList<>();
        // The split pattern absorbs whitespace around commas, so "a , b" yields the identifiers a
        // and b. A trailing comma produces no empty entry, but a leading one or ",," does, which
        // the blank check below skips.
        for (String sectionId : rawSections.split("\\s*,\\s*")) {
            if (sectionId.isBlank()) {
                continue;
            }
            String sectionTitle = trimToNull(messages.getMsgAllowMissing(prefix + '.' + sectionId + ".title"));
            String sectionText = trimToNull(messages.getMsgAllowMissing(prefix + '.' + sectionId + ".text"));
            // A section is kept only when both its title and text are present and non-blank after
            // trimming; a half-defined section is dropped silently rather than failing.
            if (sectionTitle != null && sectionText != null) {
                sections.add(new Section(sectionTitle, sectionText));
            }
        }
        // If every listed identifier was skipped, no help object is created at all, so callers
        // only ever see null or help with at least one section.
        if (sections.isEmpty()) {
            return null;
        }
        return new PdfcHelpContent(title, sections);
    }

    public @Nonnull String getTitle() {
        return title;
    }

    public @Nonnull List<Section> getSections() {
        return sections;
    }

    /**
     * A whitespace-only message is treated the same as a missing one.
     */
    private static @Nullable String trimToNull(@Nullable String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        return text.isEmpty() ? null : text;
    }

    /**
     * One titled paragraph of descriptor help.
     */
    @JsonData
    public static final class Section {

        @Nonnull
        private String title;
        @Nonnull
        private String text;

        /**
         * Creates a help section.
         */
        public Section(@Nonnull String title, @Nonnull String text) {
            this.title = title;
            this.text = text;
        }

        public @Nonnull String getTitle() {
            return title;
        }

        public @Nonnull String getText() {
            return text;
        }
    }
}
