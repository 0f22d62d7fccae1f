package obvatia.comm;

/**
 * No weighing scale is configured for the workstation.
 */
public class WeighingScaleNotFoundException extends ABSCommException {

    public WeighingScaleNotFoundException(String message) {
        super(message);
    }
}
