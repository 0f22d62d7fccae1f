/*
 * Turns a small HTML subset into calls on a TextLayoutWriter. emitText must run first: it builds
 * the tokenizer and resets all state. Each layout call then alternates between text runs from the
 * tokenizer and tokens from readToken. readToken applies tags to styleState, currentColor, the
 * list stacks and the image fields, and returns a token kind that layout turns into breaks, list
 * markers, rules or images. When the writer throws LayoutException or sets overflow, layout stops
 * early; pendingTag, pendingText and a rewind to savedPosition let the next call resume at the
 * same place.
 */
package com.inet.report.layout;

import com.inet.lib.list.IntStack;
import com.inet.report.BaseUtils;
import com.inet.report.ImageTools;
import com.inet.report.ReportContext2;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * A simple parser for a limited subset of HTML. The text is written with its font, color and alignment to a
 * TextLayoutWriter. Paragraphs, line breaks, lists and images are supported.
 */
public final class MarkupTextParser extends LayoutListener {
	private HtmlParser tokenizer;

	/**
	 * Current style chain: each opening tag wraps the previous FontStyle with its tag, and a
	 * closing tag calls removeStyle with that tag to unwind it.
	 */
	private FontStyle styleState = new FontStyle (null, (short)-1);
	/**
	 * Holds the value from align attributes and style spacing that is passed to setMode and
	 * setAlignment; emitText seeds it with the align argument.
	 */
	private int currentColor = 1;
	/**
	 * One entry per open list with its type or bullet value: 5 for tag 30, alignmentFor(depth) for
	 * tags 31-34, or an attribute value. The size of listCounters gives the indent level.
	 */
	private IntStack tagStack = new IntStack ();
	private IntStack listCounters = new IntStack ();

	/**
	 * readToken resets the image fields to -1/-1/null/0 at each image tag, and attributes then
	 * fill them in.
	 */
	private int imageWidth;
	private int imageHeight;
	
	private String imageUrl;
	private int imageColor;

	/**
	 * A break token (26 or 29) held back until the next text or break, so that tags at the start
	 * of a line add no empty lines; 0 means none pending.
	 */
	private int pendingTag;
	private boolean lineStart;
	private boolean afterBreak;
	private  boolean endsWithSpace;
	/**
	 * Text already read but not yet written; it is kept across calls, so a resumed layout writes
	 * it before reading on.
	 */
	private String pendingText;
	/**
	 * Tokenizer offset just before the tag being handled; the position is restored to it when a
	 * LayoutException leaves layout.
	 */
	private int savedPosition;

  /**
   * Static caches shared by all parsers, built lazily on first use.
   */
  private static BufferedImage notFoundImage;

  private static Image notFoundPlaceholder;
	

	@Override
  public void emitText (String html, String fontName, int fontSize, int fontStyle, int fontColor, int align) {
		tokenizer = new HtmlParser (html);
		styleState = new FontStyle (null, (short)-1);
		styleState.setFontName (fontName);
		styleState.setFontSize (fontSize<=0 ? 1 : fontSize);
		styleState.setBold ((fontStyle&1)>0);
		styleState.setItalic ((fontStyle&2)>0);
		styleState.setUnderline ((fontStyle&4)>0);
		styleState.setStrike ((fontStyle&8)>0);
		styleState.setColor (fontColor<0 ? 0 : fontColor);
		styleState.setSpacing (align);
		currentColor = align;

		tagStack.clear ();
		listCounters.clear ();
		pendingTag = 0;
		lineStart = true;
    afterBreak = true;
    endsWithSpace=false;
		pendingText = null;
		imageWidth = -1;
		imageHeight = -1;
		imageUrl = null;
		imageColor = 0;
	}

	@Override
  public final void layoutNamed( TextLayoutWriter lw, ReportContext2 rep, String text ) throws LayoutException {
    FontKey fontKey = createTextItem( rep, text );
		lw.setFont (fontKey);
		lw.setMode (currentColor);
		lw.setIndent (listCounters.size ());
   
		int spaceCount;
		int length = text.length ();

		for (spaceCount = 0; spaceCount < length; ++spaceCount)
			if (text.charAt (spaceCount) != ' ')
				break;

		text=text.substring (spaceCount);
		lw.pendingLength = spaceCount;
		lw.writeText (text);
	}
	
