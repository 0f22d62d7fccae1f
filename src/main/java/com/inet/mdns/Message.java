package com.inet.mdns;

import com.inet.mdns.record.Record;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * MDNS Message.
 */
public class Message {

    /**
     * Flag for response.
     */
    public static final int FLAGS_RESPONSE = 0x8000; //if cleared, it is a query

    /**
     * Flag for authoritative
     */
    public static final int FLAGS_AUTHORATIVE = 0x0400;

    private int id;
    private int flags;
    private List<Question> questions = new ArrayList<>();
    private List<Record> answers = new ArrayList<>();
    private List<Record> authoritativeAnswers = new ArrayList<>();

    /**
     * Parse a byte array to a Message.
     *
     * @param data the data
     * @param length the length
     * @return the Message
     */
    public static Message fromByteArray(byte[] data, int length) {
        Message message = new Message();
        MDNSInputStream in = new MDNSInputStream(data, 0, length);
        try {
            // The 12-byte header is six unsigned shorts in this fixed order.
            message.id = in.readUnsignedShort();
            message.flags = in.readUnsignedShort();
            int questionCount = in.readUnsignedShort();
            int answerCount = in.readUnsignedShort();
            int authoritativeAnswerCount = in.readUnsignedShort();
            // Additional records are neither read nor kept.
            in.readUnsignedShort(); // additional answer count, not evaluated
            for (int i = 0; i < questionCount; i++) {
                message.questions.add(new Question(in.readName(), in.readUnsignedShort(), in.readUnsignedShort()));
            }

            for (int i = 0; i < answerCount; i++) {
                Record record = Record.read(in);
                // Records that Record.read() returns as null are skipped without failing the
                // message.
                if (record != null) {
                    message.answers.add(record);
                }
            }
            for (int i = 0; i < authoritativeAnswerCount; i++) {
                Record record = Record.read(in);
                if (record != null) {
                    message.authoritativeAnswers.add(record);
                }
            }
        } catch (IOException ex) {
            //thrown on data end, which might be to early if someones sends wrong informations
        }
        return message;
    }

    /**
     * Create a byte array from this message
     *
     * @return the data
     */
    public byte[] toByteArray() {
        // The header is written in the order fromByteArray() reads it; the additional count is
        // always 0.
        MDNSOutputStream out = new MDNSOutputStream();
        out.writeShort(id);
        out.writeShort(flags);
        out.writeShort(questions.size());
        out.writeShort(answers.size());
        out.writeShort(authoritativeAnswers.size());
        // Additional records are never written.
        out.writeShort(0);
        for (Question question : questions) {
            question.writeTo(out);
        }
        for (Record r : answers) {
            r.writeTo(out);
        }
        for (Record r : authoritativeAnswers) {
            r.writeTo(out);
        }
        return out.toByteArray();
    }

    /**
     * Set the flags.
     *
     * @param flags the flags, expect {@link #FLAGS_RESPONSE} or {@link #FLAGS_AUTHORATIVE}
     */
    public void setFlags(int flags) {
        // Replaces all flags; combine values with | to set both.
        this.flags = flags;
    }

    @Override
    public String toString() {
        return "Q:" + questions + "   A: " + answers + "   AA: " + authoritativeAnswers;
    }

    /**
     * Add a question
     *
     * @param question the question
     */
    public void addQuestion(Question question) {
        questions.add(question);
    }

    /**
     * @param record the new record
     * @see #addAuthoriativeAnswer(Record)
     */
    public void addAnswer(Record record) {
        answers.add(record);
    }

    /**
     * @param records the new records
     * @see #addAuthoriativeAnswer(Record)
     */
    public void addAnswers(ArrayList<Record> records) {
        answers.addAll(records);
    }

    /**
     * Add an answer. For a unique answer add it into "authoritativeAnswers", the normal answer could exist several
     * times in the net and should be used for analysis then.
     *
     * @param record the new record
     * @see #addAnswer(Record)
     */
    public void addAuthoriativeAnswer(Record record) {
        authoritativeAnswers.add(record);
    }

    /**
     * Get all questions from the message.
     *
     * @return all questions
     */
    public List<Question> getQuestions() {
        return questions;
    }

    /**
     * Package-private so only the mDNS listener reads the parsed answers.
     */
    List<Record> getAnswers() {
        return answers;
    }

    List<Record> getAuthoritativeAnswers() {
        return authoritativeAnswers;
    }

}
