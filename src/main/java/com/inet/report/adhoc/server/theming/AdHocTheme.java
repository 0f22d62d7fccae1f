package com.inet.report.adhoc.server.theming;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.ColorUtils;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.api.theming.ThemePropertyKey;
import com.inet.report.adhoc.server.renderer.pageheader.PageHeaderRendererFactory;
import com.inet.shared.utils.MemoryStream;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Theme object representing all the common adhoc theme information, i.e. default fonts colors.
 * <p>
 * Theme object is immutable.
 */
@JsonData
public class AdHocTheme {

    @Nonnull
    public static final ThemePropertyKey<String> DEFAULT_FONT_FAMILY = new ThemePropertyKey<>("font.family", String.class, "DejaVu Sans");
    @Nonnull
    public static final ThemePropertyKey<Integer> DEFAULT_FONT_SIZE = new ThemePropertyKey<>("font.size", Integer.class, 200); // in 1/20 pt
    @Nonnull
    public static final ThemePropertyKey<Integer> DEFAULT_FONT_COLOR = new ThemePropertyKey<>("font.color", Integer.class, 0x000000); // default is black
    @Nonnull
    public static final ThemePropertyKey<Integer> BACKGROUND_COLOR = new ThemePropertyKey<>("background.color", Integer.class, 0xFFFFFF); // default is white

    @Nonnull
    public static final ThemePropertyKey<Integer> SUMMARY_FONT_COLOR = new ThemePropertyKey<>("summary.font.color", Integer.class, 0x000000); // default is black
    @Nonnull
    public static final ThemePropertyKey<Boolean> SUMMARY_FONT_STYLE_BOLD = new ThemePropertyKey<>("summary.font.style.bold", Boolean.class, true);
    @Nonnull
    public static final ThemePropertyKey<Boolean> SUMMARY_FONT_STYLE_ITALIC = new ThemePropertyKey<>("summary.font.style.italic", Boolean.class, false);
    @Nonnull
    public static final ThemePropertyKey<Boolean> SUMMARY_FONT_STYLE_UNDERLINE = new ThemePropertyKey<>("summary.font.style.underline", Boolean.class, false);

    @Nonnull
    public static final ThemePropertyKey<Integer> GROUPS_FONT_SIZE = new ThemePropertyKey<>("groups.font.size", Integer.class, 400); // in 1/20 pt

    @Nonnull
    public static final ThemePropertyKey<Integer> GROUPS_FONT_COLOR = new ThemePropertyKey<>("groups.font.color", Integer.class, 0x000000); // default is black

    @Nonnull
    public static final ThemePropertyKey<Boolean> GROUPS_FONT_STYLE_BOLD = new ThemePropertyKey<>("groups.font.style.bold", Boolean.class, true);
    @Nonnull
    public static final ThemePropertyKey<Boolean> GROUPS_FONT_STYLE_ITALIC = new ThemePropertyKey<>("groups.font.style.italic", Boolean.class, false);
    @Nonnull
    public static final ThemePropertyKey<Boolean> GROUPS_FONT_STYLE_UNDERLINE = new ThemePropertyKey<>("groups.font.style.underline", Boolean.class, false);

    @Nullable
    private GUID id;

    @Nonnull
    private String name;

    private Map<ThemePropertyKey<?>, String> properties;

    private AdHocTheme() {
    }

    /**
     * Creates an immutable theme with the given values. The properties are copied.
     *
     * @param id unique theme id
     * @param name non empty name which should be unique
     * @param properties properties of theme
     */
    public AdHocTheme(@Nullable GUID id, @Nonnull String name, @Nonnull Map<ThemePropertyKey<?>, String> properties) {
        this.id = id;
        this.name = name;
        // The map is copied before wrapping, so later changes to the caller's map never reach this
        // theme; the copy also rejects a null map with an exception.
        this.properties = Collections.unmodifiableMap(new HashMap<>(properties));
    }

    /**
     * @return unique theme id
     */
    public @Nullable GUID getID() {
        return id;
    }

    /**
     * @return the name of the theme, never null
     */
    public @Nonnull String getName() {
        // The private no-arg constructor leaves name and properties null when an instance is
        // filled by JSON deserialization, so the getters replace null lazily instead of relying on
        // the constructor.
        if (name == null) {
            name = "";
        }
        return name;
    }

