package com.inet.help.api;

import com.inet.annotations.InternalApi;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.jsoup.nodes.Document;

/**
 * Changes the content of a help page before it is sent, for example to leave out or reorder the sections that describe
 * settings. The processors are registered as extension <code>HelpPageContentProcessor</code>; the help server calls each
 * of them for every page it sends.
 */
@InternalApi
public interface HelpPageContentProcessor
{
    /**
     * Changes the content of a help page.
     *
     * @param helpKey the key with which the page was opened
     * @param jsoupDocument the content of the page, changed in place
     * @param subpages the sub pages of the page
     * @param locale the language of the page
     */
    void process( @Nonnull String helpKey, @Nonnull Document jsoupDocument, @Nonnull List<HelpPage> subpages, @Nonnull Locale locale );

    /**
     * Registers a processor as extension of the plugin manager.
     *
     * @param processor the processor
     */
    static void register( @Nonnull HelpPageContentProcessor processor )
    {
        ServerPluginManager.getInstance().register( HelpPageContentProcessor.class, processor );
    }
}
