package com.inet.font.type1.structs;

import com.inet.font.type1.SubFontOptions;
import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.SuppressFBWarnings;

/**
 * Walks Type 2 charstrings, tracking only the stack depth and hint count needed to find operator
 * boundaries, without drawing anything.
 */
public class CFFGlyphProcessor {

    /** subroutine nesting limit of Type 2 charstrings */
    private static final int MAX_SUBR_DEPTH = 10;

    private int            hintCount = 0;

    private int            subrDepth = 0;

    private CFFParamStack  stack     = new CFFParamStack();

    boolean              strict    = true;

    private CFFDataDecoder decoder   = new CFFDataDecoder( stack, strict );

    /**
     * Writes the operands above "from", then the new subroutine number, then the call operator;
     * only callsubr and callgsubr are expected here.
     */
    private void writeCommand( int cmd, int from, int skipId, MemoryStream out )
    {
        switch( cmd )
        {
            case 10: // callsubr
            case 29: // callgsubr
                for( int i = from; i < stack.size(); i++ )
                {
                    CFFDataWriter.writeNumber( (int)stack.getIndexedValue( i ), out );
                }
                CFFDataWriter.writeNumber( skipId, out );
                out.write( cmd );
                break;
            default :
                LogManager.getApplicationLogger().error( "invalid command " + cmd );
                break;
        }
    }

    /**
     * Resets per-glyph state; hint count must restart at zero for every glyph because mask byte
     * lengths depend on it.
     */
    void reset()
    {
        hintCount = 0;
        stack.clear();
    }

    /**
     * Enter a nested subroutine call.
     * 
     * @throws EOFException if the subroutine nesting limit is exceeded
     */
    private void enterSubr() throws EOFException
    {
        if( subrDepth >= MAX_SUBR_DEPTH )
        {
            throw new EOFException( "subroutine nesting too deep" );
        }
        subrDepth++;
    }

    /**
     * Clear the stack for subsequent operations.
     */
    private void clearStack()
    {
        stack.clear();
    }

    /**
     * Decode the glyph data and return the base and accent characters of accented glyphs. The method is recursive to
     * process sub-routines.
     * 
     * @param index the charstrings index
     * @param glyph the index of glyph to decode
     * @param globalSubrs global subs index
     * @param localSubrs local subs index
     * @return the collected characters or null
     * @throws EOFException if read-operation over the end of the data detection
     */
    @SuppressFBWarnings(
        value = { "PREDICTABLE_RANDOM" }, justification = "Not security relevant" )
    List<Character> decodeGlyph( CFFIndex index, int glyph, CFFSubroutinesIndex globalSubrs,
                                 CFFSubroutinesIndex localSubrs ) throws EOFException
    {
        List<Character> glyphContent = null;
        Span range = index.getItem( glyph + index.getBias() );
        CffDataReader in = index.getReader();
        int v;
        int cmd = 0, from = range.getStart(), to = range.getEnd();

        in.seek( from );
        int lastPoint = from;
        while( lastPoint < to )
        {
            cmd = decoder.decode( in, to );
            lastPoint = in.getPosition();
            switch( cmd )
            {
                case 4 : // vmoveto
                case 22 : // hmoveto
                    clearStack();
                    break;
                case 1 : // hstem
                case 3 : // vstem
                case 18 : // hstemhm
                case 23 : // vstemhm
                    // Each stem hint uses two operands, so operand pairs add to the hint count.
                    hintCount += stack.size() / 2;
                    clearStack();
                    break;
                case 5 : // rlineto
                case 21 : // rmoveto
                    clearStack();
                    break;
                case 19 : // hintmask
                case 20 : // cntrmask
                    // Operands before a mask are implicit vstem hints. The mask takes one bit per
                    // hint rounded up to bytes: 9 hints gives (9-1)/8+1 = 2 bytes.
                    hintCount += stack.size() / 2;
                    // skip bytes
                    in.skip( (hintCount - 1) / 8 + 1 );
                    clearStack();
                    break;
                case 6 : // hlineto
                case 7 : // vlineto
                case 8 : // rrcurveto
                case 24 : // rcurveline
                case 25 : // rlinecurve
                case 26 : // vvcurveto
                case 27 : // hhcurveto
                case 30 : // vhcurveto
                case 31 : // hvcurveto
                    clearStack();
                    break;
                case 10 : // callsubr
                    // The subroutine is decoded with the same reader, so the position is saved and
                    // restored afterwards.
                    int reset = in.getPosition();
                    List<Character> subContent =
                                       decodeSubr( globalSubrs, localSubrs, (int)stack.pop(), false );
                    if( subContent != null )
                    {
                        if( glyphContent == null )
                        {
                            glyphContent = new ArrayList<>();
                        }
                        glyphContent.addAll( subContent );
                    }
                    in.seek( reset );
                    break;
                case 29 : // callgsubr
                    int reset2 = in.getPosition();
                    // Accent characters from global subroutines are not collected, only those from
                    // local ones.
                    decodeSubr( globalSubrs, localSubrs, (int)stack.pop(), true );
                    in.seek( reset2 );
                    break;
                case 11 : // return
                    return glyphContent;
                case 14 : // endchar
                    v = stack.size();
                    // An endchar with 4 or 5 operands is the seac form: the last two operands are
                    // the base and accent character codes.
                    if( v == 4 || v == 5 )
                    {
                        char accentChar = (char)(int)stack.getIndexedValue( v - 1 );
                        char baseChar = (char)(int)stack.getIndexedValue( v - 2 );
                        if( glyphContent == null )
                        {
                            glyphContent = new ArrayList<>();
                        }
                        glyphContent.add( Character.valueOf( baseChar ) );
                        glyphContent.add( Character.valueOf( accentChar ) );
                    }
                    clearStack();
                    break;
                // Escape operators are decoded as 1000 plus the second byte.
                case 1000 :
                    clearStack();
                    break;

                case 1003 : // and
                    stack.pop();
                    break;

                case 1004 : // or
                    stack.pop();
                    break;

                case 1010 : // add
                case 1011 : // sub
                case 1012 : // div
                case 1015 : // eq
                    stack.pop();
                    break;

                case 1018 : // drop
                    stack.pop();
                    break;

                case 1020 : // put
                case 1030 : // roll
                    stack.decrement( 2 );
                    break;

                case 1022 : // ifelse
                    stack.decrement( 3 );
                    break;

                case 1023 :
                    // Pushes a placeholder so the stack depth stays consistent; the value is never
                    // used.
                    stack.push( Math.random() );
                    break;

                case 1024 : // mul
                    stack.pop();
                    break;

                case 1027 : // dup
                    stack.push( stack.peek() );
                    break;

                case 1034 : // hflex
                case 1035 : // flex
                case 1036 : // hflex1
                case 1037 : // flex1
                    clearStack();
                    break;

                // command with no effect
                case 1005 : // not
                case 1009 : // abs
                case 1014 : // neg
                case 1021 : // get
                case 1026 : // sqrt
                case 1028 : // exch
                case 1029 : // index
                    break;

                default :
                    LogManager.getApplicationLogger().error( " Invalid command for code string: " + cmd );
                    break;
            }
        }
        return glyphContent; // Not all glyphs are terminated with a return command.
    }