    /**
     * @return a immutable map of properties, never null
     */
    public @Nonnull Map<ThemePropertyKey<?>, String> getProperties() {
        // Same lazy fallback as getName: a theme read from JSON without properties behaves like an
        // empty one, so every lookup falls back to the key's default.
        if (properties == null) {
            properties = Collections.emptyMap();
        }
        return Collections.unmodifiableMap(properties);
    }

    /**
     * Gets the value of the given key or null if not set.
     *
     * @param key the key to get
     * @return value or null if not set
     */
    public @Nullable String getValue(@Nonnull ThemePropertyKey<?> key) {
        return getProperties().get(key);
    }

    /**
     * @return color of page background
     */
    public int getPageBackgroundColor() {
        return getIntOrDefault(BACKGROUND_COLOR);
    }

    /**
     * @return {@link PageHeaderType} from getProperties() or default
     */
    public PageHeaderType getPageHeaderType() {
        try {
            String value = getProperties().get(PageHeaderRendererFactory.pageHeaderTypeKey);
            if (value != null) {
                // valueOf needs the exact enum constant name; any other stored text throws, is
                // logged, and the key's default type is returned instead.
                return PageHeaderType.valueOf(value);
            }
        } catch (Exception e) {
            AdHocServerPlugin.LOGGER.error(e);
        }
        return PageHeaderRendererFactory.pageHeaderTypeKey.getDefaultValue();
    }

    /**
     * @param key The key to get
     * @return an integer value from getProperties() for the given {@link ThemePropertyKey}, or its {@link ThemePropertyKey#getDefaultValue() default value} if not set or not valid
     */
    public int getIntOrDefault(@Nonnull ThemePropertyKey<Integer> key) {
        try {
            String value = getProperties().get(key);
            if (value != null) {
                // The stored value must be a plain decimal integer; text such as a hex color
                // string fails here, is logged, and yields the key's default rather than an
                // exception.
                return Integer.parseInt(value);
            }
        } catch (Exception e) {
            AdHocServerPlugin.LOGGER.error(e);
        }
        return key.getDefaultValue();
    }

    /**
     * @param key The key to get
     * @return a boolean value from getProperties() for the given {@link ThemePropertyKey}, or its {@link ThemePropertyKey#getDefaultValue() default value} if not set
     */
    public boolean getBooleanOrDefault(@Nonnull ThemePropertyKey<Boolean> key) {
        try {
            String value = getProperties().get(key);
            if (value != null) {
                // parseBoolean never throws: any text other than "true" (ignoring case) reads as
                // false, so an invalid value gives false, not the key's default.
                return Boolean.parseBoolean(value);
            }
        } catch (Exception e) {
            AdHocServerPlugin.LOGGER.error(e);
        }
        return key.getDefaultValue();
    }

    /**
     * @param key The key to get
     * @return a string array value from getProperties() for the given {@link ThemePropertyKey}, or its {@link ThemePropertyKey#getDefaultValue() default value} if not set or not valid
     */
    public String[] getStringArrayOrDefault(@Nonnull ThemePropertyKey<String[]> key) {
        try {
            String value = getProperties().get(key);
            if (value != null) {
                // The value is expected to be a JSON array of strings; unparsable text is logged
                // and the key's default array is returned.
                return new Json().fromJson(value, String[].class);
            }
        } catch (Exception e) {
            AdHocServerPlugin.LOGGER.error(e);
        }
        return key.getDefaultValue();
    }

    /**
     * @return {@link ThemeFont} for PageHeader including size and style
     */
    public @Nonnull ThemeFont getPageHeader() {
        // Page header size and style keys come from PageHeaderRendererFactory, while family and
        // color are shared with the body font.
        return getThemeFontFrom(DEFAULT_FONT_FAMILY, DEFAULT_FONT_COLOR, PageHeaderRendererFactory.fontSizeKey,
                PageHeaderRendererFactory.fontBoldKey, PageHeaderRendererFactory.fontItalicKey,
                PageHeaderRendererFactory.fontUnderlineKey);
    }

    /**
     * @return {@link ThemeFont} for Groups including size and style
     */
    public @Nonnull ThemeFont getGroups() {
        return getThemeFontFrom(DEFAULT_FONT_FAMILY, GROUPS_FONT_COLOR, GROUPS_FONT_SIZE, GROUPS_FONT_STYLE_BOLD, GROUPS_FONT_STYLE_ITALIC, GROUPS_FONT_STYLE_UNDERLINE);

    }

