package com.inet.viewer;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.inet.viewer.widgets.ProgressBar;

/**
 * <p>
 * Shows the state of the running progresses of one type for a report view. <br>
 * The cancel button cancels the latest running progress and is only enabled while a progress is running.
 * </p>
 */
public class ProgressPanel extends JPanel implements PropertyChangeListener {

    private JLabel iconLabel = new JLabel();

    private JButton cancelButton = new JButton();

    private ProgressBar progressBar = new ProgressBar();

    private int type;

    private ReportView reportView;

    private ProgressWatcher progressWatcher = new ProgressWatcher();

    /**
     * Progresses of this panel's type and view, oldest first. The last element drives the bar and
     * is the one cancelled. Guarded by synchronizing on the list itself.
     */
    private ArrayList runningProgresses = new ArrayList();

    /**
     * Create a new ProgressPanel.
     * 
     * @param reportView the report view whose progresses are shown
     * @param type the type of the progresses shown by this panel
     * @param image icon to be shown
     */
    public ProgressPanel( ReportView reportView, int type, ImageIcon image ) {

        iconLabel.setIcon( image );

        this.reportView = reportView;

        this.type = type;

        buildLayout();
    }

    /**
     * The progress panel consists of a label and a progress bar and a cancel button at the near right edge.
     */
    private void buildLayout() {

        // Preferred, minimum and maximum sizes are equal, so layouts that honour them keep the
        // panel at 100x25.
        this.setPreferredSize( new Dimension( 100, 25 ) );
        this.setMinimumSize( new Dimension( 100, 25 ) );
        this.setMaximumSize( new Dimension( 100, 25 ) );
        this.setBorder( BorderFactory.createEtchedBorder() );

        cancelButton.setAction( cancelAction );
        cancelButton.setName( "btnCancel" + type );
        cancelButton.setRolloverEnabled( true );
        // Not focusable, so clicking cancel does not take focus away from the report.
        cancelButton.setFocusable( false );
        cancelButton.setText( "" );
        cancelButton.setPreferredSize( new Dimension( 16, 16 ) );
        cancelButton.setMinimumSize( new Dimension( 16, 16 ) );
        cancelButton.setMaximumSize( new Dimension( 16, 16 ) );
        cancelButton.setBorder( BorderFactory.createEmptyBorder() );

        this.setLayout( new GridBagLayout() );

        // Both stay disabled until a progress with a positive total arrives.
        iconLabel.setEnabled( false );
        cancelButton.setEnabled( false );

        add( iconLabel, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );

        add( progressBar, new GridBagConstraints( 1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                                  GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        add( cancelButton, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                                   GridBagConstraints.NONE, new Insets( 0, 3, 0, 0 ), 0, 0 ) );

    }

    /**
     * If the total progress is not positive, the icon label and the cancel button will be disabled.
     * 
     * @param value the total progress of the current progress
     */
    private void updateProgress( final int value ) {

        // Posted to the event dispatch thread, so this may be called from any thread. A total of 0
        // or less disables the icon and the cancel button.
        SwingUtilities.invokeLater( new Runnable()

        {

            public void run() {

                progressBar.setMaximumValue( value );
                iconLabel.setEnabled( value > 0 ); // disable the iconLabel if there is no total progress
                cancelButton.setEnabled( value > 0 ); // disable the cancelButton if there is no total progress
            }
        } );
    }

    private void setProgressValue( int i ) {
        progressBar.setValue( i );
    }

    public void setProgressTotal( int i ) {
        progressBar.setTextMode( i );
    }

    /**
     * One shared instance, so posting it several times only resets the same state again.
     */
    Runnable hideProgressRunnable = new Runnable() {

        public void run() {

            progressBar.setMaximumValue( 0 );
            iconLabel.setEnabled( false );
            cancelButton.setEnabled( false );
            repaint();
        }
    };

    private void scheduleHide() {
        javax.swing.SwingUtilities.invokeLater( hideProgressRunnable );
    }

    private final ViewerAction cancelAction = new ViewerAction( null, "cancel", "stop.gif", 0, 0, 0, null ) {

        /**
         * @see com.inet.viewer.ViewerAction#actionPerformed(ActionEvent)
         */
        public void actionPerformed( ActionEvent e ) {

            // Cancels only the most recently added running progress. Older ones keep running.
            if( runningProgresses.size() > 0 ) { // if progresses are active

                ( (Progress)runningProgresses.get( runningProgresses.size() - 1 ) ).cancel(); // cancel the latest
                // running progress
            }
        }
    };

    /**
     * Unregisters the ProgressPanel as PropertyChangeListener and stops the progressBar's animation.
     */
    void unregister() {
        // Pairs with register(). Watchers already attached to running progresses stay attached.
        progressBar.stopAnimation();
        reportView.getReportViewer().getProgressPool().removeStateChangeListener( this );
    }

    /**
     * Registers the ProgressPanel as a PropertyChangeListener and starts the progressBar's animation.
     */
    void register() {
        progressBar.startAnimation();
        reportView.getReportViewer().getProgressPool().addStateChangeListener( this );
    }

    /**
     * <p>
     * This is a PropertyChange of the ProgressPool and if the PropertyName is "LastRunning". <br>
     * </p>
     */
    public void propertyChange( PropertyChangeEvent evt ) {

        // Only LastRunning is handled. Its new value is a Progress or null.
        if( evt.getPropertyName().equals( "LastRunning" ) ) { // if the
            // PropertyName
            // equals "LastRunning"

            Progress newProgress = (Progress)evt.getNewValue(); // the value

            if( newProgress != null ) {
                // Progresses of another type, or of another report view (compared by identity),
                // are ignored.
                if( newProgress.getType() != type ) {
                    return; // if the progress's type is not this panel's type return directly
                }
                if( newProgress.getReportView() == reportView ) { // if the new progress' reportView equals this
                    // panel's report view
                    synchronized( runningProgresses ) { // synchronize the whole block
                        // A progress reported again is not added twice and does not get a second
                        // watcher.
                        if( !runningProgresses.contains( newProgress ) ) { // if this progress is not part of the
                            // running progresses
                            runningProgresses.add( newProgress ); // add the new progress to the running progresses
                            newProgress.addPropertyChangeListener( progressWatcher ); // watch the state of the
                            // new progress
                        }
                    }
                }
            }
        }
    }

    /**
     * Watches the state of the running progresses. <br>
     * This will take care of the progress' status.
     */
    class ProgressWatcher implements PropertyChangeListener {

        public void propertyChange( PropertyChangeEvent evt ) {

            Progress progress = (Progress)evt.getSource(); // get the progress that is the property change's source
            synchronized( runningProgresses ) {
                // A finished progress, or one with status 5, is dropped from the list and no
                // longer watched.
                if( progress.isFinished() || progress.getStatus() == 5 ) {
                    progress.removePropertyChangeListener( this );
                    runningProgresses.remove( progress );
                }
            }

            // Events from a running progress other than the latest update nothing here. Only the
            // removal above applies to them.
            if( runningProgresses.size() > 0 ) { // if at least one
                // progress is currently
                // running
                Progress currProgress = (Progress)runningProgresses.get( runningProgresses.size() - 1 ); // get
                // the
                // latest
                // running
                // progress
                if( currProgress == (Progress)evt.getSource() ) { // if the progress is the source of the event
                    // handle the progress
                    updateProgress( currProgress.getTotalProgress() ); // update
                    // the
                    // progress
                    // for
                    // the
                    // new
                    // progress
                    progressBar.setIndeterminate( currProgress.isIndeterminate() ); // if the progress's
                    // indeterminate property
                    // is set then display the
                    // progress bar as
                    // indeterminate
                    setProgressValue( currProgress.getProgress() ); // update the
                    // progress's
                    // value
                }
            } else { // there are no running progresses any more
                // The list is empty: the reset to the idle state is posted to the event thread.
                scheduleHide(); // hide the progress bar and the icon
            }
        }
    }
}
