package com.inet.report.configuration.util;

import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.structure.MsgAdmin;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Class containing static utility methods for working with the java swing api.
 */
public class SwingUtils {
	/**
	 * Loads an icon from the icon resource folder.
	 * 
	 * @param name
	 *            Filename inside the icon folder.
	 * @return Returns the new ImageIcon or null if the file is not found.
	 */
	public static ImageIcon loadIcon(final String name) {
		// The name is appended as given, so it may contain subfolders relative to the icon folder;
		// a missing resource yields null rather than an exception.
		final URL url = SwingUtils.class.getResource("/com/inet/report/config/icons/newicons/" + name);
		if (url != null) {
			return new ImageIcon(url);
		}
		return null;
	}

	/**
	 * Two columns: labels at their preferred width, values taking the remaining space; one initial
	 * row, with 10 pixel gaps both ways.
	 */
	public static LayoutManager createLabelValueLayout() {
		final TableLayout layout = new TableLayout(new double[][] { { TableLayout.PREFERRED, TableLayout.FILL },
				{ TableLayout.PREFERRED } });
		layout.setHGap(10);
		layout.setVGap(10);
		return layout;
	}

	/**
	 * Same as the label/value layout with a third preferred-width column for a trailing button.
	 */
	public static LayoutManager createLabelValueButtonLayout() {
		final TableLayout layout = new TableLayout(
				new double[][] { { TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED },
						{ TableLayout.PREFERRED } });
		layout.setHGap(10);
		layout.setVGap(10);
		return layout;
	}

	/**
	 * One column filling the width with one preferred-height row; callers insert further rows as
	 * needed.
	 */
	public static LayoutManager createSingleColumnLayout() {
		final TableLayout layout = new TableLayout(new double[][] { { TableLayout.FILL }, { TableLayout.PREFERRED } });
		layout.setHGap(10);
		layout.setVGap(10);
		return layout;
	}

	/**
	 * Borders are removed so the pane blends into its parent; wheel and arrow steps scroll 10
	 * pixels, page steps 100.
	 */
	public static JScrollPane wrapInScrollPane(final JComponent component) {
		JScrollPane scrollPane = new JScrollPane(component);
		scrollPane.setBorder(null);
		scrollPane.setViewportBorder(null);
		scrollPane.getVerticalScrollBar().setUnitIncrement(10);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(10);
		scrollPane.getVerticalScrollBar().setBlockIncrement(100);
		scrollPane.getHorizontalScrollBar().setBlockIncrement(100);
		return scrollPane;
	}

	/**
	 * Two passes are required: the widest preferred width must be known before any label is
	 * resized. An empty list does nothing.
	 */
	public static void equalizeLabelWidths(ArrayList<JLabel> labelArray) {
		int labelWidth = 0;

		for (JLabel label : labelArray) {
			labelWidth = Math.max(labelWidth, (int) label.getPreferredSize().getWidth());
		}

		for (JLabel label : labelArray) {
			label.setPreferredSize(new Dimension(labelWidth, (int) label.getPreferredSize().getHeight()));
			label.setHorizontalAlignment(JLabel.RIGHT);
		}
	}

	/**
	 * Pads the label's top so its text baseline lines up with the component's; nothing changes
	 * when the label reports no baseline.
	 */
	public static void alignLabelBaseline(JLabel label, Component component) {
		int labelBaseline = label.getBaseline((int) label.getPreferredSize().getWidth(),
				(int) label.getPreferredSize().getHeight());
		if (labelBaseline >= 0) {
			int componentBaseline = component.getBaseline((int) component.getPreferredSize().getWidth(),
					(int) component.getPreferredSize().getHeight());
			// For components without a baseline, a text field's baseline is used as the reference
			// so labels still line up with typical input rows.
			if (componentBaseline == -1) {
				JTextField field = new JTextField("testString");
				componentBaseline = field.getBaseline((int) field.getPreferredSize().getWidth(),
						(int) field.getPreferredSize().getHeight());
			}
			// A negative difference (label baseline below the component's) is passed to
			// EmptyBorder unchanged.
			label.setBorder(new EmptyBorder(componentBaseline - labelBaseline, 0, 0, 0));
			label.setVerticalAlignment(SwingConstants.TOP);
		}
	}

