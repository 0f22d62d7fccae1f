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
 * Serializable theme data as used by the API
 */
@JsonData
public class AdHocTheme
{
    /**
     * The property key &lt;String, String&gt; for the font family name of the body entry.
     */
    //@formatter:off
    @Nonnull
    public static final ThemePropertyKey<String> DEFAULT_FONT_FAMILY = new ThemePropertyKey<>(
            "font.family",
            String.class,
            "DejaVu Sans");

    /**
     * The property key &lt;Integer,Integer&gt; for the font point size x 20 of the body entry.
     * @see #DEFAULT_FONT_FAMILY
     */
    @Nonnull
    public static final ThemePropertyKey<Integer> DEFAULT_FONT_SIZE = new ThemePropertyKey<>(
            "font.size",
            Integer.class,
            200);

    /**
     * The property key &lt;Integer,Integer&gt; for the font color as RGB of the body entry.
     * @see #DEFAULT_FONT_FAMILY
     */
    @Nonnull
    public static final ThemePropertyKey<Integer> DEFAULT_FONT_COLOR = new ThemePropertyKey<>(
            "font.color",
            Integer.class,
            0x000000);

    /**
     * The property key &lt;Integer,Integer&gt; for the page background color as RGB.
     */
    @Nonnull
    public static final ThemePropertyKey<Integer> BACKGROUND_COLOR = new ThemePropertyKey<>(
            "background.color",
            Integer.class,
            0xFFFFFF);

    /**
     * The property key &lt;Integer,Integer&gt; for the font color as RGB of the summary entry.
     * @see #SUMMARY_FONT_STYLE_BOLD
     * @see #SUMMARY_FONT_STYLE_ITALIC
     * @see #SUMMARY_FONT_STYLE_UNDERLINE
     */
    @Nonnull
    public static final ThemePropertyKey<Integer> SUMMARY_FONT_COLOR = new ThemePropertyKey<>(
            "summary.font.color",
            Integer.class,
            0x000000);

    /**
     * The property key &lt;Boolean,Boolean&gt; for the font style bold of the summary entry.
     * @see #SUMMARY_FONT_COLOR
     */
    @Nonnull
    public static final ThemePropertyKey<Boolean> SUMMARY_FONT_STYLE_BOLD = new ThemePropertyKey<>(
            "summary.font.style.bold",
            Boolean.class,
            true);
    /**
     * The property key &lt;Boolean,Boolean&gt; for the font style italic of the summary entry.
     * @see #SUMMARY_FONT_COLOR
     */
    @Nonnull
    public static final ThemePropertyKey<Boolean> SUMMARY_FONT_STYLE_ITALIC = new ThemePropertyKey<>(
            "summary.font.style.italic",
            Boolean.class,
            false);
    /**
     * The property key &lt;Boolean,Boolean&gt; for the font style underline of the summary entry.
     * @see #SUMMARY_FONT_COLOR
     */
    @Nonnull
    public static final ThemePropertyKey<Boolean> SUMMARY_FONT_STYLE_UNDERLINE = new ThemePropertyKey<>(
            "summary.font.style.underline",
            Boolean.class,
            false);

    /**
     * The property key &lt;Integer,Integer&gt; for the font size x 20 of the group headers entry.
     */
    @Nonnull
    public static final ThemePropertyKey<Integer> GROUPS_FONT_SIZE = new ThemePropertyKey<>(
            "groups.font.size",
            Integer.class,
            400);

