package com.inet.lib.util;

import com.inet.lib.core.LibBase;
import com.inet.lib.core.OS;
import com.inet.lib.log.LogMessage;
import com.inet.lib.swing.InetLookAndFeel;
import com.inet.lib.swing.api.InputConstraint;
import com.inet.lib.swing.layout.NonStretchingGridLayout;
import com.inet.lib.swing.widgets.DoubleInputField;
import com.inet.lib.swing.widgets.IntegerInputField;
import com.inet.lib.swing.widgets.ValidatingInputField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleContext;

public class SwingFunctions {

  private static final AbstractButton[] mutexButtons2 = new AbstractButton[2];

  private static final AbstractButton[] mutexButtons3 = new AbstractButton[3];

  private static final AbstractButton[] mutexButtons4 = new AbstractButton[4];

  private static final JComponent[] equalGroup2 = new JComponent[2];

  private static final JComponent[] equalGroup3 = new JComponent[3];

  private static final Vector freeSets = new Vector();

  private static final Vector usedSets = new Vector();

  private static final int ICOP_LOWER = 0;

  private static final int ICOP_LOWEREQUAL = 1;

  private static final int ICOP_EQUAL = 2;

  private static final int ICOP_GREATER = 3;

  private static final int ICOP_GREATEREQUAL = 4;

  public static final int BORDER_TOP = 0;

  public static final int BORDER_BOTTOM = 1;

  public static final int BORDER_LEFT = 2;

  public static final int BORDER_RIGHT = 3;

  public static final int BS_WINDOWS = 0;

  public static final int BS_LINUX = 1;

  public static final int BS_MACOS = 2;

  private SwingFunctions() {
    // prevent instances
  }

  /**
   * Measures the actually used space of a container using the bounds of all
   * components.
   *
   * @param cont
   *            the container to examine.
   * @return the used space of this container.
   */
  public static final Rectangle calculateSpan(Container cont) {
    // x and y start at the container size, and fx and fy start at 0. An empty container therefore
    // yields a rectangle with a negative width and height, placed at the container's bottom-right
    // corner.
    int x = cont.getWidth();
    int y = cont.getHeight();
    int fx = 0;
    int fy = 0;

    for (int i = 0; i < cont.getComponentCount(); i++) {
      Component comp = cont.getComponent(i);
      Rectangle bounds = comp.getBounds();
      x = Math.min(x, bounds.x);
      y = Math.min(y, bounds.y);
      fx = Math.max(fx, bounds.x + bounds.width);
      fy = Math.max(fy, bounds.y + bounds.height);
    }

    return new Rectangle(x, y, fx - x, fy - y);
  }

  /**
   * This sorts-method is very specific for ordering buttons for dialogs. It
   * checks only the names of the buttons and sorts them using different
   * positions of inet.lib.ok, inet.lib.cancel, inet.lib.help.
   *
   * @param buttons
   *            buttons to sort
   */
  public static final void sortButtons(JButton... buttons) {
    int bsStyle = BS_WINDOWS;
    if ( OS.isMac() ) {
      bsStyle = BS_MACOS;
    }
    sortButtons(buttons, bsStyle);
  }

  /**
   * This sorts-method is very specific for ordering buttons for dialogs. It
   * checks only the names of the buttons and sorts them using different
   * positions of inet.lib.ok, inet.lib.cancel, inet.lib.help.
   *
   * @param buttons
   *            buttons to sort
   * @param buttonStyle
   *            the button style, one of BS_WINDOWS, BS_LINUX, BS_MACOS
   */
  public static final void sortButtons(JButton[] buttons, int buttonStyle) {
    Arrays.sort(buttons, new ButtonOrderComparator(buttonStyle));
  }

