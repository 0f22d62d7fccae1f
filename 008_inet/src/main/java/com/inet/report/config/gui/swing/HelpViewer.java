/*
 * Collects help topics grouped into sections through addTopic and setSectionIcon, then builds a
 * non-modal help dialog from them on the first call to show, selectSection or initialize. Building
 * turns each section into one HTML page, with the section name and icon as a heading and each
 * topic as a subheading, and into a tree branch with a node per topic. Selecting a node loads its
 * section's page and scrolls to the heading text. Activated links open in an external browser.
 * Topics added after a successful build are not shown, because the built flag stops any rebuild.
 */
package com.inet.report.config.gui.swing;

import com.inet.lib.swing.LaF;
import com.inet.report.config.i18n.Localizer;
import com.inet.viewer.ViewerUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Class that creates and manages the help dialog for property help.
 */
public class HelpViewer implements TreeSelectionListener, HyperlinkListener {

	/**
	 * Parent of the dialog and of error messages; show also sets its cursor, so setOwner must be
	 * called before show.
	 */
	private JDialog owner;

	/**
	 * Set only at the end of buildDialog; it prevents a second build and lets close skip a dialog
	 * that was never created.
	 */
	private boolean built = false;

	/**
	 * Section name to a map of topic name to topic HTML.
	 */
	private HashMap topicTexts = new HashMap();

	/**
	 * Section name to its topic names in the order addTopic received them; a repeated topic is
	 * listed again.
	 */
	private HashMap topicOrder = new HashMap();

	/**
	 * Section names in first-seen order, which fixes the order of the tree branches and pages.
	 */
	private ArrayList sections = new ArrayList();

	private HashMap sectionIcons = new HashMap();

	/**
	 * Section name to its finished HTML page, filled by buildDialog and read by valueChanged.
	 */
	private HashMap sectionHtml = new HashMap();

	private JEditorPane htmlPane;

	private JTree tree;

	private JScrollPane contentScroll;

	/**
	 * The page being assembled for one section; HelpContent instances append to it during
	 * buildDialog.
	 */
	private StringBuffer buf;

	private JDialog dialog;

	public void setOwner( JDialog o ){
		owner = o;
	}

