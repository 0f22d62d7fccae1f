package com.inet.lib.swing.control;

/**
 * A message of a validation for the user: a type and its text. Validators return it for an input
 * that is not accepted; null stands for no message.
 */
public class Message {

    private final int type;

    private final String message;

    /**
     * Creates a message.
     * 
     * @param type the type of the message: a positive value for an error that blocks the input,
     *            a negative value for a hint
     * @param message the text for the user
     */
    public Message( int type, String message ) {
        this.type = type;
        this.message = message;
    }

    /**
     * Returns the type of the message.
     * 
     * @return a positive value for an error, a negative value for a hint
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the text of the message.
     * 
     * @return the text for the user
     */
    public String getMessage() {
        return message;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return message;
    }
}