	@Override
	public final void layout( TextLayoutWriter lw, ReportContext2 rep ) throws LayoutException {
	  
		lw.setMode (currentColor);
		lw.setIndent (listCounters.size ());

		// Resuming: a break and text left over from an interrupted call are written first.
		// setSingleBreak is true only for a line break (29).
		if (pendingTag > 0 && pendingText != null) {
			lw.addBreak ().setSingleBreak (pendingTag == 29);
			pendingTag = 0;
			lw.setFont (createTextItem(rep, pendingText));
			lw.writeText (pendingText);
			if( lw.overflow ) {
			  return;
			}
		}

		while (!tokenizer.isAtEnd ()) {
			// A null result means a tag comes next, so the inner loop reads tokens until text
			// appears or the input ends.
			pendingText = tokenizer.readText (styleState.isOutline(), afterBreak, endsWithSpace);

			while (pendingText == null && !tokenizer.isAtEnd ()) {
				boolean saveStreamPosition = true;
				
				// If we read an entire image, there's no partial image
				// which needs restoring.
				
				savedPosition = tokenizer.pos;
				int tag = readToken ();
				
				try {
  				switch (tag) {
  				// A paragraph end only leaves the switch; the deferred-break handling after it
  				// decides whether a break follows.
  				case 26: // end of a paragraph
  					break;

  				case 29: // line break
  					// A break that is already pending is emitted now, so two consecutive breaks
  					// both count. In outline mode at the start of a line, the pending tag is first
  					// replaced, making the emitted break a single one.
  					if (pendingTag > 0) {
  						if( styleState.isOutline() && lineStart )
  							pendingTag = tag;
  						lw.setMode (currentColor);
  						lw.addBreak ().setSingleBreak (pendingTag == 29);
  					}
  					pendingTag = tag;

  					if (!styleState.isOutline()) {
  						afterBreak = true;
  					}

  					continue;

  				case 30: // start of a list
  					// readToken has already pushed this list's type and counter. If the marker
  					// fails, both entries are popped, because the rewind to savedPosition re-reads
  					// the list tag and pushes them again.
  					try {
  						lw.addLevelMarker (tagStack.peek (), listCounters.size (), true);
  					}
  					catch( LayoutException e) { // popped a bigger level
  						if( tagStack.size () > 0)
  							tagStack.pop ();
  						if( listCounters.size () > 0)
  							listCounters.pop ();
  						throw e;
  					}
  					continue;

  				case 35: // list item
  					pendingTag = 0;
  					afterBreak = true;
  					lineStart  = true;

  					// If peek throws, for example outside any list, numbering starts at 1. The
  					// rule gets the current number and the counter stores the next one: the third
  					// item draws 3 and leaves 4.
  					int lastCount = 1;
  					try {
  						lastCount = listCounters.peek ();
  					}
  					catch( Throwable t){}
  					lw.setAlignment (currentColor);
  					lw.setFont (createTextItem (rep, " "));
  					lw.addRule (lastCount, (tagStack.size () == 0 ? 0 : tagStack.peek ()), listCounters.size ());
  					try {
  						listCounters.popPush (lastCount + 1);
  					}
  					catch( Throwable t){}

  					continue;

  				case 36: // end of a list
  					// An end of list with no open list is handled as a paragraph end.
  					if (listCounters.size () > 0) {
  						lw.addLevelMarker (tagStack.peek (), listCounters.size () - 1, false);
  						listCounters.pop ();
  						tagStack.pop ();
  						afterBreak = true;
  						continue;
  					}
  					tag = 26;
  					break;

  				case 40: // image
  				  // Loads the image synchronously through MediaTracker. Any load error, malformed
  				  // URL or other exception leaves image null, and the placeholder is used instead.
  				  afterBreak = true;
  					try {
              Image image=null;
              try {
                URL url = new URL( imageUrl ); 
                MediaTracker mt = new MediaTracker( ImageTools.placeholderPanel );
                image = Toolkit.getDefaultToolkit().createImage( url );
                mt.addImage(image, 0);
                mt.waitForAll();
                if( mt.isErrorAny() ) {
                  image = null;
                  if( BaseUtils.isStatusEnabled() ) {
                    BaseUtils.logWarn( "Image can't load from URL '" + imageUrl );
                  }
                  if( BaseUtils.isDebugEnabled() ) {
                    // Opening the stream again makes the load error surface as an exception, which
                    // the generic catch below logs.
                    url.openStream().close();
                  }
                }
              } catch( MalformedURLException e ) {
                if( BaseUtils.isStatusEnabled() ) {
                  BaseUtils.logWarn( "Image can't load from URL '" + imageUrl + "' :" + e.getMessage() );
                }
                image = null;
              } catch( Exception e ) {
                if( BaseUtils.isStatusEnabled() ) {
                  BaseUtils.logWarn( e );
                }
                image = null;
              }
            if( image == null ) {
              // A placeholder without given sizes is drawn 24 by 24.
              if( imageWidth <= 0 ) {
                imageWidth = 24;
              }
              if( imageHeight <= 0 ) {
                imageHeight = 24;
              }
              image = getNotFoundPlaceholder();
            }
            if( imageColor == 0 ) {
              // inherit the current value if none was set specifically
              imageColor = currentColor;
            }
            lw.addImage( image, imageWidth, imageHeight, imageColor );
          } catch( LayoutException e ) {
            // The layout is searched from its end. If it already holds an ImageBox, the image was
            // placed, so the stream is not rewound and the image is not added twice on resume.
            ArrayList lastLayout = e.getLayout().getElements();
            for( int i = lastLayout.size() - 1; i >= 0; i-- ) {
              if( lastLayout.get( i ) instanceof ImageBox ) {
                saveStreamPosition = false;
                break;
              }
            }
            throw e;
          } catch( Exception e ) {
            // Any other failure is printed and the image is skipped.
            BaseUtils.printStackTrace( e );
          }
          continue;

          // readToken returned 0 (end of text) or an unhandled kind; the loop tries to read text
          // once more.
          default:
            pendingText = tokenizer.readText (styleState.isOutline(), afterBreak, endsWithSpace);
            continue;
  				}

  				// The break is deferred only after text on the current line, so paragraph tags at
  				// the start of a line produce no empty line.
  				if( !lineStart ) {
  					pendingTag = tag;
  					afterBreak = true;
  				}
  				if( styleState.isOutline()) {
  					afterBreak = false;
  					lineStart  = true;
  				}
				} catch( LayoutException e) {
				  if( saveStreamPosition) {
				    tokenizer.pos = savedPosition;
				  }
				  throw e;
				}
			}

			if (pendingText != null) {
				lineStart = false;
				// Remembers whether the run ended with a space, so readText can decide how to join
				// the next run.
				endsWithSpace = pendingText.charAt( pendingText.length()-1 ) == ' ';
				afterBreak = false;

				lw.setMode (currentColor);
				if (pendingTag > 0) {
					lw.addBreak ().setSingleBreak (pendingTag == 29);
					pendingTag = 0;
				}
				FontKey fontKey = createTextItem( rep, pendingText );
				lw.setFont (fontKey);
				lw.writeText (pendingText);
				if( lw.overflow ) {
				  // layout of the inner word found, nothing to do here
				  return;
				}
			}
		}
	}
  

