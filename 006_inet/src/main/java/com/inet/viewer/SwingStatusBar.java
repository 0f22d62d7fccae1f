/*
 * Builds a horizontal status strip: a bevelled panel holding an icon and one message label, four
 * progress panels that listen to the viewer's shared progress pool, and an optional memory bar
 * placed right after the message panel. Two message slots feed the single label. The info message
 * wins whenever it is set, and the status message may be drawn in red as an error. Every setter or
 * clear stores its slot and then calls refreshMessage. The progress panels are subscribed once in
 * the constructor; unregister and register detach and reattach them, and unregister also drops
 * every listener added through addStateChangeListener.
 */
package com.inet.viewer;

import com.inet.annotations.PublicApi;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

import com.inet.viewer.widgets.MemoryBar;

@PublicApi
public class SwingStatusBar extends JPanel implements StatusBar {

    /**
     * Starts with the document icon loaded in initComponents; setStatusIcon can replace it.
     */
    private JLabel                statusIconLabel;
    private JLabel                messageLabel;
    /**
     * Bevelled container for the icon and message label. It is always the first child of this bar,
     * including after setProgressWidgetVisible rebuilds the children.
     */
    private JPanel                statusPanel;

    /**
     * The custom status message
     */
    private String                statusMessage;

    /**
     * The information message, shown in preference to the status message
     */
    private String                infoMessage;
    /**
     * Chooses red or black for the status message. It is ignored while an info message is set,
     * because the info message is always drawn in black.
     */
    private boolean               statusIsError;
    /**
     * Holds listeners added through addStateChangeListener; unregister empties it, and register
     * does not refill it.
     */
    protected PropertyChangeSupport changeSupport = new PropertyChangeSupport( this );

    /**
     * Each of these panels is both a child of this bar and a state-change listener on
     * progressPool, so they are added to and removed from the pool as a group of four.
     */
    private ProgressPanel         printStatusButton;
    private ProgressPanel         saveStatusButton;
    private ProgressPanel         pageStatusButton;
    private ProgressPanel         searchStatusButton;

    /**
     * Shown between the message panel and the progress panels only while visible. It starts hidden
     * so that the first setProgressWidgetVisible(true) takes the branch that inserts it.
     */
    private MemoryBar             progressWidget;
    /**
     * Taken from the report viewer in initComponents; register and unregister use this same pool,
     * so the panels leave the pool they were added to.
     */
    private ProgressPool          progressPool;

    public SwingStatusBar( final ReportView reportView )
    {

        statusIconLabel = new JLabel();
        messageLabel = new JLabel( "" );
        statusPanel = new JPanel();

        // The labels and panel must exist before this call, because initComponents sets their
        // icon, layout and children.
        initComponents( reportView );
    }

    /**
     * Creates the visual gui components
     */
    private void initComponents( final ReportView reportView )
    {
        printStatusButton = new ProgressPanel( reportView, 1, ViewerUtils.getImageIcon( "print.gif" ) );
        saveStatusButton = new ProgressPanel( reportView, 2, ViewerUtils.getImageIcon( "save.gif" ) );
        pageStatusButton = new ProgressPanel( reportView, 0, ViewerUtils.getImageIcon( "page.gif" ) );
        searchStatusButton = new ProgressPanel( reportView, 3, ViewerUtils.getImageIcon( "search.gif" ) );
        progressWidget = new MemoryBar();
        progressWidget.setVisible( false );

        setLayout( new BoxLayout( this, BoxLayout.X_AXIS ) );

        // Load icon
        final ImageIcon pageIcon = ViewerUtils.getImageIcon( "cc_doc_16.gif" );
        statusIconLabel.setIcon( pageIcon );

        statusPanel.setLayout( new GridBagLayout() );
        // Fixed at 200 by 25 so the message area keeps its room even when the label text is empty.
        statusPanel.setMinimumSize( new Dimension( 200, 25 ) );
        statusPanel.setPreferredSize( new Dimension( 200, 25 ) );
        setBounds( 0, 0, 300, 25 );

        statusPanel.setBorder( BorderFactory.createBevelBorder( BevelBorder.LOWERED ) );
        // The icon sits in column 0 with zero weight and keeps its natural size. The message label
        // in column 1 has weight 1.0 and fill BOTH, so it takes all spare space.
        statusPanel.add( statusIconLabel, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, 0, new Insets(
                2,
                1,
                2,
                1 ), 0, 0 ) );
        statusPanel.add( messageLabel, new GridBagConstraints( 1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH,
                new Insets( 2, 5, 2, 5 ), 0, 0 ) );

        saveStatusButton.setOrientation( 0 );

        // Children go in as message panel, print, save, search, page. setProgressWidgetVisible
        // rebuilds the same order, inserting the memory bar right after the message panel.
        add( statusPanel );

        add( printStatusButton );
        add( saveStatusButton );
        add( searchStatusButton );
        add( pageStatusButton );

        progressPool = reportView.getReportViewer().getProgressPool();

