/*
 * DAV resource whose tags live only in memory. getTags returns null until saveTags stores the
 * given list itself, and saveTags always reports success.
 */
package com.inet.report.repository.filechooser.tagging;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;

import java.util.List;

import org.apache.webdav.lib.WebdavResource;

public class TaggedDavResource extends DavResource {

    private List tags2;

    public TaggedDavResource(WebdavResource resource, DavFolder parent) {
        super(resource, parent);
    }

    public List getTags() {
        return tags2;
    }

    public boolean saveTags(List tags) {
        this.tags2 = tags;
        return true;
    }

}
