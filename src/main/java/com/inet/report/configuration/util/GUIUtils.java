package com.inet.report.configuration.util;

import com.inet.config.ConfigurationManager;
import com.inet.report.config.structure.MsgAdmin;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Utilities for the Swing visualization of configs
 * <p/>
 */
public class GUIUtils {

    /**
     * Gets an icon from the config icons package
     *
     * @param sIconName the name of the icon
     * @return the icon
     */
    public static ImageIcon getIcon(String sIconName) {
        // Returns null instead of failing when no icon of that name exists in the package, so
        // callers must handle a missing icon.
        URL url = GUIUtils.class.getResource("/com/inet/report/config/icons/" + sIconName);
        return url != null ? new ImageIcon(url) : null;
    }

    /**
     * Gets an icon from the new icons subpackage
     *
     * @param sIconName the name of the icon
     * @return the icon
     */
    public static ImageIcon getIconNew(String sIconName) {
        URL url = GUIUtils.class.getResource("/com/inet/report/config/icons/newicons/" + sIconName);
        return url != null ? new ImageIcon(url) : null;
    }

    /**
     * Creates a layout manager with 2 columns, first is sized PREFERRED, second fills the remaining space.
     * Spacing is 10 for gaps
     *
     * @return the layout manager
     */
    public static LayoutManager getDefaultTwoColumnLayout() {
        // Every call builds a new layout, so a caller can add rows or change the gaps without
        // affecting other panels.
        TableLayout tableLayout = new TableLayout(new double[][]{{TableLayout.PREFERRED, TableLayout.FILL},
                {TableLayout.PREFERRED}});
        tableLayout.setHGap(10);
        tableLayout.setVGap(10);
        return tableLayout;
    }

    /**
     * Creates a layout manager with 3 columns, sizes are PREFERRED, FILL and PREFERRED, Spacing is 10 for gaps
     *
     * @return the layout manager
     */
    public static LayoutManager getDefaultThreeColumnLayout() {
        TableLayout tableLayout = new TableLayout(new double[][]{
                {TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED},
                {TableLayout.PREFERRED}});
        tableLayout.setHGap(10);
        tableLayout.setVGap(10);
        return tableLayout;
    }

    /**
     * Creates a layout manager with 1 column, size is FILL, Spacing is 10 for gaps
     *
     * @return the layout manager
     */
    public static LayoutManager getDefaultSingleColumnLayout() {
        TableLayout tableLayout = new TableLayout(new double[][]{{TableLayout.FILL}, {TableLayout.PREFERRED}});
        tableLayout.setHGap(10);
        tableLayout.setVGap(10);
        return tableLayout;
    }

    /**
     * Creates a borderless scroll pane with unit increment 10 and block increment 100.
     *
     * @param component the component to scroll
     * @return the scroll pane
     */
    public static JScrollPane createScollPanel(JComponent component) {
        JScrollPane jScrollPane = new JScrollPane(component);
        // Both borders are removed so the scroll pane draws no frame of its own around the wrapped
        // component.
        jScrollPane.setBorder(null);
        jScrollPane.setViewportBorder(null);
        jScrollPane.getVerticalScrollBar().setUnitIncrement(10);
        jScrollPane.getHorizontalScrollBar().setUnitIncrement(10);
        jScrollPane.getVerticalScrollBar().setBlockIncrement(100);
        jScrollPane.getHorizontalScrollBar().setBlockIncrement(100);
        return jScrollPane;
    }

    /**
     * All labels of the list get the common maximum width of every label and are aligned to the right.
     *
     * @param components the labels to modify.
     */
    public static void formatLabels(List<? extends JComponent> components) {
        // Two passes are needed because the widest preferred width must be known before any label
        // is resized. An empty list changes nothing.
        int maxWidth = 0;
        for (JComponent component : components) {
            maxWidth = Math.max(maxWidth, component.getPreferredSize().width);
        }
        for (JComponent component : components) {
            // Only the width is widened. Each label keeps its own preferred height.
            component.setPreferredSize(new Dimension(maxWidth, component.getPreferredSize().height));
            if (component instanceof JLabel) {
                ((JLabel)component).setHorizontalAlignment(SwingConstants.RIGHT);
            }
        }
    }

    /**
     * Make component and label on the same baseline.
     *
     * @param component1 the label to modify
     * @param component2 the component
     */
    public static void applyBaseLine(JLabel component1, Component component2) {
        int labelBaseline = component1.getBaseline(component1.getPreferredSize().width, component1.getPreferredSize().height);
        // A negative baseline means the label has none, and the label is then left unchanged.
        if (labelBaseline >= 0) {
            int componentBaseLine = component2.getBaseline(component2.getPreferredSize().width, component2.getPreferredSize().height);
            // A component without a baseline is aligned as if it were a text field of default
            // size.
            if(componentBaseLine == -1){
                JTextField jTextField = new JTextField("testString");
                componentBaseLine = jTextField.getBaseline(jTextField.getPreferredSize().width, jTextField.getPreferredSize().height);
            }
            // The top inset pushes the label text down by the difference between the two
            // baselines. This only lines up while the label stays top aligned.
            component1.setBorder(new EmptyBorder(componentBaseLine - labelBaseline, 0, 0, 0));
            component1.setVerticalAlignment(SwingConstants.TOP);
        }
    }