    /**
     * "cmd" is the unbiased subroutine number. Depth is restored in finally so an exception does
     * not leave the counter raised.
     */
    private List<Character> decodeSubr( CFFSubroutinesIndex globalSubrs, CFFSubroutinesIndex localSubrs, int cmd,
                                        boolean global ) throws EOFException
    {
        CFFSubroutinesIndex subrs = global ? globalSubrs : localSubrs;
        if( SubFontOptions.isModerateCompressionStrength() )
        {
            // Marks the biased entry as used so unused subroutines can be dropped when writing.
            subrs.markUsed( cmd + subrs.getBias() );
        }
        enterSubr();
        List<Character> result;
        try
        {
            result = decodeGlyph( subrs, cmd, globalSubrs, localSubrs );
        }
        finally
        {
            subrDepth--;
        }
        if( SubFontOptions.isStrongCompressionStrength() )
        {
            subrs.registerSubr( cmd );
        }
        return result;
    }

    /**
     * Writes the call with a renumbered subroutine id, then re-encodes that subroutine once into
     * its index unless it is marked skipped.
     */
    private void writeSubr( CFFSubroutinesIndex globalSubrs, CFFSubroutinesIndex localSubrs, MemoryStream newData,
                            int from, int cmd, int skipId, boolean global ) throws EOFException
    {
        CFFSubroutinesIndex subrs = global ? globalSubrs : localSubrs;
        // The call must use the id the subroutine will have in the rewritten index, not the
        // original one.
        int subrId = subrs.toBiasedId( skipId );

        writeCommand( cmd, from, subrId, newData );
        // create the new subr
        enterSubr();
        MemoryStream subrData;
        try
        {
            subrData = encodeGlyph( subrs, skipId, globalSubrs, localSubrs );
        }
        finally
        {
            subrDepth--;
        }
        if( !subrs.isSkipped( skipId ) )
        {
            subrs.addEntry( subrData, subrId );
            subrs.setInfoUsed( skipId );
        }
    }

