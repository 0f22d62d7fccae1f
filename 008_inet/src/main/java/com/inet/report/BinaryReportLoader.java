package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.encode.DecodedImage;
import com.inet.report.encode.ImageDecoder;
import com.inet.report.encode.LocalizedImage;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;

/**
 * Loads reports that are stored in an OLE compound file.
 */
public class BinaryReportLoader extends BinaryReader {

    private ReportContext2 reportDocument;

    private URL baseUrl;

    private BitSet visitedEntries;

    /**
     * Reads the directory of the compound file and loads the streams it contains into the report.
     *
     * @param doc The report as it is stored by the engine
     * @param baseUrl The engines base url
     * @param mbuffer The compound file as a block of raw binary data
     * @throws FileNotFoundException declared for callers
     */
    public void load(ReportContext2 doc, URL baseUrl, byte[] mbuffer) throws FileNotFoundException, Throwable {
        this.reportDocument = doc;
        this.baseUrl = baseUrl;
        buffer = mbuffer;
        // mini FAT start sector and sector count
        position = 0x3c;
        int minifatoffset = readInt();
        int minisize = readInt() * 512;
        // find mini fat
        int miniFatSize = 0;
        readSectors(minifatoffset, minisize, miniFatSize, mbuffer, null);
        byte[] minifat = buffer;
        buffer = mbuffer;
        position = 0x30;
        int fatoffset = readInt();
        buffer = mbuffer;
        ObjectList oleDirectory = new ObjectList();
        do {
            for (int i = 0; i < 4; i++) {
                position = (fatoffset + 1) * 512 + i * 128;
                String name = readUtf16String().toLowerCase();
                position = (fatoffset + 1) * 512 + i * 128 + 0x44;
                int[] sectors = new int[]{
                    readInt(), readInt(), readInt(), 0, 0
                };
                position += 0x24;
                sectors[3] = readInt();
                sectors[4] = readInt();
                oleDirectory.addElement(new Object[]{name, sectors});
            }
            if (oleDirectory.size() > mbuffer.length / 128) {
                throw EngineReportExceptionFactory.createReportException(reportDocument.getEngine(), "InvalidRpt", baseUrl);
            }
            fatoffset = nextSectorIndex(mbuffer, fatoffset);
        } while (fatoffset >= 0);

        visitedEntries = new BitSet(oleDirectory.size());
        try {
            walkDirectory(oleDirectory, 0, reportDocument, 0, null, mbuffer, minifat, 0, 0);
        } catch (ParseFinishedException p) {
            // parsing was stopped, return
        }
    }