        // Subscribes the four panels to progress state changes; unregister removes exactly these
        // four.
        progressPool.addStateChangeListener( printStatusButton );
        progressPool.addStateChangeListener( saveStatusButton );
        progressPool.addStateChangeListener( searchStatusButton );
        progressPool.addStateChangeListener( pageStatusButton );
        // The cast means this constructor needs a SwingReportView. Its view settings decide
        // whether the memory bar starts visible.
        setProgressWidgetVisible( ( (SwingReportView)reportView ).getViewSettings().isMemoryBarVisible() );
    }

    /**
     * If visible is true the memory bar is displayed next to the current status.
     * 
     * @param visible whether the memory bar should be shown
     */
    void setProgressWidgetVisible( boolean visible )
    {
        // Children are rebuilt only on a real change. Hidden to visible inserts the memory bar at
        // index 1, and visible to hidden rebuilds without it. A call with the current state leaves
        // the children untouched and only revalidates.
        if( !progressWidget.isVisible() && visible )
        {

            // revalidate toolbar
            removeAll();
            add( statusPanel );
            add( progressWidget );
            add( printStatusButton );
            add( saveStatusButton );
            add( searchStatusButton );
            add( pageStatusButton );

            progressWidget.setVisible( true );

        }
        else if( progressWidget.isVisible() && !visible )
        {
            // revalidate toolbar
            removeAll();
            add( statusPanel );
            add( printStatusButton );
            add( saveStatusButton );
            add( searchStatusButton );
            add( pageStatusButton );
            progressWidget.setVisible( false );
        }
        // After removeAll and add, revalidate makes the BoxLayout lay out the rebuilt children.
        invalidate();
        revalidate();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.viewer.StatusBar#getComponent()
     */
    @Override
    public Component getComponent()
    {
        return this;
    }

    /**
     * Detaches the four panels from the pool and lets each panel unregister itself. It then
     * removes every listener added through addStateChangeListener; register does not bring those
     * back, so callers must add them again.
     */
    void unregister()
    {
        progressPool.removeStateChangeListener( printStatusButton );
        progressPool.removeStateChangeListener( saveStatusButton );
        progressPool.removeStateChangeListener( searchStatusButton );
        progressPool.removeStateChangeListener( pageStatusButton );
        saveStatusButton.unregister();
        pageStatusButton.unregister();
        printStatusButton.unregister();
        searchStatusButton.unregister();
        // Loops over the array returned by getPropertyChangeListeners, so removing entries does
        // not disturb the iteration.
        PropertyChangeListener[] l = changeSupport.getPropertyChangeListeners();
        for( int i = 0; i < l.length; i++ )
            changeSupport.removePropertyChangeListener( l[i] );
    }

    /**
     * Reattaches only the progress panels after unregister; listeners removed from changeSupport
     * are not restored.
     */
    void register()
    {
        progressPool.addStateChangeListener( printStatusButton );
        progressPool.addStateChangeListener( saveStatusButton );
        progressPool.addStateChangeListener( searchStatusButton );
        progressPool.addStateChangeListener( pageStatusButton );
        saveStatusButton.register();
        pageStatusButton.register();
        printStatusButton.register();
        searchStatusButton.register();
    }

    @Override
    public void addStateChangeListener( PropertyChangeListener listener )
    {
        changeSupport.addPropertyChangeListener( listener );
    }

    @Override
    public void removeStateChangeListener( PropertyChangeListener listener )
    {
        changeSupport.removePropertyChangeListener( listener );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.viewer.StatusBar#clearInfoMessage()
     */
    @Override
    public void clearInfoMessage()
    {
        infoMessage = null;
        refreshMessage();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.viewer.StatusBar#clearStatusMessage()
     */
    @Override
    public void clearStatusMessage()
    {
        statusMessage = null;
        refreshMessage();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.viewer.StatusBar#getInfoMessage()
     */
    @Override
    public String getInfoMessage()
    {
        return infoMessage;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.viewer.StatusBar#getStatusMessage()
     */
    @Override
    public String getStatusMessage()
    {
        return statusMessage;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.viewer.StatusBar#setInfoMessage(java.lang.String)
     */
    @Override
    public void setInfoMessage( String message )
    {
        infoMessage = message;
        refreshMessage();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.viewer.StatusBar#setStatusMessage(java.lang.String,
     * boolean)
     */
    @Override
    public void setStatusMessage( String text, boolean isError )
    {
        statusMessage = text;
        statusIsError = isError;
        refreshMessage();
    }

    /**
     * Shows the current info or status message in the message label.
     */
    private void refreshMessage()
    {
        // the info message takes precedence over the status message
        if( infoMessage == null )
        {
            // With no info message, a set status message is shown in red when flagged as an error
            // and in black otherwise. With neither message, the label is cleared. Example:
            // setStatusMessage("x", true) then setInfoMessage("y") shows a black "y", and
            // clearInfoMessage brings back the red "x".
            if( statusMessage != null )
            {
                if( statusIsError )
                {
                    messageLabel.setForeground( Color.RED );
                }
                else
                {
                    messageLabel.setForeground( Color.BLACK );
                }

                messageLabel.setText( statusMessage );
            }
            else
            {
                // Only the text is reset; the foreground keeps whatever color was last set.
                messageLabel.setText( "" );
            }
        }
        else
        {
            // Forcing black keeps a red left over from an error status from coloring the info
            // text.
            messageLabel.setForeground( Color.BLACK );
            messageLabel.setText( infoMessage );
        }
    }

    public void setStatusIcon( Icon icon )
    {
        // Replaces the document icon set in initComponents; the label keeps the new icon until
        // this is called again.
        statusIconLabel.setIcon( icon );
    }
}
