/*
 * A label shown as a hyperlink: it starts in the default link colour with a hand cursor, switches
 * to the active colour when the mouse enters, and paints an underline below its text. A click
 * builds one ActionEvent carrying the label text and passes it to every registered listener in
 * insertion order. The constructor taking a link registers a built-in listener that hands the
 * stored link to an operating-system command: rundll32 on Windows, a fixed list of mail and
 * browser programs on Linux, and open on macOS.
 */
package com.inet.setup.panels.util;

import com.inet.setup.GUIUtils;
import com.izforge.izpack.util.OsVersion;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;

import javax.swing.JLabel;

/**
 * Hyperlink label which opens its link with the system's browser or mail client
 */
public class CCHyperlink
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
   * Target opened by the built-in listener; only the constructors that take a link string set it,
   * and the one-string constructor passes its text here.
   */
  private String link;
  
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
    }
    
    @Override
    public void mouseClicked(MouseEvent event)
    {
      // Any button and any click count notifies the listeners.
      fireActionEvent();
    }
  };
  /**
   * Built-in opener registered by the two-string constructor; it works from the link field, not
   * from the event's command text.
   */
  private ActionListener actionListener = new ActionListener()
  {
    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {
      
      URL url = null;
      try
      {
        // A malformed link leaves url null; the stack trace is printed and the method goes on,
        // since the Windows branch needs only the raw string.
        url = new URL(link);
      }
      catch(MalformedURLException ex)
      {
        ex.printStackTrace();
      }
      if(OsVersion.IS_WINDOWS)
      {
        try
        {
          // The raw link string goes to the Windows URL protocol handler, so this branch runs even
          // when URL parsing failed; exec errors are dropped.
          Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", link});
        }
        catch(Exception ef)
        {
          // silence
        }
      }
      else if(OsVersion.IS_LINUX && url != null)
      {
        String target = url.toString();
        String[][] browsers =
          { {"thunderbird", target}, {"evolution", target}, {"gnome-open", target},
            {"kfmclient", "exec", target}, {"sensible-browser", target}, {"x-www-browser", target},
            {"netscape", "-remote", "openURL(" + target + ")"},
            {"netscape", target}, {"firefox", target}, {"opera", target},
            {"konqueror", target}, {"epiphany", target}, {"mozilla", target} };
        // Candidates are tried in order, and each is waited on; the first that exits with status 0
        // ends the method, while a missing program throws from exec and is skipped. Mail clients
        // come first, so thunderbird and evolution are tried before any browser even for an http
        // link.
        for(int count = 0; count < browsers.length; count++ )
          try
          {
            if(Runtime.getRuntime().exec(browsers[count]).waitFor() == 0)
            {
              return;
            }
          }
          catch(Exception ef)
          {
            // silence
          }
      }
      else if(OsVersion.IS_MAC)
      {
        try
        {
          // Only a non-zero exit from open leads to the FileManager class, which is looked up by
          // name through reflection; any exception from that lookup is caught below.
          int exitCode = Runtime.getRuntime().exec(new String[] {"open", url.toString()}).waitFor();
          if(exitCode != 0)
          {
            Class<?> fileMgr = Class.forName("com.apple.eio.FileManager");
            Method openURL = fileMgr.getDeclaredMethod("openURL", new Class[] {String.class});
            openURL.invoke(null, new Object[] {url});
          }
        }
        catch(Exception ef)
        {
          // silence
        }
      }
    }
  };
  
  public CCHyperlink()
  {
    // Empty text and empty link.
    this("");
  }
  
  /**
   * @param str  the text which is also used as link
   */
  public CCHyperlink(String str)
  {
    // The text doubles as the link, so a label reading a URL opens that same URL.
    this(str, str);
  }
  
  /**
   * @param key  the text to show
   * @param link  the link to open on click
   */
  public CCHyperlink(String key, String link)
  {
    super(key);
    this.link = link;
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    setForeground(GUIUtils.LINK_DEFAULT_COLOR);
    addMouseListener(mouseListener);
    // Registration goes through addActionListener, so the built-in opener is first in the list and
    // runs before listeners added later.
    addActionListener(actionListener);
  }
  
  /**
   * @param str  the text to show
   * @param actionListener the listener called on click
   */
  public CCHyperlink(String str, ActionListener actionListener)
  {
    super(str);
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    setForeground(GUIUtils.LINK_DEFAULT_COLOR);
    addMouseListener(mouseListener);
    // Only the passed listener handles clicks here; the built-in opener is not registered and no
    // link is stored.
    addActionListener(actionListener);
  }
  
  /**
   * @param actionListener the listener to add, if not already registered
   */
  public void addActionListener(ActionListener actionListener)
  {
    // contains compares with equals, so adding the same listener twice keeps one entry and it is
    // called once per click.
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
    // Removing a listener that was never added changes nothing.
    actionListenerList.remove(actionListener);
  }
  
  protected void fireActionEvent()
  {
    // The action command is the label text at click time, not the link.
    ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getText());
    // Listeners must not add or remove listeners inside actionPerformed, because the list is
    // iterated directly and LinkedList's iterator fails on concurrent change.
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
    // Repainting makes paint redraw the underline, which uses the foreground colour, in the new
    // colour too.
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
    
    // The line sits half the text height below the vertical centre; for example, height 20 and
    // text height 14 give y = 10 + 7 = 17.
    int yPos = (getHeight() / 2) + (int)(bounds.getHeight() / 2);
    int width = (int)bounds.getWidth();
    // With an icon the line is lengthened by icon width plus gap, for example 16 + 4 = 20 px, so
    // it spans icon and text; it always starts at x 0.
    int spacer = (getIcon() == null) ? 0 : getIcon().getIconWidth() + getIconTextGap();
    
    g.setColor(getForeground());
    g.drawLine(0, yPos, width + spacer, yPos);
  }
}
