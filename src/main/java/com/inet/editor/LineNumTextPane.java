package com.inet.editor;

import com.inet.html.InetHtmlEditorKit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * A styled text pane that draws a line number gutter inside the left inset of each paragraph. Its
 * width does not follow the viewport, so long lines scroll horizontally.
 */
public class LineNumTextPane extends JTextPane {

  private static final long serialVersionUID = 1L;  

  private int areaWidth = 35;  
  private Color areaColor = new Color(225, 225, 225);  
  private boolean lineNumbersVisible = true;


  public LineNumTextPane() {
    init();
    setTabs(4);
  }
  
  /* (non-Javadoc)
   * @see javax.swing.JTextPane#getScrollableTracksViewportWidth()
   */
  @Override
  public boolean getScrollableTracksViewportWidth() {
  	return false;
  }
    
  /* (non-Javadoc)
   * @see java.awt.Component#setSize(java.awt.Dimension)
   */
  @Override
  public void setSize(Dimension d) {
  	// The width is never allowed below the parent's width, so the gutter background fills the
  	// viewport. This method needs a parent to be present.
  	d.width = Math.max(d.width, getParent().getWidth());
  	super.setSize(d);
  }



  /**
   * Sets the width of tabs in the component.
   * 
   * @param numChars
   *          integer that defines the number of spaces in the tabs.
   */
  public void setTabs(int numChars) {
    FontMetrics fm = getFontMetrics(getFont());
    int charWidth = fm.charWidth(' ');
    int tabWidth = charWidth * numChars;
    // Only ten tab stops are defined. With a space 7 pixels wide and numChars 4, the stops fall at
    // 28, 56 and so on up to 280.
    TabStop[] tabs = new TabStop[10];
    for (int i = 0; i < tabs.length; i++) {
      int tab = i + 1;
      tabs[i] = new TabStop(tab * tabWidth);
    }

    TabSet tabSet = new TabSet(tabs);
    SimpleAttributeSet attributes = new SimpleAttributeSet();
    StyleConstants.setTabSet(attributes, tabSet);
    int length = getDocument().getLength();
    getStyledDocument().setParagraphAttributes(0, length, attributes, false);
  }  
  
  /**
   * Registers all key listeners on the component.
   * 
   */
  private void init() {
    
    // The stroke uses L with the platform shortcut mask only; no Shift is involved despite the
    // variable's name.
    KeyStroke ctrlShiftL = KeyStroke.getKeyStroke(KeyEvent.VK_L, InetHtmlEditorKit.SHORTCUT_KEY_MASK);
    AbstractAction toggleLines = new AbstractAction() {

			private static final long serialVersionUID = 1L;

			@Override
      public void actionPerformed(ActionEvent e) {
        setLineNumbersVisible(!isLineNumbersVisible());
      }
      
    };
    
    getInputMap().put(ctrlShiftL, "lines");
    getActionMap().put("lines", toggleLines);
      
  }
  
  
  /* (non-Javadoc)
   * @see javax.swing.JTextPane#scrollRectToVisible(java.awt.Rectangle)
   */
  @Override
  public void scrollRectToVisible(Rectangle r) {
  	if(isLineNumbersVisible()) {
  		try {
				Rectangle modelToView = modelToView(0);
				// Requests that reach into the gutter are snapped to x=0 so that scrolling shows
				// the line numbers rather than cutting them off.
				if(r.x <= modelToView.x)
					r.x = 0;
			} catch (BadLocationException e) {
			}
  	}
  	super.scrollRectToVisible(r);
  }

  /* (non-Javadoc)
   * @see javax.swing.text.JTextComponent#createDefaultEditorKit()
   */
  protected EditorKit createDefaultEditorKit() {
   EditorKit kit = new StyledEditorKit() {

		private static final long serialVersionUID = 1L;

		@Override
		public Document createDefaultDocument() {
			return new SyntaxDocument();
		}

		 @Override
		 public ViewFactory getViewFactory() {
		   return new LnViewFactory();
		 }
	 };
   return kit;
 }
  
  /* (non-Javadoc)
   * @see java.awt.Component#setFont(java.awt.Font)
   */
  @Override
  public void setFont(Font font) {
  	if (font != null) {
  		FontMetrics fontMetrics = getFontMetrics(font);
  		// The gutter is made wide enough for five digits and is never narrower than 35 pixels.
  		areaWidth = Math.max(35, fontMetrics.stringWidth("99999"));
  	}
  	super.setFont(font);
  }
 
  /**
   * Returns wether line numbers are visible
   * 
   * @return true if line numbers are visible
   */
  public boolean isLineNumbersVisible() {
    return lineNumbersVisible;
  }
  
  /**
   * Sets wether line numbers are visible
   * 
   * @param visible
   *          boolean flag
   */
  public void setLineNumbersVisible(boolean visible) {
  	// Toggling has no effect while the pane is not editable.
  	if(!isEditable())
  		return;
    boolean oldValue = lineNumbersVisible;
    lineNumbersVisible = visible;   
    if (lineNumbersVisible != oldValue) {
      repaint();
    }
  }