    // mode 0, mode 1 -> content sections, mode 2 embedded sections
    private void walkDirectory(ObjectList oleDirectory, int childnode, ReportContext2 doc, int contentMode,
            String streamName, byte[] mbuffer, byte[] winfat, int minioffset, int minisize) throws Throwable {
        // walk rb-tree
        DecodedImage obj = null;
        while (childnode >= 0) {
            if (childnode >= oleDirectory.size() || visitedEntries.get(childnode)) {
                break;
            }
            visitedEntries.set(childnode);
            Object[] entry = (Object[])oleDirectory.elementAt(childnode);
            String name = (String)entry[0];
            int[] sectors = (int[])entry[1];
            if (name.equals("root entry")) {
                int iStart = sectors[2];
                minioffset = sectors[3];
                minisize = sectors[4];
                childnode = iStart;
            } else if (name.equals("database (tlv)")) {
                readStreamCopy(doc, mbuffer, winfat, minioffset, minisize, sectors[3], sectors[4]);
                QueryFileParser2 parser = new QueryFileParser2(doc.getDatabaseTables(), buffer,
                    position);
                parser.parseSchema();
            } else if (name.equals("contents")) {
                switch (contentMode) {
                case 0: // main report
                case 1: // case subreports
                    readStreamEntry(doc, mbuffer, winfat, minioffset, minisize, sectors[3], sectors[4]);
                    break;
                case 2: // case embedded, here it is the native stream
                    readStreamCopy(doc, mbuffer, winfat, minioffset, minisize, sectors[3], sectors[4]);
                    obj = readOleNative(doc);
                    break;
                }
            } else if (name.equals("\u0001ole10native")) { // named native
                readStreamCopy(doc, mbuffer, winfat, minioffset, minisize, sectors[3], sectors[4]);
                // skip the size header of the native stream
                position = 4;
                obj = readOleNative(doc);
            } else if (name.equals("\u0005summaryinformation")) {
                if (contentMode != 2) {
                    readStreamCopy(doc, mbuffer, winfat, minioffset, minisize, sectors[3], sectors[4]);
                    readSummaryInfo(doc);
                }
            } else if (name.startsWith("subdocument")) {
                ReportContext2 doc2 = doc.createChild();
                if (doc.subreports == null) {
                    doc.subreports = new ArrayList<>();
                }
                doc2.subreportId = Integer.parseInt(name.substring(12));
                doc.subreports.add(doc2);
                // Now, after adding the child document, sync all paper heights and widths of the subreports with the main report!
                for (int i = 0; i < doc.subreports.size(); i++) {
                    ReportContext2 child = (ReportContext2)doc.subreports.get(i);
                    child.reportProperties.setPaperWidth(doc.reportProperties.getPaperWidth());
                    child.reportProperties.setPaperHeight(doc.reportProperties.getPaperHeight());
                }
                /*
                 * if children are defined, traverse the children of the entry.
                 */
                if (sectors[2] > 0) {
                    walkDirectory(oleDirectory, sectors[2], doc2, 1, streamName, mbuffer, winfat, minioffset, minisize);
                    sectors[2] = -1;
                }
            } else if (name.startsWith("embedding")) {
                /*
                 * The children of an embedding stream are read in embedded mode.
                 */
                walkDirectory(oleDirectory, sectors[2], doc, 2, name, mbuffer, winfat, minioffset, minisize);
                sectors[2] = -1;
            }
            if (obj != null) {
                doc.getObjectMap().put(streamName, obj);
                obj = null;
            }
            if (sectors[0] > 0) {
                walkDirectory(oleDirectory, sectors[0], doc, contentMode, streamName, mbuffer, winfat, minioffset,
                    minisize);
            }
            if (sectors[1] > 0) {
                walkDirectory(oleDirectory, sectors[1], doc, contentMode, streamName, mbuffer, winfat, minioffset,
                    minisize);
            }
            childnode = sectors[2];
        }
    }

    void readStreamEntry(ReportContext2 doc, byte[] mbuffer, byte[] winfat, int minioffset, int minisize, int offset,
            int size) throws Throwable {
        if (size >= 4096) {
            readSectors(offset, size, 0, mbuffer, null);
        } else {
            readSectors(minioffset, size, offset, mbuffer, winfat);
        }
        doc.reportProperties.setReadingStream(false);
        if (buffer[position] == 1 && buffer[position + 1] == 5 && buffer[position + 2] == 5) {
            // rpt5 reader
            doc.reportProperties.setFormatType(6);
            new ReportBlockReader(doc, buffer, position);
            doc.getEngine().refreshAllSections();
        } else if (buffer[position] == (byte)0xf8 && buffer[position+1] == 0x64 && buffer[position+2] == 7) {
            // rpt7 reader
            doc.reportProperties.setFormatType(7);
            new ReportBlockReader2(doc, buffer, position);
            doc.getEngine().refreshAllSections();
        } else if (buffer[position] == (byte)0xfc
            && buffer[position + 1] == (byte)0x00
            && buffer[position + 2] == (byte)0xff
            && buffer[position + 3] == (byte)0xff) {
            // Rpt10 reader
            doc.reportProperties.setFormatType(9);
            if (doc.getParent() == null) {
                SubDocumentParser sdp = new SubDocumentParser(doc, ReportReaderFactory.getReader());
                sdp.parse(mbuffer, position);
                doc.getEngine().refreshAllSections();
                // we have all sections, no need to continue parsing
                throw new ParseFinishedException();
            } else {
                // the subreport was already added to the parent's list, so remove the last element
                // to avoid a double entry
                ArrayList subreportList = doc.getParent().subreports;
                if (subreportList.size() > 0) {
                    subreportList.remove(subreportList.size() - 1);
                }
            }
        } else {
            // Invalid report data
            ReportBlockReader2.hexDump(buffer, 0, buffer.length);
            throw EngineReportExceptionFactory.createReportException(reportDocument.getEngine(), "InvalidRpt", baseUrl);
        }
    }

