package com.inet.report;

import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.RTFParser;
import com.inet.report.util.MemoryStream;

/**
 * 
 * writes a list in rtf format
 * 
 * <hr>
 * <b> WARNING: Non-public API - subject to change in further releases. </b>
 * <hr>
 * 
 */
public class RTFFormat {

    static boolean DEBUG=false;

    final static int MAX_LEVEL_NUMBER=9;

    private final static String DOT=".";

    // true, if all levels in this list are of the same type
    // (currently not set)
    private boolean simpleList=false;

    // true, if every level text contains only its own number or bullet
    private boolean simpleStringFormat=true;

    // defined if a number level is set at all
    private boolean[] levelDefined;
    // field \\levelnfc
    private int[] levelTypeWord;
    // strings that describe levels of this list
    private byte[][] simpleFormatStrings;
    // length of the string describing levels of this list
    private int[] levelFormatLength;

    // character number in string that will be replaced by number or bullet-offset from
    // start of a string describing levels of this list
    private int[] levelFormatIndex;

    // font ids of the levels that show a bullet instead of a number
    private int[] fontIds;

    // lsId: id used for \\ls in the override table and paragraphs
    // listId: id used for \\listid in the list table
    int lsId, listId;

    // x offset of the list; bullet and caption positions are stored relative to it
    int xPos;

    // bullet positions relative to xPos
    private int[] bulletPositions;

    // correct caption (text) positions
    private int[] captionPositions;

    // used to look up the font ids
    RendererRTF renderer;

    /**
     * Constructor
     */
    RTFFormat( int lsId, int xPos, RendererRTF rendererRTF ) {
        this.renderer=rendererRTF;
        this.xPos=xPos;
        this.lsId=lsId;
        listId=lsId+10;
        levelDefined=new boolean[MAX_LEVEL_NUMBER];
        levelTypeWord=new int[MAX_LEVEL_NUMBER];
        bulletPositions=new int[MAX_LEVEL_NUMBER];
        captionPositions=new int[MAX_LEVEL_NUMBER];
        simpleFormatStrings=new byte[MAX_LEVEL_NUMBER][];
        levelFormatLength=new int[MAX_LEVEL_NUMBER];
        levelFormatIndex=new int[MAX_LEVEL_NUMBER];
        fontIds=new int[MAX_LEVEL_NUMBER];
        for( int i=0; i<MAX_LEVEL_NUMBER; i++ ) {
            levelDefined[i]=false;
            bulletPositions[i]=-1;
            captionPositions[i]=-1;
            fontIds[i]=-1;
        }
    }

    /**
     * define the numbering format of a (1-based) level, if it is not defined yet
     */
    void addNumerationLevel( int format, int xPos ) {
        if (levelDefined[xPos-1])  {  // no overwriting
            return;
        }
        int formatType=RTFParser.ccListType2wordListType(format);
        levelTypeWord[xPos-1]=formatType;
        levelDefined[xPos-1]=true;
    }

    /**
     * store the bullet position of a (1-based) level relative to xPos
     */
    void setBulletPosition( int pos, int listLevel) {
        if (pos<0) {
            if (BaseUtils.isWarning())
                BaseUtils.warning("bullet position x="+pos);
            pos=0;
        }
        if (bulletPositions[listLevel-1]==-1) {
            bulletPositions[listLevel-1]=pos-xPos;
        }
        else if (bulletPositions[listLevel-1]!=pos-xPos) {
            if (BaseUtils.isWarning())
                BaseUtils.warning("bullet position x="+pos+"<> xpos="+xPos+'+'+ bulletPositions[listLevel-1]);
            return;
        }
    }