  /**
   * Returns the background color of the line number area
   * 
   * @return color
   */
  public Color getNumberAreaColor() {
    return areaColor;
  }

  /**
   * Set the background color for the area of the line numbers.
   * 
   * @param color
   *          to use for the area
   */
  public void setNumberAreaColor(Color color) {
    if (color != null)
      areaColor = color;
  }

  
  /**
   * This LnViewFactory creates views that render line numbers in the background
   * area left of the editor content.
   * 
   */
  class LnViewFactory implements ViewFactory {

    public View create(Element elem) {
      String kind = elem.getName();
      if (kind != null) {
        if (kind.equals(AbstractDocument.ContentElementName)) {
          return new LabelView(elem);
        }
        else if (kind.equals(AbstractDocument.ParagraphElementName)) {
          return new LnParagraphView(elem);
        }
        else if (kind.equals(AbstractDocument.SectionElementName)) {
          return new BoxView(elem, View.Y_AXIS) {

            /* (non-Javadoc)
             * @see javax.swing.text.BoxView#paint(java.awt.Graphics, java.awt.Shape)
             */
            public void paint(Graphics g, Shape allocation) {
              if (isLineNumbersVisible()) {
                g.setColor(areaColor);
                // The gutter background is painted once per section, covering the full height of
                // the container.
                g.fillRect(0, 0, areaWidth, getContainer().getHeight() - 1);
              }
              
              super.paint(g, allocation);
            }

          };
        }
        else if (kind.equals(StyleConstants.ComponentElementName)) {
          return new ComponentView(elem);
        }
        else if (kind.equals(StyleConstants.IconElementName)) {
          return new IconView(elem);
        }
      }

      // default to text display
      return new LabelView(elem);
    }
    
  }

  /**
   * This view draws the line numbers and the border around the line number area.
   * This class is used by LineNumTextPane and LnViewFactory.
   * 
   */
  class LnParagraphView extends ParagraphView {

    /**
     * Creates a new view that represents a paragraph.
     * 
     * @param e
     *          element of the document
     */
    public LnParagraphView(Element e) {
      super(e);
    }

    /**
     * {@inheritDoc}
     */
    protected short getLeftInset() {
      // Pushes the paragraph text right by the gutter width only while numbers are shown; the
      // value is cast to short.
      return isLineNumbersVisible() ? (short) (super.getLeftInset() + areaWidth) : super.getLeftInset();
    }

    /* (non-Javadoc)
     * @see javax.swing.text.View#paint(java.awt.Graphics, java.awt.Shape)
     */
    public void paint(Graphics g, Shape a) {
      super.paint(g, a);

      for (int i = 0; i < getViewCount(); i++) {
        Shape ca = getChildAllocation(i, a);
        Rectangle r = ca.getBounds();
        paintChild(g, r, i);
      }
      
    }
    
    /* (non-Javadoc)
     * @see javax.swing.text.ParagraphView#paintChild(java.awt.Graphics, java.awt.Rectangle, int)
     */
    public void paintChild(Graphics g, Rectangle r, int index) {
      super.paintChild(g, r, index);

      // The number is the paragraph's index among its siblings plus one, so a wrapped paragraph
      // counts as one line.
      int lineNumber = getPreviousLineCount() + 1;
      
      // draw line number
      if (isLineNumbersVisible()) {
        g.setFont(g.getFont().deriveFont(Font.PLAIN));
        final int fill5 = 5;
        final int fill3 = 3;
        final int fill2 = 2;
        final int fill6 = 6;
        // The first row of a wrapped paragraph gets the number, right-aligned 5 pixels before the
        // gutter edge. Middle rows get a vertical line, and the last row gets an L-shaped end
        // mark.
        if (index == 0) {   
          g.setColor(Color.black);
          String strNum = String.valueOf(lineNumber);
          int strNumWidth = g.getFontMetrics().stringWidth(strNum);
          g.drawString(strNum, areaWidth - fill5 - strNumWidth, r.y + r.height - fill3);
        } else if (getViewCount()-1 == index) {
          g.setColor(Color.gray);
          int width0 = g.getFontMetrics().stringWidth("0");
          g.drawLine(areaWidth - fill6 - width0/2, r.y, areaWidth - fill6 - width0/2, r.y + r.height/2);
          g.drawLine(areaWidth - fill6 - width0/2, r.y + r.height/2, areaWidth - fill2 - width0/2, r.y + r.height/2);
        } else {
          g.setColor(Color.gray);
          int width0 = g.getFontMetrics().stringWidth("0");
          g.drawLine(areaWidth - fill6 - width0/2, r.y, areaWidth - fill6 - width0/2, r.y + r.height);
        }        
      }
    }
        
    /**
     * Returns the number of previous lines for this paragraph.
     * 
     * @return number of previous lines
     */
    public int getPreviousLineCount() {
      
      View v = getParent();
      int numOfViews = v.getViewCount();
      int count = 0;
      for (int i = 0; i < numOfViews; i++) {
        View cv = v.getView(i);
        if (cv == this) {
          return count;
        }
        else {
          count++;
        }
      }

      // Reached only when this view is not among its parent's children, and in that case the total
      // count is returned.
      return numOfViews;
    }
    
  } 
  
}
