package obvatia.comm;

/**
 * Message of a weighing scale with the weight parsed from it; the weight is 0 when the message was
 * not verified or its weight could not be read (see getWeightFormatException).
 */
public class WeighingScaleEvent extends DeviceEvent
{
    public WeighingScaleEvent( Object source )
    {
        super( source );
    }

    public double getWeight()
    {
        return weight;
    }

    public void setWeight( double weight )
    {
        this.weight = weight;
    }

    /**
     * The reason why the weight could not be read, or null.
     */
    public WeightFormatException getWeightFormatException()
    {
        return weightFormatException;
    }

    public void setWeightFormatException( WeightFormatException weightFormatException )
    {
        this.weightFormatException = weightFormatException;
    }

    /**
     * The sequence number the scale put in the message, or null if the scale sends none.
     */
    public String getSequenceNumber()
    {
        return sequenceNumber;
    }

    public void setSequenceNumber( String sequenceNumber )
    {
        this.sequenceNumber = sequenceNumber;
    }

    private double weight;
    private WeightFormatException weightFormatException;
    private String sequenceNumber;
}
