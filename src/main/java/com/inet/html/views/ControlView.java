/*
 * Creates and manages a Swing component that stands in for an HTML form element: an input of type
 * text, password, image, button, submit, reset, radio or checkbox, a select, or a textarea. When
 * the view is attached in setParent, it resolves the font, creates a ControlLayout, builds the
 * component in createControl, applies the CSS colour, background and font, adds the component to
 * the host container, registers the view with the render context and pre-lays it out. Sizes flow
 * from persistSize into the ControlLayout, which answers the span and layout queries. paint places
 * the component over the box's content rectangle, or prints it directly when it has no container.
 * getValue, getName and isSuccessful read the component's current state for form submission.
 */
package com.inet.html.views;

import com.inet.html.InetHtmlDocument;
import com.inet.html.ViewPainter;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.IntegerValue;
import com.inet.html.parser.converter.UrlValue;
import com.inet.html.utils.Logger;
import com.inet.html.views.layouts.ControlLayout;
import com.inet.html.views.layouts.ILayouted;
import com.inet.html.views.layouts.Layout;
import com.sun.java.swing.plaf.motif.MotifButtonUI;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicPasswordFieldUI;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;

/**
 * Class used to display HTML form controls
 */
public class ControlView extends BoxView implements ILayouted {

    /**
     * Push Button.
     */
    public final static int TYPE_BUTTON = 0;

    /**
     * Text field.
     */
    public final static int TYPE_TEXTFIELD = 1;

    /**
     * Textarea field.
     */
    public final static int TYPE_TEXTAREA = 2;

    /**
     * Radio button.
     */
    public final static int TYPE_RADIOBUTTON = 3;

    /**
     * Checkbox.
     */
    public final static int TYPE_CHECKBOX = 4;

    /**
     * Select field (combobox).
     */
    public final static int TYPE_SELECT = 5;

    /**
     * Select field (menu).
     */
    public final static int TYPE_MENU = 6;

    /**
     * Hidden (invisible) field.
     */
    public final static int TYPE_HIDDEN = 7;

    /**
     * The outer component. For a textarea or a select with size other than 1 it is a JScrollPane
     * around the real component. It is null for hidden inputs, for input types that createControl
     * does not match, and before the view is first attached.
     */
    private JComponent control;

    /**
     * Resolved in setParent before createControl runs, so createTextArea and
     * setPropertiesFromAttributes can apply it.
     */
    private Font font;

    private Color color;

    /**
     * Created in setParent. Until then it is null, which getPreferredSpan, performLayoutWidth and
     * performPreLayout check for.
     */
    private ControlLayout layout;

    /**
     * Holds one of the TYPE_ constants and is assigned in createControl.
     */
    private int type;

    /**
     * Set for image, submit and reset inputs, so a form treats each of them as a submitting
     * button.
     */
    private boolean isSubmit = false;

    /**
     * Set only for reset inputs, which also have isSubmit set.
     */
    private boolean isReset;

    /**
     * Create the view based on the element
     *
     * @param elem The element this view is responsible for
     */
    public ControlView (Element elem) {
        super (elem);
    }

    /**
     * Create the view based on the element
     *
     * @param elem The element this view is responsible for
     */
    public ControlView (Element elem, ViewPainter painter) {
        super (elem, painter);
    }