    /**
     * The property key &lt;Integer,Integer&gt; for the font color as RGB of the group headers entry.
     * @see #GROUPS_FONT_STYLE_BOLD
     * @see #GROUPS_FONT_STYLE_ITALIC
     * @see #GROUPS_FONT_STYLE_UNDERLINE
     * @see #GROUPS_FONT_SIZE
     */
    @Nonnull
    public static final ThemePropertyKey<Integer> GROUPS_FONT_COLOR = new ThemePropertyKey<>(
            "groups.font.color",
            Integer.class,
            0x000000);
    /**
     * The property key &lt;Boolean,Boolean&gt; for the font style bold of the group headers entry.
     * @see #GROUPS_FONT_COLOR
     */
    @Nonnull
    public static final ThemePropertyKey<Boolean> GROUPS_FONT_STYLE_BOLD = new ThemePropertyKey<>(
            "groups.font.style.bold",
            Boolean.class,
            true);
    /**
     * The property key &lt;Boolean,Boolean&gt; for the font style italic of the group headers entry.
     * @see #GROUPS_FONT_COLOR
     */
    @Nonnull
    public static final ThemePropertyKey<Boolean> GROUPS_FONT_STYLE_ITALIC = new ThemePropertyKey<>(
            "groups.font.style.italic",
            Boolean.class,
            false);
    /**
     * The property key &lt;Boolean,Boolean&gt; for the font style underline of the group headers entry.
     * @see #GROUPS_FONT_COLOR
     */
    @Nonnull
    public static final ThemePropertyKey<Boolean> GROUPS_FONT_STYLE_UNDERLINE = new ThemePropertyKey<>(
            "groups.font.style.underline",
            Boolean.class,
            false);
    //@formatter:on

    /** The id of the theme. */
    @Nullable
    private GUID id;
    /** The user visible name of the theme. */
    @Nonnull
    private String name;
    /** The theme property values for each {@link ThemePropertyKey} key. The values are stored encoded. */
    private Map<ThemePropertyKey<?>, String> properties;

    /**
     * Constructor.
     *
     * @param id The id of the theme.
     * @param name The user visible name of the theme.
     * @param properties The encoded theme property values.
     */
    public AdHocTheme(@Nullable GUID id, @Nonnull String name, @Nonnull Map<ThemePropertyKey<?>, String> properties)
    {
        this.id = id;
        this.name = name;
        // The map is copied and wrapped, so later changes to the caller's map never reach the
        // theme and the theme's map cannot be changed through getProperties.
        this.properties = Collections.unmodifiableMap(new HashMap<>(properties));
    }

    /**
     * Getter of the theme id.
     *
     * @return The id of the theme or {@code null}.
     */
    @Nullable
    public GUID getID()
    {
        return id;
    }

    /**
     * Getter of the theme name.
     *
     * @return the theme name never {@code null}. Maybe empty.
     */
    @Nonnull
    public String getName()
    {
        // A theme built by the JSON constructor may have no name; the empty string is stored so
        // later calls and equals see the same value.
        if (name == null)
        {
            name = "";
        }
        return name;
    }

    /**
     * Getter of all theme properties.
     *
     * @return all theme properties
     */
    @Nonnull
    public Map<ThemePropertyKey<?>, String> getProperties()
    {
        //We set a empty map if properties is not yet set.
        if (properties == null)
        {
            // Fields stay null when JSON data has no properties; an empty map keeps every lookup
            // below free of null checks.
            properties = Collections.emptyMap();
        }
        return Collections.unmodifiableMap(properties);
    }

    /**
     * Get the encoded value for {@code key}.
     *
     * @param key The key for the value.
     * @return the encoded value or null if no value was set.
     */
    @Nullable
    public String getValue(@Nonnull ThemePropertyKey<?> key)
    {
        return getProperties().get(key);
    }

    /**
     * Get the page background color
     * @return the page background color
     */
    public int getPageBackgroundColor()
    {
        return getIntOrDefault(BACKGROUND_COLOR);
    }

    /**
     * Get the page header type.
     *
     * @return the page header type
     */
    public PageHeaderType getPageHeaderType()
    {
        try
        {
            // The stored value must be the exact enum constant name; any other text makes valueOf
            // throw, which is logged and answered with the key's default.
            String pageheader = getProperties().get(PageHeaderRendererFactory.pageHeaderTypeKey);
            if (pageheader != null)
            {
                return PageHeaderType.valueOf(pageheader);
            }
        }
        catch (Exception e)
        {
            //ignore invalid value
            AdHocServerPlugin.LOGGER.error(e);
        }
        return PageHeaderRendererFactory.pageHeaderTypeKey.getDefaultValue();
    }

