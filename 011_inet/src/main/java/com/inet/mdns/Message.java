/*
 * Holds one DNS message as lists of questions, answers and authority records, and converts it to
 * and from the wire format through MDNSInputStream and MDNSOutputStream. The listening code parses
 * each datagram with fromByteArray and builds replies with setFlags and addAnswers before calling
 * toByteArray.
 */
package com.inet.mdns;

import com.inet.mdns.record.Record;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Message {

    /**
     * The DNS header bits for a response and for an authoritative answer. Replies OR them into
     * 0x8400.
     */
    public static final int FLAGS_RESPONSE = 0x8000;
    public static final int FLAGS_AUTHORATIVE = 0x0400;
    private int id;
    private int flags;
    private List<Question> questions = new ArrayList<>();
    private List<Record> answers = new ArrayList<>();
    private List<Record> authoritativeAnswers = new ArrayList<>();

    /**
     * Reads the 12-byte header as six unsigned shorts. The last one, the additional-record count,
     * is read and dropped, so that section is never parsed.
     */
    public static Message fromByteArray( final byte[] buf, final int length ) {
        Message msg = new Message();
        MDNSInputStream in = new MDNSInputStream( buf, 0, length );
        try {
            msg.id = in.readUnsignedShort();
            msg.flags = in.readUnsignedShort();
            int numQuestions = in.readUnsignedShort();
            int numAnswers = in.readUnsignedShort();
            int numAuthorities = in.readUnsignedShort();
            in.readUnsignedShort();
            for( int i = 0; i < numQuestions; ++i ) {
                msg.questions.add( new Question( in.readName(), in.readUnsignedShort(), in.readUnsignedShort() ) );
            }
            for( int i = 0; i < numAnswers; ++i ) {
                // Records for which read returns null are skipped, so the lists can be shorter
                // than the header counts.
                Record record = Record.read( in );
                if( record != null ) {
                    msg.answers.add( record );
                }
            }
            for( int i = 0; i < numAuthorities; ++i ) {
                Record record = Record.read( in );
                if( record != null ) {
                    msg.authoritativeAnswers.add( record );
                }
            }
        } catch( IOException e ) {
            // keep what was readable up to this point
        }
        return msg;
    }

    public byte[] toByteArray() {
        MDNSOutputStream out = new MDNSOutputStream();
        // A new message keeps id 0, since nothing here sets it. Authority records fill the NS
        // count, and the additional count is written as 0.
        out.writeShort( id );
        out.writeShort( flags );
        out.writeShort( questions.size() );
        out.writeShort( answers.size() );
        out.writeShort( authoritativeAnswers.size() ); // NS length
        out.writeShort( 0 ); // ARCOUNT
        for( Question question : questions ) {
            question.writeTo( out );
        }
        for( Record record : answers ) {
            record.writeTo( out );
        }
        for( Record record : authoritativeAnswers ) {
            record.writeTo( out );
        }

        return out.toByteArray();
    }

    public void setFlags( final int flags ) {
        this.flags = flags;
    }

    @Override
    public String toString() {
        return "Q:" + questions + "   A: " + answers + "   AA: " + authoritativeAnswers;
    }

    public void addQuestion( Question question ) {
        questions.add( question );
    }

    public void addAnswer( Record record ) {
        answers.add( record );
    }

    public void addAnswers( ArrayList<Record> records ) {
        answers.addAll( records );
    }

    public void addAuthoriativeAnswer( Record record ) {
        authoritativeAnswers.add( record );
    }

    public List<Question> getQuestions() {
        return questions;
    }

    List<Record> getAnswers() {
        return answers;
    }

    List<Record> getAuthoritativeAnswers() {
        return authoritativeAnswers;
    }
}
