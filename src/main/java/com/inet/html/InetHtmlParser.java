package com.inet.html;

import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.css.Styles;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.CssParser;
import com.inet.html.parser.PushReader;
import com.inet.html.parser.converter.AttributeValue;
import com.inet.html.parser.converter.ClassValue;
import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.parser.converter.EmptyValue;
import com.inet.html.parser.converter.FloatValue;
import com.inet.html.parser.converter.UrlValue;
import com.inet.html.parser.converter.WhiteSpace;
import com.inet.html.utils.DocumentImage;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.Logger;
import com.inet.html.utils.URLUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.ChangedCharSetException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.tree.TreeNode;
import javax.swing.undo.UndoableEdit;

public class InetHtmlParser {

  @SuppressWarnings("javadoc")
  private PushReader reader; // the reader used for parsing

  private InetHtmlDocument doc;

  private InetHtmlConfiguration currentConfig;

  private URL url;

  private AbstractDocument.BranchElement rootElement;

  /**
   * Current parent element.
   */
  private AbstractDocument.BranchElement parentElement;

  /**
   * Parent element of the last inserted leaf.
   */
  private AbstractDocument.BranchElement crInsertLevel;

  private int pos; // current position

  /**
   * Next index of element.
   */
  private int elementIdx;

  private Position insertPosition;

  private final StringBuilder content = new StringBuilder();

  private boolean isInTitle; // element is title

  private boolean isInBody = false;

  private boolean isFirstTextInLine; // flag to mark the first text in current line

  private boolean wasWhitespace;

  private boolean wasNBWhitespace;

  private boolean isPreformatted;

  private boolean ignoreCharset;

  private boolean ignoreNamespaces = true;

  @SuppressWarnings("javadoc")
  private String charset;

  /**
   * All changes of the document are added to this list, can be null.
   */
  private InetHtmlDocument.EventList eventList;

  private boolean isOnFinish;

  private boolean dropUnknownStyles;

  private static final Element[] EMPTY = new Element[0];

  /**
   * Flag, if the parser is used for insert. If true, no 'Body'-Tag is parsed.
   */
  private boolean isInsert = false;

  /**
   * List of all styles that are as an CSS-resource has been read. Also individual styles which are set directly in tag,
   * can be added to this list.
   */
  private Styles styles;

  /**
   * Current model being parsed, used by the CSS-Parser
   */
  private Object currentSource;

  /**
   * If a style block has been read, this contains the class name that is added to the following tags.
   */
  private Object classAppendix;

  /**
   * The time in ms, after with will cancelled the parsing.
   */
  private long endTime = -1;

  /**
   * Tags that are only allowed when a specified parent tag exists. If a Tag do not exists, then one is created.
   */
  private static final HashMap<HTML.Tag, List<HTML.Tag>> PARENT_REQUIRED;
  static {
    PARENT_REQUIRED = new HashMap<HTML.Tag, List<HTML.Tag>>();
    PARENT_REQUIRED.put( HTML.Tag.TD, createTagList( HTML.Tag.TR ) );
    PARENT_REQUIRED.put( HTML.Tag.TR, createTagList( HTML.Tag.TABLE, HTML.Tag.TBODY, HTML.Tag.THEAD, HTML.Tag.TFOOT ) );
    PARENT_REQUIRED.put( HTML.Tag.TBODY, createTagList( HTML.Tag.TABLE ) );
    PARENT_REQUIRED.put( HTML.Tag.THEAD, createTagList( HTML.Tag.TABLE ) );
    PARENT_REQUIRED.put( HTML.Tag.TFOOT, createTagList( HTML.Tag.TABLE ) );
    PARENT_REQUIRED.put( HTML.Tag.CAPTION, createTagList( HTML.Tag.TABLE ) );
    PARENT_REQUIRED.put( HTML.Tag.TH, createTagList( HTML.Tag.TR ) );
    PARENT_REQUIRED.put( HTML.Tag.COLGROUP, createTagList( HTML.Tag.TABLE ) );
  }

  private static final HashMap<HTML.Tag, List<HTML.Tag>> PARENT_FORBIDDEN;
  static {
    PARENT_FORBIDDEN = new HashMap<HTML.Tag, List<HTML.Tag>>();
    PARENT_FORBIDDEN.put( HTML.Tag.TABLE, createTagList( HTML.Tag.TR, HTML.Tag.TABLE, HTML.Tag.TBODY, HTML.Tag.THEAD, HTML.Tag.TFOOT ) );
    PARENT_FORBIDDEN.put( HTML.Tag.LI, createTagList( HTML.Tag.LI ) );
    PARENT_FORBIDDEN.put( HTML.Tag.A, createTagList( HTML.Tag.A ) );
    PARENT_FORBIDDEN.put( HTML.Tag.TR, createTagList( HTML.Tag.COLGROUP ) );
    PARENT_FORBIDDEN.put( HTML.Tag.TD, createTagList( HTML.Tag.COLGROUP ) );
    PARENT_FORBIDDEN.put( HTML.Tag.TBODY, createTagList( HTML.Tag.COLGROUP ) );
    PARENT_FORBIDDEN.put( HTML.Tag.THEAD, createTagList( HTML.Tag.COLGROUP ) );
    PARENT_FORBIDDEN.put( HTML.Tag.TFOOT, createTagList( HTML.Tag.COLGROUP ) );
  }

  private static List<HTML.Tag> createTagList( HTML.Tag... tags ) {
    ArrayList<HTML.Tag> list = new ArrayList<HTML.Tag>( tags.length );
    for( HTML.Tag tag : tags ) {
      list.add( tag );
    }
    return list;
  }

