/*
 * A label styled as a hyperlink that notifies listeners on click but opens nothing itself. It uses
 * the default link colour and a hand cursor, takes the active colour while the pointer is over it
 * and reverts on exit, and paints an underline under its text. A click builds one ActionEvent with
 * the label text as command and passes it to each registered listener in the order they were
 * added.
 */
package com.inet.setup.panels.util;

import com.inet.setup.GUIUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;

import javax.swing.JLabel;

/**
 * JHyperLink class
 */
public class JHyperLink
  extends JLabel
{
  
  private static final long serialVersionUID = 1L;
  
  /**
   * List with ActionListeners
   * 
   * @see ActionListener
   */
  private LinkedList<ActionListener> actionListenerList = new LinkedList<ActionListener>();
  
  /**
   * MouseListener which changes color of the string representation to 
   * active color
   */
  private MouseListener mouseListener = new MouseAdapter()
  {
    @Override
    public void mouseEntered(MouseEvent event)
    {
      switchColor(GUIUtils.LINK_ACTIVE_COLOR);
    }
    
    @Override
    public void mouseExited(MouseEvent event)
    {
      // Restoring the default colour on exit means the active colour lasts only while hovering.
      switchColor(GUIUtils.LINK_DEFAULT_COLOR);
    }
    
    @Override
    public void mouseClicked(MouseEvent event)
    {
      fireActionEvent();
    }
  };
  
  public JHyperLink()
  {
    // Empty label; the underline follows whatever getText later returns.
    this("");
  }
  
  /**
   * @param str  the text to show
   */
  public JHyperLink(String str)
  {
    super(str);
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    setForeground(GUIUtils.LINK_DEFAULT_COLOR);
    // No listener is registered by default, so clicks do nothing until addActionListener is
    // called.
    addMouseListener(mouseListener);
  }
  
  /**
   * @param actionListener the listener to add, if not already registered
   */
  public void addActionListener(ActionListener actionListener)
  {
    // Duplicates by equals are ignored, so a listener runs once per click however often it is
    // added.
    if(!actionListenerList.contains(actionListener))
    {
      actionListenerList.add(actionListener);
    }
  }
  
  /**
   * @param actionListener the listener to remove
   */
  public void removeActionListener(ActionListener actionListener)
  {
    actionListenerList.remove(actionListener);
  }
  
  protected void fireActionEvent()
  {
    // The command string is the text shown at click time.
    ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getText());
    for(ActionListener listener : actionListenerList)
    {
      listener.actionPerformed(actionEvent);
    }
  }
  
  /**
   * @param color 
   */
  private void switchColor(Color color)
  {
    setForeground(color);
    // repaint makes paint redraw the underline in the new foreground colour.
    repaint();
  }
  
  /* (non-Javadoc)
   * @see javax.swing.JComponent#paint(java.awt.Graphics)
   */
  @Override
  public void paint(Graphics g)
  {
    super.paint(g);
    Rectangle2D bounds = getFontMetrics(getFont()).getStringBounds(getText(), g);
    
    // For example, label height 24 and text height 16 put the line at y = 12 + 8 = 20.
    int yPos = (getHeight() / 2) + (int)(bounds.getHeight() / 2);
    int width = (int)bounds.getWidth();
    // An icon widens the underline by its width plus the icon-text gap.
    int spacer = (getIcon() == null) ? 0 : getIcon().getIconWidth() + getIconTextGap();
    
    g.setColor(getForeground());
    g.drawLine(0, yPos, width + spacer, yPos);
  }
}
