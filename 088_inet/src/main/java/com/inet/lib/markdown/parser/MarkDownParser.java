package com.inet.lib.markdown.parser;

import com.inet.error.ErrorCode;
import com.inet.lib.json.FastStringReader;
import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Contains the parser logic to tokenize given markdown text into a sequence of tokens showing the markdown structure.
 * <p>
 * The text is first split into block tokens, which then add the tokens of their content.
 */
public class MarkDownParser extends BlockParser {

    /**
     * Wrapped on construction. The reader is consumed by the first tokenize call.
     */
    private PushbackReader input;

    /**
     * The constructor defines the source of data for parsing.
     *
     * @param input must not be null
     */
    public MarkDownParser( @Nonnull String input ) {
        this( new FastStringReader( input ), new MarkDownParserOptions() );
    }

    /**
     * The constructor defines the source of data for parsing.
     *
     * @param input must not be null
     * @param options options to control the markdown.
     */
    public MarkDownParser( @Nonnull String input, @Nonnull final MarkDownParserOptions options ) {
        this( new FastStringReader( input ), options );
    }

    /**
     * The constructor defines the source of data for parsing.
     *
     * @param input   must not be null
     * @param options options to control the markdown.
     */
    public MarkDownParser( @Nonnull Reader input, @Nonnull final MarkDownParserOptions options ) {
        super( options );
        // The pushback buffer holds 16 characters, so the block parser can unread at most 16 at
        // once. Unreading more makes PushbackReader throw an IOException.
        this.input = new PushbackReader( input, 16 );
    }

    /**
     * Do the string parsing and convert into element tokens.
     *
     * @return all tokens of the parsed text.
     */
    @Nonnull
    public List<MarkDownToken> tokenize() {
        List<MarkDownToken> tokens = new ArrayList<>();
        // Uses the options given to the constructor. Top-level content is never tokenized as
        // tight.
        MarkDownParser.this.tokenizeTo( tokens, options, false );
        return tokens;
    }

    /**
     * Do the string parsing and convert into element tokens and adds them to the list.
     *
     * @param tokens the list the tokens are added to.
     * @param options options to control the markdown.
     * @param tight true, if the content is tight
     */
    @Override
    public void tokenizeTo( @Nonnull List<MarkDownToken> tokens, @Nonnull final MarkDownParserOptions options, boolean tight ) {
        // The whole input is split into blocks before any span tokens are produced. Tokens are
        // appended to the caller's list in block order.
        try {
            // first split in block tokens (e.g. Order List, Code Block, Paragraph,  Quote,  HTML)
            parseBlocks( input );

            // then split into span elements tokens (e.g. Bold,Italic, ..)
            for( Iterator<BlockToken> iterator = blocks.iterator(); iterator.hasNext(); ) {
                BlockToken block = iterator.next();

                // process the token itself

                block.tokenizeTo( tokens, options, tight );
            }
        } catch( IOException ex ) {
            // Reading errors leave this method unchecked. Throwing the returned value lets the
            // compiler see that this branch ends here.
            throw (RuntimeException)ErrorCode.throwAny( ex );
        }

    }

}