  /**
   * Parse a HTML Document from a Reader
   *
   * @param reader the Reader that contains the document
   * @param doc the document that should be filled
   * @param parentElement the parent element to insert into
   * @param pos the start position to insert the text
   * @param eventList all changes in the document are added in this list
   * @param keepLeadingSpace true if whitespace should not be collapsed
   * @param currentSource the model that is currently parsed; this object is passed to the CssParser
   * @throws IOException on io-error
   * @throws BadLocationException on wrong location
   */
  public void parse( Reader reader, InetHtmlDocument doc, AbstractDocument.BranchElement parentElement, int pos, InetHtmlDocument.EventList eventList, boolean keepLeadingSpace, Object currentSource ) throws IOException, BadLocationException {

    // set all local variables
    this.currentConfig = doc.getConfiguration();
    // Identity comparison, so only the Boolean.TRUE constant enables this; a new Boolean(true)
    // instance would not.
    this.dropUnknownStyles = doc.getProperty( InetHtmlDocument.PROPERTY_DROP_UNKNOWN_STYLES ) == Boolean.TRUE;
    this.eventList = eventList;
    this.doc = doc;
    this.styles = doc.getStyleResolver().getStyles();
    this.pos = pos;
    this.currentSource = currentSource;
    Object timeout = doc.getProperty( InetHtmlDocument.PROPERTY_TIMEOUT );
    if( timeout instanceof Number ) {
      long to = ((Number)timeout).longValue();
      if( to > 0 ) {
        // A timeout of zero or less leaves endTime at -1, which parseTag treats as no limit.
        endTime = System.currentTimeMillis() + to;
      }
    }

    Boolean b = (Boolean)doc.getProperty( "IgnoreCharsetDirective" );
    this.ignoreCharset = b == null ? false : b.booleanValue();

  Object obj = doc.getProperty(InetHtmlDocument.PROPERTY_IGNORE_NAMESPACES);
    // Namespaces are ignored unless the property is exactly Boolean.FALSE; any other value,
    // including null or a non-Boolean, keeps them ignored.
    ignoreNamespaces = obj == null || !(obj instanceof Boolean) || obj != Boolean.FALSE;

    this.reader = new PushReader( reader );
    this.parentElement = parentElement;
    this.rootElement = parentElement;
    // Parsing into any element other than the default root counts as an insert: html, head, body
    // and meta tags are skipped and the parser starts as if inside the body.
    this.isInsert = parentElement != doc.getDefaultRootElement();
    this.isInBody = isInsert;
    if( reader instanceof InputStreamReader ) {
      InputStreamReader isr = (InputStreamReader)reader;
      this.charset = isr.getEncoding();
    }

    checkForUtf8Prefix();

    // prepare the insert position
    AbstractDocument.Content docContent = doc.getContentImpl();
    if( parentElement.getChildCount() > 0 ) {
      // pos - 1 is used so an insert right at an element's end hits that element rather than the
      // next one; pos 0 is clamped to index 0.
      elementIdx = parentElement.getElementIndex( pos > 0 ? pos - 1 : 0 );
      Element ele = parentElement.getElement( elementIdx );
      int startOffset = ele.getStartOffset();
      if( startOffset < pos ) {

        int endOffset = ele.getEndOffset();
        // When pos equals the element end, no right-hand part is needed, so only the left half is
        // created.
        boolean isEndInsert = pos != endOffset;
        // A blank is inserted at pos as the placeholder char that all later text is put in front
        // of. finishParse removes it again through insertPosition.
        UndoableEdit undoableEdit = docContent.insertString( pos, " " );
        if( eventList != null ) {
          eventList.addEvent( undoableEdit );
        }

        // the element must be splitted
        Element[] elements = new Element[isEndInsert ? 2 : 1];
        if( ele instanceof AbstractDocument.LeafElement ) {
          elements[0] = doc.createLeafElement( parentElement, ele.getAttributes(), startOffset, pos );
          if( isEndInsert ) {
            // The right half starts at pos + 1 and ends at endOffset + 1 because the blank just
            // inserted at pos shifted all later text by one.
            elements[1] = doc.createLeafElement( parentElement, ele.getAttributes(), pos + 1, endOffset + 1 );
          }
        } else {
          elements[0] = doc.createBranchElement( parentElement, ele.getAttributes().copyAttributes() );
          doc.createCopy( ele, elements[0], startOffset, pos );
          if( isEndInsert ) {
            elements[1] = doc.createBranchElement( parentElement, ele.getAttributes().copyAttributes() );
            doc.createCopy( ele, elements[1], pos + 1, ele.getEndOffset() );
          }
        }
        if( eventList != null ) {
          eventList.getEventFor( parentElement, elementIdx, new Element[] {parentElement.getElement( elementIdx )}, elements );
        }
        parentElement.replace( elementIdx, 1, elements );
        // Parsed elements go after the left half of the split element.
        elementIdx++;
      } else {

        // string at position pos must be moved one char more to the right
        String tmp = docContent.getString( pos, 1 );
        // Same placeholder idea when pos is at an element start: the char at pos is re-inserted
        // one place to the right with a blank in front of it, and the original is removed, so the
        // old element now starts at pos + 1.
        UndoableEdit undoableEdit1 = docContent.insertString( pos + 1, " " + tmp );
        UndoableEdit undoableEdit2 = docContent.remove( pos, 1 );
        if( eventList != null ) {
          eventList.addEvent( undoableEdit1 );
          eventList.addEvent( undoableEdit2 );
        }
        Element[] elements = new Element[1];
        elements[0] = doc.createLeafElement( parentElement, ele.getAttributes(), pos + 1, ele.getEndOffset() );
        if( eventList != null ) {
          eventList.getEventFor( parentElement, elementIdx, new Element[] {parentElement.getElement( elementIdx )}, elements );
        }
        parentElement.replace( elementIdx, 1, elements );
      }
      // A Position follows later inserts, so finishParse can still find the placeholder after the
      // content has grown.
      insertPosition = docContent.createPosition( pos + 1 );

    } else {
      // An empty parent gets a single placeholder char at offset 0. insertPosition at 1 tracks it
      // so finishParse can remove exactly this char at insertPosition - 1.
      UndoableEdit undoableEdit = docContent.insertString( 0, "X" );
      if( eventList != null ) {
        eventList.addEvent( undoableEdit );
      }
      insertPosition = docContent.createPosition( 1 );
    }

    url = doc.getBase();
    doc.setDocType( 0 );

    isFirstTextInLine = true;

    // starte Parsen
    int c;
    int lastC = -1;
    try {

      // Whitespace is collapsed outside preformatted text: a blank is dropped at line start and
      // after a normal blank, but one is kept after a non-breaking space.
      while( (c = this.reader.read()) != -1 ) {
        switch( c ) {
          case '<':
            // A "<" that does not start a valid tag is kept as literal text.
            if( !parseTag() ) {
              appendCharToContent( (char)c );
            }
            break;
          case '&':
            appendCharToContent( this.reader.readQuotedChar() );
            break;

          case '\t':
          case '\n':
          case '\r':
          case ' ':
          case '\uFEFF':
            if( isPreformatted ) {

              // Inside preformatted text, CR and CRLF both become a single "\n"; the LF of a CRLF
              // pair is dropped.
              if( c == '\r' ) {
                content.append( '\n' );
              } else if( lastC == '\r' && c == '\n' ) {
                // do nothing
              } else {
                content.append( (char)c );
              }

            } else if( !((isFirstTextInLine && !keepLeadingSpace) || (wasWhitespace && !wasNBWhitespace && !keepLeadingSpace)) ) {
              appendCharToContent( ' ' );
            }
            break;
          default:
            appendCharToContent( (char)c );
            break;
        }
        lastC = c;
      }
    } catch( SocketTimeoutException ex ) {
      // timeout while reading, finish with the content read so far
    }
    finishParse( eventList );
  }

  private void appendCharToContent( char c ) {
    content.append( c );
    isFirstTextInLine = false;
    wasWhitespace = c == ' ' || c == '\u00A0';
    wasNBWhitespace = wasWhitespace && c == '\u00A0';
  }