	private void buildDialog(){
		dialog = new JDialog( owner, false );
		dialog.setTitle( Localizer.translate( "propertyhelp.title" ) );
		dialog.setDefaultCloseOperation( JDialog.HIDE_ON_CLOSE );

		// Escape hides the dialog instead of disposing it, as the close button and the window
		// close do, so the built dialog can be shown again.
		final KeyStroke keyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
		( (JComponent)dialog.getContentPane() ).getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( keyStroke, "escape" );
		( (JComponent)dialog.getContentPane() ).getActionMap().put( "escape", new AbstractAction() {
			public void actionPerformed( ActionEvent e ){
				dialog.setVisible( false );
			}
		});

		dialog.getContentPane().setLayout( new BorderLayout() );
		dialog.getContentPane().add( LaF.createNorthPanel( Localizer.translate( "propertyhelp.title" ), "", Main.getIcon( "help_32.png" ) ), BorderLayout.NORTH );
		JPanel southPanel = new JPanel();
		southPanel.setBorder( LaF.getBorder( 1 ) );
		southPanel.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
		JButton closeButton = new JButton( Localizer.translate( "global.close" ) );
		closeButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ){
				dialog.setVisible( false );
			}
		} );
		southPanel.add( closeButton );
		dialog.getContentPane().add( southPanel, BorderLayout.SOUTH );

		DefaultMutableTreeNode root = new DefaultMutableTreeNode( "root" );
		DefaultMutableTreeNode sectionNode = null;
		DefaultMutableTreeNode topicNode = null;
		ArrayList topics = null;
		HashMap texts = null;

		Iterator it = sections.iterator();
		// Each pass writes one complete page for one section and adds that section's branch to the
		// tree.
		while( it.hasNext() ){

			// the content html
			buf = new StringBuffer( "<html><head><style>" );
			buf.append( "body{font-family:Tahoma,Arial,Helvetica,SansSerif,Sans-Serif;font-size:10px;color:#404040;background-color:#ffffff;}" );
			buf.append( "p{margin:5px 40px;margin-bottom:10px;}" );
			buf.append( "ul{margin-left:40px;padding-left:15px;list-style-image: url(" + Main.class.getResource( "/com/inet/report/config/icons/liststyle.png" ) + ");}" );
			buf.append( "pre{border-width:1px;border-color:#999999;border-style:solid;background:#EEEEEE;font-family:courier new,courier,monospace;margin:5px 40px;overflow:auto;padding:7px;}" );
			buf.append( "h1{font-size:16px;margin-left:10px;}" );
			buf.append( "h2{font-size:12px;margin-left:10px;margin-top:20px;margin-bottom:5px;padding:0px;}" );
			buf.append( "h3{font-size:12px;margin-left:40px;margin-top:20px;margin-bottom:5px;padding:0px;}" );
			buf.append( "hr{color:#7B9ACE;background-color: #7B9ACE;height:3px;display:none;}" );
			buf.append( "div.hr{color:#7B9ACE;background-color:#7B9ACE;height:3px;margin-bottom:20px;}" );
			buf.append( "li{padding:2px;}" );
			buf.append( "</style></head><body>" );

			// create a section header node
			String section = (String)it.next();
			sectionNode = new DefaultMutableTreeNode( section );
			root.add( sectionNode );

			// The Object-typed icon argument selects the heading constructor, which writes the
			// section name and its icon.
			new HelpContent( section, sectionIcons.get( section ) );

			// iterate over all topics, retain the correct order
			topics = (ArrayList)topicOrder.get( section );
			texts = (HashMap)topicTexts.get( section );
			Iterator tIt = topics.iterator();
			while( tIt.hasNext() ){
				String topic = (String)tIt.next();
				if( texts.containsKey( topic ) ){
					if( texts.get( topic ) == null ){
						continue;
					}
					topicNode = new DefaultMutableTreeNode( topic );
					// The $$CATEGORYDESCRIPTION$$ topic contributes its HTML to the page but gets
					// no tree node and, in HelpContent, no subheading, so it reads as the
					// section's intro text.
					if( !topic.equals( "$$CATEGORYDESCRIPTION$$" ) ){
						sectionNode.add( topicNode );
					}
					// The String cast selects the constructor that appends the topic subheading
					// and its HTML.
					new HelpContent( topic, (String)texts.get( topic ) );
				}
			}

			buf.append( "</body></html>" );
			sectionHtml.put( section, buf.toString() );
		}

		// The pane starts with the page of the last section built, because buf still holds that
		// page after the loop.
		htmlPane = new JEditorPane( "text/html", buf.toString() );
		htmlPane.setEditable( false );
		htmlPane.addHyperlinkListener( this );
		contentScroll = new JScrollPane( htmlPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
		contentScroll.setPreferredSize( new Dimension( 500, 300 ) );
		contentScroll.getVerticalScrollBar().setUnitIncrement( 5 );

		tree = new JTree( root );
		tree.setToggleClickCount( 1 );
		tree.addTreeSelectionListener( this );
		tree.setRootVisible( false );

		JScrollPane treeScroll = new JScrollPane( tree );
		treeScroll.setPreferredSize( new Dimension( 150, 300 ) );
		JSplitPane js = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT );
		js.add( treeScroll );
		js.add( contentScroll );
		dialog.getContentPane().add( js, BorderLayout.CENTER );

		dialog.getRootPane().setDefaultButton( closeButton );

		// Queued on the event thread so the scroll position is reset to the top left after the
		// pane has taken its content.
		SwingUtilities.invokeLater( new Runnable() {
			public void run(){
				contentScroll.getVerticalScrollBar().setValue( 0 );
				contentScroll.getHorizontalScrollBar().setValue( 0 );
			}
		});

		built = true;
	}

	public void hyperlinkUpdate( HyperlinkEvent e ){
		if( e.getEventType() == HyperlinkEvent.EventType.ACTIVATED ){
			if( !openUrl( e.getURL() ) ){
				JOptionPane.showMessageDialog( owner, Localizer.translate( "propertyhelp.error.openURL.msg" ), Localizer.translate( "propertyhelp.error.openURL.title" ), JOptionPane.ERROR_MESSAGE );
			}
		}
	}

	/**
	 * Tries the desktop browse action first. If it reports failure or throws, it falls back to the
	 * older document-opening method, and it returns false only when that also throws.
	 */
	private boolean openUrl( URL url ){
		try {
			if( ViewerUtils.useDesktopMethod( "browse", new URI( url.toString() ) ) ){
				return true;
			}
		} catch( Throwable e ){
			// did not work, try the old fashioned method
		}
		try {
			ViewerUtils.showDocumentOldMethod( url );
			return true;
		} catch( Throwable e ){
			return false;
		}
	}

	public void valueChanged( TreeSelectionEvent e ){
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
		if( node == null )
			return;

		String section = null;

		// Level 1 nodes are sections and level 2 nodes are their topics, so either resolves to the
		// section page.
		if( node.getLevel() == 1 ){
			section = node.getUserObject().toString();
		} else if( node.getLevel() == 2 ){
			section = ((DefaultMutableTreeNode)node.getParent()).getUserObject().toString();
		}

		if( section != null ){
			String html = (String)sectionHtml.get( section );
			if( html != null ){
				htmlPane.setText( html );
			}
		}
		// The node text is searched in the page: a section finds its own heading, a topic its
		// subheading.
		scrollToTopic( node.getUserObject().toString() );
	}

	/**
	 * Builds the dialog on demand, then compares the section with the top-level node texts only;
	 * an unknown section selects nothing.
	 */
	public void selectSection( String section ){
		if( !built ){
			initialize();
		}
		TreeModel md = tree.getModel();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)md.getRoot();
		DefaultMutableTreeNode node = null;
		for( int i = 0; i < md.getChildCount( root ); i++ ){
			node = (DefaultMutableTreeNode)md.getChild( root, i );
			if( node.getUserObject().toString().equals( section ) ){
				TreePath path = new TreePath( node.getPath() );
				tree.expandPath( path );
				tree.setSelectionPath( path );
				tree.scrollPathToVisible( path );
				break;
			}
		}
	}

	/**
	 * Queued on the event thread so the search sees text just set by setText. It looks for the
	 * topic on a line of its own in the plain document text, first with a leading space, then
	 * without.
	 */
	public void scrollToTopic( final String topic ){
		if( htmlPane == null || htmlPane.getDocument() == null ){
			return;
		}
		SwingUtilities.invokeLater( new Runnable() {
			public void run(){
				int pos;
				try {
					pos = htmlPane.getDocument().getText( 0, htmlPane.getDocument().getLength() ).indexOf( "\n " + topic + "\n" );
					if( pos == -1 ){
						pos = htmlPane.getDocument().getText( 0, htmlPane.getDocument().getLength() ).indexOf( "\n" + topic + "\n" );
					}
					// Steps past the newline to the heading's first character. If neither search
					// matched, pos goes from -1 to 0 and the view goes to the top.
					pos = pos + 1;
					Rectangle rect = htmlPane.getUI().modelToView( htmlPane, pos );
					// Keeps 5 pixels above the heading, with a floor of 0; a heading at y 120
					// gives a rectangle at 115. Using the full viewport size puts the heading at
					// the top of the visible area.
					int y = rect.getLocation().y - 5;
					if( y < 0 ) y = 0;
					rect.setLocation( 0, y );
					rect.setSize( contentScroll.getViewport().getVisibleRect().getSize() );
					htmlPane.scrollRectToVisible( rect );
				} catch( BadLocationException e1 ){
					e1.printStackTrace();
				}
			}
		});

	}

	/**
	 * Adding the same topic twice replaces its HTML but lists it twice in the order, so the build
	 * writes it twice.
	 */
	public void addTopic( String section, String topic, String html ){
		ArrayList topics = null;
		HashMap texts = null;

		// bottom up data structure
		if( topicTexts.containsKey( section ) ){
			texts = (HashMap)topicTexts.get( section );
		} else {
			texts = new HashMap();
		}
		if( topicOrder.containsKey( section ) ){
			topics = (ArrayList)topicOrder.get( section );
		} else {
			topics = new ArrayList();
		}

		// add the text's html
		texts.put( topic, html );
		topicTexts.put( section, texts );

		// add the topic (preserving its order)
		topics.add( topic );
		topicOrder.put( section, topics );

		// for sections there are simpler rules :-)
		if( !sections.contains( section ) ){
			sections.add( section );
		}
	}

	/**
	 * The icon name is resolved later through Main.getIcon and the config icons resource folder,
	 * when the section heading is written.
	 */
	public void setSectionIcon( String section, String icon ){
		sectionIcons.put( section, icon );
	}

	public void show(){
		// A wait cursor covers the first call, which may build the dialog.
		owner.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
		if( !built ){
			initialize();
		}
		dialog.setVisible( true );
		owner.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
	}

	/**
	 * An exception while building is reported with its message. Since built is set only at the end
	 * of buildDialog, a failed build is attempted again on the next call.
	 */
	public void initialize(){
		try {
			buildDialog();
			dialog.setSize( new Dimension( 950, 550 ) );
			Main.centerOnFrame( owner, dialog );
		} catch( Exception e ){
			e.printStackTrace();
			JOptionPane.showMessageDialog( owner, Localizer.translate( "propertyhelp.error.openHelp.msg" ) + " [" + e.getMessage() + "]", Localizer.translate( "propertyhelp.error.openHelp.title" ), JOptionPane.ERROR_MESSAGE );
		}
	}

	/**
	 * Writes headings and content into the enclosing viewer's shared buf; instances are created
	 * only for this side effect.
	 */
	private class HelpContent {

		public HelpContent( String topic, Object icon ){
			// icon and topic name
			buf.append( "<h1>" );
			if( icon != null ){

				// get path to icons
				Icon ico = Main.getIcon( icon.toString() );
				// The img tag is written only when Main.getIcon returns an icon whose width is not
				// -1. Its src is the resource URL of the same file name in the config icons
				// folder.
				if( ico != null && ico.getIconWidth() != -1 ){
					buf.append( "<img src=\"" + Main.class.getResource( "/com/inet/report/config/icons/" + icon.toString() ) + "\" hspace=\"5\" vspace=\"0\">" );
				}

			}
			buf.append( topic + "</h1><div class=\"hr\"><hr></div>" );

		}

		public HelpContent( String topic, String html ){
			if( !topic.equals( "$$CATEGORYDESCRIPTION$$" ) ){
				buf.append( "<h2>" + topic + "</h2>" );
			}
			buf.append( html );
		}

	}

	/**
	 * Close the dialog
	 */
	public void close(){
		// Before the first successful build there is no dialog to dispose.
		if( built ){
			dialog.dispose();
		}
	}

}
