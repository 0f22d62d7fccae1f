package com.inet.html.parser;

import com.inet.html.css.CSS;
import com.inet.html.css.Styles;
import com.inet.html.parser.converter.AttributeValue;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.ChangedCharSetException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * The CssParser scans a css document and fills the Styles with all rules and
 * attributes.
 *
 *
 */
public class CssParser {

	// member variables
	private final PushReader reader;

	private final URL baseURL;

	private final StringBuilder content = new StringBuilder();

	private final Styles styles;

	private final Object sourceID;

	private boolean ignoreUnknown = false;

	private Pattern importPattern = Pattern
			.compile("@import[\\t\\s]+(?:url\\([\\t\\s]*\"?(.+?)\"?[\\t\\s]*\\)|\"(.+)\")[\\t\\s]*(.*?)[\\t\\s]*",
					Pattern.CASE_INSENSITIVE);

	private boolean avoidDuplicates = false;

	/**
	 * Stays true for the reader and string constructors; only the URL constructors set it to
	 * false. It is passed to Styles on register and on every addRule.
	 */
	private boolean isInline = true;

	/**
	 * Creates a new instance of CssParser for the baseURL of the file to be
	 * parsed.
	 *
	 * @param baseURL   the complete URL from which the file can be loaded.
	 * @param styles    the Styles to be filled.
	 * @param ignoreUnknown
	 * @param sourceID
	 * @throws IOException if the URL could not be accessed.
	 */
	public CssParser( URL baseURL, Styles styles, boolean ignoreUnknown, Object sourceID ) throws IOException {
		// The stream is opened here, so an unreachable URL fails the constructor rather than
		// parse().
		InputStream stream = baseURL.openStream();
		InputStreamReader reader;
		try {
			reader = new InputStreamReader( stream, "UTF8" );
		} catch( Throwable e ) {
			reader = new InputStreamReader( stream );
		}
		isInline = false;
		this.reader = new PushReader( reader );
		this.styles = styles;
		this.baseURL = baseURL;
		this.sourceID = sourceID;
		this.ignoreUnknown = ignoreUnknown;
	}

	/**
	 * Creates a new instance of CssParser for an attribute.
	 *
	 * @param reader    a reader to contain the source.
	 * @param styles    the Styles to be filled.
	 * @param ignoreUnknown
	 */
	public CssParser( PushReader reader, Styles styles, boolean ignoreUnknown ) {
		this.reader = reader;
		this.styles = styles;
		this.baseURL = null;
		this.sourceID = null;
		this.ignoreUnknown = ignoreUnknown;
	}

	/**
	 * Creates a new instance of CssParser for the baseURL of the file to be
	 * parsed.
	 *
	 * @param baseURL       the complete URL from which the file can be loaded.
	 * @param sourceID
	 * @param styles        the Styles to be filled.
	 * @param charset       the HTTP encoding. This can be null.
	 * @param ignoreUnknown
	 *
	 * @throws IOException if the URL could not be accessed.
	 */
	public CssParser( URL baseURL, Object sourceID, Styles styles, String charset, boolean ignoreUnknown )
			throws IOException {
		InputStream stream = baseURL.openStream();
		BufferedInputStream bis = new BufferedInputStream( stream, 8192 );
		// Marks the start so the stream can be rewound up to 8192 bytes if the prefix check
		// reports another charset.
		bis.mark( 8192 );
		this.ignoreUnknown = ignoreUnknown;
		InputStreamReader reader;
		try {
			reader = ( charset == null ? new InputStreamReader( bis ) : new InputStreamReader( bis, charset ) );
		} catch( Throwable e ) {
			reader = new InputStreamReader( stream ); // this should never throw
		}
		PushReader pushReader = new PushReader( reader );
		// The prefix check is skipped when the caller already declared UTF8.
		if( !"UTF8".equalsIgnoreCase( charset ) ) {
			try {
				pushReader.checkForUtf8Prefix();
			} catch( ChangedCharSetException cse ) {
				String newCharSet = cse.getCharSetSpec();
				bis.reset();
				reader = new InputStreamReader( bis, newCharSet );
				pushReader = new PushReader( reader );
			}
		}
		isInline = false;
		this.reader = pushReader;
		this.styles = styles;
		this.baseURL = baseURL;
		this.sourceID = sourceID;
	}