  /**
   * Parse a tag that was started with the '<'-char
   */
  private boolean parseTag() throws IOException, BadLocationException {

    // When the timeout has passed, the reader is shut down and the tag counts as handled, so the
    // read loop ends and finishParse still runs on what was read.
    if( endTime > 0 && System.currentTimeMillis() > endTime ) {
      reader.shutDown();
      return true;
    }
    // The transaction lets a tag that turns out invalid be rolled back, so its characters are read
    // again as text.
    reader.startTransaction();

    String tagname = readKey();
    if( tagname == null ) {
      reader.rollBack();
      return false;
    }

    // document type declaration
    if( "!DOCTYPE".equals( tagname ) ) {
      addContentToken( false );
      parseDocType();
      reader.commit();
      return true;
    }

    // Skip comment
    if( tagname.startsWith( "!--" ) ) {
      // Push all after "!--" back, this way the comment is correct readable
      for( int i = tagname.length() - 1; i >= 3; i-- ) {
        reader.push( tagname.charAt( i ) );
      }
      reader.commit();
      skipComment();
      return true;

    }

    // must be a tag start or closer
    if( tagname.length() == 0 ) {
      int c2 = reader.read();
      if( c2 == '/' ) {
        tagname = readKey();
        if( tagname != null ) {
          tagname = tagname.toLowerCase();
        }
        if( tagname == null ) {
          return false;
        }

        HTML.Tag tag = HTML.getTag( tagname );
        // a closing br will continue with the normal tag call
        if( tag != HTML.Tag.BR ) {
          if( tag != null && skipTagIfNamespace( tagname ) ) {
            return true;
          }
          boolean endOfTagReached = skipTag();
          // If no end of tag is reached it can be assumed that this is not a tag
          if( !endOfTagReached ) {
            reader.rollBack();
            return false;
          }

          // Ordinary end tags close their element. For unknown, monolithic or skipped tags, only
          // an element whose name is the cached string of this tag is closed.
          if( !(tag == null || isMonolithic( tag ) || isSkipOnInsert( tag )) ) {
            addContentToken( true );
            removeTag( tag );
          } else {
            addContentToken( false );
            Object curName = parentElement.getAttributes().getAttribute( StyleConstants.NameAttribute );
            if( tagname.equals( curName ) ) {
              removeTag( InetHtmlDocument.getCachedString( tagname ) );
            }
          }
          return true;

        }
      } else {
        // empty tag, ignore it
        addContentToken( true );
        if( Logger.doesLog( 2 ) ) {
          Logger.warning( "Empty Tag: " + tagname );
        }
        return true;
      }
    }

    // must be a start of a tag
    HTML.Tag tag = HTML.getTag( tagname.toLowerCase() );
    if( tag == null && skipTagIfNamespace( tagname ) ) {
      return true;
    }
    // Whitespace before the body that is at most one char long is discarded instead of becoming a
    // content leaf.
    if( !isInBody && wasWhitespace && content.length() <= 1 ) {
      content.setLength( 0 );
      wasWhitespace = false;
    } else {
      addContentToken( false );
    }
    MutableAttributeSet attributs = parseAttributes( tag );
    if( attributs == null ) {
      reader.rollBack();
      return false;
    }
    reader.commit();

    // if a style block was read before, then
    // add its class directly
    if( classAppendix != null && currentSource != null ) {
      ClassValue classValue = (ClassValue)attributs.getAttribute( HTML.Attribute.CLASS );
      if( classValue == null ) {
        classValue = new ClassValue();
        attributs.addAttribute( HTML.Attribute.CLASS, classValue );
        classValue.addClass( classAppendix );
      } else {
        ArrayList classes = classValue.getClassNames();
        boolean hasID = false;
        // A class starting with "jwe-style" already carries the style id, so the class of the
        // style block is not added a second time.
        if( classes != null && classes.size() > 0 ) {
          for( Object o : classes ) {
            if( o.getClass() == String.class ) {
              String s = o.toString();
              if( s.startsWith( "jwe-style" ) ) {
                hasID = true;
                break;
              }
            }
          }
        }
        if( !hasID ) {
          classValue.addClass( classAppendix );
        }
      }
    }

    Element ele = null;
    boolean isMonolithic;
    if( tag == null ) {
      if( tagname.startsWith( "![" ) ) {
        return true;
      }
      if( tagname.startsWith( "!doctype" ) ) {
        return true;
      }
      if( Logger.doesLog( 2 ) ) {
        Logger.warning( "Unknown Tag: " + tagname );
      }
      Object name = InetHtmlDocument.getCachedString( tagname.toLowerCase() );
      // An unknown tag is handled as an empty element only when it was written with "/", as in
      // <x/>.
      isMonolithic = attributs.getAttribute( "/" ) == Boolean.TRUE;
      attributs.addAttribute( StyleConstants.NameAttribute, name );
      checkForBodyTag();
    } else if( isSkipOnInsert( tag ) ) {
      return true;
    } else {
      attributs.addAttribute( StyleConstants.NameAttribute, tag );
      switch( tag ) {
        case STYLE:
          parseStyle();
          return true;
        case LINK:
          parseLink( attributs );
          return true;
        case SCRIPT:
          skipScript();
          return true;
        case TITLE:
          isInTitle = true;
          return true;
        case HTML:
          if( isEquals( this.parentElement, HTML.Tag.HTML ) ) {
            // override defined attributes
            MutableAttributeSet a = (MutableAttributeSet)parentElement.getAttributes();
            // Clears the existing attributes of the html element and replaces them with the
            // attributes of the parsed html tag.
            a.removeAttributes( a );
            a.addAttributes( attributs );
            doc.fillAttributes( parentElement );
            return true;
          }
          break;
        case BASE:
          if( !isInBody && attributs.isDefined( HTML.Attribute.HREF ) ) {
            Object value = attributs.getAttribute( HTML.Attribute.HREF );
            if( value instanceof UrlValue ) {
              try {
                URL base = new URL( url, ((UrlValue)value).getUrl().toString() );
                // The base URL is only taken over if it resolves to a URL with a host.
                if( base.getHost() != null ) {
                  doc.setBase( base );
                  this.url = base;
                }
              } catch( MalformedURLException mue ) {
                if( Logger.doesLog( 3 ) ) {
                  Logger.info( "Could not set Base-URL, the URL '" + ((UrlValue)value).getUrl() + "'" );
                }
              }
            }
          }
          break;
        case META:
          // A charset given in the HTTP content-type, or the IgnoreCharsetDirective property, wins
          // over meta tags. Otherwise a charset change aborts this parse by throwing
          // ChangedCharSetException.
          if( !ignoreCharset && !isCharsetSetByHTTP() ) {
            String content = (String)attributs.getAttribute( HTML.Attribute.CONTENT );
            String charset2 = (String)attributs.getAttribute( HTML.Attribute.CHARSET );
            if( content != null ) {
              String httpEquiv = (String)attributs.getAttribute( HTML.Attribute.HTTP_EQUIV );
              if( "content-type".equalsIgnoreCase( httpEquiv ) ) {
                if( !content.equalsIgnoreCase( "text/html" ) && !content.equalsIgnoreCase( "text/plain" ) ) {
                  throwCharsetException( content, false );
                }
              } else if( "charset".equalsIgnoreCase( httpEquiv ) ) {
                throwCharsetException( content, true );
              }
            } else if( charset2 != null ) {
              throwCharsetException( charset2, true );
            }
          }
          break;
        case BODY:
          removeTag( HTML.Tag.HEAD );
          isInBody = true;
          break;
        default:
          checkForBodyTag( tag );
          break;
      }
      // An opening p, li, td and similar tag first closes an open element of the same kind, so
      // "<p>a<p>b" gives two sibling paragraphs.
      ele = removeTagThatNeedNoEndtag( tag, attributs );
      isMonolithic = isMonolithic( tag );
    }

    if( ele == null ) {
      if( isMonolithic ) {
        ele = addLeafElement( attributs, "\n" );
      } else {
        ele = addBranchElement( attributs );
      }
    }
    if( isMonolithic ) {
      wasWhitespace = false;
      isFirstTextInLine = false;
    } else {
      parentElement = (AbstractDocument.BranchElement)ele;
      elementIdx = 0;
    }

    // Only a tag that breaks the flow resets line-start state, so leading blanks after it are
    // dropped.
    if( !isFirstTextInLine && breaksFlow( ele ) ) {
      isFirstTextInLine = true;
    }
    if( isPreformatted( ele ) ) {
      isPreformatted = true;
    }

    return true;
  }

  private void throwCharsetException( String value, boolean convert2String ) throws ChangedCharSetException {
    // The GB2312, EUC_CN and GB18030 names are all mapped to GBK.
    String charset = value.replaceAll( "(?i)gb2312|euc_cn|GB18030", "GBK" );
    if( convert2String ) {
      this.charset = charset;
    }
    throw new ChangedCharSetException( charset, convert2String );
  }

  private boolean isCharsetSetByHTTP() {
    String contentType = (String)doc.getProperty( "content-type" );
    if( contentType != null && contentType.contains( "charset" ) ) {
      return true;
    }
    return false;
  }