    /**
     * @return {@link ThemeFont} for Body including size and style
     */
    public @Nonnull ThemeFont getBody() {
        // Body text never takes bold, italic or underline from the theme; its style is always 0. A
        // stored family of blank text reaches ThemeFont and throws there.
        String family = getProperties().getOrDefault(DEFAULT_FONT_FAMILY, DEFAULT_FONT_FAMILY.getDefaultValue());
        int color = getIntOrDefault(DEFAULT_FONT_COLOR);
        int size = getIntOrDefault(DEFAULT_FONT_SIZE);
        int style = 0;
        return new ThemeFont(family, size, color, style);
    }

    /**
     * @return {@link ThemeFont} for Summary including size and style
     */
    public @Nonnull ThemeFont getSummary() {
        // Summary shares the body size key, so changing DEFAULT_FONT_SIZE resizes summaries too.
        return getThemeFontFrom(DEFAULT_FONT_FAMILY, SUMMARY_FONT_COLOR, DEFAULT_FONT_SIZE, SUMMARY_FONT_STYLE_BOLD,
                SUMMARY_FONT_STYLE_ITALIC, SUMMARY_FONT_STYLE_UNDERLINE);
    }

    /**
     * Creates {@link ThemeFont} from theme
     *
     * @param fontFamilyKey font family key
     * @param colorKey color key
     * @param sizeKey size key
     * @param boldStyleKey bold style key
     * @param italicStyleKey italic style key
     * @param underlineStyleKey underline style key
     * @return theme font
     */
    public @Nonnull ThemeFont getThemeFontFrom(@Nonnull ThemePropertyKey<String> fontFamilyKey, @Nonnull ThemePropertyKey<Integer> colorKey,
                                     @Nonnull ThemePropertyKey<Integer> sizeKey, @Nonnull ThemePropertyKey<Boolean> boldStyleKey,
                                     @Nonnull ThemePropertyKey<Boolean> italicStyleKey, @Nonnull ThemePropertyKey<Boolean> underlineStyleKey) {
        // getOrDefault returns the default only when the key is absent; a stored empty or blank
        // family is passed through and makes the ThemeFont constructor throw.
        String family = getProperties().getOrDefault(fontFamilyKey, fontFamilyKey.getDefaultValue());
        int color = getIntOrDefault(colorKey);
        int size = getIntOrDefault(sizeKey);
        int style = calcFontStyle(getBooleanOrDefault(boldStyleKey), getBooleanOrDefault(italicStyleKey),
                getBooleanOrDefault(underlineStyleKey));
        return new ThemeFont(family, size, color, style);
    }

    /**
     * Builds the style bit mask: 1 = bold, 2 = italic, 4 = underline.
     */
    private static int calcFontStyle(boolean bold, boolean italic, boolean underline) {
        int style = 0;
        if (bold) {
            // Bits 1, 2 and 4 must match the masks tested in appendFontFromTheme and
            // ThemeFont.isBold/isItalic.
            style = style + 1;
        }
        if (italic) {
            style = style + 2;
        }
        if (underline) {
            style = style + 4;
        }
        return style;
    }

    /**
     * Creates a CSS byte array from theme
     *
     * @return created CSS byte array, never null
     */
    public byte @Nonnull [] toCSS() {
        return toCSS(null);
    }

