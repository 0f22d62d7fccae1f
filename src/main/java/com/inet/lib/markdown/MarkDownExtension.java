package com.inet.lib.markdown;

import com.inet.annotations.InternalApi;
import com.inet.lib.json.FastStringReader;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An extension for MarkDown
 */
@InternalApi
public interface MarkDownExtension {

    /**
     * Read the markdown on given position to check if it is a markdown in this extension.
     *
     * @param level the level value passed by the parser
     * @param state the reader of the markdown source
     * @return the token or null.
     */
    @Nullable
    MarkDownToken read(int level, FastStringReader state);

    /**
     * Format a markdown token to html text.
     *
     * @param token the MarkDown token
     * @param html the html stringbuilder where the format token was appended.
     * @return true, if the token was accepted as extension.
     */
    boolean format(@Nonnull MarkDownToken token, @Nonnull StringBuilder html);
}
