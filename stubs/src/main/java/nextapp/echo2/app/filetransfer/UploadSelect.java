// Stand-in for the Echo2 FileTransfer library class nextapp.echo2.app.filetransfer.UploadSelect, which
// no served artifact offers. It holds only the members the web GUI calls; the UploadSelectPeer
// stand-in renders it.
package nextapp.echo2.app.filetransfer;

import java.util.EventListener;
import java.util.TooManyListenersException;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;

/**
 * A field where the user picks a file and sends it to the server; the listeners get the file.
 */
public class UploadSelect extends Component {

    private static final long serialVersionUID = 1L;

    /** Name of the input that carries an arrived {@link UploadEvent}. */
    public static final String INPUT_UPLOAD = "upload";

    /** Name of the input that carries a failed {@link UploadEvent}. */
    public static final String INPUT_INVALID_UPLOAD = "invalidUpload";

    public static final String PROPERTY_WIDTH = "width";

    public static final String PROPERTY_HEIGHT = "height";

    public static final String PROPERTY_SEND_BUTTON_DISPLAYED = "sendButtonDisplayed";

    /**
     * Adds a listener for uploaded files.
     * @param l the listener
     * @throws TooManyListenersException declared as in the Echo2 API; this stand-in keeps any number of listeners
     */
    public void addUploadListener( UploadListener l ) throws TooManyListenersException {
        getEventListenerList().addListener( UploadListener.class, l );
    }

    /**
     * Removes a listener for uploaded files.
     * @param l the listener
     */
    public void removeUploadListener( UploadListener l ) {
        getEventListenerList().removeListener( UploadListener.class, l );
    }

    /**
     * @param width the width of the field
     */
    public void setWidth( Extent width ) {
        setProperty( PROPERTY_WIDTH, width );
    }

    /**
     * @return the width of the field
     */
    public Extent getWidth() {
        return (Extent)getProperty( PROPERTY_WIDTH );
    }

    /**
     * @param height the height of the field
     */
    public void setHeight( Extent height ) {
        setProperty( PROPERTY_HEIGHT, height );
    }

    /**
     * @return the height of the field
     */
    public Extent getHeight() {
        return (Extent)getProperty( PROPERTY_HEIGHT );
    }

    /**
     * @param displayed false to hide the send button; a picked file is then sent at once
     */
    public void setSendButtonDisplayed( boolean displayed ) {
        setProperty( PROPERTY_SEND_BUTTON_DISPLAYED, Boolean.valueOf( displayed ) );
    }

    /**
     * @return whether the send button shows; true unless set otherwise
     */
    public boolean isSendButtonDisplayed() {
        Object value = getProperty( PROPERTY_SEND_BUTTON_DISPLAYED );
        return value == null || ((Boolean)value).booleanValue();
    }

    /**
     * Gives an upload that the client sent to the listeners.
     * {@inheritDoc}
     */
    @Override
    public void processInput( String inputName, Object inputValue ) {
        super.processInput( inputName, inputValue );
        if( inputValue instanceof UploadEvent && (INPUT_UPLOAD.equals( inputName ) || INPUT_INVALID_UPLOAD.equals( inputName )) ) {
            UploadEvent e = (UploadEvent)inputValue;
            for( EventListener l : getEventListenerList().getListeners( UploadListener.class ) ) {
                if( INPUT_UPLOAD.equals( inputName ) ) {
                    ((UploadListener)l).fileUpload( e );
                } else {
                    ((UploadListener)l).invalidFileUpload( e );
                }
            }
        }
    }
}