    /**
     * Sets the parent of the view.
     *
     * @param parent The view parent.
     */
    public void setParent (javax.swing.text.View parent) {
        // The body runs when the view is first attached, moved to a different parent, or detached.
        // Passing the current parent again does nothing.
        if (getParent () == null || getParent () != parent || parent == null) {
            // Takes the old component out of its Swing container first, so a re-attach never
            // leaves a stale component behind in the host.
            if (control != null) {
                Container container = control.getParent ();
                if (container != null) {
                    container.remove (control);
                }
            }
            if (parent == null) {
                // View removed, remove the control views from the root view
                getRenderContext ().deregisterControl (this);
            } else {
                // View added, add the control views to the root view
                super.setParent (parent);

                // This must run after super.setParent, because the render context and font size
                // depend on the parent. It must also run before createControl, which reads the
                // field when building a text area.
                font = getRenderContext ().getFont (getElement (), getFontSize ());

                // Created before the component because persistSize, called from createControl,
                // stores the preferred size in this layout.
                layout = new ControlLayout (this);

                control = createControl ();

                if (control != null) {
                    // Called after super.setParent, so its detached-view guard passes and the
                    // colour, background and font reach the new component.
                    setPropertiesFromAttributes (false);

                    // remove the border if it is to large
                    Insets borders = getBox ().getBorderInsets ();
                    // Integer division averages the four border widths. For example, borders
                    // 1,1,1,0 sum to 3 and 3/4 is 0, so the Swing border stays. Borders 1,1,1,1
                    // give 1, so the Swing border is dropped and only the CSS border is drawn.
                    if ((borders.left + borders.right + borders.bottom + borders.top) / 4 > 0) {
                        control.setBorder (null);
                    }

                    // With no container the component stays parentless, and paint then prints it
                    // by hand.
                    Container container = getContainer ();
                    if (container != null) {
                        container.add (control);
                    }
                }

                // Registration happens even when no component was created, as for hidden inputs.
                getHTMLRoot ().getRenderContext ().registerControl (this);

                // Runs last, after persistSize has recorded the component's preferred size in the
                // layout.
                layout.preLayout ();
            }
        }
    }

    /**
     * create the self painter.
     */
    protected IBoxPainter createBoxPainter () {
        return BoxPainter.createRootPainter (this);
    }