  /**
   * Add a content token to the current parent.
   */
  private void addContentToken( boolean allowNBSPRemoving ) throws BadLocationException {
    if( isInTitle ) {
      isInTitle = false;
      // Title text is not put into the model; it ends up in the document properties, trimmed.
      doc.getDocumentProperties().put( "title", content.toString().trim() );
      content.setLength( 0 );
      isFirstTextInLine = true;
      return;
    }

    if( content.length() == 0 ) {
      return;
    }
    checkForBodyTag();

    SimpleAttributeSet newContentAtt = new SimpleAttributeSet();
    newContentAtt.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
    crInsertLevel = parentElement;
    String segment = content.toString();
    // A trailing blank or tab at the end of a paragraph is dropped when the content is the
    // paragraph's last child. A trailing U+00A0 is kept.
    if( allowNBSPRemoving && wasWhitespace && segment.length() > 0 && InetHtmlDocument.isParagraph( parentElement ) ) {
      if( parentElement.getElementCount() != 0 && parentElement.getElementCount() > elementIdx ) {
        //child excists, don't remove whitespace at the end
      } else {
        char lastChar = content.charAt( segment.length() - 1 );
        if( lastChar == 32 || lastChar == 9 ) {
          //removes spaces at the end of a content, but not \u00a0
          segment = segment.substring( 0, segment.length() - 1 );
        }
      }
    }
    addLeafElement( newContentAtt, segment );
    content.setLength( 0 );
  }

  /**
   * Add the body tag if the parent is the html-tag
   */
  private void checkForBodyTag() throws BadLocationException {
    Object eleName = parentElement.getAttributes().getAttribute( StyleConstants.NameAttribute );
    if( HTML.Tag.HTML == eleName ) {
      if( !isInBody ) {
        removeTag( HTML.Tag.HEAD );

        // all content is within the HTML-tag add the missing body tag
        SimpleAttributeSet newBodyAtt = new SimpleAttributeSet();
        newBodyAtt.addAttribute( StyleConstants.NameAttribute, HTML.Tag.BODY );
        parentElement = (AbstractDocument.BranchElement)addBranchElement( newBodyAtt );
        elementIdx = 0;
      }
    }
  }

  /**
   * Add the body tag if the parent is the html-tag and the first added element not needs to be in the header
   */
  private void checkForBodyTag( HTML.Tag tag ) throws BadLocationException {
    if( tag != null ) {
      switch( tag ) {
        case STYLE:
        case LINK:
        case SCRIPT:
        case META:
        case HEAD:
          return;
        default:
          break;
      }
    }
    checkForBodyTag();
  }

  /**
   * Return true, if the tag is a monolithic tag
   *
   * @param tag to check
   */
  private static boolean isMonolithic( HTML.Tag tag ) {
    switch( tag ) {
      case META:
      case IMG:
      case HR:
      case INPUT:
      case BR:
      case PARAM:
      case COL:
        return true;
      default:
        return false;
    }
  }

  /**
   * Return true, if the element is monolithic. This occures if it is a line end, a closed unknown tag or the tag value
   * is one of<UL>
   * <li>BR
   * <li>META
   * <li>IMG
   * <li>HR
   * <li>INPUT
   * <li>PARAM
   * <li>COL
   * </ul>
   */
  protected static boolean isMonolithic( Element ele ) {
    AttributeSet as = ele.getAttributes();
    // "CR" marks line-end leaves that the parser added; "/" marks unknown tags that were closed
    // with "/".
    if( as.containsAttribute( "CR", Boolean.TRUE ) ) {
      return true;
    }
    if( as.containsAttribute( "/", Boolean.TRUE ) ) {
      return true;
    }

    Object tag = as.getAttribute( StyleConstants.NameAttribute );
    if( tag instanceof HTML.Tag ) {
      return isMonolithic( (HTML.Tag)tag );
    }
    return as.containsAttribute( "/", Boolean.TRUE );
  }

  /**
   * Return true if this tag is a skipable tag if the models are used for insert operations.
   */
  private boolean isSkipOnInsert( HTML.Tag t ) {
    if( !isInsert() ) {
      return false;
    }
    switch( t ) {
      case HTML:
      case META:
      case BODY:
      case HEAD:
        return true;
      default:
        return false;
    }
  }

  /**
   * Return true, if the tag needs no closing tag
   */
  private boolean isNeedNoEndTag( HTML.Tag tag ) {
    if( tag == null ) {
      return false;
    }

    switch( tag ) {
      case P:
      case LI:
      case TD:
      case TR:
      case H1:
      case H2:
      case H3:
      case H4:
      case H5:
      case H6:
      case TH:
        return true;
      default:
        return false;
    }

  }

  private boolean isParagraph( HTML.Tag tag ) {
    switch( tag ) {
      case P:
      case H1:
      case H2:
      case H3:
      case H4:
      case H5:
      case H6:
        return true;
      default:
        return false;
    }
  }

  /**
   * Return true, if the tag is normaly at the end of a line.
   */
  private boolean isBlockElement( Element element ) {
    if( element.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.CONTENT ) {
      return false;
    }
    DisplayValue display = StyleResolver.getAttributeValue( element, AttributeFinder.DISPLAY );
    if( display == null ) {
      return false;
    }
    switch( display.getDisplay() ) {
      case 1:
      case 3:
      case 4:
      case 5:
      case 6:
      case 8:
      case 12:
        return true;
      default:
        return false;
    }
  }

  /**
   * <p>
   * test, if current paragraph has children, otherwise remove it
   * </p>
   *
   * @param branch branch to check
   * @param startElement element at which the removing stops
   * @return the first element that was not removed
   */
  private Element removeEmptyElement( Element branch, Element startElement ) {
    AbstractDocument.BranchElement bele;
    // Empty branches are removed upward until a non-empty one, startElement, or an element without
    // a parent is reached. Each removal is recorded in eventList, which must be non-null here.
    while( branch != null && branch.getElementCount() == 0 && branch != startElement ) {
      bele = (AbstractDocument.BranchElement)branch.getParentElement();
      if( bele == null ) {
        break;
      }
      int index = bele.getIndex( (TreeNode)branch );
      if( index < 0 ) {
        return bele;
      }
      bele.replace( index, 1, EMPTY );
      eventList.getEventFor( bele, index, new Element[] {branch}, EMPTY );
      branch = bele;
    }
    return branch;
  }

  /**
   * Remove all tag, that needs no endtag, if the new tag is one of them. e.g. <p>hello<p> world. This is parsed as
   * <p>hello</p><p> world</p>. The first p will be removed
   *
   * @param tag to check
   * @param as attributes to create a new tag
   * @return new parent element or null, if not parent was closed
   */
  private Element removeTagThatNeedNoEndtag( HTML.Tag tag, AttributeSet as ) throws BadLocationException {
    if( isNeedNoEndTag( tag ) ) {
      boolean isParagraph = isParagraph( tag );
      AbstractDocument.BranchElement ele = parentElement;
      AbstractDocument.BranchElement startElement = parentElement;
      int endOffset = pos;
      while( ele != null ) {
        DisplayValue display = StyleResolver.getAttributeValue( ele, AttributeFinder.DISPLAY );

        // elements with display type 2 are passed over
        if( display.getDisplay() == 2 ) {
          ele = (AbstractDocument.BranchElement)ele.getParentElement();
          continue;
        }

        Object obj = ele.getAttribute( StyleConstants.NameAttribute );
        HTML.Tag tagName = obj instanceof HTML.Tag ? (HTML.Tag)obj : null;
        if( tagName != null && (tagName == tag || isParagraph && isParagraph( tagName )) ) {

          AbstractDocument.BranchElement ele2;

          ele2 = null;
          if( startElement.getElementCount() == 0 && startElement != ele ) {
            startElement = (AbstractDocument.BranchElement)removeEmptyElement( startElement, ele );
            parentElement = startElement;
          }

          if( !removeTag( tagName ) ) {
            ele2 = splitBranchElementIfNeeded( ele, as );
          }

          // A blank or tab right before pos is removed when the closed element ends. If it was a
          // leaf of its own, the leaf is removed too, and pos moves back by one.
          if( endOffset > startElement.getStartOffset() ) { // focus parent start
            char lastChar = endOffset > 0 ? doc.getContentImpl().getString( endOffset - 1, 1 ).charAt( 0 ) : 0;
            Element lastEle = ElementUtils.getLeafAt( rootElement, endOffset - 1 );
            if( lastChar == 32 || lastChar == 9 ) { //removes spaces at the end of a content, but not \u00a0
              if( lastEle.getEndOffset() - lastEle.getStartOffset() == 1 ) {
                doc.removeCompleteImpl( lastEle, eventList );
              }
              UndoableEdit removeSpace = doc.getContentImpl().remove( endOffset - 1, 1 );
              eventList.addEvent( removeSpace );
              pos--;
            }
          }
          return ele2;
        }
        // Only elements that need no end tag, and never paragraphs, may be passed over while
        // searching upward; any other element stops the search.
        if( !isNeedNoEndTag( tagName ) || isParagraph ) {
          break;
        }

        ele = (AbstractDocument.BranchElement)ele.getParentElement();
      }
    }
    return null;
  }