  /**
   * Create the placeholder for images that can't be loaded. It is created only once.
   * 
   * @return the place holder image
   * @throws IOException if the "not found" image can't be read
   */
  private Image getNotFoundPlaceholder() throws IOException  {
    // The placeholder is 120 by 120 and white, with the image drawn at offset 4,4 and a gray
    // sunken border at 119 so it stays inside the bounds.
    if( notFoundPlaceholder==null ) {
      notFoundPlaceholder = ImageTools.createBlankImage( 120, 120 );
      BufferedImage img = loadNotFoundImage();
      Graphics g = notFoundPlaceholder.getGraphics();

      g.setColor( Color.white );
      g.fillRect( 0, 0, 120, 120 );
      g.drawImage( img, 4, 4, ImageTools.placeholderPanel );
      g.setColor( Color.gray );
      g.draw3DRect( 0, 0, 119, 119, false );

      g.dispose();
    }
    return notFoundPlaceholder;
  }

  /**
   * Loads the standard "not found" image once.
   * 
   * @return the "not found" image
   * @throws IOException if the image can't be read
   */
  private BufferedImage loadNotFoundImage() throws IOException  {
    if( notFoundImage==null ) {
      // The resource is resolved relative to this class's package.
      notFoundImage = ImageIO.read( getClass().getResource( "ImageNotFound.gif" ) ); //$NON-NLS-1$
    }
    return notFoundImage;
  }
  