    /**
     * Get the int value of the property defined by key. Get the values default value if the value is missing or invalid.
     *
     * @param key the key that should point to a Integer typed property
     * @return the integer value. The keys default value if anything goes wrong
     */
    public int getIntOrDefault(@Nonnull ThemePropertyKey<Integer> key)
    {
        try
        {
            String encodedValue = getProperties().get(key);
            if (encodedValue != null)
            {
                // Values are stored as decimal text, so a color saved as "16777215" reads back as
                // 0xFFFFFF; text that does not parse is logged and the default is returned.
                return Integer.parseInt(encodedValue);
            }
        }
        catch (Exception e)
        {
            //ignore invalid value
            AdHocServerPlugin.LOGGER.error(e);
        }
        return key.getDefaultValue();
    }

    /**
     * Get the Boolean value of the property defined by key. Get the values default value if the value is missing or
     * invalid.
     *
     * @param key the key that should point to a Boolean typed property
     * @return the boolean value. The keys default value if anything goes wrong
     */
    public boolean getBooleanOrDefault(@Nonnull ThemePropertyKey<Boolean> key)
    {
        try
        {
            String encodedValue = getProperties().get(key);
            if (encodedValue != null)
            {
                // parseBoolean never throws: any text other than "true" (case ignored), including
                // "yes" or "1", reads as false rather than the default.
                return Boolean.parseBoolean(encodedValue);
            }
        }
        catch (Exception e)
        {
            //ignore invalid value
            AdHocServerPlugin.LOGGER.error(e);
        }
        return key.getDefaultValue();
    }

    /**
     * Get the String[] value of the property defined by key. Get the values default value if the value is missing or
     * invalid.
     *
     * @param key the key that should point to a String[] typed property
     * @return the string array value. The keys default value if anything goes wrong
     */
    public String[] getStringArrayOrDefault(@Nonnull ThemePropertyKey<String[]> key)
    {
        try
        {
            String encodedValue = getProperties().get(key);
            if (encodedValue != null)
            {
                // The value is expected to be a JSON array of strings; malformed JSON falls back
                // to the key's default after logging.
                return new Json().fromJson(encodedValue, String[].class);
            }
        }
        catch (Exception e)
        {
            //ignore invalid value
            AdHocServerPlugin.LOGGER.error(e);
        }
        return key.getDefaultValue();
    }

    /**
     * Get the page header font
     *
     * @return themed font for page header
     */
    public @Nonnull ThemeFont getPageHeader()
    {
        // The page header shares the body family and color but takes size and styles from the page
        // header renderer's own keys.
        return getThemeFontFrom(DEFAULT_FONT_FAMILY, DEFAULT_FONT_COLOR, PageHeaderRendererFactory.fontSizeKey,
                                PageHeaderRendererFactory.boldKey, PageHeaderRendererFactory.italicKey,
                                PageHeaderRendererFactory.underlineKey);
    }

    /**
     * Get the group headers font
     *
     * @return themed font for group headers
     */
    public @Nonnull ThemeFont getGroups()
    {
        return getThemeFontFrom(DEFAULT_FONT_FAMILY, GROUPS_FONT_COLOR, GROUPS_FONT_SIZE, GROUPS_FONT_STYLE_BOLD,
                                GROUPS_FONT_STYLE_ITALIC, GROUPS_FONT_STYLE_UNDERLINE);
    }

    /**
     * Get the body font.
     *
     * @return themed font for body
     */
    public @Nonnull ThemeFont getBody()
    {
        // The family is returned as stored, without decoding; an empty or blank stored family
        // makes the ThemeFont constructor throw.
        String family = getProperties().getOrDefault(DEFAULT_FONT_FAMILY, DEFAULT_FONT_FAMILY.getDefaultValue());

        int color = getIntOrDefault(DEFAULT_FONT_COLOR);
        int size = getIntOrDefault(DEFAULT_FONT_SIZE);
        // The body font always has style 0, so it is never bold, italic or underlined whatever the
        // theme holds.
        return new ThemeFont(family, size, color, 0);
    }

    /**
     * Get the summary font.
     *
     * @return themed font for the summary rows
     */
    public @Nonnull ThemeFont getSummary()
    {
        // Summary rows reuse the body size, so changing DEFAULT_FONT_SIZE resizes both.
        return getThemeFontFrom(DEFAULT_FONT_FAMILY, SUMMARY_FONT_COLOR, DEFAULT_FONT_SIZE, SUMMARY_FONT_STYLE_BOLD,
                                SUMMARY_FONT_STYLE_ITALIC, SUMMARY_FONT_STYLE_UNDERLINE);
    }

