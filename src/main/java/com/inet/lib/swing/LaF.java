/*
 * Static look-and-feel helpers: layout spacing constants, fixed colors, a window-centering
 * routine, a title panel factory, beveled line borders and a gradient color pair kept in user
 * preferences. The gradient pair is loaded from preferences on the first read through either
 * getter, guarded by the loaded flag. setGradientColor derives the brighter shade from the base
 * color and writes both back when the preferences node is writable.
 */
package com.inet.lib.swing;

import com.inet.lib.util.PreferencesUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.border.Border;

public final class LaF {

   /**
    * The same node path is used for loading and for saving the gradient colors.
    */
   private static final String PREFS_NODE_PATH = PreferencesUtils.getRelativePrefPath(LaF.class);

   public static final int MARGIN = 10;
   public static final int GAP = 10;
   public static final int GAP_DEPENDED = 20;
   /**
    * Evaluates to 10 / 2 = 5.
    */
   public static final int GAP_HALF = GAP / 2;
   public static final int DIVIDER_SIZE = 6;

   // default gradient color
   private static Color gradientColor = new Color(142, 180, 212);
   /**
    * These defaults stay in use until preferences are loaded, and they also serve as fallbacks for
    * missing keys.
    */
   private static Color gradientColorBrighter = new Color(198, 217, 233);

   public static final Color jfcGreenBright = new Color(0x55, 0xff, 0x55);
   public static final Color jfcGreenDark = new Color(0x3b, 0xb2, 0x3b);

   public static final Color jfcRedBright = new Color(0xff, 0x55, 0x55);
   public static final Color jfcRedDark = new Color(0xb2, 0x3b, 0x3b);

   public static final Color jfcBlueBright = new Color(0x55, 0x55, 0xff);
   public static final Color jfcBlueDark = new Color(0x3b, 0x3b, 0xb2);

   public static final Color iconOrange = new Color(0xde, 0x7d, 0x33);
   public static final Color iconGreyBorder = new Color(0x5c, 0x5c, 0x5c);
   /**
    * Evaluated once during class initialization, so a later setGradientColor does not change it.
    */
   public static final Color TRISTATE = getGradientColorBrighter();

   /**
    * The editor background color.
    */
   private static Color editorPageBackground = new Color(110, 130, 145);
   private static int gradientTitleWidth = 170;

   /**
    * Packs the window to its preferred size and shrinks it to the usable screen area. It then
    * centers the window over a showing parent, or over the usable screen if there is no showing
    * parent.
    */
   public static void center(Window window) {
      window.pack();
      Dimension windowSize = window.getSize();
      Container parent = window.getParent();

      // Screen insets are system-reserved areas such as task bars; subtracting them gives the
      // usable rectangle.
      Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(window.getGraphicsConfiguration());
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Rectangle screenBounds = new Rectangle(insets.left,
                                             insets.top,
                                             screenSize.width - insets.left - insets.right,
                                             screenSize.height - insets.top - insets.bottom);
      windowSize.width = Math.min(windowSize.width, screenBounds.width);
      windowSize.height = Math.min(windowSize.height, screenBounds.height);
      window.setSize(windowSize);

      Rectangle parentBounds;
      if (parent != null && parent.isShowing()) {
         parentBounds = parent.getBounds();
      } else {
         parentBounds = screenBounds;
      }

      // Sets the location to the middle of the parent-/screensize
      int x = parentBounds.x + (parentBounds.width - windowSize.width) / 2;
      int y = parentBounds.y + (parentBounds.height - windowSize.height) / 2;
      // Keeps the right and bottom edges on the usable screen. For example, with a 1920-pixel-wide
      // screen, no insets, an 800-wide window and a parent at x=1500 with width 600: x = 1500 +
      // (600 - 800) / 2 = 1400, which is clamped to 1920 - 800 = 1120.
      x = Math.min(x, screenBounds.x + screenBounds.width - windowSize.width);
      y = Math.min(y, screenBounds.y + screenBounds.height - windowSize.height);
      // The lower clamp is 0, not screenBounds.x, so it only prevents negative coordinates.
      window.setLocation(Math.max(x, 0), Math.max(y, 0));
   }

   public static final InetTitlePanel createNorthPanel(String title, String description, Icon icon) {
      InetTitlePanel northPanel = new InetTitlePanel();
      northPanel.setTitle(title);
      northPanel.setDescription(description);
      northPanel.setIcon(icon);
      return northPanel;
   }

   public static Color getEditorPageBGColor() {
      return editorPageBackground;
   }

   public static Color getGradientColor() {
      // Only the first read goes to preferences; later reads return the cached value.
      if (!loaded) {
         loadGradientPreferences();
      }
      return gradientColor;
   }

   public static Color getGradientColorBrighter() {
      if (!loaded) {
         loadGradientPreferences();
      }
      return gradientColorBrighter;
   }

   public static int getGradientTitleWidth() {
      return gradientTitleWidth;
   }