  /**
   * Split the branch, if the branch ended over the current position.
   *
   * @param ele branch to split
   * @param as new attributes if the branch is splitted
   * @return the new parent element, or null if the branch has no parent
   */
  private AbstractDocument.BranchElement splitBranchElementIfNeeded( AbstractDocument.BranchElement ele, AttributeSet as ) {
    if( !isInsert() ) {
      // Do not split on parse, because of missing endTag
      return ele;
    }

    AbstractDocument.BranchElement parent = (AbstractDocument.BranchElement)ele.getParent();
    if( parent == null ) {
      return null;
    }

    if( ElementUtils.isRelated( rootElement, ele ) ) {
      rootElement = parent;
    }

    // split element and move the position behind the split
    try {
      // Splitting can add content, so pos is moved by the growth of the model to stay behind the
      // split.
      if( pos >= ele.getStartOffset() ) {
        int len = doc.getModelLength();
        doc.splitElement( ele, pos, as, eventList, false, true );
        pos += doc.getModelLength() - len;
      }
    } catch( BadLocationException blex ) {
      if( Logger.doesLog( 1 ) ) {
        Logger.error( blex );
      }
    }

    // continue in the element at the current position
    parentElement = (AbstractDocument.BranchElement)parent.getElement( parent.getElementIndex( pos ) );
    elementIdx = 0;
    return parentElement;
  }

  /**
   * Read the key from the stream
   */
  private String readKey() throws IOException {
    StringBuilder sb = new StringBuilder();
    boolean ignoreNonWhitespace = false;
    boolean isComment = false;
    boolean comment2Ended = false;
    // A key ends at ">", "=", "/" or whitespace, and the terminator is pushed back for the caller.
    // The exceptions are comments and conditional sections such as "<![ ... ]>", where whitespace
    // and "<" are kept until "]".
    loop: while( true ) {
      int c = reader.read();
      switch( c ) {
        case -1:

          // end of stream reached, ignore partial read tag
          return null;
        case '>':
        case '=':
        case '/':

          // end of key
          reader.push( (char)c );
          return sb.toString();
        case '!':
          if( sb.length() == 0 ) {
            isComment = true;
          }
          sb.append( (char)c );
          break;
        case '[':
          if( sb.length() == 1 ) {
            ignoreNonWhitespace = true;
          }
          sb.append( (char)c );
          break;
        case '<':

          // a new tag starts, unless within a comment or a conditional section
          if( !ignoreNonWhitespace && !(sb.length() >= 3 && sb.substring( 0, 3 ).equals( "!--" )) ) {
            return null;
          }
          reader.push( (char)c );
          return sb.toString();
        case ']':

          if( isComment && ignoreNonWhitespace ) {
            comment2Ended = true;
          }
          sb.append( (char)c );
          break;
        default:

          // end of key
          if( Character.isWhitespace( (char)c ) ) {

            // skip whitespace
            if( sb.length() > 0 ) {

              // continue when the comment has not ended
              if( isComment && ignoreNonWhitespace && !comment2Ended ) {
                sb.append( (char)c );
              } else {
                reader.push( (char)c );
                return sb.toString();
              }
            }
          } else {
            sb.append( (char)c );
          }
      }
    }
  }

  /**
   * Searches the next value of a tag.
   */
  private String readValue() throws IOException {
    StringBuilder sb = new StringBuilder();

    char quote = ' ';
    loop: while( true ) {
      int c = reader.read();
      switch( c ) {
        case -1:
          // end of stream reached
          break loop;
        case '\'':
        case '"':
          // Values may use either quote, and the other quote char is taken literally. An unquoted
          // value ends at whitespace or ">", and the ">" is pushed back for parseAttributes.
          if( quote == c ) {
            break loop; // end of text
          } else if( quote == ' ' ) {
            quote = (char)c;
          } else {
            // the other quote char within a quoted value
            sb.append( (char)c );
          }
          break;
        case '&':
          // quoted char, e.g. <font face="&quot;sansserif&quot;">
          sb.append( reader.readQuotedChar() );
          break;
        // ends the value only if not in quote mode
        case '>':
          if(quote == ' ') {
            reader.push( '>' );
            break loop;
            }
          sb.append('>');
          break;
        default:
          // skip whitespace
          if( quote == ' ' && Character.isWhitespace( (char)c ) ) {
            if( sb.length() > 0 ) {
              // end of text
              break loop;
            }
          } else {
            sb.append( (char)c );
          }
      }
    }

    return sb.toString();
  }

  /**
   * Skip a tag.
   *
   * @return true, if tag is ended correctly, false if a start tag ('<') is reached
   */
  private boolean skipTag() throws IOException {
    loop: while( true ) {
      int c = reader.read();
      switch( c ) {
        case '<':
          // Tag is not ended correctly, possibly only text
          return false;
        case -1:
        case '>':
          // end of text
          break loop;
      }
    }
    return true;
  }

  /**
   * @param tagname name of tag
   * @return whether a namespace (ns:tag) has been found and the tag was skipped
   */
  private boolean skipTagIfNamespace( String tagname ) throws IOException {
    if( ignoreNamespaces && tagname.indexOf( ':' ) >= 0 ) {
      return skipTag();
    }
    return false;
  }

  /**
   * Skip a comment
   */
  private void skipComment() throws IOException {
    StringBuilder sb = new StringBuilder();
    int dashCounter = 0;

    // store the first part of the comment to insert
    // it in the text if invalid
    boolean storeCommentStart = true;
    int c;
    loop: while( true ) {
      c = this.reader.read();
      switch( c ) {
        // end of stream reached
        case -1:
          break loop;
        case '>':

          // only closings with --> are
          // valid, all others will be inserted
          if( dashCounter >= 2 ) {
            return;
          }
          dashCounter = 0;
          if( storeCommentStart ) {
            storeCommentStart = false;
            sb.setLength( 0 );
            continue;
          }

          break;
        case '-':

          dashCounter++;
          break;
        default:
          dashCounter = 0;
          break;
      }
      sb.append( (char)c );
    }

    // comment invalid, so append starttag
    if( storeCommentStart ) {
      content.append( "<--" );
    }

    // insert remaining chars to the reader
    for( int i = sb.length() - 1; i >= 0; i-- ) {
      reader.push( sb.charAt( i ) );
    }
  }

