package com.inet.report.adhoc.designer;

import com.inet.annotations.JsonData;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An inlined style that is applied to an element.
 * 
 */
@JsonData
public class RenderedElementStyle {

    /**
     * Per-thread cache consulted by forElement(Map, Adornment); each rendering thread installs its
     * own via setRenderingCache, and readers on other threads see nothing.
     */
    static final ThreadLocal<@Nullable RenderedStyleCache> RENDERING_CACHE = new ThreadLocal<>();

    /** Style class name prefix for inserted location styles (DH -> report parts) */
    public static final String LOCATION_STYLE_CLASS_NAME = "loc";

    /** Style class name prefix for inserted section styles (section backgrounds, etc.) */
    public static final String SECTION_STYLE_CLASS_NAME = "sec";

    /** Style class name prefix for inserted box styles (DH -> report box styles) */
    public static final String BOX_STYLE_CLASS_NAME = "box";

    /** Style class name prefix for inserted MSO (Microsoft Office) box styles (conditional/alternating) */
    public static final String MSO_BOX_STYLE_CLASS_NAME = "msobox";

    /** Style class name prefix for inserted separately rendered lines (border, simple) */
    public static final String LINE_STYLE_CLASS_NAME = "ln";

    /** Style class name prefix for inserted MSO (Microsoft Office) separately rendered lines (border, simple) */
    public static final String MSO_LINE_STYLE_CLASS_NAME = "msoln";

    /** Style class name prefix for inserted textbox styles (DH → report textbox styles) */
    public static final String TEXTBOX_STYLE_CLASS_NAME = "tbox";

    /** Style class name prefix for inserted table styles (DH → report table styles) */
    public static final String TABLE_STYLE_CLASS_NAME = "tbl";

    /** Style class name prefix for inserted image styles (DH → report image styles) */
    public static final String IMAGE_STYLE_CLASS_NAME = "img";

    /** Style class name prefix for inserted subreport styles (DH → report subreport styles) */
    public static final String SUBREPORT_STYLE_CLASS_NAME = "sr";

    /**
     * @param selectorText The CSS selector.
     * @param properties The properties to put into a CSS style rule.
     * @return The resulting style
     */
    public static @Nonnull RenderedElementStyle forGlobalRule(@Nonnull String selectorText, @Nonnull Map<@Nonnull String, @Nonnull String> properties) {
        return new RenderedElementStyle(selectorText, properties, null);
    }

    /**
     * @param properties The properties to put into a CSS style rule.
     * @return The style.
     */
    public static @Nonnull RenderedElementStyle forElement(@Nonnull Map<@Nonnull String, @Nonnull String> properties) {
        return forElement(properties, null);
    }

    /**
     *
     * @param properties The properties to put into a CSS style rule.
     * @param adornment The adornment styles to put into the CSS style rule.
     * @return The style.
     */
    public static @Nonnull RenderedElementStyle forElement(@Nonnull Map<@Nonnull String, @Nonnull String> properties, @Nullable Adornment adornment) {
        // There is no fallback here: if no cache was set for this thread, get() returns null and
        // this call throws a NullPointerException.
        return RENDERING_CACHE.get().styleFor(properties, adornment);
    }

    /**
     * @param styleClassName The element style class name.
     * @param properties The CSS style properties assigned to the class.
     * @return The resulting style
     */
    public static @Nonnull RenderedElementStyle forElement(@Nonnull String styleClassName, @Nonnull Map<@Nonnull String, @Nonnull String> properties) {
        // The selector is a class selector, so getClassName can later strip the leading dot again;
        // "abc" becomes ".abc".
        return new RenderedElementStyle("." + styleClassName, properties, null);
    }

    /**
     * Creates a custom class name for an element style, given its source ID.
     * 
     * @param renderedID The source ID.
     * @return The style class name.
     */
    public static @Nonnull String createElementStyleClassName(@Nonnull String renderedID) {
        // Returns the ID unchanged, so the ID must already be valid as a CSS class name.
        return renderedID;
    }

    /**
     * Equality and hashing use both the selector and the rule, so identical rules under different
     * selectors stay distinct in a set.
     */
    @Nonnull
    private String selectorText;

    /** The actual rule. */
    @Nonnull
    private String rule;

    /**
     * Constructor for deserialization.
     */
    private RenderedElementStyle() {
    }

