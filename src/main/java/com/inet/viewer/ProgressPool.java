package com.inet.viewer;

import com.inet.annotations.PublicApi;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The ProgressPool holds all progresses. The Progresses are registered to the pool when they are
 * created and removed after they finished. The PropertyChangeListener fires events for all group
 * status changes and changing of the progresses.
 * <p>
 * <li>If a progress enters its running status a LastRunning Event with o = null and n = the
 * progress fires <li>If a progress finished, a LastRunning Event with o = the progress and n = null
 * fires. <li>If a progress becomes idle and there is a progress of the same type with a total
 * progress greater 0, a LastRunning Event with o = the idle progress and n = that progress fires.
 * <p>
 * The Events have the name "LastRunning". If you want to listen all changes, add the
 * PropertyChangeListener to the ProgressPool and all progresses. If you want only listen changes
 * of the ProgressPool, add the PropertyChangeListener to the pool only.
 */
@PublicApi
public class ProgressPool {

    /**
     * One list per progress type, each in order of registration.
     */
    private ArrayList searchProgresses = new ArrayList();

    private ArrayList printProgresses = new ArrayList();

    private ArrayList pageLoaderProgresses = new ArrayList();

    private ArrayList exportProgresses = new ArrayList();
    
    private ArrayList invisibleProgresses = new ArrayList();

    protected PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Listeners already on the pool are added to the progress as well, so they also get its own
     * status and progress events.
     */
    void registerProgress(Progress o) {
        ArrayList list = listForType(o.getType());
        synchronized(this) {
            list.add(o);
        }
        StatusListener listener = new StatusListener();
        o.addPropertyChangeListener(listener);
        PropertyChangeListener[] l = propertyChangeSupport.getPropertyChangeListeners();
        for(int i = 0; i < l.length; i++) {
            o.addPropertyChangeListener(l[i]);
        }

    }

    private ArrayList listForType(int type) {
        ArrayList list;
        // Any type not listed, including TYPE_INVISIBLE, goes to the invisible list.
        switch(type) {
            case Progress.TYPE_SEARCH:
                list = searchProgresses;
                break;
            case Progress.TYPE_PRINT:
                list = printProgresses;
                break;
            case Progress.TYPE_PAGELOADER:
                list = pageLoaderProgresses;
                break;
            case Progress.TYPE_EXPORT:
                list = exportProgresses;
                break;
            default:
                list = invisibleProgresses;
        }
        return list;
    }

    /**
     * Callers iterate the copy while progresses register or finish.
     */
    private ArrayList allProgresses() {
        // clone to avoid exceptions of in use lists
        ArrayList all;
        synchronized(this) {
            all = new ArrayList();
            all.addAll(pageLoaderProgresses);
            all.addAll(printProgresses);
            all.addAll(exportProgresses);
            all.addAll(searchProgresses);
            all.addAll(invisibleProgresses);
        }
        return all;
    }

    /**
     * Walks from newest to oldest and returns the most recently registered progress with a total
     * above 0, or null.
     */
    private Progress findLastRunning(int type) {
        ArrayList list = listForType(type);
        synchronized(this) {
            for(int i = 1; i < list.size() + 1; i++) {
                Progress p = (Progress)list.get(list.size() - i);
                if(p.getTotalProgress() > 0) {
                    return p;
                }
            }
            return null;
        }
    }

    /**
     * Add PropertyChangeListener.
     *
     * @param listener The listener to add.
     */
    public void addStateChangeListener(PropertyChangeListener listener) {
        // Null is rejected; a listener already added is ignored, so it is never notified twice.
        if(listener == null) {
            throw new IllegalArgumentException();
        }
        PropertyChangeListener[] l = propertyChangeSupport.getPropertyChangeListeners();
        for(int i = 0; i < l.length; i++) {
            if(listener == l[i]) {
                return;
            }
        }
        propertyChangeSupport.addPropertyChangeListener(listener);
        Iterator it = allProgresses().iterator();
        while(it.hasNext()) {
            ((Progress)it.next()).addPropertyChangeListener(listener);
        }
    }

    /**
     * Removes a PropertyChangeListener from the listener list.
     *
     * @param listener The listener to remove.
     */
    public void removeStateChangeListener(PropertyChangeListener listener) {
        if(listener == null) {
            throw new IllegalArgumentException();
        }
        // Also detached from every registered progress, since addStateChangeListener attached it
        // there.
        propertyChangeSupport.removePropertyChangeListener(listener);
        Iterator it = allProgresses().iterator();
        while(it.hasNext()) {
            ((Progress)it.next()).removePropertyChangeListener(listener);
        }
    }


    /**
     * StatusListener class fires the last running events. Note, that the o or n values of this
     * event may be null, before you get the original source of the progress.
     */
    class StatusListener implements PropertyChangeListener {

        /**
         * Only status changes are handled; progress and total changes are ignored.
         */
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if(evt.getPropertyName().equals(Progress.PROP_PROGRESS_STATUS)) {
                Progress progress = (Progress)evt.getSource();
                // A finished progress leaves its list and loses this listener before "LastRunning"
                // fires with old = progress and new = null.
                if(progress.isFinished()) {
                    ArrayList list = listForType(progress.getType());
                    synchronized(ProgressPool.this) {
                        list.remove(progress);
                        progress.removePropertyChangeListener(this);
                        PropertyChangeEvent finished = new PropertyChangeEvent(progress, "LastRunning", progress, null);
                        propertyChangeSupport.firePropertyChange(finished);
                    }
                }
                if(progress.getStatus() == Progress.STATUS_RUNNING) {
                    PropertyChangeEvent running = new PropertyChangeEvent(progress, "LastRunning", null, progress);
                    propertyChangeSupport.firePropertyChange(running);
                }
                // An idle progress has a total of 0, so findLastRunning returns a different one
                // and the event always fires.
                if(progress.getStatus() == Progress.STATUS_IDLE) { // get last running
                    Progress last = findLastRunning(progress.getType());
                    if(last != null) {
                        PropertyChangeEvent lastRunning = new PropertyChangeEvent(progress, "LastRunning", progress, last);
                        propertyChangeSupport.firePropertyChange(lastRunning);
                    }
                }
            }
        }
    }
}
