package com.inet.viewer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Stores all progresses that are currently running.
 * This class can notify that the progresses were changed.
 */
public class ProgressPool {

	private ArrayList searchProgresses = new ArrayList();
	private ArrayList printProgresses = new ArrayList();
	private ArrayList pageLoaderProgresses = new ArrayList();
	private ArrayList exportProgresses = new ArrayList();
	private ArrayList invisibleProgresses = new ArrayList();

	protected PropertyChangeSupport propertySupporter = new PropertyChangeSupport( this );


	/**
	 * Add a new Progress. This is called from the Progress constructor.
	 * @param progress a Progress
	 */
	void addProgress(Progress progress) {
		// Unknown type values fall into the invisible list, matching listForType's default branch.
		ArrayList list = listForType( progress.getType() );
		synchronized( list ) {
			list.add( progress );
		}
		// Every progress gets its own StatusListener instance, which removes only itself once the
		// progress finishes.
		progress.addPropertyChangeListener( new StatusListener() );

		// Copies the pool-level listeners onto the new progress so they also receive its events,
		// including the INITIALIZED change fired right after registration.
		PropertyChangeListener[] listeners = propertySupporter.getPropertyChangeListeners();
		for( int i=0; i<listeners.length; i++ ) {
    	    progress.addPropertyChangeListener( listeners[i] );
    	}
	}

	private ArrayList listForType( int type ) {
		switch( type ) {
			case Progress.TYPE_PAGELOADER : return pageLoaderProgresses;
			case Progress.TYPE_PRINT : return printProgresses;
			case Progress.TYPE_EXPORT : return exportProgresses;
			case Progress.TYPE_SEARCH : return searchProgresses;
			default : return invisibleProgresses;
		}
	}

	private ArrayList getAllProgresses() {
		ArrayList list = new ArrayList();
		list.addAll( pageLoaderProgresses );
		list.addAll( printProgresses );
		list.addAll( exportProgresses );
		list.addAll( searchProgresses );
		list.addAll( invisibleProgresses );
		return list;
	}

	/**
	 * Returns the most recently added progress of the given type with a known total, or null.
	 */
	private Progress findDeterminateProgress(int type) {
		ArrayList list = listForType( type );
		synchronized (list) {
			// Walks the list from the end, so the most recently added match wins; for a list of 3
			// the indices visited are 2, 1, 0.
			for( int i=1; i<list.size()+1; i++ ) {
				Progress p = (Progress)list.get( list.size()-i );
				if( p.getTotalProgress() > 0 ) {
					return p;
				}
			}
		}
		return null;
	}

	/**
	 * Add a listener to the change of the list or properties.
	 * @param l a listener
	 */
	public void addStateChangeListener(PropertyChangeListener l ) {
		if( l == null ) {
			throw new IllegalArgumentException();
		}
		PropertyChangeListener[] listeners = propertySupporter.getPropertyChangeListeners();
		for( int i=0; i<listeners.length; i++ ) {
			// Compares identity, so the same listener object is attached only once to the pool and
			// to each progress.
			if( l == listeners[i] ) {
				return;
			}
		}
		propertySupporter.addPropertyChangeListener( l );
		// Iterates over a fresh copy of all lists, so progresses finishing meanwhile cannot break
		// the iteration.
		Iterator iter = getAllProgresses().iterator();
		while( iter.hasNext() ) {
			Progress progress = (Progress)iter.next();
			progress.addPropertyChangeListener( l );
		}
	}

	/**
	 * Remove Change Listener
	 * @param l a listener to remove
	 */
	public void removeStateChangeListener(PropertyChangeListener l ) {
		if( l == null ) {
			throw new IllegalArgumentException();
		}
		propertySupporter.removePropertyChangeListener( l );
		Iterator iter = getAllProgresses().iterator();
		while( iter.hasNext() ) {
			Progress progress = (Progress)iter.next();
			progress.removePropertyChangeListener( l );
		}
	}

	/**
	 * Removes finished progresses from the pool and fires 'LastRunning' events on status changes.
	 */
	final class StatusListener implements PropertyChangeListener {

		/**
		 * {@inheritDoc}
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			if( evt.getPropertyName().equals( Progress.PROP_PROGRESS_STATUS  ) ) {

				// remove a Progress from the list on completion
				Progress progress = (Progress)evt.getSource();
				if( progress.isFinished() ) {
					ArrayList list = listForType( progress.getType() );
					synchronized( list ) {
						// The progress leaves the pool as soon as it reaches a finished state; the
						// event then has the progress as old value and null as new.
						list.remove( progress );
						progress.removePropertyChangeListener( this );
						PropertyChangeEvent e = new PropertyChangeEvent( progress, "LastRunning", progress, null );
						propertySupporter.firePropertyChange( e );
					}
				}

				// This is a separate check, so a finished progress fires only the removal event
				// above and never this one.
				if( progress.getStatus() == Progress.STATUS_RUNNING ) {
					PropertyChangeEvent e = new PropertyChangeEvent( progress, "LastRunning", null, progress );
					propertySupporter.firePropertyChange( e );
				}
				if( progress.getStatus() == Progress.STATUS_IDLE ) {
					// An idle progress has no known total; listeners are pointed to the newest
					// same-type progress with a positive total instead, or get no event if none
					// exists.
					Progress deterP = findDeterminateProgress( progress.getType() );
					if( deterP != null ) {
						PropertyChangeEvent e = new PropertyChangeEvent( progress, "LastRunning", progress, deterP );
						propertySupporter.firePropertyChange( e );
					}
				}
			}
		}
	}


}