    /**
     * Set the caption position and prepare the par to be used wintin the correct caption position. The caption
     * position is the x position of the text behind the list number.
     * 
     * @param pos x position of the list caption
     * @param listLevel level to use
     * @param resultStream were the properties are stored
     */
    void setCaptionPosition( int pos, int listLevel, MemoryStream resultStream) {
        if (pos<0) {
            if (BaseUtils.isWarning())
                BaseUtils.warning( "text position x="+pos );
            pos=0;
        }
        if (captionPositions[listLevel-1]==-1) {
            captionPositions[listLevel-1]=pos-xPos;
        }
        else if (listLevel<captionPositions.length && captionPositions[listLevel]!=pos) {
            if (BaseUtils.isWarning())
                BaseUtils.warning("bullet position x="+pos+"<> xPos="+xPos+'+'+ captionPositions[listLevel]);
        }
        // Start list caption
        int position=captionPositions[listLevel-1];
        int fi=bulletPositions[listLevel-1]-position;
        resultStream.write(BaseUtils.getBytes("\\fi")); // first line indent
        resultStream.writeIntAsString(fi);
        resultStream.write(BaseUtils.getBytes("\\li"));
        resultStream.writeIntAsString(position);
        resultStream.write(BaseUtils.getBytes("\\tx"));
        resultStream.writeIntAsString(position);
        resultStream.write(BaseUtils.getBytes("\\ls"));
        resultStream.writeIntAsString(lsId);
        resultStream.write(BaseUtils.getBytes("\\ilvl"));
        resultStream.writeIntAsString(listLevel-1);
    }

    /**
     * write "list text" description for the bullet (text in front of a list item)
     */
    void addListText( BulletChunk bullet, int listLevel, MemoryStream resultStream ) {
        resultStream.write(BaseUtils.getBytes("{\\listtext\\pard\\plain "));
        // Write out the bullet text
        int format=levelTypeWord[listLevel-1];
        if (getIsNumbering(format)) {
            String num=ListChunk.convertNumber(bullet.getValue(),bullet.getBulletType());
            resultStream.write(BaseUtils.getBytes(num+DOT));
        }
        else {
            switch (format) {
                case -2: // Wingdings bullet
                    resultStream.write(BaseUtils.getBytes("\\u-3929 ?;"));      
                    break;
                case 18: // Courier bullet
                    resultStream.write(BaseUtils.getBytes("o"));
                    break;
                default: // Symbol bullet
                    resultStream.write(BaseUtils.getBytes("\\u-3913 ?;"));      
                    break;
            }
        }
        resultStream.write( BaseUtils.getBytes( "\\tab}\\plain\\ql" ) );
    }

    void finish( MemoryStream s ) {
        // correct numbers and caption positions for the types not defined before
        int lastType=0;
        for( int i=0;i<MAX_LEVEL_NUMBER; i++ ) {
            if (levelDefined[i]) {
                lastType=levelTypeWord[i];
            }
            else {
                levelTypeWord[i]=lastType;
                if (BaseUtils.isWarning())
                    BaseUtils.warning( "(0-based) level "+i+" is not defined" );
            }
        }
        prepareSimpleFormatStrings();
        writeListBegin(s);
        for( int i=0; i<MAX_LEVEL_NUMBER; i++ ) {
            writeLevelDescription( i, s );
        }
        writeListEnd(s);
    }

    void updateOverrideTable( MemoryStream s ) {
        // Start list override entry
        s.write(BaseUtils.getBytes("{\\listoverride\\listid"));
        s.writeIntAsString(listId);
        s.write(BaseUtils.getBytes("\\listoverridecount0\\ls"));
        s.writeIntAsString(lsId);
        // End list override entry
        s.write('}');
    }

    private void prepareSimpleFormatStrings() {
        MemoryStream s=new MemoryStream();
        for( int i=0; i<MAX_LEVEL_NUMBER; i++ ) {
            String firstDelim=getFirstDelimiter(levelTypeWord[i] );
            String secondDelim=getSecondDelimiter(levelTypeWord[i] );
            boolean isNumbering=getIsNumbering(levelTypeWord[i]);
            int dataLength=0;
            s.setLength(0);
            if (firstDelim!=null) {
                s.write(BaseUtils.getBytes(firstDelim));
                dataLength+=firstDelim.length();
            }
            if (isNumbering) {
                levelFormatIndex[i]=dataLength+1;
                writeHexNumber(s,i);
                dataLength++;
            }
            else {
                levelFormatIndex[i]=0;
                switch (levelTypeWord[i]) {
                    case -2: // Wingdings bullet
                        s.write(BaseUtils.getBytes("\\u-3929 ?;"));      
                        break;
                    case 18: // Courier bullet
                        s.write(BaseUtils.getBytes("o"));
                        break;
                    default: // Symbol bullet
                        s.write(BaseUtils.getBytes("\\u-3913 ?;"));      
                        break;
                }
                dataLength++;
            }
            if (secondDelim!=null) {
                s.write(BaseUtils.getBytes(secondDelim));
                dataLength+=secondDelim.length();
            }
            levelFormatLength[i]=dataLength;
            simpleFormatStrings[i]=s.toByteArray();
        }

    }

