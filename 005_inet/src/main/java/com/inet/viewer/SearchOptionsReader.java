package com.inet.viewer;

import java.util.ArrayList;

/**
 * Reads search options from the message stream and passes them to a listener.
 */
public class SearchOptionsReader extends MessageReader {

    /**
     * Gets one SearchOptions object for each options message.
     */
    SearchOptionsListener listener;

    /**
     * Creates a reader that will send messages to <code>listener</code> when
     * they arrive.
     * @param listener Listener to send to.
     */
    public SearchOptionsReader(SearchOptionsListener listener) {
        this.listener = listener;
    }


    public void finish() {
        readMessages();
    }

    @Override
    protected boolean handleMessage(int messageCode) {
        switch (messageCode) {
        // Layout: flag int, entry count, that many strings, then title and summary. The bit order
        // matches the field docs in SearchOptions.
        case 5:
            SearchOptions options = new SearchOptions();
            int flags = readInt();
            options.mainReport = (flags & 0x1) > 0;
            options.subreport = (flags & 0x2) > 0;
            options.currentPage = (flags & 0x4) > 0;
            options.sectionTypes = (flags & 0x8) > 0;
            options.section = (flags & 0x10) > 0;
            options.parameters = (flags & 0x20) > 0;
            options.formulas = (flags & 0x40) > 0;
            options.groups = (flags & 0x80) > 0;
            options.olap = (flags & 0x100) > 0;

            int len = (int) readInt();
            options.entries = new ArrayList(len);
            for (int i = 0; i < len; i++)
                options.entries.add(readString());
            options.title = readString();
            options.summary = readString();
            listener.setSearchOptions(options);
            // Returning false stops reading after the options message. All other codes return true
            // and are skipped.
            return false;
        }
        return true;
    }
}