  /**
   * Builds a border for use on toolbar in rollover state.
   *
   * @return the comfortable border.
   */
  public static final Border createRolloverBorder() {
    CompoundBorder ret;
    UIDefaults def = UIManager.getLookAndFeelDefaults();

    ret = new CompoundBorder(new BasicBorders.RolloverButtonBorder(def.getColor("controlShadow"),//$NON-NLS-1$
        def.getColor("controlDkShadow"), def.getColor("controlHighlight"),//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        def.getColor("controlLtHighlight")),//$NON-NLS-1$
        new EmptyBorder(1, 1, 1, 1));
    return ret;
  }

  /**
   * This method returns a comfortable empty border.
   *
   * @return the comfortable border.
   */
  public static final Border createEmptyBorder() {
    return BorderFactory.createEmptyBorder(10, 10, 10, 10);
  }

  /**
   * Create and return a side border to emphasis dialogs from content area.
   *
   * @param side
   *            the orientation, which is one of
   *            SwingFunctions.BORDER_TOP/LEFT/RIGHT/BOTTOM
   * @return a side border of desired orientation
   * @see #createSideBorder(int, Insets)
   */
  public static final Border createSideBorder(int side) {
    return createSideBorder(side, null);
  }

  /**
   * Create and return a side border to emphasis dialogs from content area.
   *
   * @param side
   *            the orientation, which is one of
   *            SwingFunctions.BORDER_TOP/LEFT/RIGHT/BOTTOM
   * @param isets
   *            additional empty space inside the border, may be null
   * @return a side border of desired orientation
   */
  public static Border createSideBorder(int side, Insets isets) {

    // Exactly one of the four edges gets a 1-pixel line, and an unknown side value gives a border
    // with no lines at all.
    int top = side == BORDER_TOP ? 1 : 0;
    int bottom = side == BORDER_BOTTOM ? 1 : 0;
    int left = side == BORDER_LEFT ? 1 : 0;
    int right = side == BORDER_RIGHT ? 1 : 0;
    Color leftTop, rightBottom;

    Color dark = InetLookAndFeel.ILNF_DEFAULTBACKGROUND.darker();
    Color bright = InetLookAndFeel.ILNF_DEFAULTBACKGROUND.brighter();

    Border b;
    // For top and left borders, the dark line is outside and the bright line inside; for bottom
    // and right, the order is reversed, so both read as one engraved edge.
    if ((side == BORDER_TOP) || (side == BORDER_LEFT)) {
      leftTop = dark;
      rightBottom = bright;
      b = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(top, left, bottom, right, leftTop),
          BorderFactory.createMatteBorder(top, left, bottom, right, rightBottom));
    } else {
      b = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(top, left, bottom, right, bright),
          BorderFactory.createMatteBorder(top, left, bottom, right, dark));
    }
    // The extra padding lies inside the lines, not outside them.
    if (isets != null) {
      b = BorderFactory.createCompoundBorder(b, BorderFactory.createEmptyBorder(isets.top, isets.left, isets.bottom,
          isets.right));
    }
    return b;
  }

  /**
   * Builds a border layout filled with a 10 pixel gap distances.
   *
   * @return the border layout
   */
  public static final BorderLayout createBorderLayout() {
    return new BorderLayout(10, 10);
  }

  /**
   * Builds a grid layout filled with a 10 pixel gap distances.
   *
   * @return the grid layout
   */
  public static final GridLayout createGridLayout(int rows, int cols) {
    return new GridLayout(rows, cols, 10, 10);
  }

  /**
   * Create a mutual exclusion between two abstract buttons, e.g. two check
   * boxes.
   *
   * @param b1
   *            check box 1
   * @param b2
   *            check box 2
   */
  public static final void mutex(AbstractButton b1, AbstractButton b2) {
    mutexButtons2[0] = b1;
    mutexButtons2[1] = b2;
    mutex(mutexButtons2);
    mutexButtons2[0] = null;
    mutexButtons2[1] = null;
  }

  /**
   * Create a mutual exclusion between three abstract buttons, e.g. three check
   * boxes.
   *
   * @param b1
   *            check box 1
   * @param b2
   *            check box 2
   * @param b3
   *            check box 3
   */
  public static final void mutex(AbstractButton b1, AbstractButton b2, AbstractButton b3) {
    mutexButtons3[0] = b1;
    mutexButtons3[1] = b2;
    mutexButtons3[2] = b3;
    mutex(mutexButtons3);
    mutexButtons3[0] = null;
    mutexButtons3[1] = null;
    mutexButtons3[2] = null;
  }

  /**
   * Create a mutual exclusion between four abstract buttons, e.g. four check
   * boxes.
   *
   * @param b1
   *            check box 1
   * @param b2
   *            check box 2
   * @param b3
   *            check box 3
   * @param b4
   *            check box 4
   */
  public static final void mutex(AbstractButton b1, AbstractButton b2, AbstractButton b3, AbstractButton b4) {
    mutexButtons4[0] = b1;
    mutexButtons4[1] = b2;
    mutexButtons4[2] = b3;
    mutexButtons4[3] = b4;
    mutex(mutexButtons4);
    mutexButtons4[0] = null;
    mutexButtons4[1] = null;
    mutexButtons4[2] = null;
    mutexButtons4[3] = null;
  }

  /**
   * Create a larger mutual exclusion between some abstract buttons, e.g. two
   * check boxes.
   *
   * @param mbs
   *            an array all buttons, which are exclusive to each other.
   */
  public static final void mutex(AbstractButton[] mbs) {
    // A new ButtonGroup is created on every call. A button added to a second group leaves its
    // first one.
    ButtonGroup bg = new ButtonGroup();
    for (int i = 0; i < mbs.length; i++) {
      bg.add(mbs[i]);
    }
  }

  /**
   * Sets the maximum, minimum and preferred size of a component to the same
   * dimension.
   *
   * @param jc
   *            the component to design.
   * @param w
   *            the new width
   * @param h
   *            the new height
   */
  public static final void setFixedSize(JComponent jc, int w, int h) {
    jc.setMaximumSize(new Dimension(w, h));
    jc.setMinimumSize(new Dimension(w, h));
    // All three sizes are set, so a layout manager that honours them can neither grow nor shrink
    // the component.
    jc.setPreferredSize(new Dimension(w, h));
  }

  /**
   * Sets the minimum and preferred size of a component. The maximum size is
   * not changed, so the component could grow, if the layout manager gives
   * more space to this component.
   *
   * @param jc
   *            the component to design.
   * @param w
   *            the new minimum width
   * @param h
   *            the new minimum height
   */
  public static final void setMinimumSize(JComponent jc, int w, int h) {
    jc.setMinimumSize(new Dimension(w, h));
    jc.setPreferredSize(new Dimension(w, h));
  }

  /**
   * Layout the components (which has to be a container) as a grid, but always
   * the smallest cell size. If there are more components than available in the
   * grid, the grid was filled up and the user has to take care about this.
   *
   * If the layout of the container is not a SpringLayout, a new SpringLayout
   * is set.
   *
   * @param cont
   *            the parent of all components to layout.
   * @param rows
   *            number of rows
   * @param cols
   *            number of columns
   * @param xPad
   *            gap between columns
   * @param yPad
   *            gap between rows
   */
  public static final void makeCompactGrid(Container cont, int rows, int cols, int xPad, int yPad) {
    makeCompactGrid(cont, rows, cols, xPad, yPad, false);
  }

  /**
   * Layout the components (which has to be a container) as a grid, but always
   * the smallest cell size. If there are more components than available in the
   * grid, the grid was filled up and the user has to take care about this.
   *
   * If the layout of the container is not a SpringLayout, a new SpringLayout
   * is set. This is the common usage with 10 Pixel horizontal and vertical
   * padding/gap.
   *
   * @param cont
   *            the parent of all components to layout.
   * @param rows
   *            number of rows
   * @param cols
   *            number of columns
   */
  public static final void makeCompactGrid(Container cont, int rows, int cols) {
    makeCompactGrid(cont, rows, cols, 10, 10, false);
  }

  /**
   * Layout the components (which has to be a container) as a grid, but always
   * the smallest cell size. If there are more components than available in the
   * grid, the grid was filled up and the user has to take care about this.
   *
   * If the layout of the container is not a SpringLayout, a new SpringLayout
   * is set. This is the common usage with 10 Pixel horizontal and vertical
   * padding/gap.
   *
   * @param cont
   *            the parent of all components to layout.
   * @param rows
   *            number of rows
   * @param cols
   *            number of columns
   * @param forceSmall
   *            if set to true, the preferred size and the max size will be set
   *            to the minimal size.
   */
  public static final void makeCompactGrid(Container cont, int rows, int cols, boolean forceSmall) {
    makeCompactGrid(cont, rows, cols, 10, 10, forceSmall);
  }

  /**
   * Layout the components (which has to be a container) as a grid, but always the
   * smallest cell size. If there are more components than available in the
   * grid, the grid was filled up and the user has to take care about this.
   *
   * If the layout of the container is not a SpringLayout, a new SpringLayout
   * is set.
   *
   * @param cont
   *            the parent of all components to layout.
   * @param rows
   *            number of rows
   * @param cols
   *            number of columns
   * @param xPad
   *            gap between columns
   * @param yPad
   *            gap between rows
   * @param forceSmall
   *            if set to true, the preferred size and the max size will be set
   *            to the minimal size.
   */
  public static final void makeCompactGrid(Container cont, int rows, int cols, int xPad, int yPad, boolean forceSmall) {
    SpringLayout.Constraints pCons, cCons;
    SpringLayout layout = null;

    Spring xPadSpring = Spring.constant(xPad);
    Spring yPadSpring = Spring.constant(yPad);
    Spring width, height;
    Spring x, y;
    Spring eastSpring, southSpring;

    try {
      // A null layout and a layout of another type both end up as a fresh SpringLayout. Components
      // must then be laid out before the constraints below are read.
      layout = (SpringLayout) cont.getLayout();
      if (layout == null) {
        layout = new SpringLayout();
        cont.setLayout(layout);
      }
    } catch (ClassCastException cce) {
      layout = new SpringLayout();
      cont.setLayout(layout);
    }

    // 1st pass, setup the components
    if (forceSmall) {
      for (int i = 0; i < cont.getComponentCount(); i++) {
        // Each child is cast to JComponent, so forceSmall fails on plain AWT children.
        compactComponent((JComponent) cont.getComponent(i));
      }
    }

    // 2nd pass, align the columns
    x = Spring.constant(0);
    // For each column, the widest cell in it sets the width of every cell in that column. x then
    // advances by that width plus xPad. For example, columns of width 50 and 80 with xPad 10 start
    // at 0 and 60, and x ends at 150.
    for (int c = 0; c < cols; c++) {
      width = Spring.constant(0);
      for (int r = 0; r < rows; r++) {
        cCons = cellConstraints(r, c, cont, cols);
        width = Spring.max(width, cCons.getWidth());
      }

      for (int r = 0; r < rows; r++) {
        cCons = cellConstraints(r, c, cont, cols);
        cCons.setX(x);
        cCons.setWidth(width);
      }

      x = Spring.sum(x, Spring.sum(width, xPadSpring));
    }

    // 3rd pass, align the rows
    y = Spring.constant(0);
    for (int r = 0; r < rows; r++) {
      height = Spring.constant(0);
      for (int c = 0; c < cols; c++) {
        cCons = cellConstraints(r, c, cont, cols);
        height = Spring.max(height, cCons.getHeight());
      }
      for (int c = 0; c < cols; c++) {
        cCons = cellConstraints(r, c, cont, cols);
        cCons.setY(y);
        cCons.setHeight(height);
      }
      y = Spring.sum(y, Spring.sum(height, yPadSpring));
    }

    // now set the new values for the whole container
    southSpring = Spring.sum(y, Spring.minus(yPadSpring));
    eastSpring = Spring.sum(x, Spring.minus(xPadSpring));
    pCons = layout.getConstraints(cont);
    pCons.setConstraint(SpringLayout.SOUTH, southSpring);
    pCons.setConstraint(SpringLayout.EAST, eastSpring);
  }

  /**
   * Shrinks the component to its minimal size where possible.
   *
   * @return whether the width and the height could be compacted
   */
  private static boolean[] compactComponent(JComponent jc) {
    boolean[] cs = { false, false };

    if ((jc instanceof JLabel) || (jc instanceof JButton)) {
      compactSize(jc);
      cs[0] = true;
      cs[1] = true;
    } else if ((jc instanceof JComboBox) || (jc instanceof JTextField)) {
      compactHeight(jc);
      cs[1] = true;
    } else if (jc instanceof JPanel) {
      // A panel starts as compactable in both directions and keeps a direction only when every
      // child allows it. An empty panel therefore is compacted fully.
      cs[0] = true;
      cs[1] =
          true;
      for (int i = 0; i < jc.getComponentCount(); i++) {
        // Children are cast to JComponent, so a panel holding a plain AWT component throws here.
        boolean[] childCs = compactComponent((JComponent) jc.getComponent(i));
        cs[0] = cs[0] && childCs[0];
        cs[1] =
            cs[1] && childCs[1];
      }
      if (cs[0] && cs[1]) {
        // only make a compact size, if all child components returns
        // true, otherwise something strange may happen
        compactSize(jc);
      } else if (cs[1]) {
        compactHeight(jc);
      } else if (cs[0]) {
        Dimension min, prefer, max;

        min =
            jc.getMinimumSize();
        prefer = jc.getPreferredSize();
        max =
            jc.getMaximumSize();
        // Only the width is pinned to the minimum here, because at least one child cannot shrink
        // vertically.
        prefer.width = min.width;
        max.width =
            min.width;
        jc.setPreferredSize(prefer);
        jc.setMaximumSize(max);
      }
    }

    return cs;
  }

  private static void compactHeight(JComponent jc) {
    Dimension min, prefer, max;
    min = jc.getMinimumSize();
    prefer =
        jc.getPreferredSize();
    max = jc.getMaximumSize();
    prefer.height =
        min.height;
    max.height = min.height;
    jc.setPreferredSize(prefer);
    jc.setMaximumSize(max);
  }

  private static void compactSize(JComponent jc) {
    Dimension min, prefer, max;
    min = jc.getMinimumSize();
    prefer =
        jc.getPreferredSize();
    max = jc.getMaximumSize();
    prefer.width =
        min.width;
    prefer.height = min.height;
    max.width = min.width;
    max.height = min.height;
    jc.setPreferredSize(prefer);
    jc.setMaximumSize(max);
  }

  private static SpringLayout.Constraints cellConstraints(int row, int col, Container parent, int cols) {
    SpringLayout layout = (SpringLayout) parent.getLayout();
    // Cells are taken row by row. If rows * cols exceeds the component count, getComponent throws;
    // extra components beyond rows * cols are left without grid constraints.
    Component c = parent.getComponent(row * cols + col);
    return layout.getConstraints(c);
  }

  public static final void setMaximumHeight(JComponent jc, int h) {
    Dimension p, max;
    p = jc.getPreferredSize();
    max =
        jc.getMaximumSize();
    // Both the preferred and the maximum height are set to h; the minimum height is left as it is.
    p.height = h;
    max.height = h;
    jc.setPreferredSize(p);
    jc.setMaximumSize(max);
  }

  /**
   * Center a window itself to the main screen.
   *
   * @param win
   *            the window to center
   */
  public static final void centerWindow(Window win) {
    Dimension win_dim = win.getSize();
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

    // The screen size covers the default screen only; a window larger than the screen gets a
    // negative origin.
    win.setBounds((screen.width - win_dim.width) / 2, (screen.height - win_dim.height) / 2, win_dim.width,
        win_dim.height);
  }

  /**
   * Try center a window to it's parent window or the screen, if the parent is
   * null. This is useful for dialogs and to avoid opening dialogs on a
   * top-right corner or another fuzzy place on screen.
   *
   * @param win
   *            the window to center
   * @param parent
   *            the center point, which may be null
   */
  public static final void centerWindow(Window win, Window parent) {
    if (parent == null) {
      centerWindow(win);
      return;
    }

    Dimension win_dim = win.getSize();
    Dimension parent_dim = parent.getSize();
    int dx, dy;
    int x, y;

    // dx or dy turns negative when the window is larger than its parent, which places it up or
    // left of the parent's origin so that it still sits centered.
    dx = parent_dim.width - win_dim.width;
    dy =
        parent_dim.height - win_dim.height;

    Point parentPos = parent.getLocation();
    x = parentPos.x + (dx / 2);
    y = parentPos.y + (dy / 2);
    win.setBounds(x, y, win_dim.width, win_dim.height);
  }

  public static final int distance(Color c1, Color c2) {
    int r = c1.getRed() - c2.getRed();
    int b = c1.getBlue() - c2.getBlue();
    int g = c1.getGreen() - c2.getGreen();
    int a = c1.getAlpha() - c2.getAlpha();
    // This is the Euclidean distance over all four channels, alpha included. For example, black
    // against opaque white gives sqrt(3 * 255²) ≈ 441.
    return (int) Math.sqrt((r * r) + (b * b) + (g * g) + (a * a));
  }

  public static final byte[] encodeAttributeSet(AttributeSet as) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // writeAttributeSet writes through the object stream's buffer. oos is flushed before
    // toByteArray is read, so the returned bytes hold everything that was written.
    ObjectOutputStream oos = new ObjectOutputStream(out);
    StyleContext.writeAttributeSet(oos, as);
    oos.flush();
    return out.toByteArray();
  }

  public static final AttributeSet decodeAttributeSet(byte[] buf) throws IOException {
    return decodeAttributeSet(buf, null);
  }

  public static final AttributeSet decodeAttributeSet(byte[] buf, MutableAttributeSet inputSet) throws IOException {
    ByteArrayInputStream input = new ByteArrayInputStream(buf);
    ObjectInputStream ois = new ObjectInputStream(input);
    // When no target set is given, the result is a new SimpleAttributeSet. Otherwise the decoded
    // attributes are added to the caller's set, which is also returned.
    if (inputSet == null) {
      inputSet = new SimpleAttributeSet();
    }
    try {
      StyleContext.readAttributeSet(ois, inputSet);
    } catch (ClassNotFoundException e) {
      // Only the message of the ClassNotFoundException is carried over, not the exception as its
      // cause.
      throw new IOException(e.getMessage());
    }
    return inputSet;
  }

  public static final SimpleAttributeSet newTemporarySet() {
    SimpleAttributeSet sas;

    // Sets are pooled. A set handed out here stays tracked in usedSets until freeTemporarySet is
    // called on it.
    if (freeSets.isEmpty()) {
      sas = new SimpleAttributeSet();
    } else {
      sas = (SimpleAttributeSet) freeSets.remove(0);
    }

    usedSets.add(sas);

    return sas;
  }

  public static final void freeTemporarySet(SimpleAttributeSet asas) {
    // The set is emptied before it returns to the pool, so the next caller never sees old
    // attributes. Freeing the same set twice puts it in the pool twice.
    asas.removeAttributes(asas.copyAttributes());
    usedSets.remove(asas);
    freeSets.add(asas);
  }

  /**
   * Create a pair of IntegerFields those values cannot be cross intersect.
   * This:value1 [must_smaller] can contain min to [iMax-1] or [iMin+1] to iMax.
   * The other ones value2 different.
   *
   * @param iMin
   *            the global min value
   * @param iMax
   *            the global max value
   * @param iMin1
   *            the min for value1
   * @param iMax2
   *            the max for value2
   * @return an array with two values, the first one owns the minimum value, the
   *         last one the maximum value inclusive.
   */
  public static final IntegerInputField[] createMinMaxInput(int iMin, int iMax, int iMin1, int iMax2) {
    return createMinMaxInput(iMin, iMax, iMin1, iMax2, false);
  }

  /**
   * Create a pair of IntegerFields those values cannot be cross intersect.
   * This:value1 [must_smaller] can contain min to [iMax-1] or iMin+1 to iMax.
   * The other ones value2 different.
   *
   * @param iMin
   *            the global min value
   * @param iMax
   *            the global max value
   * @param iMin1
   *            the min for value1
   * @param iMax2
   *            the max for value2
   * @param equality
   *            if set to true, the values may be equal.
   * @return an array with two values, the first one owns the minimum value, the
   *         last one the maximum value inclusive.
   */
  public static final IntegerInputField[] createMinMaxInput(int iMin, int iMax, int iMin1, int iMax2, boolean equality) {
    IntegerInputField[] ifs = new IntegerInputField[2];
    // Both fields share the global range iMin..iMax. iMin1 and iMax2 are only the initial values,
    // not bounds of their own.
    ifs[0] = new IntegerInputField(iMin1, true, iMin, iMax);
    ifs[1] = new IntegerInputField(iMax2, true, iMin, iMax);
    // Each field checks itself against the other, so the pair stays ordered whichever one is
    // edited. Value 0 must be below value 1 (or equal to it when equality is set), and value 1
    // must be above value 0 by the mirrored rule.
    ifs[0].setConstraint(new ComparisonConstraint(ifs[1], equality ? ICOP_LOWEREQUAL : ICOP_LOWER));
    ifs[1].setConstraint(new ComparisonConstraint(ifs[0], equality ? ICOP_GREATEREQUAL : ICOP_GREATER));
    return ifs;
  }

  /**
   * Create a pair of DoubleFields those values cannot be cross intersect.
   * This:value1 [must_smaller] can contain min to [iMax-1] or iMin+1 to iMax.
   * The other ones value2 different.
   *
   * @param iMin
   *            the global min value
   * @param iMax
   *            the global max value
   * @param iMin1
   *            the min for value1
   * @param iMax2
   *            the max for value2
   * @return an array with two values, the first one owns the minimum value, the
   *         last one the maximum value inclusive.
   */
  public static final DoubleInputField[] createMinMaxInput(double iMin, double iMax, double iMin1, double iMax2) {
    return createMinMaxInput(iMin, iMax, iMin1, iMax2, false);
  }

  /**
   * Create a pair of DoubleFields those values cannot be cross intersect.
   * This:value1 [must_smaller] can contain min to [iMax-1] or iMin+1 to iMax.
   * The other ones value2 different.
   *
   * @param iMin
   *            the global min value
   * @param iMax
   *            the global max value
   * @param iMin1
   *            the min for value1
   * @param iMax2
   *            the max for value2
   * @param equality
   *            if set to true, the values may be equal.
   * @return an array with two values, the first one owns the minimum value, the
   *         last one the maximum value inclusive.
   */
  public static final DoubleInputField[] createMinMaxInput(double iMin, double iMax, double iMin1, double iMax2,
      boolean equality) {
    DoubleInputField[] ifs = new DoubleInputField[2];
    ifs[0] = new DoubleInputField(iMin1, true, iMin, iMax);
    ifs[1] = new DoubleInputField(iMax2, true, iMin, iMax);
    ifs[0].setConstraint(new ComparisonConstraint(ifs[1], equality ? ICOP_LOWEREQUAL : ICOP_LOWER));
    ifs[1].setConstraint(new ComparisonConstraint(ifs[0], equality ? ICOP_GREATEREQUAL : ICOP_GREATER));
    return ifs;
  }

  /**
   * Create a simple grid layout, which will only grow horizontally and will
   * always added from left to right row by row.
   *
   * The components of the first column are left aligned, those of the second
   * column right aligned.
   *
   * @param initComponents
   *            initial filled components
   * @return the adjusted component
   * @see #createNonStretchableGrid(JComponent[], float[])
   */
  public static final JComponent createNonStretchableGrid(JComponent[] initComponents) {
    return createNonStretchableGrid(initComponents, null);
  }

  /**
   * Create a simple grid layout, which will only grow horizontally and will
   * always added from left to right row by row.
   *
   * @param initComponents
   *            initial filled components
   * @param alignment
   *            horizontal alignment of the added components
   * @return the adjusted component
   * @see #createNonStretchableGrid(JComponent[])
   */
  public static final JComponent createNonStretchableGrid(JComponent[] initComponents, float[] alignment) {
    if (alignment == null) {
      alignment = new float[] { 0f, 1f };
    }
    // The row count is truncated, so with the default two columns, five components give 2 rows.
    // The layout receives one row fewer than the components fill.
    JPanel ret = new JPanel(new NonStretchingGridLayout((int) (initComponents.length / alignment.length),
        alignment.length, 10, 10));
    for (int i = 0; i < initComponents.length; i++) {
      // Alignment cycles per column; the default puts column 0 to the left (0) and column 1 to the
      // right (1).
      initComponents[i].setAlignmentX(alignment[i % alignment.length]);
      ret.add(initComponents[i]);
    }
    return ret;
  }

  /**
   * Calculate the in-hierarchy offset of a child component up to a superior
   * parent component.
   *
   * @param src
   *            the child to calculate the offset for
   * @param parent
   *            the point till the offset is calculated
   * @return the offset between the child and this parent.
   */
  public static final Point calculateOffset(Component src, Component parent) {
    Point offset = new Point(src.getLocation());

    // The walk stops at the given parent, or at the root when that parent is not an ancestor; in
    // that case the offset is relative to the top-level container.
    while ((src.getParent() != null) && (src.getParent() != parent)) {
      src = src.getParent();
      Point p = src.getLocation();
      offset.x += p.x;
      offset.y += p.y;
    }
    return offset;
  }

  /**
   * Creates a highContrastColor of the given input colors. We implemented a
   * simple XOR style color against the background color to result in a
   * higher-contrast version of the foreground color.
   *
   * @param fg
   *            the foreground color
   * @param bg
   *            the background color
   * @return the higher-contrast version of the foreground color
   */
  public static final Color createContrastedColor(Color fg, Color bg) {
    // XOR of equal channels gives 0, so identical colors produce black. Each result stays within
    // 0..255 because both inputs do.
    int r = fg.getRed() ^ bg.getRed();
    int g = fg.getGreen() ^ bg.getGreen();
    int b = fg.getBlue() ^ bg.getBlue();
    return new Color(r, g, b);
  }

  /**
   * Create a horizontally equally sized composite of two components.
   *
   * @param g1
   *            the 1st component
   * @param g2
   *            the second component
   * @return the composite
   */
  public static final JComponent createHorizontalEquallyGroup(JComponent g1, JComponent g2) {
    // The shared static array is reused by the vertical variant as well and is not cleared
    // afterwards, so it keeps references to the last components passed in.
    equalGroup2[0] = g1;
    equalGroup2[1] = g2;
    return createHorizontalEquallyGroup(equalGroup2);
  }

  /**
   * Create a horizontally equally sized composite of three components.
   *
   * @param g1
   *            the 1st component
   * @param g2
   *            the second component
   * @param g3
   *            the third component
   * @return the composite
   */
  public static final JComponent createHorizontalEquallyGroup(JComponent g1, JComponent g2, JComponent g3) {
    equalGroup3[0] = g1;
    equalGroup3[1] = g2;
    equalGroup3[2] = g3;
    return createHorizontalEquallyGroup(equalGroup3);
  }

  /**
   * Create a horizontally equally sized composite of some components.
   *
   * @param all
   *            the components
   * @return the composite
   */
  public static final JComponent createHorizontalEquallyGroup(JComponent[] all) {
    // All components get equal cell widths through a one-row GridLayout with 10-pixel gaps.
    JPanel ret = new JPanel(createGridLayout(1, all.length));
    for (int i = 0; i < all.length; i++) {
      ret.add(all[i]);
    }
    return ret;
  }

  /**
   * Create a vertically equally sized composite of two components.
   *
   * @param g1
   *            the 1st component
   * @param g2
   *            the second component
   * @return the composite
   */
  public static final JComponent createVerticalEquallyGroup(JComponent g1, JComponent g2) {
    equalGroup2[0] = g1;
    equalGroup2[1] = g2;
    return createVerticalEquallyGroup(equalGroup2);
  }

  /**
   * Create a vertically equally sized composite of three components.
   *
   * @param g1
   *            the 1st component
   * @param g2
   *            the second component
   * @param g3
   *            the third component
   * @return the composite
   */
  public static final JComponent createVerticalEquallyGroup(JComponent g1, JComponent g2, JComponent g3) {
    equalGroup3[0] = g1;
    equalGroup3[1] = g2;
    equalGroup3[2] = g3;
    return createVerticalEquallyGroup(equalGroup3);
  }

  /**
   * Create a vertically equally sized composite of some components.
   *
   * @param all
   *            the components
   * @return the composite
   */
  public static final JComponent createVerticalEquallyGroup(JComponent[] all) {
    JPanel ret = new JPanel(createGridLayout(all.length, 1));
    for (int i = 0; i < all.length; i++) {
      ret.add(all[i]);
    }
    return ret;
  }

  /**
   * Creates a button showing the icon, sized to the icon plus the given
   * padding on each side.
   *
   * @param icon
   *            the icon of the button
   * @param xPad
   *            horizontal padding on each side
   * @param yPad
   *            vertical padding on each side
   * @return the button
   */
  public static final JButton createIconButton(Icon icon, int xPad, int yPad) {
    JButton jb = new JButton(icon);
    // Padding is applied on both sides; for example, a 16x16 icon with xPad 4 and yPad 2 gives a
    // 24x20 button. Only the minimum and preferred sizes are set, so the button may still grow.
    setMinimumSize(jb, icon.getIconWidth() + (xPad * 2), icon.getIconHeight() + (yPad * 2));
    return jb;
  }

  static final class ButtonOrderComparator implements Comparator {

    private int okRank, cancelRank, helpRank;

    /**
     * Construct a rank system, which will rank the buttons by name.
     *
     * @param buttonStyle
     *            the desired buttonStyle
     */
    public ButtonOrderComparator(int buttonStyle) {
      // On a Mac, yesLast is always true, whatever the look and feel reports, so the BS_MACOS
      // branch keeps OK last there.
      boolean yesLast = OS.isMac() || UIManager.getBoolean("OptionPane.isYesLast"); //$NON-NLS-1$

      // With BS_MACOS and yesLast the order is help, cancel, OK (ranks 1, 2, 3). Without yesLast,
      // cancel and OK swap to give help, OK, cancel.
      if (buttonStyle == BS_MACOS) {
        okRank = 3;
        cancelRank = 2;
        helpRank = 1;

        if (!yesLast) {
          okRank = 2;
          cancelRank = 3;
        }
      } else {
        // In every other style, help always goes last. The order is OK, cancel, help, or cancel,
        // OK, help when the look and feel asks for yes last.
        okRank = 1;
        cancelRank = 2;
        helpRank = 3;

        if (yesLast) {
          okRank = 2;
          cancelRank = 1;
        }
      }
    }

    public final int compare(Object o1, Object o2) {
      String n1 = ((JButton) o1).getName();
      String n2 = ((JButton) o2).getName();
      int r1 = rankOf(n1);
      int r2 = rankOf(n2);
      // A button with an unknown name ranks equal to every other button, so Arrays.sort, which is
      // stable for objects, leaves it where it was relative to its neighbours. Known buttons are
      // only ordered among themselves when they are compared directly.
      return (r1 != -1 && r2 != -1) ? r1 - r2 : 0;
    }

    private int rankOf(String s) {
      if ("inet.lib.ok".equals(s)) {
        return okRank;
      } else if ("inet.lib.cancel".equals(s)) {
        return cancelRank;
      } else if ("inet.lib.help".equals(s)) {
        return helpRank;
      }
      return -1;
    }
  }

  static final class ComparisonConstraint implements InputConstraint {

    private ValidatingInputField otherField;

    private int operator;

    public ComparisonConstraint(ValidatingInputField other, int operator) {
      this.otherField = other;
      this.operator = operator;
    }

    /**
     * Any field that is not an IntegerInputField is cast to DoubleInputField, so only these two
     * field types may be paired with this constraint.
     */
    private static double fieldValue(ValidatingInputField field) {
      if (field instanceof IntegerInputField) {
        return ((IntegerInputField) field).getValue();
      } else {
        return ((DoubleInputField) field).getValue();
      }
    }

    public final LogMessage confirmInput(ValidatingInputField cfield) {
      double field = fieldValue(cfield);
      double o = fieldValue(otherField);
      String mid = null;

      // A NaN on either side is reported as a format error before any comparison, because every
      // ordered comparison with NaN is false and would otherwise yield the misleading "not lower"
      // or "not greater" message.
      if (Double.isNaN(field) || Double.isNaN(o)) {
        mid = "inet.lib.invalidformat";
      } else {
        switch (operator) {
          case ICOP_LOWER :
            if (field < o) {
              return null;
            }
            mid = "inet.lib.notlower";
            break;
          case ICOP_LOWEREQUAL :
            if (field <= o) {
              return null;
            }
            mid = "inet.lib.notlowerequal";
            break;
          case ICOP_EQUAL :
            if (field == o) {
              return null;
            }
            mid = "inet.lib.notequal";
            break;
          case ICOP_GREATER :
            if (field > o) {
              return null;
            }
            mid = "inet.lib.notgreater";
            break;
          case ICOP_GREATEREQUAL :
            if (field >= o) {
              return null;
            }
            mid = "inet.lib.notgreaterequal";
            break;
          default :
            break;
        }
      }
      // Severity 2 is passed as is; when the operator matches no case, mid stays null and the
      // message lookup receives a null key.
      return new LogMessage(2, LibBase.getInstance().msg(mid, new Double(field),
          new Double(o)));
    }
  }
}
