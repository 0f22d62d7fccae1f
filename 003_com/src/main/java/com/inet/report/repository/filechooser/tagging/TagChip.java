/*
 * Draws one tag as a rounded, gradient-filled chip holding the tag name, an optional count label
 * and, when editable, a close button that toggles a pending-removal mark instead of removing the
 * chip. Listeners built in buildUi track hover and keyboard focus, and paint uses that state to
 * pick the gradient and border colors; paintComponent adds a strike-through for marked chips.
 * toString returns the tag name, which TagAddAction and TagPanel use to find chips and to fill the
 * input field, and TagPanel.getTags skips chips whose isMarkedForRemoval is true.
 */
package com.inet.report.repository.filechooser.tagging;

import com.inet.lib.swing.LaF;
import com.inet.report.repository.davclient.DavResource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class TagChip extends JPanel
{

   private static final long serialVersionUID = 3260951529864605430L;

   private String name;
   /**
    * Shown after the resource count as "resources/tagCount"; the count label is added only when
    * this exceeds 1.
    */
   private int tagCount;
   private List<DavResource> resources;
   private JButton closeButton;
   private JLabel countLabel;
   private JLabel nameLabel;
   private boolean isEditable;
   /**
    * Toggled by the close button; TagPanel.getTags leaves marked chips out, so a removal only
    * takes effect when the tags are read back.
    */
   private boolean markedForRemoval = false;
   /**
    * Set while the mouse is over the chip or one of its parts; paint uses it to swap the gradient
    * direction.
    */
   private boolean hovered = false;

   /**
    * Added to every channel by adjustColor when lightening; MULFAKTOR divides only the strongest
    * channel.
    */
   private static final int ADDFAKTOR = 120;

   private static final double MULFAKTOR = 1.1;

   /**
    * Never shown; it is only read for the look-and-feel's text selection color, which paint uses
    * for the focus highlight.
    */
   private JTextField selectionField = new JTextField();


   public TagChip( String name, List<DavResource> resources, int tagCount, boolean isEditable )
   {
      super();

      // Stops JPanel from filling its rectangular background, so the rounded gradient drawn in
      // paint shows through at the corners.
      setOpaque( false );

      this.name = name;
      this.resources = resources;
      this.tagCount = tagCount;
      this.isEditable = isEditable;

      // Falls back to a fixed blue when the look and feel gives no selection color, so lighten and
      // the focus border never receive null.
      if( selectionField.getSelectionColor() == null )
      {
         selectionField.setSelectionColor( LaF.jfcBlueDark );
      }

      // Must run after the fields above are set, because buildUi reads name, resources, tagCount
      // and isEditable.
      buildUi();
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public void paint( Graphics g )
   {
      // use antialiasing for smoother shape and text
      Graphics2D g2d = (Graphics2D)g;
      g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

      // True when the focus owner lies inside the chip, such as the close button, so focus tints
      // the chip even though the panel itself is not focused.
      boolean hasFocus = this.isAncestorOf( KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() );

      Color background = this.getBackground();

      Color brighter = background.brighter();
      Color color1 = brighter;
      Color color2 = background;
      Color border = background.darker();

      // Four cases: plain goes from brighter to background with a darker border; hovered inverts
      // to background then brighter; focused goes from brighter to a lightened selection color
      // with a selection-colored border; hovered and focused starts from the lightened selection
      // color and ends brighter.
      if( hovered )
      {
         if( hasFocus )
         {
            color2 = brighter;
            color1 = lighten( selectionField.getSelectionColor() );
            border = selectionField.getSelectionColor();
         }
         else
         {
            color2 = brighter;
            color1 = background;
         }
      }
      else
      {
         if( hasFocus )
         {
            color2 = lighten( selectionField.getSelectionColor() );
            border = selectionField.getSelectionColor();
         }
      }

      // Vertical gradient from color1 at the top to color2 at the bottom. The corner arcs scale
      // with height: for h = 24 the arc is 16 wide and 24 high. Width and height are reduced by 1
      // so the outline stays inside the bounds.
      g2d.setPaint( new GradientPaint( 0, 0, color1, 0, getHeight(), color2 ) );
      g2d.fillRoundRect( 0, 0, getWidth() - 1, getHeight() - 1, (getHeight() * 2) / 3, getHeight() );

      g2d.setColor( border );
      g2d.drawRoundRect( 0, 0, getWidth() - 1, getHeight() - 1, (getHeight() * 2) / 3, getHeight() );

      // Called last so the labels, the button and the strike-through from paintComponent appear
      // over the gradient.
      super.paint( g );
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public Dimension getPreferredSize()
   {
      Dimension size = super.getPreferredSize();
      // Requires a JComponent parent. The width is capped to the parent's visible width minus 10,
      // e.g. 200 visible gives at most 190, so a long name cannot push past the view that TagPanel
      // scrolls with horizontal scrolling turned off.
      Rectangle parentRect = ((JComponent)getParent()).getVisibleRect();

      // set width to bounds of parent
      parentRect.width -= 10;
      if( size.width > parentRect.width )
      {
         size.width = parentRect.width;
      }

      return size;
   }


   private void buildUi()
   {
      if( isEditable )
      {
         // Edit mode uses a smaller right inset because the close button sits at the right edge.
         setBorder( BorderFactory.createEmptyBorder( 3, 8, 3, 4 ) );
      }
      else
      {
         setBorder( BorderFactory.createEmptyBorder( 3, 6, 3, 6 ) );
      }

      // generate Tag Chip
      setLayout( new BorderLayout() );

      // Tooltip for the count label: an HTML list with one resource name per line.
      StringBuilder tooltipText = new StringBuilder();
      tooltipText.append( "<html>" );
      for( DavResource resource : resources )
      {
         tooltipText.append( resource.getName() );
         tooltipText.append( "<br>" );
      }
      tooltipText.append( "</html>" );

      // Help = Combines JLabel and JButton to one "atomar" component without
      // own look and feel
      JPanel help = new JPanel( new FlowLayout( FlowLayout.RIGHT, 0, 0 ) )
      {

         private static final long serialVersionUID = -6708799176393587418L;


         /**
          * {@inheritDoc}
          */
         @Override
         public String toString()
         {
            // Returns the tag name because TagPanel's mouse handler calls getParent().toString()
            // on a clicked label, and this panel is the count label's parent; the name label's
            // parent is the chip itself.
            return TagChip.this.name;
         }

      };
      help.setOpaque( false );

      // Hover tracking for paint; the repaint is needed because the gradient depends on hovered.
      MouseAdapter ma = new MouseAdapter()
      {
         @Override
         public void mouseExited( MouseEvent e )
         {
            super.mouseExited( e );
            hovered = false;
            repaint();
         }


         @Override
         public void mouseEntered( MouseEvent e )
         {
            super.mouseEntered( e );
            hovered = true;
            repaint();
         }

      };

      // Attached to the close button so that the chip repaints when focus enters or leaves it,
      // updating the focus colors.
      FocusAdapter focusAdapter = new FocusAdapter()
      {

         @Override
         public void focusLost( FocusEvent e )
         {
            super.focusLost( e );
            repaint();
         }


         @Override
         public void focusGained( FocusEvent e )
         {
            super.focusGained( e );
            repaint();
         }
      };

      nameLabel = new JLabel( name );
      nameLabel.setToolTipText( name );

      // Shows e.g. "2/5" for 2 resources out of a total of 5.
      countLabel = new JLabel( resources.size() + "/" + tagCount );
      countLabel.setToolTipText( tooltipText.toString() );

      // Icons are loaded from the classpath; the action below swaps between the close and undo
      // icon pairs.
      closeButton = new JButton( new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/close_16.png" ) ) );
      closeButton.setName( name );
      closeButton.setRolloverEnabled( true );
      closeButton.setRolloverIcon( new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/close_16_hover.png" ) ) );

      closeButton.setContentAreaFilled( false );
      closeButton.setBorderPainted( false );
      closeButton.setPreferredSize( new Dimension( 16, 16 ) );
      closeButton.addMouseListener( ma );
      closeButton.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent arg0 )
         {
            // A toggle rather than a removal: a second click unmarks the chip and restores the
            // close icon.
            markedForRemoval = !markedForRemoval;
            if( markedForRemoval )
            {
               closeButton.setIcon( new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/undo_16.png" ) ) );
               closeButton.setRolloverIcon( new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/undo_16_hover.png" ) ) );
            }
            else
            {
               closeButton.setIcon( new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/close_16.png" ) ) );
               closeButton.setRolloverIcon( new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/close_16_hover.png" ) ) );
            }

            // Repaint so that paintComponent draws or clears the strike-through.
            repaint();
         }
      } );

      add( nameLabel, BorderLayout.CENTER );

      // A count of 1 or less shows neither the separator nor the count label.
      if( tagCount > 1 )
      {
         help.add( new JSeparator( SwingConstants.VERTICAL ) );
         help.add( countLabel );
      }

      if( isEditable )
      {
         help.add( new JSeparator( SwingConstants.VERTICAL ) );
         help.add( closeButton );

         // mouse listeners for edit mode on chips
         super.addMouseListener( ma );
         // The panel received ma through super.addMouseListener above, which bypasses this class's
         // override, so each label gets it exactly once here.
         nameLabel.addMouseListener( ma );
         countLabel.addMouseListener( ma );
         closeButton.addFocusListener( focusAdapter );

         // change mouse pointer to hand above tagChip
         setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
      }

      add( help, BorderLayout.EAST );
   }


   public boolean isMarkedForRemoval()
   {
      return this.markedForRemoval;
   }


   /**
    * Returns the list given to the constructor itself, not a copy.
    */
   public List<DavResource> getResources()
   {
      return resources;
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public String toString()
   {
      // The tag name is the chip's identity: TagAddAction compares it to find an existing chip to
      // replace.
      return name;
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public synchronized void addMouseListener( MouseListener l )
   {
      // super method adds listener to this panel

      super.addMouseListener( l );

      // add listener to both inner elements

      countLabel.addMouseListener( l );
      // Forwarding is needed because the labels carry tooltips and so receive mouse events
      // themselves; a listener on the panel alone would miss clicks on the text.
      nameLabel.addMouseListener( l );
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public synchronized void removeMouseListener( MouseListener l )
   {
      // Mirrors addMouseListener, so removing a listener also detaches it from both labels.
      super.removeMouseListener( l );

      countLabel.removeMouseListener( l );
      nameLabel.removeMouseListener( l );
   }


   /**
    * {@inheritDoc}
    */
   @Override
   protected void paintComponent( Graphics g )
   {
      super.paintComponent( g );

      // Strike-through: three gray lines around mid-height, from x = 4 to the width minus (4 +
      // close button width + 4). For a width of 120 and a 16 pixel button the lines end at x = 96,
      // short of the undo button.
      if( markedForRemoval )
      {
         int w = this.getWidth();
         int h = this.getHeight();

         g.setColor( Color.GRAY );

         int remoove = 4;

         if( markedForRemoval )
         {
            remoove += closeButton.getWidth() + 4;
         }

         // upper line
         g.drawLine( 4, h / 2 - 1, w - remoove, h / 2 - 1 );

         g.drawLine( 4, h / 2, w - remoove, h / 2 );

         // lower line
         g.drawLine( 4, h / 2 + 1, w - remoove, h / 2 + 1 );
      }
   }


   /**
    * Divides each channel that equals the largest channel by proportionalFaktor, adds add to every
    * channel and caps at 255. With the defaults, (40, 80, 200) becomes (160, 200, 255): blue gives
    * 200 / 1.1 = 181, plus 120, capped; the others just gain 120. Channels tied for the maximum
    * are all divided.
    */
   private static Color adjustColor( Color c, int add, double proportionalFaktor )
   {
      int red = c.getRed();
      int green = c.getGreen();
      int blue = c.getBlue();

      int max = Math.max( Math.max( red, green ), blue );

      red = Math.min( (int)(red * (1 / (red == max ? proportionalFaktor : 1))) + add, 255 );
      green = Math.min( (int)(green * (1 / (green == max ? proportionalFaktor : 1))) + add, 255 );
      blue = Math.min( (int)(blue * (1 / (blue == max ? proportionalFaktor : 1))) + add, 255 );

      return new Color( red, green, blue );
   }


   /**
    * A null color is returned unchanged.
    */
   public static Color lighten( Color c )
   {
      if( c != null )
         return adjustColor( c, ADDFAKTOR, MULFAKTOR );

      return c;
   }

}