  /**
   * Parse attributes from stream until end '>'
   *
   * @param current the current tag, can be null
   * @return the attributes of the tag, or null if the tag is not ended correctly
   */
  private MutableAttributeSet parseAttributes( HTML.Tag current ) throws IOException {
    MutableAttributeSet set = new SimpleAttributeSet();
    String key;

    keys: while( (key = readKey()) != null ) {

      String keyLower = key.toLowerCase();

      loop: while( true ) {
        int c = this.reader.read();
        switch( c ) {
          case '/':

            // A "/" on a known tag is ignored; on an unknown tag it marks the element as
            // self-closed.
            if( current == null ) {
              // handle unknown tag as monolithic tag, do not ignore '/'
              set.addAttribute( "/", Boolean.TRUE );
            }
            continue keys;
          case '<':
            // a new tag starts, this is not a valid tag
            return null;
          case '=':

            // read value
            key = readValue();
            Object obj;
            HTML.Attribute att = HTML.getAttributeKey( keyLower );
            if( att == HTML.Attribute.STYLE ) {
              // Inline style declarations are parsed into the set, and the raw style text is also
              // kept under the STYLE key.
              new CssParser( key, styles, url, dropUnknownStyles, isInsert ).parseStyle( set );
              set.addAttribute( att, key );
            } else {
              if( att != null ) {
                AttributeValue s = AttributeValue.convertValue( doc, current, att, key );
                obj = s == null ? InetHtmlDocument.getCachedString( key ) : s;
                set.addAttribute( att, obj );
              } else {
                obj = InetHtmlDocument.getCachedString( key );
                set.addAttribute( keyLower, obj );
              }
            }
            break loop;
          case -1:
          case '>':

            // next was '>' instead of '=' -> key has no value
            // e.g. <option selected>
            if( keyLower.length() > 0 ) {
              addEmptyValue( current, set, keyLower );
            }
            return set; // end of tag reached
          default:
            if( !Character.isWhitespace( (char)c ) ) {
              reader.push( (char)c );
              // next was a key of an other attribute -> key has no value
              // e.g. <option selected size=2>
              addEmptyValue( current, set, keyLower );
              break loop;
            }
        }
      }
    }
    // Reaching end of stream or a "<" while reading keys means the tag was not closed, so null
    // tells the caller to roll back.
    return null;
  }

  /**
   * Add one attribute key, for which no value is set
   */
  private void addEmptyValue( HTML.Tag current, MutableAttributeSet set, String keyLower ) {
    HTML.Attribute att = HTML.getAttributeKey( keyLower );
    if( att != null ) {
      Object obj = AttributeValue.convertValue( doc, current, att, null );
      if( obj == null ) {
        set.addAttribute( att, EmptyValue.PARSER );
      } else {
        set.addAttribute( att, obj );
      }
    } else {
      set.addAttribute( keyLower, EmptyValue.PARSER );
    }
  }

  /**
   * Finish the parse of the current Document and remove all ended brances end add the missing content to the
   * insert-document.
   *
   * @param eventList the event list to add modifications if parse on-the-fly
   */
  private void finishParse( InetHtmlDocument.EventList eventList ) throws BadLocationException {
    isOnFinish = true;
    addContentToken( true );
    while( true ) {
      if( parentElement == rootElement ) {
        break;
      }
      // At the end, every open element up to the root is closed. The loop stops early if an
      // element cannot be removed.
      if( !removeTag( parentElement.getAttribute( StyleConstants.NameAttribute ) ) ) {
        break;
      }
    }

    if( insertPosition != null ) {
      // Removes the placeholder char added at the start of parse; it is always the char just
      // before insertPosition.
      UndoableEdit undoableEdit = doc.getContentImpl().remove( insertPosition.getOffset() - 1, 1 );
      if( eventList != null ) {
        eventList.addEvent( undoableEdit );
      }
    }
  }

  /**
   * Remove the current tag, if the tag equals the tagname.
   *
   * @param tag to check
   * @return true, if current tag was removed
   */
  private boolean removeTag( Object tag ) throws BadLocationException {
    Element ele = parentElement;
    // The search stops at rootElement, so a parse never closes elements outside the area it is
    // inserting into.
    while( ele != null && ele != rootElement && !isEquals( ele, tag ) ) {
      ele = ele.getParentElement();
    }
    if( ele == null || ele == rootElement ) {
      return false; // element not find or root element found
    }
    if( ele.getParentElement() == null ) {
      return false; // element has no parent
    }

    // if no element with content could be inserted, add an dummy element
    if( parentElement.getChildCount() == 0 ) {
      SimpleAttributeSet newBodyAtt = new SimpleAttributeSet();
      newBodyAtt.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
      if( currentConfig.isTransformEmptyBlocks() && isInBody && isBlockElement( ele ) ) {
        // empty block elements get a line end
        newBodyAtt.addAttribute( "CR", Boolean.TRUE );
        addLeafElement( newBodyAtt, "\n" );
      } else {
        addLeafElement( newBodyAtt, "" );
      }
    }

    // Only while inserting into the body, and not during finishParse, is the element split when it
    // still extends beyond pos.
    if( pos < ele.getEndOffset() && !isOnFinish && isInBody ) {
      // The block element must be splited
      AbstractDocument.BranchElement be = splitBranchElementIfNeeded( (javax.swing.text.AbstractDocument.BranchElement)ele, ele.getAttributes() );
      Element lEle = be;

      // Find possible previous block to remove some spaces diverse cases
      be = (javax.swing.text.AbstractDocument.BranchElement)be.getParentElement();
      int index = be.getIndex( (javax.swing.text.AbstractDocument.BranchElement)lEle );
      int i = index - 1;
      ele = be.getElement( i >= 0 ? i : 0 );

      // Remove added lineend and trailing NBSP at end of previous block
      if( lEle.getEndOffset() - lEle.getStartOffset() == 1 && ElementUtils.getLeafAt( lEle, lEle.getStartOffset() ).getAttributes().isDefined( "CR" ) ) {
        be.replace( index, 1, EMPTY );
        eventList.getEventFor( be, index, new Element[] {lEle}, EMPTY );
        AbstractDocument.Content content = doc.getContentImpl();
        UndoableEdit removeLineEnd = content.remove( lEle.getStartOffset(), 1 );
        eventList.addEvent( removeLineEnd );
      }
    }
    // if delete a non block element, no <br> must be inserted
    if( pos == ele.getEndOffset() && breaksFlow( ele ) ) {

      Element leaf = ElementUtils.getLeafAt( ele, ele.getEndOffset() - 1 );
      if( leaf != null && leaf.getAttributes().isDefined( "CR" ) ) {
        isFirstTextInLine = true;
      } else {

      // add meaningless line end, but do not move elements within the element
      SimpleAttributeSet newCRatt = new SimpleAttributeSet();
      newCRatt.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
      newCRatt.addAttribute( "CR", Boolean.TRUE );

      if( currentConfig.isTransformEmptyBlocks() ) {
        int ds = ele.getEndOffset() - ele.getStartOffset();
        AbstractDocument.Content dc = doc.getContentImpl();
        String s = pos > 0 ? dc.getString( pos - 1, 1 ) : "X";

        // If the element's only char is a U+00A0, that char is replaced by the line end, which
        // keeps the element one char long.
        if( ds == 1 && s.charAt( 0 ) == '\u00A0' ) {
          leaf = ElementUtils.getLeafAt( ele, pos - 1 );
          doc.addAttribute( leaf.getAttributes(), "CR", Boolean.TRUE );
          UndoableEdit insertLineEnd = dc.insertString( pos, "\n" );
          UndoableEdit removeLineEnd = dc.remove( pos - 1, 1 );
          if( eventList != null ) {
            eventList.addEvent( insertLineEnd );
            eventList.addEvent( removeLineEnd );
          }
          isFirstTextInLine = true;
        } else {
            // The line end goes into the parent of the last inserted leaf, and the parent is then
            // reset to the closed element.
            if( crInsertLevel != null ) {
            parentElement = crInsertLevel;
            elementIdx = parentElement.getElementCount();
            } else {
            parentElement = (AbstractDocument.BranchElement)ele;
            elementIdx = ele.getElementCount();
            }

            Element newBranch = addLeafElement( newCRatt, "\n" );
            parentElement = (AbstractDocument.BranchElement)ele;
            elementIdx = ele.getElementCount();
            doc.addAttribute( newBranch.getAttributes(), "CR", Boolean.TRUE );
          isFirstTextInLine = true;
        }
      } else {
          if( crInsertLevel != null ) {
          parentElement = crInsertLevel;
          elementIdx = parentElement.getElementCount();
          } else {
          parentElement = (AbstractDocument.BranchElement)ele;
          elementIdx = ele.getElementCount();
          }
        Element newBranch = addLeafElement( newCRatt, "\n" );
        parentElement = (AbstractDocument.BranchElement)ele;
        elementIdx = ele.getElementCount();
        doc.addAttribute( newBranch.getAttributes(), "CR", Boolean.TRUE );
          isFirstTextInLine = true;
      }
      }

      // Remove all spaces at end of element that was before a new block
      int endOffset = ele.getEndOffset();
      if( endOffset - ele.getStartOffset() > 1 ) { // Otherwise its a complete empty element
      // endOffset - 2 skips the line end just added and looks at the char before it.
      char lastChar = doc.getContentImpl().getString( endOffset - 2, 1 ).charAt( 0 );
      Element lastEle = ElementUtils.getLeafAt( rootElement, endOffset - 2 );
      if( lastChar == 32 || lastChar == 9 ) { //removes spaces at the end of a content, but not \u00a0
        if( lastEle.getEndOffset() - lastEle.getStartOffset() == 1 ) {
          doc.removeCompleteImpl( lastEle, eventList );
        }
        UndoableEdit removeSpace = doc.getContentImpl().remove( endOffset - 2, 1 );
        eventList.addEvent( removeSpace );
        pos--;
      }
      }
    }
    parentElement = (AbstractDocument.BranchElement)ele.getParentElement();
    // Parsing continues in the parent, right after the closed element.
    elementIdx = parentElement.getIndex( (javax.swing.text.AbstractDocument.BranchElement)ele ) + 1;
    isPreformatted = isPreformatted( parentElement );

    return true;
  }