	/**
	 * Creates a new instance of CssParser for an attribute.
	 *
	 * @param css              the source.
	 * @param styles           the Styles to be filled.
	 * @param baseURL          the base URL to use to parse this css
	 * @param ignoreUnknown
	 * @param avoidDublicates1
	 */
	public CssParser( String css, Styles styles, URL baseURL, boolean ignoreUnknown, boolean avoidDublicates1 ) {
		this( new PushReader( new StringReader( css ) ), styles, null, baseURL, ignoreUnknown, avoidDublicates1 );
	}

	/**
	 * Creates a new instance of CssParser for an element.
	 *
	 * @param reader           a reader to contain the source.
	 * @param styles           the Styles to be filled.
	 * @param sourceID
	 * @param baseURL          the base URL to use to parse this css
	 * @param ignoreUnknown
	 * @param avoidDublicates1
	 */
	public CssParser( final PushReader reader, final Styles styles, final Object sourceID, URL baseURL,
			boolean ignoreUnknown, boolean avoidDublicates1 ) {
		this.reader = reader;
		this.styles = styles;
		this.baseURL = baseURL;
		this.sourceID = sourceID;
		this.ignoreUnknown = ignoreUnknown;
		this.avoidDuplicates = avoidDublicates1;
	}

	/**
	 * This starts the parser of the document.
	 *
	 * @throws IOException if the URL could not be accessed.
	 */
	public void parse() throws IOException {
		parseWithID();
	}

	/**
	 * This starts the parser of the document.
	 *
	 * @return the className used for this source.
	 * @throws IOException if the URL could not be accessed.
	 */
	public Object parseWithID() throws IOException {
		// Styles decides whether this source needs parsing; a null sourceID registers without an
		// ID.
		Object className = styles.register( sourceID, isInline, sourceID != null );
		if( className == Styles.DONT_PARSE ) {
			// the styles of this source are not needed, only read over the content:
			parseLoop( true );
			className = styles.getClassName( sourceID );
		} else {
			if( parseLoop( false ) ) {
				styles.unregister( className );
				className = null;
			}
			// Rebuilds the rule index once after all rules of this source are added.
			styles.updateIndex();
		}
		return className;
	}

