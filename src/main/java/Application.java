import javax.swing.SwingUtilities;

/**
 * Starts the weighing-scale test window for this workstation (see ABSSettings for how the
 * workstation is found).
 */
public class Application {

    public Application() {
        FrameWS frame = new FrameWS(this);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new Application();
            }
        });
    }
}