  /**
   * @return true, if the two objects are equals.
   */
  private boolean isEquals( Element ele, Object o ) {
    // Compares by identity, so tags must be the shared HTML.Tag constants or the cached strings
    // from getCachedString.
    return o == ele.getAttributes().getAttribute( StyleConstants.NameAttribute );
  }

  /**
   * <p>
   * entering a CSS-Code-portion within style--Tag
   * </p>
   **/
  private void parseStyle() throws IOException {
    // The returned id becomes classAppendix and is added to the classes of all following tags.
    classAppendix = new CssParser( reader, styles, currentSource, url, dropUnknownStyles, isInsert ).parseWithID();
    doc.getStyleResolver().optimize();
    if( rootElement != null ) {
      if( rootElement.getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.HTML ) {
        doc.getStyleResolver().fillAttributesNonLocked( rootElement, null );
      }
    }
  }

  /**
   * <p>
   * Import an external CSS File that is referenced in the Link Tag.
   * </p>
   **/
  private void parseLink( MutableAttributeSet msa ) {
    try {
      Object rel = msa.getAttribute( HTML.Attribute.REL );
      Object media = msa.getAttribute( HTML.Attribute.MEDIA );
      Object type = msa.getAttribute( HTML.Attribute.TYPE );
      Object href = msa.getAttribute( HTML.Attribute.HREF );

      // Only stylesheet links with type text/css or no type, and media all, screen or no media,
      // are loaded.
      if( rel != null && rel.toString().equalsIgnoreCase( "stylesheet" ) && (type == null || type.toString().equalsIgnoreCase( "text/css" )) && (media == null || media.toString().equalsIgnoreCase( "all" ) || media.toString().toLowerCase().contains( "screen" )) && href != null ) {
        String qEncUrl = URLUtils.safeEncode( href.toString() );
        URL cssURL = new URL( url, qEncUrl );
        new CssParser( cssURL, currentSource, styles, charset, dropUnknownStyles ).parse();
        doc.getStyleResolver().optimize();
        if( rootElement != null && rootElement.getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.HTML ) {
          doc.getStyleResolver().fillAttributesNonLocked( rootElement, null );
        }
      }

    } catch( FileNotFoundException ffe ) {
      if( Logger.doesLog( 1 ) ) {
        Logger.error( "Unable to find the referenced CSS: " + ffe.getMessage() );
      }
    } catch( Exception ex ) {
      if( Logger.doesLog( 1 ) ) {
        Logger.error( ex );
      }
    }
  }

  /**
   * <p>
   * skip script
   * </p>
   **/
  private void skipScript() throws IOException {
    // to avoid problems with ending '>' within script
    int c;
    int quote = 0;
    int inComment = 0;

    loop: while( true ) {
      c = this.reader.read();

      if( c == -1 ) {
        break loop;
      }

      switch( c ) {
        // A backslash inside a string escapes the next char, so an escaped quote does not end the
        // string.
        case '\\':
          if( quote != 0 ) {
            this.reader.read();
          } // skip next char if in text
          break;
        case '\"':
        case '\'':
          if( inComment != 0 ) {
            continue;
          }
          if( quote == c ) {
            quote = 0;
          } else if( quote == 0 ) {
            quote = c;
          }
          break;
        case '/':
          if( quote != 0 ) {
            continue;
          }
          c = (char)this.reader.read();
          if( c == '/' ) {
            inComment = 1;
          } else if( c == '*' ) {
            inComment = 2;
          }
          break;
        case '*':
          if( inComment == 2 ) {
            char c2 = (char)this.reader.read();
            if( c2 == '/' ) {
              inComment = 0;
            }
          }
          break;
        case '\n':
          if( inComment == 1 ) {
            inComment = 0;
          }
          break;
        case '<':

          // Example should work:
          // <script type="text/javascript">
          // <!--
          // function test() {
          // document.write("</script>");
          // }
          // //-->
          // </script>
          if( quote == 0 && inComment < 2 ) {
            char c2 = (char)this.reader.read();
            if( c2 == '/' ) {
              reader.push( c2 );
              reader.push( '<' );
              return; // end of script reached
            }

          }
          break;
      }
    }
  }

  /**
   * Parse the current docType.
   */
  private void parseDocType() throws IOException {
    StringBuilder buffer = new StringBuilder();
    int c;
    loop: while( true ) {
      c = this.reader.read();
      switch( c ) {
        case '>':
        case -1:
          break loop;
        default:
          buffer.append( (char)c );
      }
    }

    // parse docType
    doc.getDocType().parseDocType( buffer.toString() );
  }

  // ---------------------------------------------------------
  // Periphery Methods
  // ---------------------------------------------------------

  static boolean breaksFlow( Element ele ) {
    Object value = ele.getAttributes().getAttribute( StyleConstants.NameAttribute );

    // linebreaks from <br> can only be finished by linebreaks
    // and not by css-values
    if( value == HTML.Tag.BR ) {
      return true;
    }
    if( value == HTML.Tag.CONTENT ) {
      return false;
    }

    Object obj = StyleResolver.getAttributeValue( ele, AttributeFinder.FLOAT );
    if( obj != null ) {
      FloatValue fv = (FloatValue)obj;
      // Float values 2 and 3 break the flow. A br always does, content never does, and otherwise
      // every display except 1 and 2 breaks it.
      if( fv.getFloat() == 3 || fv.getFloat() == 2 ) {
        return true;
      }
    }

    DisplayValue display = StyleResolver.getAttributeValue( ele, AttributeFinder.DISPLAY );
    switch( display.getDisplay() ) {
      case 1:
      case 2:
        return false;
      default:
        return true;
    }
  }