    /**
     * @param selectorText The CSS selector.
     * @param properties The actual style rule as CSS style properties.
     * @param adornment The actual style rule as Adornment attributes.
     */
    private RenderedElementStyle(@Nonnull String selectorText, @Nonnull Map<@Nonnull String, @Nonnull String> properties, @Nullable Adornment adornment) {
        // Keys are sorted so that equal property maps always give the same rule text, whatever the
        // map's iteration order; this keeps equals and hashCode stable across map types.
        var props = new ArrayList<>(properties.keySet());
        Collections.sort(props);

        var memoryStream = new MemoryStream();

        memoryStream.writeASCII("{");

        // Values are written as given, with no escaping; a value holding ';' or '}' would end the
        // declaration or the rule early.
        for (var prop : props) {
            String propValue = properties.get(prop);
            memoryStream.writeASCII(prop);
            memoryStream.writeASCII(":");
            memoryStream.writeASCII(propValue);
            memoryStream.writeASCII(";");
        }

        // Adornment output comes after the plain properties, so for the same name the adornment
        // value appears later in the block.
        if (adornment != null) {
            HtmlStyleWriter.writeAllAdornmentAttributes(adornment, memoryStream);
        }
        memoryStream.writeASCII("}");


        // For the map {"color":"red","a":"1"} the result is "{a:1;color:red;}".
        var rule = memoryStream.toString();
        // Line breaks are stripped only when an adornment was written, since only that step can
        // add them here.
        if (adornment != null) {
            // remove the line breaks from the written adornment styles
            rule = rule.replace("\n", "");
        }

        this.selectorText = selectorText;
        this.rule = rule;
    }

    /**
     * Sets rending cache.
     * <p>
     *     The rending cache will used in the current threads.
     *     see {@link #forElement(Map, Adornment)}
     * </p>
     *
     * @param cache The cache that used from {@link #forElement(Map, Adornment)}
     */
    public static void setRenderingCache(@Nullable RenderedStyleCache cache) {
        RENDERING_CACHE.set(cache);
    }

    /**
     * Returns the rending cache.
     * <p>
     *     The rending cache will used in the current threads.
     *     see {@link #forElement(Map, Adornment)}
     * </p>
     *
     * @return The cache that used from {@link #forElement(Map, Adornment)} in the current thread
     */
    @Nullable
    public static RenderedStyleCache getRenderingCache() {
        return RENDERING_CACHE.get();
    }

    /**
     * @param properties The actual style rule as CSS style properties.
     * @param adornment The actual style rule as Adornment attributes.
     * @return RenderedElementStyle ruleContent.
     */
    static @Nonnull String buildRuleContent(@Nonnull Map<@Nonnull String, @Nonnull String> properties, @Nullable Adornment adornment) {
        // Builds the same block as the constructor but keeps any line breaks;
        // createWithRuleContent removes them, so a rule built either way compares equal.
        var props = new ArrayList<>(properties.keySet());
        Collections.sort(props);

        var memoryStream = new MemoryStream();

        memoryStream.writeASCII("{");

        for (var prop : props) {
            String propValue = properties.get(prop);
            memoryStream.writeASCII(prop);
            memoryStream.writeASCII(":");
            memoryStream.writeASCII(propValue);
            memoryStream.writeASCII(";");
        }

        if (adornment != null) {
            HtmlStyleWriter.writeAllAdornmentAttributes(adornment, memoryStream);
        }
        memoryStream.writeASCII("}");

        return memoryStream.toString();
    }

    /**
     * @param selectorText The css selector.
     * @param ruleContent The content (the css properties) as String.
     * @return The style.
     */
    static @Nonnull RenderedElementStyle createWithRuleContent(@Nonnull String selectorText, @Nonnull String ruleContent)
    {
        RenderedElementStyle result = new RenderedElementStyle();
        result.selectorText = selectorText;
        result.rule = ruleContent;
        // Stripping line breaks lets a rule from buildRuleContent match one built by the
        // constructor with the same input.
        if (ruleContent.contains("\n")) {
            // remove the line breaks from the rule
            result.rule = result.rule.replace("\n", "");
        }
        return result;
    }


    /**
     * @return The style class name without selector prefix '.'.
     */
    public @Nonnull String getClassName() {
        // Assumes a one-character prefix such as '.'; for a global rule selector this simply drops
        // its first character, and an empty selector throws.
        return selectorText.substring(1);
    }

    /**
     * @return The CSS style selector. Assigned for use in a stylesheet.
     */
    public @Nonnull String getSelectorText() {
        return selectorText;
    }

    /**
     * @return The CSS style rule, e.g. <i>display: none</i>.
     */
    public @Nonnull String getRule() { return rule; }

    @Override
    public int hashCode() {
        return Objects.hash(rule, selectorText);
    }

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
        RenderedElementStyle other = (RenderedElementStyle) obj;
        return Objects.equals(rule, other.rule) && Objects.equals(selectorText, other.selectorText);
    }

    @Override
    public @Nonnull String toString() {
        // Selector and block joined form one complete CSS rule, e.g. ".abc{a:1;}".
        return selectorText + rule;
    }

}