	/**
	 * Creates the actual text item, computing the length of the text and storing
	 * references to the proper font and color.
	 */
	private final FontKey createTextItem( ReportContext2 rep, String text) {

		// Metrics come from the report context for the current font name, flags and size; the
		// FontKey pairs them with the color and flags.
		int style = styleState.getStyleFlags();
		final FontMetricsBase layout = rep.createTextLayout( styleState.getFontName(), style, styleState.getFontSize(), text);
		return new FontKey(layout, styleState.getColor(), style);
	}

	/**
	 * Returns the appropriate font size for a given font level (1..7), with level
	 * 3 mapping to 240.
	 */

	private static final int fontSizeForLevel (int level) {
		// Levels below 1 are treated as 1, and levels above 6 all give 720.
		if (level < 1) level = 1;
		switch (level) {
		case 1: 	return 160;
		case 2: return 200;
		case 3: return 240;
		case 4: return 280;
		case 5: return  360;
		case 6: return  480;
		default: return  720;
		}
	}

	/**
	 * Returns the appropriate font level for a given font size (reverse of
	 * fontSizeForLevel).
	 */

	private static final int levelForFontSize (int size) {
		// Thresholds lie between adjacent level sizes, so 240 and 250 both map to level 3. A
		// bigger-tag at 240 therefore moves to level 4, which is 280.
		return
		size <= 180 ? 1 :
		size <= 220 ? 2 :
		size <= 260 ? 3 :
		size <= 330 ? 4 :
		size <= 420 ? 5 :
		size <= 600 ? 6 : 7;
	}

