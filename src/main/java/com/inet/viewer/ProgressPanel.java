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

import com.inet.viewer.widgets.ProgressBar2;

/**
 * This components shows an {@link Progress} in a small panel with progress bar
 * icon and cancel button. It listens on the progress pool and grabs Progresses that equals its report
 * view and type flag. It only uses the last Progress in this container.
 */
public class ProgressPanel extends JPanel implements PropertyChangeListener {

    /**
     * Icon and cancel button start disabled and are enabled only while a tracked Progress reports
     * a total above 0.
     */
    private JLabel iconLabel = new JLabel();

    private JButton cancelButton = new JButton();

    private ProgressBar2 progressBar = new ProgressBar2();

    private int type;

    private ReportView reportView;

    private ProgressChangeListener stateListener = new ProgressChangeListener();

    /**
     * Progresses of this panel's type and report view, in the order first seen. Only the last
     * entry drives the bar and the cancel button. Adds and removes synchronize on the list itself.
     */
    private ArrayList progressList = new ArrayList();

    /**
     * A single shared instance, posted to the event thread. A maximum of 0 empties the bar.
     */
    Runnable resetProgressRunnable = new Runnable() {
        public void run() {
            progressBar.setMaximum(0);
            iconLabel.setEnabled(false);
            cancelButton.setEnabled(false);
            repaint();
        }
    };

    /**
     * Cancels only the newest tracked Progress. Older entries keep running and stay in the list.
     */
    private final ViewerAction cancelAction = new ViewerAction(null, "cancel", "stop.gif", 0, 0, 0, null) { //$NON-NLS$
        @Override
        public void actionPerformed( ActionEvent e ) {
            if( progressList.size() > 0 ) {
                Progress progress = (Progress)progressList.get( progressList.size() - 1 );
                progress.cancel();
            }
        }
    };

    /**
     * The panel does not receive pool events until register() is called.
     */
    public ProgressPanel( ReportView reportView, int type, ImageIcon icon ) {
        this.iconLabel.setIcon( icon );
        this.reportView = reportView;
        this.type = type;
        layoutComponents();
    }

    /**
     * Layout the components of this panel.
     */
    private void layoutComponents() {
        // Fixed at 100x25 so the surrounding layout cannot stretch or shrink it.
        setPreferredSize( new Dimension( 100, 25 ) );
        setMinimumSize( new Dimension( 100, 25 ) );
        setMaximumSize( new Dimension( 100, 25 ) );
        setBorder( BorderFactory.createEtchedBorder() );

        cancelButton.setAction( cancelAction );
        // The type is part of the name so buttons of several panels get distinct names.
        cancelButton.setName( "btnCancel" + type ); //$NON-NLS$
        cancelButton.setRolloverEnabled( true );
        cancelButton.setFocusable( false );
        cancelButton.setText( "" ); //$NON-NLS$
        cancelButton.setPreferredSize( new Dimension( 16, 16 ) );
        cancelButton.setMinimumSize( new Dimension( 16, 16 ) );
        cancelButton.setMaximumSize( new Dimension( 16, 16 ) );
        cancelButton.setBorder( BorderFactory.createEmptyBorder() );

        setLayout( new GridBagLayout() );

        iconLabel.setEnabled( false );
        cancelButton.setEnabled( false );
        add( iconLabel, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
        // Only the bar has a weight, so it takes all width left over by the icon and the button.
        add( progressBar, new GridBagConstraints( 1, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( cancelButton, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
    }

    /**
     * Use the swing thread to update the upper limit of the progress bar
     * @param value
     *            the upper limit
     */
    private void updateProgress( final int value ) {
        // Posted to the event thread. A maximum of 0 or less also disables the icon and the cancel
        // button, as the reset does.
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
               progressBar.setMaximum( value );
               iconLabel.setEnabled( value > 0 );
               cancelButton.setEnabled( value > 0 );
            }
        } );
    }

    /**
     * Update the value of the progress bar
     * @param value
     *            the value
     */
    private void updateProgressValue( int value ) {
        // Unlike updateProgress, this sets the value on the calling thread.
        progressBar.setValue( value );
    }

    public void setProgress( int progress ) {
        progressBar.setDisplayMode( progress );
    }

    /**
     * Set progress bar extend length to 0, which clears the progress bar
     */
    private void resetProgress() {
        SwingUtilities.invokeLater( resetProgressRunnable );
    }

    /**
     * Counterpart of register(). It stops the bar's timer and detaches from the pool. Calls should
     * be paired.
     */
    void unregister() {
        progressBar.stopTimer();
        reportView.getReportViewer().getProgressPool().removeStateChangeListener( this );
    }

    void register() {
        progressBar.startTimer();
        reportView.getReportViewer().getProgressPool().addStateChangeListener( this );
    }

    /**
     * Property change event fired by progress pool
     * @param event
     *            the Event
     */
    public void propertyChange( PropertyChangeEvent event ) {
        // Only "LastRunning" events are used. Their new value is the Progress that is running.
        if ( event.getPropertyName().equals( "LastRunning" )) { //$NON-NLS$
            Progress p = (Progress)event.getNewValue();
            // The report view is compared by identity, so only Progresses of exactly this view are
            // tracked.
            if ( p != null && p.getType() == type && p.getReportView() == reportView ) {
                synchronized( progressList ) {
                    // A Progress announced more than once gets a single list entry and a single
                    // listener.
                    if ( !progressList.contains( p ) ) {
                        progressList.add( p );
                        p.addPropertyChangeListener( stateListener );
                    }
                }
            }
        }
    }

    /**
     * Listen on the progress object and remove them from the progress list if they are finished
     */
    class ProgressChangeListener implements PropertyChangeListener {
        public void propertyChange( PropertyChangeEvent event ) {
            Progress p = (Progress)event.getSource();
            synchronized( progressList ) {
                // A finished Progress, or one with status 5, is detached and dropped. Otherwise
                // the list would keep it forever.
                if( p.isFinished() || p.getStatus() == 5) {
                    p.removePropertyChangeListener( this );
                    progressList.remove( p );
                }
            }

            if ( progressList.size() > 0 ) {
                Progress pg = (Progress)progressList.get( progressList.size()-1 );
                // Only events from the newest Progress update the bar. Events from older ones
                // matter only when they end.
                if ( pg == (Progress)event.getSource() ) {
                    updateProgress( pg.getTotalProgress() );
                    progressBar.setIndeterminate( pg.isIndeterminate() );
                    updateProgressValue( pg.getProgress() );
                }
            } else {
                // When nothing is left to track, the bar is cleared and the controls are disabled.
                resetProgress();
            }
        }
    }
}