    /**
     * Get a font for the keys. If options like size or color are not available the keys' default values are used.
     *
     * @param fontFamilyKey option key with a font family name
     * @param colorKey option key with a font color
     * @param sizeKey option key with a font size
     * @param boldStyleKey option key with bold yes|no
     * @param italicStyleKey option key with italic yes|no
     * @param underlineStyleKey option key with underline yes|no
     * @return font to use in css
     */
    public @Nonnull ThemeFont getThemeFontFrom(@Nonnull ThemePropertyKey<String> fontFamilyKey,
                                               @Nonnull ThemePropertyKey<Integer> colorKey,
                                               @Nonnull ThemePropertyKey<Integer> sizeKey,
                                               @Nonnull ThemePropertyKey<Boolean> boldStyleKey,
                                               @Nonnull ThemePropertyKey<Boolean> italicStyleKey,
                                               @Nonnull ThemePropertyKey<Boolean> underlineStyleKey)
    {
        // A stored blank family name is not replaced by the default and makes the ThemeFont
        // constructor throw IllegalArgumentException.
        String fontFamily = getProperties().getOrDefault(fontFamilyKey, fontFamilyKey.getDefaultValue());
        int color = getIntOrDefault(colorKey);
        int size = getIntOrDefault(sizeKey);
        int fontStyle = calcFontStyle(getBooleanOrDefault(boldStyleKey), getBooleanOrDefault(italicStyleKey),
                                      getBooleanOrDefault(underlineStyleKey));
        return new ThemeFont(fontFamily, size, color, fontStyle);
    }

    /**
     * Create the fontStyle bit field from booleans: 1 for bold, 2 for italic, 4 for underline.
     *
     * @param isBold true if the style has the bold option
     * @param isItalic true if the style has the italic option
     * @param isUnderline true if the style has the underline option
     * @return the fontstyle bit field
     */
    private static int calcFontStyle(boolean isBold, boolean isItalic, boolean isUnderline)
    {
        int bold = isBold ? 1 : 0;
        int italic = isItalic ? 2 : 0;
        int underline = isUnderline ? 4 : 0;
        // The bits never overlap, so adding them equals OR-ing them; bold and underline give 1 + 4
        // = 5.
        return bold + italic + underline;
    }

    /**
     * The css Code for this theme. It contains the body and group header CSS and the CSS for all ad hoc theme
     * extensions.
     *
     * @return css code for this theme
     */
    public byte[] toCSS()
    {
        return toCSS(null);
    }