	/**
	 * This routine applies new markup tags and their attributes to the current style and returns the
	 * kind of the token that was read: 26 end of paragraph, 29 line break, 30 start of a list,
	 * 35 list item, 36 end of a list, 40 image, 0 end of text.
	 */
	private final int readToken() {

		// A one-element array serves as the out-parameter for whether the tag is a closing one.
		boolean[] isClosingTag=new boolean[1];
		while( !tokenizer.isAtEnd() ) {
      savedPosition=tokenizer.pos;
  		short tag = tokenizer.readTag( isClosingTag, styleState.isOutline() );

			if( tag == 0 ) {
				tokenizer.skipTag ();
				continue;
			}

			// -1 from readTag ends the text and is reported as 0.
			if( tag == -1 ) {
				return 0;
			}

			if( isClosingTag[0] ) {
				tokenizer.skipTag ();
				// Closing paragraph-type tags unwind their style and restore currentColor from the
				// remaining style. Closing list tags end the list, and a closing list item only
				// marks afterBreak.
				switch (tag) {
				case 19:
				case 26:
				case 28:
				case 101:
				case 102:
				case 103:
				case 104:
				case 105:
				case 106:
					styleState = styleState.removeStyle (tag);
					currentColor = styleState.getSpacing ();
					return 26;
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
					return 36;
				case 35:
					afterBreak = true;
					continue;
				default:
					styleState = styleState.removeStyle (tag);
					continue;
				}
			}

			switch (tag) {
			case 1:
			case 8:
			case 28:
				styleState = new FontStyle (styleState, tag);
				break;

			case 2:
			case 3:
				styleState = new FontStyle (styleState, tag);
				styleState.setBold (true);
				break;

			case 4:
			case 9:
			case 18:
			case 20:
			case 21:
			case 22:
				styleState = new FontStyle (styleState, tag);
				styleState.setItalic (true);
				break;

			case 5:
			case 12:
				styleState = new FontStyle( styleState, tag );
				styleState.setUnderline( true );
				break;

			case 6:
			case 7:
			case 13:
				styleState = new FontStyle (styleState, tag);
				styleState.setStrike( true );
				break;

			case 10:
				// Relative size change by one level; stepping down from level 1 stays at 160
				// because of the clamp.
				int level = levelForFontSize (styleState.getFontSize ());
				styleState = new FontStyle (styleState, tag);
				styleState.setFontSize (fontSizeForLevel (level + 1));
				break;

			case 11:
				level = levelForFontSize (styleState.getFontSize ());
				styleState = new FontStyle (styleState, tag);
				styleState.setFontSize (fontSizeForLevel (level - 1));
				break;

			case 14:
			case 15:
			case 16:
			case 17:
				styleState = new FontStyle (styleState, tag);
				styleState.setFontName ("Monospaced");
				break;

			case 19:
				styleState = new FontStyle (styleState, tag);
				styleState.setOutline (true);
				styleState.setFontName ("Monospaced");
				break;  

			case 26:
				currentColor = styleState.getSpacing ();
				break;

			case 29:
				tokenizer.skipTag ();
				return 29;

			case 30:
				listCounters.push (1);
				tagStack.push (5);
				break;

			case 31:
			case 32:
			case 33:
			case 34:
				listCounters.push (1);
				tagStack.push (alignmentFor (listCounters.size ()));
				break;

			case 40:
				imageWidth = -1;
				imageHeight = -1;
				imageUrl = null;
				imageColor = 0;
				break;

			case 60:
				// the content up to the matching closing tag is ignored
			  short nextTag2;
				// Skips everything up to the matching closing tag of the same kind, or up to the
				// end of the input.
				do {
				  tokenizer.skipToTag ();
				  nextTag2 = tokenizer.readTag( isClosingTag, styleState.isOutline() );
          tokenizer.skipTag ();
        } while ( (tag!=nextTag2 || !isClosingTag[0]) && !tokenizer.isAtEnd());
				continue;
				
			case 61:
				tokenizer.skipScript ();
				continue;
				
			case 62:
        tokenizer.skipComment ();
        continue;

			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
				styleState = new FontStyle (styleState, tag);
				// 107-tag maps 101 to level 6 (480) and 106 to level 1 (160).
				styleState.setFontSize (fontSizeForLevel (107-tag)); // order is consecutive in descending order
				styleState.setBold (true);
				currentColor = styleState.getSpacing ();
				break;
				
			default:
        break;
				
			}

			// Reads attributes until readAttributeName returns 100. A handled attribute continues
			// the loop; any other value is skipped at the end. Exceptions are swallowed per
			// attribute, so a bad value leaves the earlier setting.
			for( short attrName = tokenizer.readAttributeName (); attrName != 100; attrName = tokenizer.readAttributeName ()) {
			  try {
  				switch (attrName) {
  				case 101:
  					switch (tag) {
  					case 8:
  						String s = tokenizer.readAttributeValue (true);
  						styleState.setFontName (s);
  						continue;
  					}
  					break;

  				case 102:
  					switch (tag) {
  					case 8:
  						styleState.setColor (tokenizer.readColorAttribute ());
  						continue;
  					}
  					break;

  				case 103:
  					switch (tag) {
  					case 8:
  						String val = tokenizer.readAttributeValue (true);
  						int size;
  						switch (val.charAt (0)) {
  						// "+2" drops the sign and, like "-1", is added to the current level; a
  						// plain number is an absolute level. At size 240, "+2" gives level 5,
  						// which is 360.
  						case '+':
  							val = val.substring (1);
  						case '-':
  							size = levelForFontSize (styleState.getFontSize ());
  							size += Integer.parseInt (val);
  							break;
  						default:
  							size = Integer.parseInt (val);
  							break;
  						}
  						styleState.setFontSize (fontSizeForLevel (size));
  						continue;
  					}
  					break;

  				case 104:
  					switch (tag) {
  					case 26:
  					case 101:
  					case 102:
  					case 103:
  					case 104:
  					case 105:
  					case 106:
  						currentColor = tokenizer.readAlignAttribute ();
  						continue;
  					case 28:
  						currentColor = tokenizer.readAlignAttribute ();
  						styleState.setSpacing (currentColor);
  						continue;
  					case 40:
  						imageColor = tokenizer.readAlignAttribute ();
  						break;
  					}
  					break;

  				case 105:
  					switch( tag) {
  					case 30:
  						tagStack.popPush (tokenizer.readListTypeAttribute ());
  						continue;
  					case 31:
  					case 32:
  					case 33:
  					case 34:
  						tagStack.popPush (tokenizer.readBulletAttribute ());
  						continue;
  					}
  					break;

  				case 106:
  					switch (tag) {
  					case 30:
  						try {
  							listCounters.popPush (tokenizer.readIntAttribute ());
  						}
  						catch( Exception e) {
  						}
  						continue;
  					}
  					// fall through
  				case 107:
  					switch (tag) {
  					case 35:
  						try {
  							listCounters.popPush (tokenizer.readIntAttribute ());
  						}
  						catch( Throwable e) {
  						}
  						continue;
  					}
  					// fall through
  				case 109:
  				  try {
  						imageWidth = tokenizer.readIntAttribute ();
  					}
  					catch( Throwable e) {
  					}
  					continue;

  				case 108:
  					imageUrl = tokenizer.readAttributeValue (true);
  					continue;

  				case 110:
  					try {
  						imageHeight = tokenizer.readIntAttribute ();
  					}
  					catch( Throwable e) {
  					}
  					continue;

  				default:
  					break;
  				}
  				tokenizer.skipAttributeValue ();
			  }
			  catch( Exception e) {
			    // bad data wave hand
			  }  
      }

			// Maps the opening tag to its token kind. Any other tag only changes the style, and
			// the loop reads on.
			switch (tag) {
			case 19:
			case 26:
			case 28:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
				return 26;

			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
				return 30;

			case 35:
				return 35;

			case 40:
				return 40;

			default:
				continue;
			}
		} // while

		// end-of-text case

		return 0;
	} 


