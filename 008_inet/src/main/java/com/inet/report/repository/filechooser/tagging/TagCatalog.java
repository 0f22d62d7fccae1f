/*
 * Holds the list of known tag names, seeded from a WebDAV connector when one is given. addTag
 * trims names and skips duplicates, and getTags returns a fresh copy on each call.
 */
package com.inet.report.repository.filechooser.tagging;

import com.inet.report.repository.davclient.WebDavConnector;

import java.util.ArrayList;
import java.util.List;

public class TagCatalog {

    private List tags = new ArrayList();

    public TagCatalog(WebDavConnector connector) {
        if (connector != null) {
            tags.addAll(connector.getAvailableTags());
        }
    }

    public void addTag(String tag) {
        tag = tag.trim();
        if (!tags.contains(tag)) {
            tags.add(tag);
        }
    }

    public List getTags() {
        List copy = new ArrayList();
        copy.addAll(tags);
        return copy;
    }

}