    /**
     * create the internal swing component
     */
    protected JComponent createControl () {
        // Chooses the component from the element's tag and, for INPUT, from its lower-cased type
        // attribute. Each branch also sets type and the submit/reset flags. Unmatched input types
        // leave the component null.
        JComponent control = null;
        AttributeSet attributes = getElement ().getAttributes ();
        Object nameType = attributes.getAttribute (StyleConstants.NameAttribute);
        Object value, typeAttribute;
        if (nameType == HTML.Tag.INPUT) {
            value = attributes.getAttribute (HTML.Attribute.VALUE);
            typeAttribute = attributes.getAttribute (HTML.Attribute.TYPE);
            if (typeAttribute != null) {
                typeAttribute = typeAttribute.toString ().toLowerCase ();
            }
            // A missing type attribute is treated as a text field. Only "password" turns on the
            // masked field.
            if (typeAttribute == null || typeAttribute.equals ("text") || typeAttribute.equals ("password")) {
                control = createTextField (attributes, typeAttribute != null && typeAttribute.equals ("password"));
                type = TYPE_TEXTFIELD;
            } else if (typeAttribute.equals ("image")) {
                // The icon image comes from the src attribute, resolved against the document base
                // by getImageURL.
                ImageIcon icon = new ImageIcon (Toolkit.getDefaultToolkit ().createImage (getImageURL ()));
                // An empty border, no content fill and the Motif button UI make the button draw
                // only its icon. A value attribute, if present, is added as label text.
                control = new JButton (icon);
                ((JButton) control).setBorder (new EmptyBorder (new Insets (0, 0, 0, 0)));
                ((JButton) control).setContentAreaFilled (false);
                ((JButton) control).setUI (new MotifButtonUI ());
                ((JButton) control).setHorizontalAlignment (getSwingAlign (View.X_AXIS));
                ((JButton) control).setVerticalAlignment (getSwingAlign (View.Y_AXIS));
                if (value != null) {
                    ((JButton) control).setText (value.toString ());
                }
                persistSize (control);
                type = TYPE_BUTTON;
                isSubmit = true;
            } else if (typeAttribute.equals ("button")) {
                // The label "Button" is replaced by the value attribute when there is one. This
                // kind of button does not submit.
                control = new JButton ("Button");
                ((JButton) control).setOpaque (true);
                ((JButton) control).setHorizontalAlignment (getSwingAlign (View.X_AXIS));
                ((JButton) control).setVerticalAlignment (getSwingAlign (View.Y_AXIS));
                if (value != null) {
                    ((JButton) control).setText (value.toString ());
                }
                persistSize (control);
                type = TYPE_BUTTON;
            } else if (typeAttribute.equals ("submit")) {
                // The default label comes from the look-and-feel key, falling back to "OK". A
                // value attribute overrides both.
                String txt = UIManager.getString ("FormView.submitButtonText");
                if (txt == null) {
                    txt = "OK";
                }
                control = new JButton (txt);
                ((JButton) control).setOpaque (true);
                ((JButton) control).setHorizontalAlignment (getSwingAlign (View.X_AXIS));
                ((JButton) control).setVerticalAlignment (getSwingAlign (View.Y_AXIS));
                if (value != null) {
                    ((JButton) control).setText (value.toString ());
                }
                persistSize (control);
                type = TYPE_BUTTON;
                isSubmit = true;
            } else if (typeAttribute.equals ("reset")) {
                // Same label logic as submit, with the fallback "Reset". Both isSubmit and isReset
                // are set.
                String txt = UIManager.getString ("FormView.resetButtonText");
                if (txt == null) {
                    txt = "Reset";
                }
                control = new JButton (txt);
                ((JButton) control).setOpaque (true);
                ((JButton) control).setHorizontalAlignment (getSwingAlign (View.X_AXIS));
                ((JButton) control).setVerticalAlignment (getSwingAlign (View.Y_AXIS));
                if (value != null) {
                    ((JButton) control).setText (value.toString ());
                }
                persistSize (control);
                type = TYPE_BUTTON;
                isSubmit = true;
                isReset = true;
            } else if (typeAttribute.equals ("hidden")) {
                // No component is created, so the view spans zero and paints nothing. getValue
                // then returns the value attribute.
                type = TYPE_HIDDEN;
            } else if (typeAttribute.equals ("radio")) {
                control = new JRadioButton ();
                // The button has no text and is given a 2-point font before its preferred size is
                // recorded. It is transparent and borderless so only the indicator shows.
                control.setFont (new Font ("Arial", Font.PLAIN, 2));
                ((JRadioButton) control).setOpaque (false);
                ((JRadioButton) control).setBorderPainted (false);
                // A radio button is preselected by the checked attribute, as checkboxes are.
                if (attributes.isDefined (HTML.Attribute.CHECKED)) {
                    ((JRadioButton) control).setSelected (true);
                }
                persistSize (control);
                type = TYPE_RADIOBUTTON;
            } else if (typeAttribute.equals ("checkbox")) {
                control = new JCheckBox ();
                control.setFont (new Font ("Arial", Font.PLAIN, 2));
                ((JCheckBox) control).setOpaque (false);
                ((JCheckBox) control).setBorderPainted (false);
                if (attributes.isDefined (HTML.Attribute.CHECKED)) {
                    ((JCheckBox) control).setSelected (true);
                }
                persistSize (control);
                type = TYPE_CHECKBOX;
            }
        } else if (nameType == HTML.Tag.SELECT) {
            control = createSelectControl ();
            type = TYPE_SELECT;
        } else if (nameType == HTML.Tag.TEXTAREA) {
            // Defaults to 3 rows and 15 columns when the attributes are missing or not integers.
            control = createTextArea (getIntegerValue (attributes, HTML.Attribute.ROWS, 3), getIntegerValue (attributes,
                                                                                                            HTML.Attribute.COLS,
                                                                                                            15));
            type = TYPE_TEXTAREA;
        }
        return control;
    }

    /**
     * Get the string value of the src attribute
     *
     * @return The image URL or null if not found
     */
    private URL getImageURL () {
        // Reads src through the style resolver, trims it and resolves it against the document
        // base. With a null base, java.net.URL accepts only an absolute src. A malformed result is
        // swallowed and null is returned.
        String srcValue = null;
        UrlValue url = StyleResolver.getAttributeValue (getElement (), AttributeFinder.SRC);
        if (url != null) {
            srcValue = url.getUrl ();
        }
        if (srcValue != null) {
            srcValue = srcValue.trim ();
            URL base = ((InetHtmlDocument) getDocument ()).getBase ();
            try {
                if (base == null) {
                    Logger.warning ("Missing base URL for image '" + srcValue + "'. This image may not load.");
                }
                return new URL (base, srcValue);
            } catch (MalformedURLException e) {
                //ignore
            }
        }
        return null;
    }

