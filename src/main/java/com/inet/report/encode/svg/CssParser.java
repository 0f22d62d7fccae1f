/*
 * Overrides Batik's style declaration parsing so that a property name may start with a hyphen: a
 * MINUS token followed by an identifier is joined into one name. The loop reads declarations
 * separated by semicolons. A stylesheet block ends at a closing brace, and a standalone
 * declaration ends at end of input. Each parsed property goes to the document handler together
 * with its !important flag. A malformed value is reported and skipped, while a missing name or
 * colon throws.
 */
package com.inet.report.encode.svg;

import org.apache.batik.css.parser.LexicalUnits;
import org.apache.batik.css.parser.Parser;
import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.LexicalUnit;

/**
 * CSS parser for Batik with its own parsing of style declarations.
 */
@Deprecated
public class CssParser extends Parser {

    /**
     * Parses the current input as a 'style_declaration' rule.
     *
     * @param isInSheet
     *            the flag indicating whether the declaration occurs in a stylesheet or not.
     */
    @Override
    protected void parseStyleDeclaration(boolean isInSheet) throws CSSException {
        boolean hasHyphen = false;
        for (;;) {
            switch (this.current) {
                // Falls through to the identifier case, so "-x" reaches the handler as the name
                // "-x". hasHyphen is cleared right after use, so the next declaration starts
                // without it.
                case LexicalUnits.MINUS: // leading hyphen of the property name
                    hasHyphen = true;
                    next();
                    //$FALL-THROUGH$
                case LexicalUnits.IDENTIFIER:
                    // <identifier>
                    String propertyName = (hasHyphen ? "-" : "") + this.scanner.getStringValue();
                    hasHyphen = false;
                    if (nextIgnoreSpaces() != LexicalUnits.COLON) {
                        throw createCSSParseException("colon");
                    }
                    nextIgnoreSpaces();
                    LexicalUnit exp = null;

                    // reportError records the problem and leaves exp null, so the property is
                    // dropped and parsing goes on from the current token.
                    try {
                        exp = parseExpression(false);
                    } catch (CSSParseException e) {
                        this.reportError(e);
                    }
                    if (exp != null) {
                        boolean priority = false;
                        if (this.current == LexicalUnits.IMPORTANT_SYMBOL) {
                            priority = true;
                            nextIgnoreSpaces();
                        }

                        this.documentHandler.property(propertyName, exp, priority);
                    }
                    break;
                // A closing brace is valid only inside a stylesheet; in a standalone declaration
                // it is an error.
                case LexicalUnits.RIGHT_CURLY_BRACE:
                    if (!isInSheet) {
                        throw this.createCSSParseException("eof.expected");
                    }
                    this.nextIgnoreSpaces();
                    return;

                case LexicalUnits.EOF:
                    if (isInSheet) {
                        throw this.createCSSParseException("eof");
                    }
                    return;

                // Repeated semicolons are skipped, so ";;" between declarations is accepted.
                case LexicalUnits.SEMI_COLON:
                    this.nextIgnoreSpaces();
                    continue;

                // Any other token where a property name should be, such as a number, throws an
                // identifier-expected error.
                default:
                    throw this.createCSSParseException("identifier");
            }
        }
    }
}