    private void writeListBegin(MemoryStream s) {
        s.write(BaseUtils.getBytes("{\\list"));
        if (simpleList)
            s.write(BaseUtils.getBytes("\\listsimple"));
        else
            s.write(BaseUtils.getBytes("\\listhybrid"));
    }

    private void writeLevelDescription(int i, MemoryStream s) {
        int type=levelTypeWord[i];
        // types -1 and -2 are written with the bullet number format 23
        int nfc=type;
        if (type==-1 ||
            type==-2)
            nfc=23;
        // alignment 0
        int jc=0;
        // Start list level
        s.write(BaseUtils.getBytes("{\\listlevel\\levelnfc"));
        s.writeIntAsString(nfc);
        s.write(BaseUtils.getBytes("\\levelnfcn"));
        s.writeIntAsString(nfc);
        s.write(BaseUtils.getBytes("\\leveljc"));
        s.writeIntAsString(jc);
        s.write(BaseUtils.getBytes("\\leveljcn"));
        s.writeIntAsString(jc);
        // start at 1: \\levelstartat1, start at 0: \\levelstartat0
        s.write(BaseUtils.getBytes("\\levelstartat1"));
        // Start list text
        s.write(BaseUtils.getBytes("{\\leveltext"));
        if (simpleStringFormat) {
            writeHexNumber(s,levelFormatLength[i]);
            s.write(simpleFormatStrings[i]);
            // Start list num position
            s.write(BaseUtils.getBytes(";}{\\levelnumbers"));
            writeHexNumber(s,levelFormatIndex[i]);
            // End list number position
            s.write(BaseUtils.getBytes( ";}" ));
        }
        else {
            int resLength=0;
            for( int i2=0;i2<=i;i2++ )
                resLength+=levelFormatLength[i2];
            writeHexNumber(s,resLength);
            int ii=0;
            MemoryStream s1=new MemoryStream();
            s1.write(BaseUtils.getBytes(";}{\\levelnumbers"));
            for( int i1=0;i1<=i; i1++ ) {
                s.write(simpleFormatStrings[i]);
                writeHexNumber(s,ii+levelFormatIndex[i]);
                ii+=levelFormatLength[i1];
            }
            // End list level text
            s1.writeTo(s);
            try {
                s1.close();
            }
            catch( Throwable e1 ) {
            }
            s.write(BaseUtils.getBytes( ";}" ));
        }
        // Start character format
        if (!getIsNumbering(type)) {
            String fontName;
            switch (type) {
                case -2:
                    fontName="Wingdings";
                    break;
                case 18:
                    fontName="Courier New";
                    break;
                default:
                    fontName="Symbol";
                    break;
            }
            fontIds[i]=renderer.getFontID(fontName,-1);
            s.write(BaseUtils.getBytes("\\f"));
            s.writeIntAsString(fontIds[i]);
        }
        // first line indent == bullet position
        s.write(BaseUtils.getBytes("\\fi")); 
        s.writeIntAsString( bulletPositions[i]-captionPositions[i] );
        s.write(BaseUtils.getBytes("\\li"));
        s.writeIntAsString( captionPositions[i] );
        s.write(BaseUtils.getBytes("\\tx"));
        s.writeIntAsString( captionPositions[i] );
        // End list level
        s.write('}');
        s.write('\n');
    }

    private void writeListEnd(MemoryStream s) {
        // Write out the unique identifier for the list
        s.write(BaseUtils.getBytes("\\listid"));
        s.writeIntAsString( listId );
        // End list
        s.write('}');
        s.write('\n');
    }

    private String getFirstDelimiter(int type) {
        return null;
    }

    private String getSecondDelimiter(int type) {
        String delim=null;
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                delim=".";
                break;
            default:
                break;
        }
        return delim;
    }

    private boolean getIsNumbering(int type) {
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return true;
        }
        return false;
    }

    private void writeHexNumber( MemoryStream stream, int b0 ) {
        if (b0>0x0ff) {
            BaseUtils.error("rtf export: hex number > 255: "+b0);
            return;
        }
        stream.write(BaseUtils.getBytes("\\\'"));
        if (b0<16)
            stream.write('0');
        stream.write(BaseUtils.getBytes(Integer.toHexString(b0)));
    }

}