    /**
     * Write the updated data of the Glyph data and return new stream. The method is recursive to write the used
     * sub-routines.
     * 
     * @param index the charstrings index
     * @param glyph the index of glyph to decode
     * @param globalSubrs global subs index
     * @param localSubrs local subs index
     * @return the updated data stream
     * @throws EOFException if read-operation over the end of the data detection
     */
    @SuppressFBWarnings(
        value = { "PREDICTABLE_RANDOM" }, justification = "Not security relevant" )
    MemoryStream encodeGlyph( CFFIndex index, int glyph, CFFSubroutinesIndex globalSubrs,
                              CFFSubroutinesIndex localSubrs ) throws EOFException
    {
        CffDataReader in = index.getReader();

        Span range = index.getItem( glyph + index.getBias() );
        // For a skipped entry the structure is still walked, so nested calls are processed, but no
        // bytes of its own are written.
        boolean skip = index.isSkipped( glyph );

        MemoryStream newData = new MemoryStream();
        int cmd = 0, from = range.getStart(), to = range.getEnd();
        in.seek( from );
        int lastPoint = from;
        while( lastPoint < to )
        {
            boolean appendData = true;
            int reset = in.getPosition();
            // Stack depth before decoding marks where this operator's operands begin, so
            // writeCommand copies just those operands.
            int stackDepth = stack.size();

            cmd = decoder.decode( in, to );

            lastPoint = in.getPosition();
            switch( cmd )
            {
                case 4 : // vmoveto
                case 22 : // hmoveto
                    clearStack();
                    break;

                case 1 : // hstem
                case 3 : // vstem
                case 18 : // hstemhm
                case 23 : // vstemhm
                    hintCount += stack.size() / 2;
                    clearStack();
                    break;

                case 5 : // rlineto
                case 21 : // rmoveto
                    clearStack();
                    break;
                case 19 : // hintmask
                case 20 : // cntrmask
                    hintCount += stack.size() / 2;
                    int as = (hintCount - 1) / 8 + 1;
                    in.skip( as ); // skip bytes
                    // The mask bytes lie past the decoded operator, so lastPoint moves over them
                    // and they are copied with the command.
                    lastPoint += as;
                    clearStack();
                    break;
                case 6 : // hlineto
                case 7 : // vlineto
                case 8 : // rrcurveto
                case 24 : // rcurveline
                case 25 : // rlinecurve
                case 26 : // vvcurveto
                case 27 : // hhcurveto
                case 30 : // vhcurveto
                case 31 : // hvcurveto
                    clearStack();
                    break;
                case 10 : // callsubr
                    int resetPos = in.getPosition();
                    // Operands and operator are written by writeSubr with a new id, so the
                    // original bytes must not be copied as well.
                    appendData = false; // the call is written by writeSubr
                    writeSubr( globalSubrs, localSubrs, newData, stackDepth, cmd, (int)stack.pop(), false );
                    in.seek( resetPos );
                    break;
                case 29 : // callgsubr
                    resetPos = in.getPosition();
                    appendData = false; // the call is written by writeSubr
                    writeSubr( globalSubrs, localSubrs, newData, stackDepth, cmd, (int)stack.pop(), true );
                    in.seek( resetPos );
                    break;
                case 11 : // return
                    if( !skip )
                    {
                        // The return operator itself is copied so the rewritten subroutine still
                        // ends with a return.
                        newData.write( in.getData(), reset, lastPoint - reset );
                    }
                    return newData;
                case 14 : // endchar
                    clearStack();
                    break;

                case 1000 :
                    clearStack();
                    break;

                case 1022 : // ifelse
                    stack.decrement( 3 );
                    break;

                case 1023 :
                    stack.push( Math.random() );
                    break;

                // Binary operators replace two operands with one, a net loss of one entry.
                case 1003 : // and
                case 1004 : // or
                case 1018 : // drop
                    stack.decrement( 1 );
                    break;

                case 1010 : // add
                case 1011 : // sub
                case 1012 : // div
                case 1015 : // eq
                case 1024 : // mul
                    stack.decrement( 1 );
                    break;

                case 1027 : // dup
                    stack.push( stack.peek() );
                    break;

                // put and roll use two operands and push nothing.
                case 1020 : // put
                case 1030 : // roll
                    stack.decrement( 2 );
                    break;

                case 1034 : // hflex
                case 1035 : // flex
                case 1036 : // hflex1
                case 1037 : // flex1
                    clearStack();
                    break;

                // command with no effect
                case 1005 : // not
                case 1009 : // abs
                case 1014 : // neg
                case 1021 : // get
                case 1026 : // sqrt
                case 1028 : // exch
                case 1029 : // index
                    break;

                default :
                    LogManager.getApplicationLogger().error( "TYPE1C CHARSTRING CMD IS " + cmd );
                    break;
            }

            if( appendData && !skip )
            {
                // copy the command to the new CharString data
                newData.write( in.getData(), reset, lastPoint - reset );
            }
        }
        return newData; // Not all glyphs are terminated with a return command.
    }
}
