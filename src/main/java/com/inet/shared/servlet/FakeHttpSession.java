/*
 * Stands in for an HTTP session that the container never tracks. Attributes live in a thread-safe
 * map owned by this instance, while the id, timing and lifecycle methods return fixed values. The
 * legacy value methods delegate to or mirror the attribute methods, so both views share one map.
 */
package com.inet.shared.servlet;

import com.inet.annotations.InternalApi;

import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * HttpSession Object for requests to public servlets.
 *
 */
@InternalApi
public class FakeHttpSession implements HttpSession {

    private final long creationTime;
    private final ConcurrentHashMap<String, Object> attributes;

    public FakeHttpSession() {
        this.creationTime = System.currentTimeMillis();
        this.attributes = new ConcurrentHashMap<>();
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public String getId() {
        return "nosession";
    }

    @Override
    public long getLastAccessedTime() {
        // Access is never tracked, so the creation time is reported instead.
        return creationTime;
    }

    @Override
    public ServletContext getServletContext() {
        return ServletUtils.getServletContext();
    }

    /**
     * The value is ignored, and getMaxInactiveInterval keeps returning one.
     */
    @Override
    public void setMaxInactiveInterval(int interval) {

    }

    @Override
    public int getMaxInactiveInterval() {
        return 1;
    }

    @Override
    public HttpSessionContext getSessionContext() {
        return null;
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public Object getValue(String name) {
        return getAttribute(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    @Override
    public String[] getValueNames() {
        return attributes.keySet().toArray(new String[0]);
    }

    @Override
    public void setAttribute(String name, Object value) {
        // ConcurrentHashMap throws NullPointerException for a null name or value, so passing null
        // cannot be used to remove an attribute.
        attributes.put(name, value);
    }

    @Override
    public void putValue(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    @Override
    public void removeValue(String name) {
        removeAttribute(name);
    }

    /**
     * Does nothing, so stored attributes stay in place after this call.
     */
    @Override
    public void invalidate() {

    }

    @Override
    public boolean isNew() {
        // Always reports a new session, since none is ever tracked.
        return true;
    }

}
