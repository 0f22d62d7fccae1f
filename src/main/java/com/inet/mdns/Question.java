package com.inet.mdns;

/**
 * Question of a Message.
 */
public class Question {

    private String name;
    private int recordType;
    private int recordClass;

    /**
     * Create a new question.
     *
     * @param name the name
     * @param recordType the record type
     * @param recordClass the record class
     */
    public Question(String name, int recordType, int recordClass) {
        this.name = name;
        this.recordType = recordType;
        this.recordClass = recordClass;
    }

    /**
     * Write the content to the Stream.
     *
     * @param out the output
     */
    public void writeTo(MDNSOutputStream out) {
        // The name is written as plain labels without compression.
        out.writeName(name);
        out.writeShort(recordType);
        out.writeShort(recordClass);
    }

    /**
     * Return the name, which was asked.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " " + recordType + " " + recordClass;
    }

}