    /**
     * The css Code for this theme. It contains the body and group header CSS and the CSS for selected theme extensions.
     *
     * @param extensionsToInclude if {@code null} all loaded theme extensions are added, or a set of extension names
     *            which are included.
     * @return css code for this theme
     */
    public byte[] toCSS(@Nullable Set<@Nonnull String> extensionsToInclude)
    {
        MemoryStream out = new MemoryStream();
        out.writeASCII(".adhocthemedcontainer.printtablelayout {");
        appendFontFromTheme(out, getBody());
        out.write('}');

        out.writeASCII(".adhocthemedcontainer, .adhocthemedcontainer .stickyheader {background-color: ");
        ColorUtils.appendHtmlColor(out, getPageBackgroundColor());
        out.write('}');

        // The body size is read directly instead of from getBody, which yields the same number.
        int bodySize = getIntOrDefault(AdHocTheme.DEFAULT_FONT_SIZE);
        ThemeFont groupHeaders = getGroups();
        int headersSizeBase = groupHeaders.getFontSize();
        // Sizes are in points x 20, so the default group size 400 is 20pt and the default body
        // size 200 is 10pt.
        HeaderSizes headerSizes = new HeaderSizes(headersSizeBase, bodySize);

        out.write('\n');
        out.writeASCII(".adhocthemedcontainer {\n");
        out.writeASCII("--adhoc-header-line-height: 1.2;\n");
        for (int i = 1; i <= 6; i++)
        {
            int v = headerSizes.getHeaderSize(i);
            // Dividing by 20 turns the stored unit into points; 250 becomes "12.5pt" and 400
            // becomes "20.0pt".
            out.writeASCII("--adhoc-header-" + i + "-size: " + ((double)v / 20) + "pt;\n");
        }
        out.write('}');

        out.writeASCII("div > h1.adhocthemed, div > h2.adhocthemed, div > h3.adhocthemed, ");
        out.writeASCII("div > h4.adhocthemed, div > h5.adhocthemed, div > h6.adhocthemed {");
        out.writeASCII("margin:0; margin-top:10px; margin-bottom:10px;");
        out.writeASCII("line-height:1.2;");
        appendFontFromTheme(out, groupHeaders);
        out.write('}');

        out.writeASCII("div > h1.adhocthemed {margin-top: 20px;}");
        // The first heading in a container gets no extra top gap, overriding the 20px set just
        // above.
        out.writeASCII("div:first-child > h1.adhocthemed {margin-top: 0;}");
        for (int i = 2; i <= 6; i++)
        {
            int v = headerSizes.getHeaderSize(i);
            // h1 and any level equal to the base size already get their size from the shared group
            // header rule, so only differing levels get an override.
            if (v != headersSizeBase)
            {
                out.writeASCII("div > h");
                out.writeASCII(String.valueOf(i));
                out.writeASCII(".adhocthemed{font-size:");
                out.writeASCII(String.valueOf(((double)v / 20)));
                out.writeASCII("pt}");
            }
        }

        // Renderer extensions append their CSS last, so their rules follow and can override the
        // base theme rules at equal specificity.
        for (AdHocRendererFactory rendererFactory : ServerPluginManager.getInstance().get(AdHocRendererFactory.class))
        {
            // A null set includes every loaded extension; an empty set includes none.
            if (extensionsToInclude == null || extensionsToInclude.contains(rendererFactory.getExtensionName()))
            {
                rendererFactory.appendCSS(this, out);
            }
        }
        return out.toByteArray();
    }

    /**
     * Append the themed font setting to the css stream. It only appends the font tag parts, so that you are able to add
     * it to selectors.
     *
     * @param out the result css
     * @param font to append.
     */
    public static void appendFontFromTheme(MemoryStream out, ThemeFont font)
    {
        out.writeASCII("font-family:\"");
        // The name is written inside double quotes; quotes, backslashes, braces, angle brackets and
        // control characters are written as CSS hex escapes.
        out.writeUTF8(escapeCssString(font.getName()));
        out.writeASCII("\";color:");
        ColorUtils.appendHtmlColor(out, font.getFontColor());
        out.writeASCII(";font-size:");
        out.writeASCII(String.valueOf(((double)font.getFontSize() / 20)));
        out.writeASCII("pt");

        out.writeASCII(";font-weight:");
        out.writeASCII((font.getFontStyle() & 1) == 1 ? "bold" : "normal");

        out.writeASCII(";font-style:");
        out.writeASCII((font.getFontStyle() & 2) == 2 ? "italic" : "normal");

        // Underline is only written when set; no text-decoration is written otherwise, so
        // inherited decoration remains.
        if ((font.getFontStyle() & 4) == 4)
        {
            out.writeASCII(";text-decoration:underline");
        }
    }

    /**
     * Escape a value for use inside a double quoted CSS string.
     *
     * @param value the raw value
     * @return the escaped value
     */
    private static String escapeCssString(String value)
    {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c < 0x20 || c == 0x7F || "\"'\\<>{}".indexOf(c) >= 0)
            {
                sb.append('\\').append(Integer.toHexString(c)).append(' ');
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Constructor for Json dat objects.
     */
    @SuppressWarnings("unused")
    private AdHocTheme()
    {

    }

    @Override
    public int hashCode()
    {
        // Built from the raw fields, not the getters, so a null name or map hashes differently
        // from an empty one until a getter has filled it in.
        return Objects.hash(id, name, properties);
    }

    @Override
    public boolean equals(@Nullable Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        AdHocTheme other = (AdHocTheme)obj;
        // Compares raw fields like hashCode, so two themes that differ only by null versus empty
        // name are unequal until getName has run on both.
        return Objects.equals(id, other.id) && Objects.equals(name, other.name) &&
                Objects.equals(properties, other.properties);
    }

}
