package com.inet.report.filechooser.utils;

import com.inet.report.filechooser.model.IElement;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * Main utility class
 */
public class FileChooserUtils {

  /**
   * Icon which indicates error states
   */
  public static final Icon ICON_ERROR = getIcon("message_error.gif");

  /**
   * Document icon.
   */
  public static final Icon DOC_ICON = getIcon("cc_doc_16.png");
  
  /**
   * Data view icon.
   */
  public static final Icon DATA_VIEW_ICON = getIcon("dataViewIcon_16.png");

  /**
   * Icon to open the details pane
   */
  public static final Icon DETAILS_OPEN_ICON = getIcon("details_open_16.gif");

  /**
   * Icon to close the details pane
   */
  public static final Icon DETAILS_CLOSE_ICON = getIcon("details_close_16.gif");

  /**
   * Subselects a list of files from a given set of elements.
   *
   * @param elements set of elements
   * @return array of matched files
   */
  public static IFile[] getFiles( IElement... elements ) {
    // A null array gives an empty result, never null; elements that are not files are skipped.
    List<IFile> result = new ArrayList<IFile>();
    if( elements != null ) {
      for( IElement el : elements ) {
        if( el instanceof IFile ) {
          result.add( (IFile)el );
        }
      }
    }
    return result.toArray( new IFile[0] );
  }

  /**
   * Subselects a list of folders from a given set of elements.
   *
   * @param elements set of elements
   * @return array of matched folders
   */
  public static IFolder[] getFolders( IElement... elements ) {
    // A null array gives an empty result, never null; elements that are not folders are skipped.
    List<IFolder> result = new ArrayList<IFolder>();
    if( elements != null ) {
      for( IElement el : elements ) {
        if( el instanceof IFolder ) {
          result.add( (IFolder)el );
        }
      }
    }
    return result.toArray( new IFolder[0] );
  }

  /**
   * Gets a icon from the file chooser image resources.
   *
   * @param iconName the file name of the icon
   * @return icon, otherwise null
   */
  public static ImageIcon getIcon( String iconName ) {
    // The leading slash makes the path absolute from the classpath root, not relative to this
    // package.
    URL url = FileChooserUtils.class.getResource( "/com/inet/report/filechooser/images/" + iconName );
    // A missing resource gives null, so the icon constants above can be null.
    if( url == null ) {
      return null;
    }
    return new ImageIcon( url );
  }

  /**
   * Transformes an Icon to a corresponding gray instance.
   * 
   * @param icon the source
   * @return transformed icon
   */
  public static Icon toGrayIcon( Icon icon ) {
    // The canvas is fixed at 16x16, so larger icons are clipped; the ABGR type keeps transparent
    // pixels.
    BufferedImage buf = new BufferedImage( 16, 16, BufferedImage.TYPE_4BYTE_ABGR );
    icon.paintIcon( null, buf.getGraphics(), 0, 0 );
    // The pixels are brightened, with a gray level of 55 on the 0 (lightest) to 100 (darkest)
    // scale.
    GrayFilter fil = new GrayFilter( true, 55 );
    FilteredImageSource fis = new FilteredImageSource( buf.getSource(), fil );
    // The label serves only as a factory that turns the filtered image source into an image.
    return new ImageIcon( new JLabel().createImage( fis ) );
  }

  /**
   * Resolves a valid owner from the given parent object<br>
   * If the given parameter is a instance of a Component,<br>
   * then the invoker of an enclosing popup menu or an enclosing scroll pane is resolved.<br>
   * If the parent object is not a component,<br>
   * then null is returned.<br>
   *
   * @param parent the parent object
   * @return null or a component
   */
  public static Component resolveOwner( Object parent ) {
    Component parentComp = null;
    if( parent instanceof Component ) {
      parentComp = (Component)parent;
      // For an item inside a popup menu, climb to the menu so its invoker can be used as owner.
      if( parentComp.getParent() instanceof JPopupMenu ) {
        parentComp = parentComp.getParent();
      }
      if( parentComp instanceof JPopupMenu ) {
        parentComp = ((JPopupMenu)parentComp).getInvoker();
      }
      // The invoker can be null. A component inside a scroll pane's viewport is replaced by the
      // scroll pane.
      if( parentComp != null && parentComp.getParent() instanceof JViewport
          && parentComp.getParent().getParent() instanceof JScrollPane ) {
        parentComp = parentComp.getParent().getParent();
      }
    }
    return parentComp;
  }

}