  @Override
  public boolean isDone () {
    return tokenizer.isAtEnd();
  }

  /**
   * peekStack and popStack hand out copies and empty the live stacks; pushStack and restoreStack
   * install the given stacks by reference.
   */
  @Override
  public IntStack peekStack() {
    return copyAndClear( tagStack );
  }

  @Override
  public IntStack popStack() {
    return copyAndClear( listCounters );
  }

  @Override
  public void pushStack(IntStack tagStack) {
    this.tagStack= tagStack;
  }

  @Override
  public void restoreStack(IntStack listCounters) {
    this.listCounters= listCounters;
  }

  @Override
  public void flush() {
    tagStack.clear();
  }

  @Override
  public void finish() {
   listCounters.clear();
  }
  
	/**
	 * Depth 0 or 1 gives 0, depth 2 gives 2, and deeper lists give 1; the value is the tagStack
	 * entry for list tags 31-34.
	 */
	private static int alignmentFor (int level) {
		switch (level) {
		case 0:
		case 1: return 0;
		case 2: return 2;
		default: return 1;
		}
	}

  /**
   * Returns a copy of the stack and clears the original.
   * 
   * @param stack the stack to copy
   * @return the copy
   */
  private IntStack copyAndClear( IntStack stack ) {
    IntStack tmp = stack.copy();
    stack.clear();
    return tmp;
  }
}