    /**
     * Returns an background color as brightness variation from the main color.
     *
     * @param iIndex          selects the color. Even indexes change the brightness by 0.05, odd indexes by 0.1;
     *                        very bright colors get darker, all others brighter.
     * @param backgroundColor the reference color
     * @return the selected color
     */
    public static Color getBackgroundColor(int iIndex, Color backgroundColor) {
        float[] hsv = new float[3];
        Color.RGBtoHSB(backgroundColor.getRed(), backgroundColor.getGreen(), backgroundColor.getBlue(), hsv);
        float brightness = hsv[2];
        // Even and odd indexes give two distinct steps. Brightness 0.5 becomes 0.55 or 0.6, and
        // 0.95 becomes 0.9 or 0.85. Only values above 0.9 are darkened, so the result stays
        // between 0 and 1.
        if (iIndex % 2 == 0) {
            if (brightness > 0.9f) {
                brightness -= .05f;
            } else {
                brightness += .05f;
            }
        } else {
            if (brightness > 0.9f) {
                brightness -= .1f;
            } else {
                brightness += .1f;
            }
        }
        hsv[2] = brightness;
        // Hue and saturation are kept, so the result has the same tint as the reference color.
        return new Color(Color.HSBtoRGB(hsv[0], hsv[1], hsv[2]));
    }

    /**
     * creates a little bit brighter or darker color variation
     *
     * @param value           the brightness difference
     * @param foregroundColor the reference color
     * @return the new color
     */
    public static Color getContrastColor(float value, Color foregroundColor) {
        float[] hsv = new float[3];
        Color.RGBtoHSB(foregroundColor.getRed(), foregroundColor.getGreen(), foregroundColor.getBlue(), hsv);
        float brightness = hsv[2];
        // Colors darker than the difference get brighter and all others get darker. With value
        // 0.2, brightness 0.1 becomes 0.3 and 0.7 becomes 0.5.
        if (brightness < value) {
            brightness += value;
        } else {
            brightness -= value;
        }
        hsv[2] = brightness;
        return new Color(Color.HSBtoRGB(hsv[0], hsv[1], hsv[2]));
    }

    /**
     * Returns a user friendly scope name.
     *
     * @param scope    the scope id
     * @param userName the user name, if relevant
     * @return the userFriendly version
     */
    public static String scopeToString(int scope, String userName) {
        switch (scope) {
            case 4:
                return MsgAdmin.getInstance().getMsg("scopeTemp");
            case 1:
                return MsgAdmin.getInstance().getMsg("scopeSystem");
            case 2:
                // A null user name gives the plain label, without a name in parentheses.
                return MsgAdmin.getInstance().getMsg("scopeUser") + (userName == null ? "" : (" (" + userName + ")"));
            default:
                // Scope ids without a message of their own use the name from the configuration
                // manager.
                return ConfigurationManager.getScopeName(scope);
        }
    }


    /**
     * Copy certain attributes from one label to another.
     *
     * @param source the label to copy attributes from
     * @param target the label to copy attributes to
     */
    public static void copyLabelAttributes(JLabel source, JLabel target) {
        target.setBorder(source.getBorder());
        target.setForeground(source.getForeground());
        target.setBackground(source.getBackground());
        target.setOpaque(source.isOpaque());
        target.setFont(source.getFont());
    }

    /**
     * Gets an {@link ImageIcon} for the given path. The path can be an URL or a relative path (file system or resource).
     *
     * @param logoPath an URL or a relative {@link String} to any resource
     * @return the {@link ImageIcon}
     */
    public static ImageIcon getIconForUrl(String logoPath) {
        if (logoPath != null) {
            try {
                // An absolute URL is tried first. Only a string that is not a valid URL falls back
                // to the class path and then to the file system, in that order.
                URL iconURL = new URL(logoPath);
                return new ImageIcon(iconURL);
            } catch (MalformedURLException e) {
                URL loc = GUIUtils.class.getClassLoader().getResource(logoPath);
                if (loc != null) {
                    return new ImageIcon(loc);
                }
                File file = new File(logoPath);
                if (file.exists()) {
                    return new ImageIcon(file.getAbsolutePath());
                }
                // Returns null when the path is neither a class path resource nor an existing
                // file.
                return null;
            }
        } else {
            // empty placeholder icon
            BufferedImage bufferedImage = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
            // A null path yields a fully transparent 32x32 icon instead of null.
            return new ImageIcon(bufferedImage.getScaledInstance(32, 32, Image.SCALE_FAST));
        }
    }
}