    /**
     * Persist the component size in the layout
     *
     * @param control html compoent
     */
    protected void persistSize (JComponent control) {
        // Starts from the component's Swing preferred size. A non-auto CSS height or width
        // replaces that axis by calculateValue, given the Swing value as its base. The result goes
        // both into the layout and onto the component, and layout must already exist.
        Dimension preferredSize = control.getPreferredSize ();
        if (getHeightUnit () != null && !getHeightUnit ().isAuto ()) {
            preferredSize.height = (int) getHeightUnit ().calculateValue (preferredSize.height, this);
        }
        if (getWidthUnit () != null && !getWidthUnit ().isAuto ()) {
            preferredSize.width = (int) getWidthUnit ().calculateValue (preferredSize.width, this);
        }
        layout.setPreferredSize (preferredSize.width, preferredSize.height);
        control.setSize (preferredSize);
    }

    /**
     * Get the value form the Attribute set
     *
     * @param attributes AttributeSet
     * @param attr       Object
     * @param defValue   int
     * @return int
     */
    private int getIntegerValue (AttributeSet attributes, Object attr, int defValue) {
        // Parses the attribute's string form. For example, size="20" gives 20, while size="abc" or
        // a missing size gives defValue.
        Object value = attributes.getAttribute (attr);
        if (value != null) {
            try {
                defValue = Integer.parseInt (value.toString ());
            } catch (NumberFormatException ex) {
                //nop
            }
        }
        return defValue;
    }

    /**
     * create a textfield
     */
    private JTextField createTextField (AttributeSet attributes, boolean password) {
        // The size attribute sets the column count, defaulting to 10.
        int size = getIntegerValue (attributes, HTML.Attribute.SIZE, 10);
        JTextField textfield = null;

        Object value = null;
        if (password) {
            // A password field uses the basic UI and echoes '*'. JPasswordField extends
            // JTextField, so getValue and isSuccessful treat it as a text field.
            textfield = new JPasswordField (size);
            textfield.setUI (new BasicPasswordFieldUI ());
            ((JPasswordField) textfield).setEchoChar ('*');
        } else {
            textfield = new JTextField (size);
            textfield.setUI (new BasicTextFieldUI ());
        }
        value = attributes.getAttribute (HTML.Attribute.VALUE);
        if (value != null) {
            textfield.setText (value.toString ());
        }
        // setDragEnabled throws HeadlessException in a headless environment, and drag support is
        // then just left off.
        try {
            textfield.setDragEnabled (true);
        } catch (HeadlessException he) {
            // Headless, do not attempt to set this
        }
        // The field is transparent so the box painter's background shows through. The CSS padding
        // becomes the text margin, and a lowered bevel draws the edge.
        textfield.setOpaque (false);
        textfield.setMargin (getBox ().getPadding ());
        textfield.setBorder (new BevelBorder (BevelBorder.LOWERED, SystemColor.controlHighlight, SystemColor.controlShadow));
        persistSize (textfield);
        return textfield;
    }

    /**
     * create a text area
     */
    private JScrollPane createTextArea (int rows, int cols) {
        // Measures the text area's preferred size at the requested rows and columns, then resets
        // both to 1. The measured size, after any CSS width or height, becomes the scroll pane's
        // maximum size. The initial text is taken from the element's document content.
        Insets insets = new Insets (0, 0, 0, 0);
        JScrollPane textpane = new JScrollPane ();

        JTextArea textarea = new JTextArea ();
        textarea.setBorder (new EmptyBorder (insets));
        textarea.setMargin (insets);

        try {
            textarea.setDragEnabled (true);
        } catch (HeadlessException he) {
            // Headless, do not attempt to set this
        }

        // font is null here unless setParent already resolved it.
        if (font != null) {
            textarea.setFont (font);
        }
        textarea.setRows (rows);
        textarea.setColumns (cols);

        Dimension textDim = textarea.getPreferredSize ();

        // Resetting to one row and column keeps the text area from demanding the measured size
        // once it sits inside the viewport.
        textarea.setRows (1);
        textarea.setColumns (1);

        if (getHeightUnit () != null && !getHeightUnit ().isAuto ()) {
            textDim.height = (int) getHeightUnit ().calculateValue (textDim.height, this);
        }
        if (getWidthUnit () != null && !getWidthUnit ().isAuto ()) {
            textDim.width = (int) getWidthUnit ().calculateValue (textDim.width, this);
        }

        textpane.setViewportBorder (new EmptyBorder (insets));
        textpane.setMaximumSize (textDim);
        textpane.setViewportView (textarea);

        try {
            // Reads the element's text without its last character. For example, start 10 and end
            // 16 read 5 characters from offset 10. A range of one character or less leaves the
            // area empty.
            int start = getElement ().getStartOffset ();
            int end = getElement ().getEndOffset ();

            if (start < end - 1) {
                textarea.setText (getDocument ().getText (start, end - start - 1));
            }
        } catch (Exception e) {
            if (Logger.doesLog (1)) {
                Logger.error (e);
            }
        }
        textpane.setBorder (new BevelBorder (BevelBorder.LOWERED, SystemColor.controlHighlight,
                                             SystemColor.controlShadow));
        return textpane;
    }

