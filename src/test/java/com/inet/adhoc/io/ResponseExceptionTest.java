/*
 * Checks that ResponseException.create reads a viewer exception back from an error response. The
 * create helper serializes any object with Java serialization, encodes the bytes into the
 * KEY_VIEWER_EXCEPTION property of an invalid response and builds the exception from it. A viewer
 * exception with a date prompt comes back with its name and default date. An object of another
 * class is not even deserialized, which ReadNote shows through its static flag.
 */
package com.inet.adhoc.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.viewer.PromptData;
import com.inet.viewer.ViewerException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The viewer exception that an error response carries for its prompts.
 */
public class ResponseExceptionTest {

    /**
     * A serializable value that notes when it is read.
     */
    static class ReadNote implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Static, so the flag outlives the object that readObject runs on; the test that checks it
         * resets it to false first.
         */
        static boolean read;

        private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            // Set only after the default read succeeds, so true means deserialization reached this
            // class.
            read = true;
        }
    }

    /**
     * Creates the exception for a response whose viewer exception property holds the given object, serialized as the
     * server writes it.
     */
    private static ResponseException create( Object viewerException ) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream( bos );
        out.writeObject( viewerException );
        out.close();
        HashMap<String, XMLSerializable> properties = new HashMap<>();
        properties.put( "KEY_RESPONSE", new XMLSerializableString( "VALUE_RESPONSE_INVALID" ) );
        // The property holds text, so the serialized bytes are turned into a string with
        // encodeArrayToString.
        properties.put( "KEY_VIEWER_EXCEPTION", new XMLSerializableString( AHBaseUtils.encodeArrayToString( bos.toByteArray() ) ) );
        return ResponseException.create( new Response( null, null, null, properties ) );
    }

    @Test
    public void viewerExceptionWithPromptsIsRead() throws IOException {
        // The default value is the formula Date(2020,3,4); the assertions below expect a Date of 4
        // March, so the month in the formula counts from 1 while Calendar.MARCH counts from 0.
        PromptData prompt = new PromptData( "Start", null, "the start date", new String[] { "Date(2020,3,4)" }, null, PromptData.DATE,
                                            true, false, false, true, false, false, null, null, null );
        ViewerException ve = create( new ViewerException( new PromptData[] { prompt } ) ).getViewerException();
        assertNotNull( ve );
        assertTrue( ve.isNeedPrompts() );
        assertEquals( "Start", ve.getPrompts()[0].getName() );
        Calendar date = Calendar.getInstance();
        date.setTime( (Date)ve.getPrompts()[0].getDefaultValues().get( 0 ) );
        assertEquals( 2020, date.get( Calendar.YEAR ) );
        assertEquals( Calendar.MARCH, date.get( Calendar.MONTH ) );
        assertEquals( 4, date.get( Calendar.DAY_OF_MONTH ) );
    }

    @Test
    public void otherObjectIsNotRead() throws IOException {
        ReadNote.read = false;
        assertNull( create( new ReadNote() ).getViewerException() );
        assertFalse( ReadNote.read, "an object that is no viewer exception was created" );
    }
}
