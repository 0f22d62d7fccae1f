// Stand-in for the EchoPointNG library class echopointng.ProgressBar, which no served artifact
// offers. It holds only the members the web GUI calls.
package echopointng;

import nextapp.echo2.app.Color;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Label;

/**
 * A bar that fills from left to right as its value goes from the minimum to the maximum. It is a
 * ContainerEx holding a coloured bar and the percentage.
 */
public class ProgressBar extends ContainerEx {

    private static final long serialVersionUID = 1L;

    private final int minimum;

    private final int maximum;

    private int value;

    private final ContainerEx bar = new ContainerEx();

    private final Label text = new Label();

    /**
     * @param minimum the value of an empty bar
     * @param maximum the value of a full bar
     */
    public ProgressBar( int minimum, int maximum ) {
        this.minimum = minimum;
        this.maximum = maximum;
        setWidth( new Extent( 200 ) );
        setBorder( new nextapp.echo2.app.Border( 1, Color.DARKGRAY, nextapp.echo2.app.Border.STYLE_SOLID ) );
        bar.setBackground( new Color( 0x316ac5 ) );
        bar.add( text );
        text.setForeground( Color.WHITE );
        text.setLineWrap( false );
        add( bar );
        setValue( minimum );
    }

    /**
     * @param value the new value, kept between minimum and maximum
     */
    public void setValue( int value ) {
        this.value = Math.max( minimum, Math.min( maximum, value ) );
        int percent = maximum == minimum ? 100 : ( this.value - minimum ) * 100 / ( maximum - minimum );
        bar.setWidth( new Extent( percent, Extent.PERCENT ) );
        text.setText( percent + "%" );
    }

    /**
     * @return the value
     */
    public int getValue() {
        return value;
    }

    /**
     * @return the value of an empty bar
     */
    public int getMinimum() {
        return minimum;
    }

    /**
     * @return the value of a full bar
     */
    public int getMaximum() {
        return maximum;
    }
}