	/**
	 * Returns false if any addRule call returned false. A read timeout ends parsing early, keeping
	 * what was added so far and leaving the reader open.
	 */
	private boolean parseLoop( boolean skipStyles ) throws IOException {
		boolean success = true;
		int ch;
		boolean enableComment = false;
		try {
			while( ( ch = reader.read() ) != -1 ) {
				switch( ch ) {
					// A '/' is held back until the next character shows whether it opens a
					// comment. A '/' not followed by '*' is kept together with that character.
					case '/':
						if( !enableComment ) {
							// we found a potential start of a comment
							enableComment = true;
							continue;
						}
					break;

					case '<':
						// A '<' that does not start "<!--" ends the sheet, for example an
						// embedding closing tag. It is pushed back for the caller and the reader
						// is not closed.
						if( !skipHTMLCommentStart() ) {
							reader.push( '<' );
							return success;
						}
					continue;

					case ';': {
						String tag = content.toString().trim();
						Matcher importMatcher = importPattern.matcher( tag );
						// The whole statement must match. The shortest form, @import "a", has 11
						// characters.
						if( tag.length() > 10 && importMatcher.matches() ) {
							String href = importMatcher.group( 1 ) != null ? importMatcher.group( 1 )
									: importMatcher.group( 2 );
							// This pattern always has 3 groups, and group 3 is non-null on a match
							// but may be empty.
							String media = importMatcher.groupCount() > 2 ? importMatcher.group( 3 ) : null;
							if( ( media == null || media.length() == 0 || media.toLowerCase().contains( "screen" ) )
									&& href.length() > 0 ) {
								// A relative href needs a base; with a null baseURL, java.net.URL
								// accepts only an absolute href and otherwise throws
								// MalformedURLException.
								URL url = new URL( baseURL, href );
								if( !skipStyles ) {
									// The imported sheet is read as UTF-8 into the same Styles
									// under the same sourceID.
									CssParser import1 = new CssParser( url, styles, ignoreUnknown, sourceID );
									import1.parse();
								}
							}
						}
						content.setLength( 0 );
					}
					continue;

					case '{': {
						String tag = content.toString().trim();
						content.setLength( 0 );
						// For an at-rule with screen or all, only the header is dropped. The rules
						// inside are parsed as top-level rules, and its closing brace is ignored
						// below.
						if( tag.contains( "@" ) ) {
							String media = tag.toLowerCase();
							if( media.contains( "screen" ) || media.contains( "all" ) ) {
								// we support this
							} else {
								// we do no support this, lets skip the rest
								skipUnsupportedTarget();
							}
							continue;
						}
						MutableAttributeSet attr = new SimpleAttributeSet();
						parseStyle( attr );

						if( attr.getAttributeCount() > 0 ) {
							for( Enumeration e = attr.getAttributeNames(); e.hasMoreElements(); ) {
								final Object attrName = e.nextElement();
								Object obj = attr.getAttribute( attrName );
								if( obj instanceof AttributeValue ) {
									( (AttributeValue) obj ).setBase( baseURL );
								}
							}
						}
						if( !skipStyles ) {
							// The non-short-circuit & makes sure addRule runs even after an
							// earlier failure.
							success = success & styles.addRule( tag, attr, sourceID, avoidDuplicates, isInline );
						}
					}
					continue;

					case '}':
						// the closing is simply ignored (as no styles and comment could be seen there)
					continue;
					case 65279:
						// discard the byte order mask
					continue;

					default:
					break;
				}
				if( enableComment ) {
					if( ch == '*' ) {
						// start of comment found
						// lets skip the comment
						skipComment();
					} else {
						content.append( '/' );
						content.append( (char) ch );
					}
					enableComment = false;
				} else {
					content.append( (char) ch );
				}
			}
		} catch( SocketTimeoutException e ) {
			// end of the read
			return success;
		}
		// everything is done
		reader.close();
		return success;
	}

	private void skipUnsupportedTarget() throws IOException {
		// Starts at 1 because the opening '{' was already consumed. Also stops at end of input.
		int braceCounter = 1;
		int ch;
		while( ( ch = reader.read() ) != -1 ) {
			switch( ch ) {
				case '{':
					braceCounter++;
				break;
				case '}':
					braceCounter--;
				break;
			}
			if( braceCounter == 0 ) {
				break;
			}
		}
	}

	/**
	 * Consumes "<!--" and returns true. Otherwise it pushes back what it read, last character
	 * first, and returns false.
	 */
	private boolean skipHTMLCommentStart() throws IOException {
		int[] store = new int[2];
		int ch = reader.read();
		if( ch == '!' ) {
			store[0] = ch;
			ch = reader.read();
			if( ch == '-' ) {
				store[1] = ch;
				ch = reader.read();
				if( ch == '-' ) {
					return true;
				}
				reader.push( (char) ch );
				reader.push( (char) store[1] );
				reader.push( (char) store[0] );
			} else {
				reader.push( (char) ch );
				reader.push( (char) store[0] );
			}
		} else {
			reader.push( (char) ch );
		}
		return false;
	}

