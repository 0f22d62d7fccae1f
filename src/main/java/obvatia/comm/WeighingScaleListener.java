package obvatia.comm;

import java.util.EventListener;

/**
 * Callback for the messages of a weighing scale.
 */
public
interface WeighingScaleListener extends EventListener
{
    /** A verified message, with its weight and sequence number. */
    void receiveWeight( WeighingScaleEvent e );

    /** Any terminated message, before it is verified. */
    void receiveMessage( WeighingScaleEvent e );
}
