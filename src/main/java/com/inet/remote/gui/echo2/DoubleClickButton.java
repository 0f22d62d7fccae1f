package com.inet.remote.gui.echo2;

import java.util.EventListener;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * A button that also reports a double click: the double click listeners get an action event with the command
 * {@link DoubleClickDragSource#PROPERTY_DBLCLICK_ACTION_COMMAND}. It is rendered by {@link DoubleClickButtonPeer}.
 */
public class DoubleClickButton extends Button
{

    private static final long serialVersionUID = 1L;

    /**
     * Creates a button without text and icon.
     */
    public DoubleClickButton()
    {
        super();
    }

    /**
     * Creates a button with an icon.
     *
     * @param icon the icon
     */
    public DoubleClickButton( ImageReference icon )
    {
        super( icon );
    }

    /**
     * Adds a listener for double clicks.
     *
     * @param listener the listener
     */
    public void addDoubleClickListener( ActionListener listener )
    {
        getEventListenerList().addListener( DoubleClickListener.class, new DoubleClickListener( listener ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processInput( String inputName, Object inputValue )
    {
        if( DoubleClickDragSource.PROPERTY_DBLCLICK_ACTION_COMMAND.equals( inputName ) )
        {
            if( !hasEventListenerList() )
            {
                return;
            }
            ActionEvent e = new ActionEvent( this, DoubleClickDragSource.PROPERTY_DBLCLICK_ACTION_COMMAND );
            for( EventListener listener : getEventListenerList().getListeners( DoubleClickListener.class ) )
            {
                ((DoubleClickListener)listener).delegate.actionPerformed( e );
            }
        }
        else
        {
            super.processInput( inputName, inputValue );
        }
    }

    /**
     * Holds a double click listener apart from the action listeners of the button.
     */
    private static class DoubleClickListener implements EventListener, java.io.Serializable
    {
        private static final long    serialVersionUID = 1L;

        private final ActionListener delegate;

        DoubleClickListener( ActionListener delegate )
        {
            this.delegate = delegate;
        }
    }
}