    /**
     * Create a select control (combo box)
     *
     * @return The control
     */
    private JComponent createSelectControl () {
        // Collects the text of each OPTION child in order, together with the list indexes of
        // options that carry the selected attribute.
        Vector list = new Vector ();
        Element elem = getElement ();
        Document doc = getDocument ();

        ArrayList selected = new ArrayList ();

        for (int i = 0; i < elem.getElementCount (); i++) {
            Element el = elem.getElement (i);
            Object actName = el.getAttributes ().getAttribute (StyleConstants.NameAttribute);
            if (actName == HTML.Tag.OPTION) {
                int start = el.getStartOffset ();
                int end = el.getEndOffset ();
                try {
                    // Unlike the textarea, the option's whole range is read, including its last
                    // character. Options whose range cannot be read are skipped and do not shift
                    // the selected indexes.
                    String str = doc.getText (start, end - start);
                    if (el.getAttributes ().isDefined (HTML.Attribute.SELECTED)) {
                        selected.add (Integer.valueOf (list.size ()));
                    }
                    list.add (str);
                } catch (BadLocationException e) {
                }
            }
        }
        // An empty select gets a single empty entry, so the combo box or list still has one row.
        if (list.size () == 0) {
            list.add ("");
        }

        IntegerValue size = AttributeFinder.SIZE.getAttributeValue (this);

        // A missing size or size 1 gives a drop-down. A combo box holds one selection, so the last
        // selected option wins. For example, options 1 and 3 marked selected give index 3.
        boolean isMenu = size == null || size.getInt () == 1;
        if (isMenu) {
            control = new JComboBox (list);
            if (selected.size () > 0) {
                ((JComboBox) control).setSelectedIndex (((Integer) selected.get (selected.size () - 1)).intValue ());
            }
        } else { // list
            // The multiple attribute chooses multi-interval selection. Otherwise the list allows a
            // single selection.
            boolean isMultiple = elem.getAttributes ().isDefined (HTML.Attribute.MULTIPLE);
            JList listBox = new JList (list);
            // Any other size becomes the number of visible rows, and the list is wrapped in a
            // scroll pane.
            listBox.setVisibleRowCount (size.getInt ());
            if (selected.size () > 0) {
                int[] sel = new int[selected.size ()];
                for (int i = 0; i < selected.size (); i++) {
                    sel[i] = ((Integer) selected.get (i)).intValue ();
                }
                listBox.setSelectedIndices (sel);
            }
            listBox.setSelectionMode (
                    isMultiple ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
            control = new JScrollPane (listBox);
        }
        persistSize (control);
        return control;
    }

    /**
     * Set the properties for the component from the attributes
     */
    protected void setPropertiesFromAttributes (boolean reset) {
        // Does nothing while detached. setParent calls this only after attaching.
        if (getParent () == null) {
            return;
        }
        // The superclass is always called with true, whatever reset is passed in.
        super.setPropertiesFromAttributes (true);
        color = AttributeFinder.COLOR.getAttributeValue (this).getValue ();

        if (control != null) {
            JComponent subc = null;
            // For a scroll pane, the inner text area or list gets the same colour, background and
            // font as the outer pane.
            if (control instanceof JScrollPane) {
                // inner compopnent
                subc = (JComponent) ((JScrollPane) control).getViewport ().getComponent (0);
            }

            if (color != null) {
                control.setForeground (color);
                if (subc != null) {
                    subc.setForeground (color);
                }
            }
            if (getBackgroundValue () != null) {
                Color colo = getBackgroundValue ().getValue ();
                // A fully transparent CSS background makes the component non-opaque, so the box
                // background shows. Any other alpha is applied as the component's background.
                if (colo.getAlpha () == 0) {
                    control.setOpaque (false);
                } else {
                    control.setBackground (colo);
                }

                if (subc != null) {
                    if (colo.getAlpha () == 0) {
                        subc.setOpaque (false);
                    } else {
                        subc.setBackground (colo);
                    }
                }
            }
            if (font != null) {
                control.setFont (font);
                if (subc != null) {
                    subc.setFont (font);
                }
            }
            // The component stays hidden until paint has given it its bounds.
            control.setVisible (false); // view painter
        }

        // overwrite the padding
        IBoxPainter boxPainter = getBox ();
        // Moves the CSS padding into the margins and zeroes the padding, so the component fills
        // the area inside the border. For example, margin 5 and padding 3 become margin 8 and
        // padding 0.
        Insets padding = boxPainter.getPadding ();
        boxPainter.setMargins ().left += padding.left;
        boxPainter.setMargins ().top += padding.top;
        boxPainter.setMargins ().right += padding.right;
        boxPainter.setMargins ().bottom += padding.bottom;

        boxPainter.setPadding (new Insets (0, 0, 0, 0));
    }

    /**
     * Determines the preferred span for this view along an axis.
     *
     * @param axis the axis of the span
     * @return the preferred span
     */
    public float getPreferredSpan (int axis) {
        // Hidden inputs, unmatched input types and detached views take no space.
        if (control == null || layout == null) {
            return 0;
        }
        // Axis 2 is used by the layout code to ask for the baseline rather than a span.
        if (axis == 2) {
            return getFirstLineBaseLine ();
        }
        return layout.getPreferredSpan (axis);
    }

    /**
     * #see javax.swing.text.View#modelToView(int, java.awt.Shape, javax.swing.text.Position.Bias)
     */
    public Shape modelToView (int parm1, Shape shape, Position.Bias bias) throws BadLocationException {
        // Any offset from start to end, both inclusive, maps to the whole allocation. Other
        // offsets give null.
        if (parm1 < getStartOffset ()
                || parm1 > getEndOffset ()) {
            return null;
        }

        return shape;
    }

    /**
     * Paints the control in its rectangular shape
     */
    public void paint (Graphics g, Shape allocation) {
        // A non-zero visibility skips painting entirely.
        if (getVisibility () != 0) {
            return;
        }

        if (isCanceledByPainter (g, allocation)) {
            return;
        }

        // The box (background and border) is painted before the component is positioned.
        getBox ().paint (g, (Rectangle) allocation, 0, this);

        // draw the component
        if (control != null) {
            int y = allocation.getBounds ().y;
            int x = allocation.getBounds ().x;
            int width = getContentWidth ();
            int height = getContentHeight ();
            // The content rectangle starts at the allocation origin plus the left and top
            // border-and-padding.
            int contentX = x + getBox ().getLeftBorderPadding ();
            int contentY = y + getBox ().getTopBorderPadding ();

            Rectangle visibleRect = new Rectangle (contentX, contentY, width, height);
            // Only the part inside the current clip counts. If nothing of the content rectangle is
            // visible, the component is neither moved nor shown.
            Rectangle contentRegion = g.getClipBounds ();

            if (contentRegion != null) {
                visibleRect = visibleRect.intersection (contentRegion);
            }

            if (!(visibleRect.width <= 0 || visibleRect.height <= 0)) {
                control.setSize (getContentWidth (), getContentHeight ());
                control.setVisible (true);

                // When the box painted a real background, the component is made non-opaque so its
                // own fill does not cover it. The box is then repainted at the outer size.
                if (!getBox ().getBackgroundValue ().isTransparent ()) {
                    control.setOpaque (false); // must overwrite painted background
                }
                int outerWidth = getOuterWidth ();
                int outerHeight = getOuterHeight ();
                getBox ().paint (g, x, y, outerWidth, outerHeight, 0, this);
                control.setBounds (contentX, contentY, width, height);
                control.setVisible (true);

                // a control without a parent container must be printed by hand
                if (control.getParent () == null) {
                    // The graphics are translated to the content origin and clipped to the outer
                    // size, and the component prints itself into them.
                    Graphics controlGraphics = g.create (contentX, contentY, width, height);
                    controlGraphics.setClip (0, 0, outerWidth, outerHeight);
                    this.control.print (controlGraphics);
                }
            }
        }
    }

    /**
     * Provides a mapping from the view coordinate space to the logical coordinate space of the model.
     *
     * @param parm1 the x coordinate
     * @param parm2 the y coordinate
     * @return the start offset of this view
     */
    public int viewToModel (float parm1, float parm2, Shape shape, Position.Bias[] parm4) {
        // Every point inside the control maps to the element's start offset.
        return getStartOffset ();
    }

    /**
     * perform the layout process.
     *
     * @param newLayout boolean
     * @return the result of the layout, or null if no layout was needed
     */
    public Rectangle performLayout (boolean newLayout) {
        // Layout runs only for a new layout or a non-zero status; otherwise null is returned.
        // layout must exist, so the view has to be attached first.
        if (newLayout || getStatus () != 0) {
            return layout.layout (newLayout);
        }
        return null;
    }

    /**
     * get the width of the control element
     *
     * @return int
     */
    public int getControlWidth () {
        // Uses the component's minimum size, not the preferred size recorded by persistSize.
        return control != null ? control.getMinimumSize ().width : 0;
    }

    /**
     * get the height of the control element
     *
     * @return int
     */
    public int getControlHeight () {
        return control != null ? control.getMinimumSize ().height : 0;
    }

    /* (non-Javadoc)
     * @see com.inet.html.views.layouts.ILayouted#performLayoutWidth()
     */
    public void performLayoutWidth () {
        if (layout != null) {
            layout.layoutWidth ();
        }
    }

    /* (non-Javadoc)
     * @see com.inet.html.views.layouts.ILayouted#getLayout()
     */
    public Layout getLayout () {
        return layout;
    }

    /* (non-Javadoc)
     * @see com.inet.html.views.layouts.ILayouted#performPreLayout()
     */
    public void performPreLayout () {
        if (layout != null) {
            layout.preLayout ();
        }
    }

    /* (non-Javadoc)
     * @see com.inet.html.views.layouts.ILayouted#predictWidth(int)
     */
    public void predictWidth (int parentWidth) {
        if (control != null) {
            // Uses the component's current width, set by persistSize or by the last paint, as the
            // content width.
            setSizeContent (parentWidth, control.getWidth ());
        }
    }

    /* (non-Javadoc)
     * @see javax.swing.text.View#toString()
     */
    public String toString () {
        return "ControlView: " + getElement ().toString () + " -> "
                + (control != null ? control.getClass ().getSimpleName () : "NULL");
    }

    /**
     * get the wrapped component. For text area or list controls, this will return the inner text area or list.
     *
     * @return the internal component.
     */
    public JComponent getControl () {
        if (control != null && control instanceof JScrollPane) {
            // inner compopnent
            return (JComponent) ((JScrollPane) control).getViewport ().getComponent (0);
        }
        return control;
    }

    /**
     * get the wrapperclass themself.
     *
     * @return the outer component, e.g. the scroll pane of a text area or list
     */
    public JComponent getControlPanel () {
        return control;
    }

    /* (non-Javadoc)
     * @see com.inet.html.views.layouts.ILayouted#performLayoutVAlign(int)
     */
    public void performLayoutVAlign (int alignmentBaseLine) {
        // realign
        layout.layoutVerticalAlign ((int) getAlignment (View.Y_AXIS), alignmentBaseLine);
    }

    /* (non-Javadoc)
     * @see com.inet.html.views.layouts.ILayouted#getFirstLineBaseLine()
     */
    public int getFirstLineBaseLine () {
        // getBaseline is looked up by reflection; fall back to the layout if it is not available
        if (control != null) {
            try {
                // JComponent.getBaseline returns -1 when the component has no baseline. A negative
                // result, or a failed reflective call, falls through to the layout's axis-2 span.
                Method method = JComponent.class.getMethod ("getBaseline", int.class, int.class);
                if (method != null) {
                    Object base = method.invoke (control, getOuterWidth (), getOuterHeight ());
                    if (base != null && base instanceof Integer && ((Integer) base).intValue () >= 0) {
                        return (Integer) base;
                    }
                }
            } catch (Exception e) {
                // no-op
            }
        }
        // layout must be non-null here, so this method requires an attached view.
        return (int) layout.getPreferredSpan (2);
    }

    /**
     * Gets the type of the control.
     *
     * @return the type of the control
     */
    public int getType () {
        return type;
    }

    /**
     * Gets whether this control is a push button submitting the form.
     *
     * @return true, if the control is a push button submitting the form
     */
    public boolean isSubmit () {
        return isSubmit;
    }

    /**
     * Gets whether this control is a push button resetting the form.
     *
     * @return true, if the control is a push button resetting the form
     */
    public boolean isReset () {
        return isReset;
    }

    /**
     * Get the value of the control.
     *
     * @return the value
     */
    public Object getValue () {
        // Works on the inner component, so scroll-pane wrapped text areas and lists are reached.
        JComponent control = getControl ();
        if (control != null && control instanceof JToggleButton) {
            // Radio buttons and checkboxes report their value attribute whether checked or not,
            // and isSuccessful decides whether they are sent. Without a value attribute they
            // report "on" or "off" from the checked state.
            String val = getValueAttribute ();
            if (val == null) {
                val = ((JToggleButton) control).isSelected () ? "on" : "off";
            }
            return val;
        } else if (control != null && control instanceof JTextField) {
            return ((JTextField) control).getText ();
        } else if (control != null && control instanceof JTextArea) {
            return ((JTextArea) control).getText ();
        } else if (control != null && control instanceof JComboBox) {
            // A drop-down reports the string form of its selected item, or null when nothing is
            // selected.
            Object value = ((JComboBox) control).getSelectedItem ();
            return value != null ? value.toString () : null;
        } else if (control != null && control instanceof JList) {
            // A list reports an array of all selected values, possibly empty.
            return ((JList) control).getSelectedValues ();
        }
        // Hidden inputs, buttons and views without a component report their value attribute, or
        // null.
        return getValueAttribute ();
    }

    /**
     * Get the value attribute of the element.
     *
     * @return the value attribute or null if not defined
     */
    private String getValueAttribute () {
        AttributeSet attributes = getElement ().getAttributes ();
        // Returns null when the attribute is absent, and the attribute's string form otherwise.
        if (attributes.isDefined (HTML.Attribute.VALUE)) {
            return attributes.getAttribute (HTML.Attribute.VALUE).toString ();
        }
        return null;
    }

    /**
     * Get the name of the control.
     *
     * @return the name
     */
    public String getName () {
        AttributeSet attributes = getElement ().getAttributes ();
        if (attributes.isDefined (HTML.Attribute.NAME)) {
            return attributes.getAttribute (HTML.Attribute.NAME).toString ();
        }
        return null;
    }

    /**
     * Return if the given control is a successful control with this control.
     *
     * @param control the control
     * @return true, if the given control is a successful control with this control
     */
    public boolean isSuccessful (ControlView control) {
        // A control without a name, or with a blank name, is never included.
        String name = getName ();
        if (name == null || name.trim ().length () == 0) {
            return false;
        }
        // Hidden inputs are included whenever they are named.
        if (type == TYPE_HIDDEN) {
            return true;
        }
        // A button is included only when it is the control passed in. For example, with two submit
        // buttons, only the one that triggered the submission counts.
        if (type == TYPE_BUTTON) {
            return this == control;
        }
        // Checked toggles, every text field and text area, lists with a selection and drop-downs
        // with a selected item are included. Anything else is excluded.
        JComponent comp = getControl ();
        if (comp != null && comp instanceof JToggleButton) {
            return ((JToggleButton) comp).isSelected ();
        } else if (comp != null && comp instanceof JTextField) {
            return true;
        } else if (comp != null && comp instanceof JTextArea) {
            return true;
        } else if (comp != null && comp instanceof JList) {
            return ((JList) comp).getSelectedIndices ().length > 0;
        } else if (comp != null && comp instanceof JComboBox) {
            return ((JComboBox) comp).getSelectedItem () != null;
        }
        return false;
    }
}
