package com.inet.report.adhoc.designer;

import com.inet.report.renderer.doc.Adornment;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Caches element styles by their rule content. Styles of the previous generation are reused, so equal rules keep
 * their selector from one generation to the next.
 */
public class RenderedStyleCache {

    /** Styles of the previous generation, by rule content **/
    @Nonnull
    private Map<@Nonnull String, @Nonnull RenderedElementStyle> previousStyles = new HashMap<>();

    /** Styles of the current generation, by rule content */
    @Nonnull
    private Map<@Nonnull String, @Nonnull RenderedElementStyle> currentStyles = new HashMap<>();

    /**
     * Never reset, so selectors stay unique for the lifetime of the cache.
     */
    private int styleCounter;

    public RenderedStyleCache() {
    }

    /**
     * Returns one style per distinct rule content. A match from the previous generation is carried
     * over with its old selector; only content new in both generations gets a fresh ".sN"
     * selector.
     */
    public @Nonnull RenderedElementStyle styleFor(@Nonnull Map<@Nonnull String, @Nonnull String> styles,
            @Nullable Adornment adornment) {
        String ruleContent = RenderedElementStyle.buildRuleContent(styles, adornment);
        RenderedElementStyle style = currentStyles.get(ruleContent);
        if (style != null) {
            return style;
        }

        style = previousStyles.get(ruleContent);
        if (style == null) {
            style = RenderedElementStyle.createWithRuleContent(nextSelector(), ruleContent);
        }
        currentStyles.put(ruleContent, style);
        return style;
    }

    /**
     * Styles not requested since the last call are dropped here, so a rule unused for one full
     * generation gets a new selector if it comes back.
     */
    public void nextGeneration() {
        previousStyles = currentStyles;
        currentStyles = new HashMap<>();
    }

    private @Nonnull String nextSelector() {
        return ".s" + styleCounter++;
    }
}