	private void skipComment() throws IOException {
		// we found an open comment
		// now we try to find the comment end
		int ch;
		boolean endFound = false;
		commentEnd: while( ( ch = reader.read() ) != -1 ) {
			switch( ch ) {
				case '/':
					if( endFound ) {
						break commentEnd;
					}
				break;
				case '*':
					endFound = true;
				continue;
			}
			endFound = false;
		}
	}

    /**
     * This is the method for parsing the style content of a HTMLElement.
     *
     * @param attr the attribute set in which to place the values.
     * @throws IOException if the URL could not be accessed.
     */
    public void parseStyle( MutableAttributeSet attr ) throws IOException {
        // we start inside of a attribute declaration
        int ch = -1;
        // The status is ';' while reading a property name, ':' while reading its value, and '!'
        // while reading the priority word.
        int status = ';'; // the status
        StringBuilder name = new StringBuilder();
        StringBuilder content = new StringBuilder();
        StringBuilder important = null;
        boolean enableComment = false;
        boolean bracket = false;
        parseLoop: while( true ) {
            ch = reader.read();
            switch( ch ) {
                case '/':
                    if( !enableComment ) {
                        // we found a potential start of a comment
                        enableComment = true;
                        continue parseLoop;
                    }
                break;
                case '}':
                case -1:
                    // A closing brace or end of input flushes the last declaration, which may lack
                    // a trailing ';'.
                    if( important != null && important.toString().trim().equalsIgnoreCase( "important" ) ) {
                        addAttribute( attr, name, content, true );
                    } else {
                        addAttribute( attr, name, content, false );
                    }
                break parseLoop;
                case '!':
                    important = new StringBuilder();
                    // Everything after '!' up to ';' or '}' goes into important. Only "important",
                    // in any case, marks the value as important.
                    status = ch;
                continue parseLoop;
                case ';':
                    if( important != null && important.toString().trim().equalsIgnoreCase( "important" ) ) {
                        addAttribute( attr, name, content, true );
                    } else {
                        addAttribute( attr, name, content, false );
                    }
                    important = null;
                    status = ch;
                continue parseLoop;
                case ':':
                    // A colon inside parentheses, as in url(a:b), belongs to the value. Only a
                    // colon outside parentheses switches from name to value.
                    if( !bracket ) {
                        // we found the seperator between key and value
                        status = ch;
                        continue parseLoop;
                    }
                break;
                case '(':
                    bracket = true;
                break;
                case ')':
                    bracket = false;
                break;
            }
            if( enableComment ) {
                if( ch == '*' ) {
                    // start of comment found
                    // lets skip the comment
                    skipComment();
                } else if( status == ';' ) {
                    name.append( '/' );
                    name.append( (char) ch );
                } else {
                    content.append( '/' );
                    content.append( (char) ch );
                }
                enableComment = false;
            } else if( status == ';' ) {
                name.append( (char) ch );
            } else if( status == '!' && important != null ) {
                important.append( (char) ch );
            } else {
                content.append( (char) ch );
            }
        }
    }

	private void addAttribute( MutableAttributeSet attr, StringBuilder name, StringBuilder content,
			boolean is_important ) {

		// we found a complete attribute
		String key = name.toString().trim().toLowerCase();
		String value = content.toString().trim();
		// Both buffers are cleared before the empty check, so a stray ';' leaves nothing behind.
		name.setLength( 0 );
		content.setLength( 0 );
		if( key.length() == 0 ) {
			// empty name, so skip it
			return;
		}
		CSS.Attribute propertyKey = CSS.getAttribute( key );
		if( propertyKey != null ) {
			// Known CSS properties are converted. Unknown ones are kept as raw string pairs unless
			// ignoreUnknown is set.
			AttributeValue.addCssAtrributes( attr, propertyKey, value, is_important );
		} else if( !ignoreUnknown ) {
			attr.addAttribute( key, value );
		}
	}

}