    /**
     * Creates a CSS byte array from theme
     *
     * @param extensionsToInclude extensions to be included in the css or all if null
     *
     * @return created CSS byte array, never null
     */
    public byte @Nonnull [] toCSS(@Nullable Set<@Nonnull String> extensionsToInclude) {
        MemoryStream ms = new MemoryStream();
        // General Theme of all printtablelayouts
        ms.writeASCII(".adhocthemedcontainer.printtablelayout {");
        // Sizes are kept in 1/20 pt, so the stored default 200 becomes 10.0pt in the emitted CSS.
        appendFontFromTheme(ms, getBody());
        ms.write('}');
        ms.writeASCII(".adhocthemedcontainer, .adhocthemedcontainer .stickyheader {background-color: ");
        ColorUtils.appendHtmlColor(ms, getPageBackgroundColor());
        ms.write('}');

        int size = getIntOrDefault(DEFAULT_FONT_SIZE);
        ThemeFont groupsFont = getGroups();
        int headerSize = groupsFont.getSize();

        // The scale runs between the group header size and the body size, giving sizes for heading
        // levels 1 to 6.
        FontSizeScale fontSizeScale = new FontSizeScale(headerSize, size);

        ms.write('\n');
        ms.writeASCII(".adhocthemedcontainer {\n");
        ms.writeASCII("--adhoc-header-line-height: 1.2;\n");
        for (int i = 1; i <= 6; i++) {
            // Example: a level size of 300 is written as 15.0pt.
            ms.writeASCII("--adhoc-header-" + i + "-size: " + ((double) fontSizeScale.getLevel(i) / 20) + "pt;\n");
        }
        ms.write('}');

        // default design for all heading levels
        ms.writeASCII("div > h1.adhocthemed, div > h2.adhocthemed, div > h3.adhocthemed, div > h4.adhocthemed, div > h5.adhocthemed, div > h6.adhocthemed {");
        ms.writeASCII("margin:0; margin-top:10px; margin-bottom:10px;");
        ms.writeASCII("line-height:1.2;");
        appendFontFromTheme(ms, groupsFont);
        ms.write('}');

        ms.writeASCII("div > h1.adhocthemed {margin-top: 20px;}");
        ms.writeASCII("div:first-child > h1.adhocthemed {margin-top: 0;}");


        // h2 - h6 styling
        for (int level = 2; level <= 6; level++) {
            int levelSize = fontSizeScale.getLevel(level);
            // Headings of the same size as the group font are skipped because the shared heading
            // rule already sets that size.
            if (levelSize != headerSize) {
                ms.writeASCII("div > h");
                ms.writeASCII(String.valueOf(level));
                ms.writeASCII(".adhocthemed{font-size:");
                ms.writeASCII(String.valueOf((double) levelSize / 20));
                ms.writeASCII("pt}");
            } // else group has default size
        }

        // Each registered renderer factory appends its own CSS after the theme rules, so its rules
        // follow and can override the common ones.
        List<AdHocRendererFactory> adhocRendererFactories = ServerPluginManager.getInstance().get(AdHocRendererFactory.class);

        for (AdHocRendererFactory factory : adhocRendererFactories) {
            // A null set includes every factory; an empty set includes none.
            if(extensionsToInclude != null && !extensionsToInclude.contains(factory.getExtensionName())) {
                continue;
            }

            factory.appendCSS(this, ms);
        }


        return ms.toByteArray();
    }

    /**
     * Appends the given font to the stream.
     *
     * @param stream stream to append to
     * @param themeFont font to append
     */
    public static void appendFontFromTheme(MemoryStream stream, ThemeFont themeFont) {
        stream.writeASCII("font-family:\"");
        // The family name is written as UTF-8 inside double quotes; quotes, backslashes, braces,
        // angle brackets and control characters are written as CSS hex escapes.
        stream.writeUTF8(escapeCssString(themeFont.getName()));
        stream.writeASCII("\";color:");
        ColorUtils.appendHtmlColor(stream, themeFont.getColor());
        stream.writeASCII(";font-size:");
        // Size is converted from 1/20 pt; for example 400 becomes 20.0pt.
        stream.writeASCII(String.valueOf((double) themeFont.getSize() / 20));
        stream.writeASCII("pt");
        stream.writeASCII(";font-weight:");
        stream.writeASCII((themeFont.getStyle() & 1) == 1 ? "bold" : "normal");
        stream.writeASCII(";font-style:");
        stream.writeASCII((themeFont.getStyle() & 2) == 2 ? "italic" : "normal");
        if ((themeFont.getStyle() & 4) == 4) {
            stream.writeASCII(";text-decoration:underline");
        }
    }

    /**
     * Escape a value for use inside a double quoted CSS string.
     *
     * @param value the raw value
     * @return the escaped value
     */
    private static String escapeCssString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == 0x7F || "\"'\\<>{}".indexOf(c) >= 0) {
                sb.append('\\').append(Integer.toHexString(c)).append(' ');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes the raw fields rather than the getter results, so a null name or map is not
        // treated the same as an empty one until a getter has replaced it.
        return Objects.hash(id, name, properties);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AdHocTheme other = (AdHocTheme)obj;
        return Objects.equals(id, other.id) && Objects.equals(name, other.name) && Objects.equals(properties, other.properties);
    }

}