    private void readStreamCopy(ReportContext2 doc, byte[] mbuffer, byte[] winfat, int minioffset, int minisize,
            int offset, int size) {
        if (size >= 4096) {
            readSectors(offset, size, 0, mbuffer, null);
        } else {
            readSectors(minioffset, size, offset, mbuffer, winfat);
        }
    }

    private int nextSectorIndex(byte[] winfat, int pos) {
        buffer = winfat;
        int fatoffset;
        int featureNumber;
        int teilSchritt;
        if (pos < 13952) {
            // overhead is smaller than sector size
            position = 0x4C + (pos / 128) * 4;
        } else {
            // detemine the indirection
            featureNumber = (pos / 128) * 4;
            teilSchritt = featureNumber - 436;
            position = 0x44;
            fatoffset = readInt();
            while (teilSchritt >= 508) { // need one more ind. sector
                position = (fatoffset + 1) * 512 + 508;
                fatoffset = readInt();
                teilSchritt -= 508;
            }
            position = (((fatoffset + 1) * 512) + teilSchritt);
        }
        featureNumber = readInt(); // nextSec
        position = (((featureNumber + 1) * 512) + ((pos % 128) * 4));
        return readInt();
    }

    /**
     * Reads sector data from the compound file. It first moves to the sector that contains the
     * start of the stream, then it collects 64 byte blocks until the streams size is reached. It uses
     * nextSectorIndex to traverse the sectors. The result is set as the current buffer.
     *
     * @param offset The first sector of the stream
     * @param size The size of the stream
     * @param offstart The index of the first 64 byte block
     * @param mbuffer The compound file data
     * @param thefat The mini FAT to follow the block chain, or null if the blocks follow one another
     */
    private void readSectors(int offset, int size, int offstart, byte[] mbuffer, byte[] thefat) {
        if (size < 0 || size > mbuffer.length) {
            throw new IndexOutOfBoundsException("Stream size out of range: " + size);
        }
        byte[] result = new byte[size];
        // set position of offset
        buffer = mbuffer;
        int sizecounter = 0;
        int pos = offset;
        int nextpos;
        int koffset;
        int koffend;
        // now traverse to sector
        int ksector = (offstart / 8);
        for (int i = 0; i < ksector; i++) {
            pos = (nextSectorIndex(mbuffer, pos));
        }
        do {
            if (offstart < 0 || offstart > mbuffer.length / 64) {
                throw new IndexOutOfBoundsException("Block index out of range: " + offstart);
            }
            // branch over all three cases: identical, bigger and smaller
            if ((offstart / 8) == ksector) {
                nextpos = pos;
            } else {
                if ((offstart / 8) > ksector) {
                    // more forward traversion
                    nextpos = pos; // set nextpos to memory position
                    for (int i = ksector; i < (offstart / 8); i++) {
                        nextpos = (nextSectorIndex(mbuffer, nextpos));
                    }
                } else {
                    // traverse from the start
                    nextpos = offset;
                    for (int i = 0; i < (offstart / 8); i++) {
                        nextpos = (nextSectorIndex(mbuffer, nextpos));
                    }
                }
                if (nextpos < 0) {
                    break;
                }
                ksector = (offstart / 8); // reset counter
                pos = nextpos; // reset pos
            }
            // arrived here. read pos and copy to memory
            koffset = ((pos + 1) * 512) + (offstart % 8) * 64;
            // either rest from sector or rest from stream
            koffend = ((size - sizecounter) < 64) ? (size - sizecounter) : 64;
            // copies from the compound file data into target memory array
            System.arraycopy(mbuffer, koffset, result, sizecounter, koffend);
            // adjust counter
            sizecounter += koffend;
            koffset = koffset + koffend; // end of the sector

            // set the next position
            if (thefat == null) {
                // blocks follow one another
                offstart = offstart + 1;
            } else {
                // read the next block index from the mini FAT
                buffer = thefat;
                position = offstart * 4;
                offstart = readInt();
                buffer = mbuffer;
            }
            // so we have set offset to next 64 bytes
        } while (sizecounter != size);
        // set result to buffer and reset position offset. That is needed for lower functions
        buffer = result;
        position = 0;
    }

