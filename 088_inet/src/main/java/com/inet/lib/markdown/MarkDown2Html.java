/*
 * Turns Markdown into an HTML string. Settings gathered through the chainable setters are read
 * when convert runs. The MarkDownParser splits the source into tokens, and convert walks them in
 * order, appending tags for each one. An optional extension sees every token first and may write
 * it itself. A blockStart flag tracks whether the output has just ended a block, so block openers
 * get a separating newline only when needed. Link and image URLs pass through linkUrl, which
 * replaces javascript and vbscript schemes with "#", and are then HTML-encoded.
 */
package com.inet.lib.markdown;

import com.inet.lib.json.FastStringReader;
import com.inet.lib.markdown.parser.MarkDownParser;
import com.inet.lib.util.StringFunctions;

import java.io.Reader;
import java.util.Locale;

/**
 * A helper class to convert Markdown to HTML
 */
public class MarkDown2Html {

    /**
     * Shared with every parser that convert creates, so the extension and emptyLine set here also
     * steer tokenizing.
     */
    private final MarkDownParserOptions options = new MarkDownParserOptions();
    /**
     * Null means links get no target attribute; otherwise this value is written into target="...".
     */
    private String blankTarget;
    /**
     * Read only when a SoftBreak token is formatted.
     */
    private boolean hardbreak;

    /**
     * Set a {@link MarkDownExtension} for the converter.
     *
     * @param extension the extension to set.
     * @return self reference
     */
    public MarkDown2Html extension(MarkDownExtension extension) {
        // The same extension is used by the parser to read tokens and by convert to format them.
        options.setExtension(extension);
        return this;
    }

    /**
     * Whether an empty line after a block quote will resume block formatting
     *
     * @param enable true, if activate.
     * @return self reference
     */
    public MarkDown2Html emptyLine(boolean enable) {
        options.setEmptyLine(enable);
        return this;
    }

    /**
     * Whether a target="_blank" will be added to the generated link
     * @param enable true, if a _blank is added.
     * @return self reference
     */
    public MarkDown2Html blankTarget(boolean enable) {
        blankTarget = enable ? "_blank" : null;
        return this;
    }

    /**
     * Whether a line break make a new line.
     * @param enable true, if a new line is created after a line break.
     * @return self reference
     */
    public MarkDown2Html hardbreak(boolean enable) {
        hardbreak = enable;
        return this;
    }

    /**
     * Convert given markdown into HTML.
     * @param markdown the markdown source
     * @return the generated HTML
     */
    public String convert(String markdown) {
        // Input that StringFunctions.isEmpty counts as empty is returned as given, so no parser is
        // created for it.
        if (StringFunctions.isEmpty(markdown)) {
            return markdown;
        }
        return convert(new FastStringReader(markdown));
    }

