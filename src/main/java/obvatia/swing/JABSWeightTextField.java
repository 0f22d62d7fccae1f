package obvatia.swing;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import obvatia.comm.WeighingScale;
import obvatia.comm.WeighingScaleAdapter;
import obvatia.comm.WeighingScaleEvent;

/**
 * Text field for a weight. With a weighing scale set, gaining the focus asks the scale for a
 * weight (it sends its init string) and each weight the scale sends is shown.
 */
public class JABSWeightTextField extends JTextField {

    private WeighingScale weighingScale;
    private int noOfChars;
    private int fractionDigits;
    private boolean fixedFractionDigits;

    private final WeighingScaleAdapter weightListener = new WeighingScaleAdapter() {
        public void receiveWeight(WeighingScaleEvent e) {
            // a message whose weight cannot be read leaves the shown weight as it is
            if (e.getWeightFormatException() == null) {
                final String text = formatWeight(e.getWeight());
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setText(text);
                    }
                });
            }
        }
    };

    public JABSWeightTextField() {
        setDocument(new PlainDocument() {
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
                // refuse text beyond the maximum number of characters
                if (str != null && noOfChars > 0 && getLength() + str.length() > noOfChars) {
                    return;
                }
                super.insertString(offs, str, a);
            }
        });
        addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                if (weighingScale != null) {
                    weighingScale.init();
                }
            }
        });
    }

    public WeighingScale getWeighingScale() {
        return weighingScale;
    }

    /**
     * Shows the weights of the given scale from now on instead of those of the previous one.
     */
    public void setWeighingScale(WeighingScale weighingScale) {
        if (this.weighingScale != null) {
            this.weighingScale.removeWeighingScaleListener(weightListener);
        }
        this.weighingScale = weighingScale;
        if (weighingScale != null) {
            weighingScale.addWeighingScaleListener(weightListener);
        }
    }

    /**
     * The maximum number of characters of the field; 0 for no limit.
     */
    public void setNoOfChars(int noOfChars) {
        this.noOfChars = noOfChars;
    }

    /**
     * The number of decimals a weight is shown with (at most that many, or exactly that many with
     * fixed fraction digits).
     */
    public void setFractionDigits(int fractionDigits) {
        this.fractionDigits = fractionDigits;
    }

    public void useFixedFractionDigits(boolean fixed) {
        this.fixedFractionDigits = fixed;
    }

    private String formatWeight(double weight) {
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance());
        format.setMaximumFractionDigits(fractionDigits);
        format.setMinimumFractionDigits(fixedFractionDigits ? fractionDigits : 0);
        return format.format(weight);
    }
}