    private void readSummaryInfo(ReportContext2 doc) {
        try {
            // The following ids are read: Title (2) Subject (3) Author (4) Keywords (5) Comments (6)
            // Template (7) Create time (12, filetime in 100ns) Last saved time (13, filetime)
            for (int i = 0x38; i <= 0x9c; i += 8) {
                position = i;
                int typeid = readInt();
                position = 0x34 + readInt();
                String result;
                switch (typeid) {
                case 2:
                    result = readFixedString(readInt() - 1);
                    if (doc.summaryInfo.getReportTitle() == null) {
                        doc.summaryInfo.setReportTitle(result);
                    }
                    break;
                case 3:
                    result = readFixedString(readInt() - 1);
                    if (doc.summaryInfo.getSubject() == null) {
                        doc.summaryInfo.setSubject(result);
                    }
                    break;
                case 4:
                    result = readFixedString(readInt() - 1);
                    if (doc.summaryInfo.getAuthor() == null) {
                        doc.summaryInfo.setAuthor(result);
                    }
                    break;
                case 5:
                    result = readFixedString(readInt() - 1);
                    if (doc.summaryInfo.getKeywords() == null) {
                        doc.summaryInfo.setKeywords(result);
                    }
                    break;
                case 6:
                    result = readFixedString(readInt() - 1);
                    if (doc.summaryInfo.getComments() == null) {
                        doc.summaryInfo.setComments(result);
                    }
                    break;
                case 7:
                    result = readFixedString(readInt() - 1);
                    if (doc.summaryInfo.getTemplate() == null) {
                        doc.summaryInfo.setTemplate(result);
                    }
                    break;
                case 0x0c: // Create time (filetime),
                    long date2 = readLong();
                    date2 = (date2 / 10000) - 11644473600000L;
                    doc.summaryInfo.setCreated(new Date(date2));
                    break;
                case 0x0d: // Last saved time (filetime)
                    date2 = readLong();
                    date2 = (date2 / 10000) - 11644473600000L;
                    doc.summaryInfo.setLastSaved(new Date(date2));
                    break;
                }
            }
        } catch (Throwable th) {
            BaseUtils.printStackTrace(th);
            doc.getEngine().setErrorMsg(th.toString());
        }
    }

    private DecodedImage readOleNative(ReportContext2 doc) {
        DecodedImage obj = ImageDecoder.decode(buffer, position, buffer.length - position);
        if (obj instanceof LocalizedImage) {
            Engine engine = doc.getEngine();
            engine.setErrorMsg(((LocalizedImage)obj).getMessageKey());
            BaseUtils.logInfo(engine.getErrorMsg());
        }
        return obj;
    }

    /**
     * Reads UTF16 string until character code 0 appears
     *
     * @return The contents
     */
    private String readUtf16String() {
        StringBuffer sb = new StringBuffer();
        char c;
        for (;;) {
            c = (char)(buffer[position] + (buffer[position + 1] << 8));
            position += 2;
            if (c == 0) {
                break;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static class ParseFinishedException extends RuntimeException {
    }

}
