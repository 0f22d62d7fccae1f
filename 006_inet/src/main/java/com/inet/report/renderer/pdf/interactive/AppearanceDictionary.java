package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.PdfAnnotationKind;
import com.inet.report.renderer.pdf.model.PdfContentObject;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * AppearanceDictionary manages multiple appearance states for form fields in PDF documents.
 * <p>
 * This class extends {@link PdfContentObject} and is used for interactive elements
 * like checkboxes and radio buttons where different visual states need to be represented.
 * It maintains a collection of {@link AppearanceStream} objects that define how a form field
 * should look in different states (e.g., "On" or "Off").
 * </p>
 * <p>
 * The dictionary is an essential part of PDF form fields, as it allows a field to visually
 * change based on its state or user interaction.
 * </p>
 *
 */
public class AppearanceDictionary extends PdfContentObject {

    /**
     * Field name for this appearance dictionary, used for state identification.
     */
    private String fieldName;

    /**
     * Key identifying the current state of this dictionary, typically "N" (normal) or "D" (down).
     */
    private String stateKey = "N";

    /**
     * Collection of appearance streams representing different possible visual states
     * for the field (e.g., checked and unchecked).
     */
    private List<AppearanceStream> states;

    /**
     * Creates a new appearance dictionary for an interactive form field.
     * <p>
     * @param pdfDoc The PDF document this dictionary belongs to
     * @param fieldName The name of the form field this dictionary is associated with
     * @param stateKey The key identifying the current state of this dictionary
     */
    public AppearanceDictionary(PdfDocument pdfDoc, String fieldName, String stateKey) {
        super(pdfDoc, PdfAnnotationKind.ObjectType.DIRECT);
        this.fieldName = fieldName;
        // stateKey is always overwritten here, so the "N" initialiser never survives construction;
        // this value becomes the key that writeEntries writes.
        this.stateKey = stateKey;
    }

    /**
     * Writes the content of this appearance dictionary to the provided output stream.
     * <p>
     * For a single state, it writes a direct reference to the appearance stream.
     * For multiple states (e.g., "On" and "Off"), it writes a dictionary with named states.
     * </p>
     * <p>
     * @param ms The memory stream to write to
     */
    @Override
    protected void writeEntries(MemoryStream ms) {
        // With no states nothing is written at all, not even the key, so the owner gets no entry
        // for this state key.
        if (this.states == null || this.states.size() == 0) {
            return;
        }
        ms.writeASCII("/" + stateKey);
        // One state becomes a bare reference, e.g. "/N 12 0 R"; the stream's own state name is not
        // written in this form.
        if (this.states.size() == 1) {
            ms.write(32);
            ms.writeIntAsString(this.states.get(0).getObjectNumber());
            ms.writeASCII(" 0 R");
        }
        else {
            // Several states become a sub-dictionary in list order, e.g. "/N<</Yes 12 0 R/Off 13 0
            // R>>" for a field with a blank name.
            ms.writeASCII("<<");
            for (int i = 0; i < this.states.size(); i++) {

                ms.write(47); // name
                // Only a stream named exactly "On" is keyed by the field name; every other state
                // name is written as Off. Example: field name "Opt A(1)" gives the key
                // "OptA#281#29".
                if (states.get(i).getStateName().equals("On")) {
                    ms.writeASCII(escapeName(stripWhitespace(fieldName)));
                }
                else {
                    ms.writeASCII("Off");
                }
                ms.write(32);
                ms.writeIntAsString(this.states.get(i).getObjectNumber());
                ms.writeASCII(" 0 R");
            }
            ms.writeASCII(">>");
        }
    }

    /**
     * Adds a new appearance state to this dictionary.
     * <p>
     * If this is the first state, a new list will be created to hold the states.
     * </p>
     * <p>
     * @param stream The appearance stream representing a visual state of the field
     */
    public void addState(AppearanceStream stream) {
        // The list is created lazily, so getStates stays null until the first state is added.
        if (this.states == null) {
            this.states = new ArrayList<AppearanceStream>();
        }
        // There is no duplicate check, so a stream added twice is written twice.
        this.states.add(stream);
    }

    /**
     * Gets all appearance states of this dictionary.
     * <p>
     * @return The list of appearance streams, or null if no states have been added
     */
    public List<AppearanceStream> getStates() {
        // Returns the live list, not a copy; changes made through it show up in the next write.
        return states;
    }

    /**
     * Writes this appearance dictionary to the provided output stream.
     * <p>
     * This method delegates to the protected {@code writeEntries(MemoryStream)} method.
     * </p>
     * <p>
     * @param stream The stream to write the appearance dictionary content to
     */
    public void writeStates(MemoryStream stream) {
        // Writes just the entry, without "<<" and ">>" around it.
        writeEntries(stream);
    }

    /**
     * Gets the name of the form field associated with this appearance dictionary.
     * <p>
     * @return The field name
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Removes all whitespace characters from a string.
     * <p>
     * This is used to create valid field names for PDF appearance states.
     * </p>
     * <p>
     * @param name The string to process
     * @return The string with all whitespace removed, or "Yes" if the input is null or blank
     */
    private String stripWhitespace(String name) {
        // A null or all-whitespace name falls back to "Yes", so the on state always has a
        // non-empty key.
        if (name == null || name.trim().length() == 0) {
            return "Yes";
        }
        StringBuilder newName = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char next = name.charAt(i);
            // Whitespace is dropped, not escaped, so escapeName never has to handle it.
            if (!Character.isWhitespace(next)) {
                newName.append(next);
            }
        }
        return newName.toString();
    }

    /**
     * Encodes PDF delimiter characters and the number sign of a name as #xx sequences.
     * <p>
     * @param name The name to encode
     * @return The encoded name
     */
    private static String escapeName(String name) {
        StringBuilder encoded = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // The number sign is escaped too, so a literal '#' cannot be read as the start of an
            // escape; e.g. '/' becomes "#2F".
            if ("()<>[]{}/%#".indexOf(c) >= 0) {
                encoded.append('#').append(String.format("%02X", (int) c));
            }
            else {
                encoded.append(c);
            }
        }
        return encoded.toString();
    }

}