    /**
     * Convert given markdown into HTML.
     * @param reader the reader for the markdown source
     * @return the generated HTML
     */
    public String convert(Reader reader) {
        MarkDownExtension extension = options.getExtension();
        String target = this.blankTarget;
        // Built once per call. With blankTarget(true) it is ' target="_blank"', otherwise empty,
        // and it is appended to every link.
        String targetAttribute = target != null ? " target=\"" + target + "\"":"";
        // Tokens arrive in document order, each opening token followed later by its matching close
        // token.
        Iterable<MarkDownToken> tokens = new MarkDownParser(reader, options).tokenize();
        StringBuilder html = new StringBuilder();
        // True at the start and after any token whose output ends a line or block, such as a
        // closing paragraph or heading, a break or a list opener.
        boolean blockStart = true;
        for (MarkDownToken token: tokens) {
            // The extension gets the first chance at every token; when it returns true, the token
            // is skipped here and blockStart stays as it was.
            if (extension != null && extension.format(token, html)) {
                continue;
            }
            // Inside running text, a new paragraph, list or code block needs a newline first; for
            // example, Text "a" followed by Paragraph yields "a\n<p>". The first formatted token
            // only clears the flag.
            if (!blockStart) {
                switch (token.getType()) {
                    case Paragraph:
                    case OrderedList:
                    case BulletList:
                    case PreCode:
                        html.append('\n');
                        break;
                    default:
                }
            } else {
                blockStart = false;
            }
            switch (token.getType()) {
                case HyperlinkClose:
                html.append("</a>");
                    break;
                case Hyperlink: {
                    LinkMarkDownToken linkToken = (LinkMarkDownToken)token;
                    // For a LinkMarkDownToken, toString returns the hyperlink, which is filtered
                    // by linkUrl and HTML-encoded before it goes into href.
                    html.append("<a href=\"").append(StringFunctions.encodeHTML(linkUrl(token.toString())))
                            .append('\"').append(targetAttribute);
                    if (linkToken.getTitle() != null) {
                        html.append(" title=\"").append(StringFunctions.encodeHTML(linkToken.getTitle())).append("\"");
                    }
                    html.append('>');
                    break;
                }
                case Image: {
                    LinkMarkDownToken linkToken = (LinkMarkDownToken)token;
                    // The image URL gets the same linkUrl filtering and encoding as links, and the
                    // alt text is encoded too.
                    html.append("<img src=\"").append(StringFunctions.encodeHTML(linkUrl(linkToken.toString())))
                        .append("\" alt=\"").append(StringFunctions.encodeHTML(linkToken.getAlt()))
                        .append("\" />");
                    break;
                }
                case Italic:
                    html.append("<em>");
                    break;
                case ItalicClose:
                    html.append("</em>");
                    break;
                case Bold:
                    html.append("<strong>");
                    break;
                case BoldClose:
                    html.append("</strong>");
                    break;
                case Underline:
                    html.append("<u>");
                    break;
                case UnderlineClose:
                    html.append("</u>");
                    break;
                case Strikethrough:
                    html.append("<s>");
                    break;
                case StrikethroughClose:
                    html.append("</s>");
                    break;
                case HardBreak:
                    html.append("<br />\n");
                    // The break already ends the line, so a following block opener adds no extra
                    // newline.
                    blockStart = true;
                    break;
                case SoftBreak:
                    // a soft break becomes a <br /> only if hardbreak is active
                    if (hardbreak) {
                        html.append("<br />\n");
                    } else {
                        html.append("\n");
                    }
                    blockStart = true;
                    break;
                case Paragraph:
                    html.append("<p>");
                    break;
                case ParagraphClose:
                    html.append("</p>\n");
                    blockStart = true;
                    break;
                case Heading1:
                    html.append("<h1>");
                    break;
                case Heading1Close:
                    html.append("</h1>\n");
                    blockStart = true;
                    break;
                case Heading2:
                    html.append("<h2>");
                    break;
                case Heading2Close:
                    html.append("</h2>\n");
                    blockStart = true;
                    break;
                case Heading3:
                    html.append("<h3>");
                    break;
                case Heading3Close:
                    html.append("</h3>\n");
                    blockStart = true;
                    break;
                case Heading4:
                    html.append("<h4>");
                    break;
                case Heading4Close:
                    html.append("</h4>\n");
                    blockStart = true;
                    break;
                case Heading5:
                    html.append("<h5>");
                    break;
                case Heading5Close:
                    html.append("</h5>\n");
                    blockStart = true;
                    break;
                case Heading6:
                    html.append("<h6>");
                    break;
                case Heading6Close:
                    html.append("</h6>\n");
                    blockStart = true;
                    break;
                case Code:
                    html.append("<code>");
                    break;
                case CodeClose:
                    html.append("</code>");
                    break;
                case Blockquote:
                    html.append("<blockquote>\n");
                    blockStart = true;
                    break;
                case BlockquoteClose:
                    html.append("</blockquote>\n");
                    blockStart = true;
                    break;
                case PreCode:
                    // The bare enum constant stands for a fence with no language. Any other token
                    // of this type supplies the language through toString, which is written as the
                    // class language-<name>.
                    if (token == MarkDownTokenType.PreCode) {
                        html.append("<pre><code>");
                    } else {
                        html.append("<pre><code class=\"language-")
                                .append(StringFunctions.encodeHTML(token.toString())).append("\">");
                    }
                    break;
                case PreCodeClose:
                    html.append("</code></pre>\n");
                    blockStart = true;
                    break;
                case BulletList: {
                    html.append("<ul>\n");
                    blockStart = true;
                    break;
                }
                case BulletListClose:
                    html.append("</ul>\n");
                    blockStart = true;
                    break;
                case OrderedList:
                    int start;
                    try {
                        // The replace text is taken as the list marker: after trimming, its last
                        // character is dropped and the rest is read as decimal. For example, " 3.
                        // " becomes "3." and gives start 3. Any parse failure, including an empty
                        // marker, falls back to 1.
                        String name = token.getReplaceText().trim();
                        start = Integer.parseInt(name, 0, name.length() - 1, 10);
                    } catch (Exception e) {
                        start = 1;
                    }
                    // Only a start other than 1 is written as an attribute.
                    if (start == 1) {
                        html.append("<ol>\n");
                        blockStart = true;
                    } else {
                        html.append("<ol start=\"").append(start).append("\">\n");
                        blockStart = false;
                    }
                    break;
                case OrderedListClose:
                    html.append("</ol>\n");
                    blockStart = true;
                    break;
                case ListItem:
                    html.append("<li>");
                    break;
                case ListItemClose:
                    html.append("</li>\n");
                    blockStart = true;
                    break;
                case Text:
                    html.append(StringFunctions.encodeHTML(token.toString(), false));
                    break;
                default:
                    // Types without a case here, such as IndentedBlock or Extension1 to
                    // Extension3, must be handled by the extension; otherwise conversion stops
                    // with an Error naming the type.
                    throw new Error(token.getType().toString());
            }
        }
        return html.toString();
    }

    /**
     * Get the URL for a link or image. A URL with a script scheme is replaced with "#".
     * @param url the URL from the markdown source
     * @return the URL to write
     */
    private static String linkUrl(String url) {
        // A null URL passes through unchanged.
        if (url == null) {
            return url;
        }
        // Collects the characters before the first colon as the scheme, leaving out spaces and
        // control characters (anything up to ' '). So "Java Script:x" still yields "javascript".
        StringBuilder scheme = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            char ch = url.charAt(i);
            if (ch == ':') {
                String name = scheme.toString().toLowerCase(Locale.ROOT);
                // Compared in lower case with Locale.ROOT, so "JAVASCRIPT:" is caught too,
                // regardless of the default locale.
                if (name.equals("javascript") || name.equals("vbscript")) {
                    return "#";
                }
                // Any other scheme, such as "https", keeps the URL as it is.
                break;
            }
            // A '/', '?' or '#' before any colon means there is no scheme, so "/a:b" or "?q=x:y"
            // is returned unchanged.
            if (ch == '/' || ch == '?' || ch == '#') {
                break;
            }
            if (ch > ' ') {
                scheme.append(ch);
            }
        }
        // Also reached when the URL has no colon at all.
        return url;
    }
}