  private boolean isPreformatted( Element ele ) {
    Object obj = StyleResolver.getAttributeValue( ele, AttributeFinder.WHITE_SPACE );
    boolean collapseSpaces = true;
    if( obj != null ) {
      WhiteSpace whiteSpace = (WhiteSpace)obj;
      collapseSpaces = whiteSpace.isCollapseSpaces();
    }
    return !collapseSpaces;
  }

  private Element addLeafElement( AttributeSet att, String content ) throws BadLocationException {

    AbstractDocument.Content dc = doc.getContentImpl();
    // insert the text behind the char at pos and remove that char at pos,
    // so the char moves behind the inserted text
    if( content.length() > 0 && isInBody ) {
      String tagEnd = dc.getString( pos, 1 );
      char lastChar = tagEnd.charAt( 0 );
      // Inserting the text after the char at pos and then deleting that char moves the placeholder
      // char behind the new text, so the placeholder always sits at pos and later leaves start
      // right behind it. Example: placeholder "X" at pos 10 and content "ab" give "abX" with "a"
      // at 10 and "X" at 12, and pos then becomes 12.
      UndoableEdit insertLineEnd = dc.insertString( pos + 1, content + lastChar );
      UndoableEdit removeSpace = dc.remove( pos, 1 );
      if( eventList != null ) {
        eventList.addEvent( insertLineEnd );
        eventList.addEvent( removeSpace );
      }
    }

    crInsertLevel = parentElement;
    // Outside the body the leaf gets zero length, because no text was put into the content above.
    Element ele = doc.createLeafElement( parentElement, att, pos, pos + (isInBody ? content.length() : 0) );
    if( isInsert ) {
      // add the image icon
      if( att.getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.IMG ) {
        if( att.isDefined( HTML.Attribute.SRC ) ) {
          MutableAttributeSet aset = (MutableAttributeSet)ele.getAttributes();
          DocumentImage dimg = new DocumentImage( null, ele );
          dimg.setURL( att.getAttribute( HTML.Attribute.SRC ).toString() );
          aset.addAttribute( StyleConstants.IconAttribute, dimg );
        }
      }
    }

    // pos moves only when text was actually inserted, which keeps it on the placeholder.
    if( isInBody ) {
      pos += content.length();
    }

    appendElement( ele );
    return ele;
  }

  private Element addBranchElement( AttributeSet att ) throws BadLocationException {
    Element ele = doc.createBranchElement( parentElement, att );
    return appendElement( ele );
  }

  /**
   * Append the element at the current index.
   *
   * @param ele to append
   * @return the element to append (can be another as the param)
   */
  private Element appendElement( Element ele ) {
    // test if body present
    if( ele.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.BODY ) {
      isInBody = true;
    }

    try {
      // test if there is a illegal parent
      ele = checkParent( ele );
    } catch( BadLocationException blex ) {
      if( Logger.doesLog( 1 ) ) {
        Logger.error( blex );
      }
    }

    // test if element has correct parent
    ele = checkPrequirements( ele );

    Element[] newEle = new Element[] {ele};
    if( eventList != null ) {
      eventList.getEventFor( parentElement, elementIdx, EMPTY, newEle );
    }
    parentElement.replace( elementIdx++, 0, newEle );
    doc.fillAttributes( ele );

    if( ele instanceof AbstractDocument.BranchElement && InetHtmlDocument.isParagraph( ele ) ) {
      if( ele.getAttributes().getAttribute( StyleConstants.NameAttribute ) != HTML.Tag.BODY ) {
        Element before = ElementUtils.getPreviousContent( ele );
        if( before != null ) {
          if( !before.getAttributes().containsAttribute( "CR", Boolean.TRUE ) ) {
            // A paragraph that directly follows inline content gets a line end split off that
            // content, so the paragraph starts on a new line. pos and elementIdx are moved past
            // the added char.
            if( before.getEndOffset() - before.getStartOffset() > 0 ) {
              if( !isBlockElement( before ) ) {
                AbstractDocument.Content docContent = doc.getContentImpl();
                try {
                  int offset = before.getEndOffset();
                  int index = ElementUtils.getChildIndex( before.getParentElement(), before );
                  UndoableEdit e = docContent.insertString( offset, "\n" );
                  eventList.add( e );
                  doc.splitContentElement( before, offset, eventList );
                  Element content = before.getParentElement().getElement( index + 1 );
                  MutableAttributeSet att = (MutableAttributeSet)content.getAttributes();
                  ElementUtils.clearTemp( att );
                  att.removeAttribute( StyleConstants.IconAttribute );
                  // set CONTENT attribute, element can be StyleConstants.NameValue attribut
                  att.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
                  att.addAttribute( "CR", Boolean.TRUE );
                  doc.fillAttributes( content );

                  if(before.getParentElement() == parentElement)
                    elementIdx++;
                  pos++;
                } catch( BadLocationException e ) {
                  e.printStackTrace();
                }
              }
            }
          }
        }
      }
    }
    return ele;
  }

  private void checkForUtf8Prefix() throws IOException, ChangedCharSetException {
    if( !ignoreCharset && !"UTF8".equalsIgnoreCase( charset ) ) {
      reader.checkForUtf8Prefix();
    }
  }

  private boolean isInsert() {
    return isInsert;
  }

  /**
   * Checks if the element does exists, if needed
   *
   * @return the original element if element is ok; otherwise one with correct parent
   */
  private Element checkPrequirements( Element ele ) {
    Object obj = ele.getAttributes().getAttribute( StyleConstants.NameAttribute );
    Object r = PARENT_REQUIRED.get( obj );
    if( r != null ) {
      List list = (List)r;
      Object curName = parentElement.getAttributes().getAttribute( StyleConstants.NameAttribute );
      // A form element is looked through, so a tr inside table > form still counts as having a
      // table parent.
      if( curName == HTML.Tag.FORM ) { // FORM can exist at any level
        if( parentElement.getParent() != null ) {
          curName = parentElement.getParentElement().getAttributes().getAttribute( StyleConstants.NameAttribute );
        }
      }
      if( !list.contains( curName ) ) {
        // insert req. ele
        Object name = list.get( 0 );
        parentElement = (AbstractDocument.BranchElement)appendElement( doc.createBranchElement( parentElement, name ) );
        elementIdx = 0;

        // re-create for child
        return doc.createBranchElement( parentElement, ele.getAttributes() );
      }
    }
    return ele;
  }

  /**
   * Test, if the element has a illegal parent
   *
   * @return the original element, if the parent is correct and all wrong parents were closed; otherwise one with
   *         correct parent
   */
  private Element checkParent( Element ele ) throws BadLocationException {
    Object obj = ele.getAttributes().getAttribute( StyleConstants.NameAttribute );
    Object r = PARENT_FORBIDDEN.get( obj );
    if( r != null ) {
      List list = (List)r;
      Object curName = parentElement.getAttributes().getAttribute( StyleConstants.NameAttribute );
      if( curName instanceof HTML.Tag ) {
        if( list.contains( curName ) ) {
          // Closes the forbidden parent and then checks again against the new parent, so nested
          // bad parents such as a table inside a tr are all closed.
          if( !removeTag( curName ) ) { // current tag has closed, remove endElement recursive
            return ele;
          }
          return checkParent( doc.createBranchElement( parentElement, ele.getAttributes() ) ); // all wrong parents closed, create new ele
        }
      }
    }
    return ele;
  }
}
