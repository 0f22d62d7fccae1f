/*
 * Extracts the text between HTML tags by scanning characters once. Each text run is entity-decoded
 * and handed to the inherited addTo, and the collected tokens go through normalize. A tag named in
 * ignoredTagNames raises deepSkip, and each following '<' consumes one count while discarding the
 * run before it. A body tag resets the counter.
 */
package com.inet.search.tokenizers;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.StringFunctions;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A search tokenizer that filter html tags.
 */
@InternalApi
public class HtmlSearchTokenizer extends TextSearchTokenizer
{
    /**
     * Closing tags such as "/script" do not match these names, so only opening tags start
     * skipping.
     */
    private static final Set<String> ignoredTagNames =
            new HashSet<>(
                           Arrays.asList( new String[] { "head", "script", "title", "applet" } ) );

    @Override
    public Set<String> tokens( @Nullable Object value, int type )
    {
        if( value == null )
        {
            return Collections.emptySet();
        }

        HashSet<String> result = new HashSet<>();
        String html = value.toString();
        int tagStart = -1;
        int positionStartOfContent = 0;
        int deepSkip = 0;
        for( int i = 0, len = html.length(); i < len; i++ )
        {
            char c = html.charAt( i );
            switch( c )
            {
                case '<':
                    // For "<script>x</script>t" the '<' of "</script>" drops "x" and lowers the
                    // counter to 0, so "t" is still tokenized.
                    if( deepSkip > 0 )
                    {
                        deepSkip--;
                    }
                    else if( i > positionStartOfContent )
                    {
                        String content = StringFunctions.decodeHTML( html.substring( positionStartOfContent, i ) );
                        addTo( result, content, type );
                    }
                    tagStart = i;
                    break;
                case '>':
                    // A '>' with no pending '<' is treated as ordinary text.
                    if( tagStart < 0 )
                    {
                        break;
                    }
                    // The tag name is the text up to the first space, so attributes are ignored.
                    String tagName = html.substring( tagStart + 1, i );
                    String[] split = tagName.split( " " );
                    if( split.length > 0 )
                    {
                        tagName = split[0];
                        tagName = tagName.toLowerCase();
                        if( ignoredTagNames.contains( tagName ) )
                        {
                            deepSkip++;
                        }
                        else if( "body".equals( tagName ) )
                        {
                            deepSkip = 0;
                        }
                    }
                    // The next text run starts after this tag, whether or not the tag was skipped.
                    positionStartOfContent = i + 1;
                    tagStart = -1;
                    break;
            }
        }
        // Text after the last tag, or a value without tags, is tokenized here.
        if( html.length() > positionStartOfContent )
        {
            String content = StringFunctions.decodeHTML( html.substring( positionStartOfContent ) );
            addTo( result, content, type );
        }
        return normalize( result );
    }
}