	/**
	 * Generates an alternate shade of the given Color depending on the given index.
	 * 
	 * @param index
	 *            is used to determine the "direction" of the change
	 * @param color
	 *            is the Color whose shade will be modified
	 * @return Color a new Color whose shade is alternated from the given Color's shading
	 */
	public static Color alternateShade(final int index, final Color color) {
		float hsb[] = new float[3];
		Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsb);

		// Even indexes shift brightness by 0.05 and odd ones by 0.1, so neighbouring rows differ.
		// Brightness above 0.9 is darkened instead, e.g. 0.95 becomes 0.9 or 0.85, keeping the
		// value at or below 1.
		if (index % 2 == 0) {
			hsb[2] = hsb[2] > 0.9f ? hsb[2] - 0.05f : hsb[2] + 0.05f;
		} else {
			hsb[2] = hsb[2] > 0.9f ? hsb[2] - 0.1f : hsb[2] + 0.1f;
		}

		return new Color(Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]));
	}

	/**
	 * Generates a Color whose brightness is derived from the given Color's brightness.
	 * 
	 * @param intensity
	 *            a float indicating the amount to alter the color's brightness by
	 * @param color
	 *            is the Color whose brightness will be modified
	 * @return Color a new Color whose brightness is derived from the given Color's brightness
	 */
	public static Color adjustBrightness(final float intensity, final Color color) {
		float hsb[] = new float[3];
		Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsb);

		// Dark colors are lightened and light ones darkened: with intensity 0.3, brightness 0.2
		// becomes 0.5 and 0.8 becomes 0.5.
		hsb[2] = (hsb[2] < intensity) ? hsb[2] + intensity : hsb[2] - intensity;

		return new Color(Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]));
	}

	/**
	 * Generates a String describing the given Scope suitable for display in a GUI component.
	 * 
	 * @param scope
	 *            is the Scope whose label is being made
	 * @param userName
	 *            is the name of the user to be displayed for
	 */
	public static String getScopeLabel(final int scope, final String userName) {
		// Scopes 1, 2 and 4 are the system, user and temporary scopes; any other value falls back
		// to the manager's scope name.
		switch (scope) {
			case 1:
				return MsgAdmin.getInstance().getMsg("scopeSystem");
			case 2:
				return MsgAdmin.getInstance().getMsg("scopeUser") + (userName == null ? "" : " (" + userName + ")");
			case 4:
				return MsgAdmin.getInstance().getMsg("scopeTemp");
			default:
				return ConfigurationManager.getScopeName(scope);
		}
	}

	public static void copyLabelStyle(final JLabel source, final JLabel target) {
		target.setBorder(source.getBorder());
		target.setForeground(source.getForeground());
		target.setBackground(source.getBackground());
		target.setOpaque(source.isOpaque());
		target.setFont(source.getFont());
	}
	
	/**
	 * Loads a ImageIcon. This icon is either specified by a local file path or remote url.
	 * 
	 * @param iconPath
	 *            local file path or remote url
	 * @return Returns the ImageIcon or {@code null}
	 */
	public static ImageIcon loadImage(String iconPath) {
		if (iconPath != null) {
			try {
				// Strings with a URL protocol are loaded directly; anything else throws and is
				// tried next as a classpath resource, then as a file path.
				URL url = new URL(iconPath);
				return new ImageIcon(url);
			} catch (MalformedURLException e) {
				//try again, perhaps it is a classloader resource
				URL url = SwingUtils.class.getClassLoader().getResource(iconPath);
				if (null == url) {
					File file = new File(iconPath);
					if (file.exists()) {
						return new ImageIcon(file.getAbsolutePath());
					}
				} else {
					return new ImageIcon(url);
				}
			}
		} else {
			// A null path yields a blank, fully transparent 32x32 icon instead of null.
			BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
			return new ImageIcon(image.getScaledInstance(32, 32, BufferedImage.TYPE_INT_ARGB));
		}
		// Reached when the path is neither a URL, a classpath resource nor an existing file.
		return null;
	}
}