   public static void setGradientColor(Color color) {
      gradientColor = color;
      // Each channel is multiplied by 1.3, truncated and capped at 255. For example, (142, 180,
      // 212) becomes (184, 234, 255), because 212 * 1.3 = 275.6 exceeds the cap. A null color
      // throws NullPointerException here, after gradientColor has already been set to null.
      int gradient_r = (int)(color.getRed() * 1.3);
      int gradient_g = (int)(color.getGreen() * 1.3);
      int gradient_b = (int)(color.getBlue() * 1.3);
      gradientColorBrighter = new Color(gradient_r > 255 ? 255 : gradient_r, gradient_g > 255 ? 255 : gradient_g,
                                        gradient_b > 255 ? 255 : gradient_b);
      // Changes are saved only when the user node is writable; otherwise they last for the running
      // JVM only.
      if (PreferencesUtils.isUserWriteable(PREFS_NODE_PATH)) {
         Preferences node = PreferencesUtils.userRoot().node(PREFS_NODE_PATH);
         node.putInt("gradient.r", gradientColor.getRed());
         node.putInt("gradient.g", gradientColor.getGreen());
         node.putInt("gradient.b", gradientColor.getBlue());
         node.putInt("gradientBrighter.r", gradientColorBrighter.getRed());
         node.putInt("gradientBrighter.g", gradientColorBrighter.getGreen());
         node.putInt("gradientBrighter.b", gradientColorBrighter.getBlue());
      }
   }

   /**
    * These are bit flags that can be combined with |; for example, BORDER_TOP | BORDER_BOTTOM = 3.
    */
   public static final int BORDER_TOP = 1;
   public static final int BORDER_BOTTOM = 2;
   public static final int BORDER_LEFT = 4;
   public static final int BORDER_RIGHT = 8;

   public static Border getBorder(int side) {
      // Gives lines only, with no padding.
      return getBorder(side, null);
   }

   public static Border getBorder(int side, Insets inset) {
      // if the inset is null, then it get as emty border with no space
      if (inset == null) {
         inset = new Insets(0, 0, 0, 0);
      }

      boolean top = (side & BORDER_TOP) != 0;
      boolean bottom = (side & BORDER_BOTTOM) != 0;
      boolean left = (side & BORDER_LEFT) != 0;
      boolean right = (side & BORDER_RIGHT) != 0;
      // Each selected side gets a 1-pixel line in both matte borders, so it shows 2 pixels in
      // total: an outer line and an inner line.
      int toptmp = top ? 1 : 0;
      int bottomtmp = bottom ? 1 : 0;
      int lefttmp = left ? 1 : 0;
      int righttmp = right ? 1 : 0;

      // Both colors are derived from the look-and-feel default background on every call.
      Color shadow = InetLookAndFeel.ILNF_DEFAULTBACKGROUND.darker();
      Color highlight = InetLookAndFeel.ILNF_DEFAULTBACKGROUND.brighter();

      Border rightBorder;
      Border leftBorder;
      // The outer border is leftBorder. For exactly BORDER_TOP or exactly BORDER_LEFT the outer
      // line is shadow and the inner line is highlight. Any other value, including combinations,
      // reverses the order.
      if (side == BORDER_TOP || side == BORDER_LEFT) {
         rightBorder = BorderFactory.createMatteBorder(toptmp, lefttmp, bottomtmp, righttmp, highlight);
         leftBorder = BorderFactory.createMatteBorder(toptmp, lefttmp, bottomtmp, righttmp, shadow);
      } else {
         rightBorder = BorderFactory.createMatteBorder(toptmp, lefttmp, bottomtmp, righttmp, shadow);
         leftBorder = BorderFactory.createMatteBorder(toptmp, lefttmp, bottomtmp, righttmp, highlight);
      }

      // The padding sits inside the two lines.
      Border spaceOut = BorderFactory.createEmptyBorder(inset.top, inset.left, inset.bottom, inset.right);

      Border lineborder = BorderFactory.createCompoundBorder(leftBorder, rightBorder);
      lineborder = BorderFactory.createCompoundBorder(lineborder, spaceOut);
      return lineborder;
   }

   // s. getGradientColor(), getGradientColorBrighter()
   private static boolean loaded = false;

   /**
    * Reads six integers, using the current colors as defaults for missing keys. Missing brighter
    * channels fall back to the freshly loaded base color, not to the brighter default. loaded is
    * set even when the node is not readable, so loading is tried once.
    */
   private static void loadGradientPreferences() {
      if (PreferencesUtils.isUserReadable(PREFS_NODE_PATH)) {
         Preferences node = PreferencesUtils.userRoot().node(PREFS_NODE_PATH);
         gradientColor = new Color(node.getInt("gradient.r", gradientColor.getRed()),
                                   node.getInt("gradient.g", gradientColor.getGreen()),
                                   node.getInt("gradient.b", gradientColor.getBlue()));
         gradientColorBrighter = new Color(node.getInt("gradientBrighter.r", gradientColor.getRed()),
                                           node.getInt("gradientBrighter.g", gradientColor.getGreen()),
                                           node.getInt("gradientBrighter.b", gradientColor.getBlue()));
      }
      loaded = true;
   }
}
