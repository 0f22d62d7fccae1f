package obvatia.comm;

/**
 * The weight field of a scale message is not a number.
 */
public class WeightFormatException extends ABSCommException {

    public WeightFormatException(String message) {
        super(message);
    }
}
