/*
 * Handles the classpath search button. It starts a ClasspathScanTask inside a ProgressDialog and,
 * when that dialog closes, replaces the table's model with a new one from
 * DriverListPane.createDriverModel, so that drivers found by the scan appear.
 */
package com.inet.remote.gui.modules.datasource;

import com.inet.remote.gui.echo2.ProgressDialog;
import com.inet.remote.gui.i18n.MessageBundle;

import echopointng.table.SortableTable;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

class SearchClasspathListener implements ActionListener {

    final DriverListPane pane;
    final MessageBundle messages;
    final SortableTable table;

    SearchClasspathListener( DriverButtonRow buttonRow, DriverListPane pane, MessageBundle messages,
            final SortableTable table ) throws InterruptedException {
        this.pane = pane;
        this.messages = messages;
        this.table = table;
    }

    public void actionPerformed( ActionEvent e ) {
        try {
            ClasspathScanTask task = new ClasspathScanTask( this );
            new ProgressDialog( messages.getMsg( "dl.searchInClasspath" ), //
                    task, 500, new WindowPaneListener() {
                        public void windowPaneClosing( WindowPaneEvent e ) {
                            table.setModel( pane.createDriverModel() );
                        }
                    } );
        } catch( Throwable e1 ) {
            // Any Throwable, checked or not, is rethrown unchanged, including the
            // InterruptedException that the task constructor declares.
            throw rethrow( e1 );
        }
    }

    /**
     * Rethrows the given throwable unchanged, also if it is a checked exception.
     */
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {
        throw (T)thrown;
    }
}
