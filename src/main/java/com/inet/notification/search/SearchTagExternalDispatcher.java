package com.inet.notification.search;

import com.inet.search.SearchTag;

/**
 * Search tag to find external dispatchers
 */
public class SearchTagExternalDispatcher extends SearchTag
{
    public static final String KEY = "notificationsettings";

    /**
     * new instance
     */
    public SearchTagExternalDispatcher()
    {
        // Uses the tokenizer above with weight 200, and the same key is used as the tag's second
        // name argument.
        super( KEY, new ExternalDispatcherTokenizer(), 200, KEY, false );
    }
}
