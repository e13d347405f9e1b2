package org.evmelin.fractest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * General utility methods.
 */
public class Utils
{
	/**
	 * Return a current timestamp in the form HH:MM:SS.
	 * 
	 * @return		A string representation of the current time.
	 */
	public static final String formatTime() {
		// SimpleDateFormat is not thread-safe, and this shared instance is used with no locking,
		// so concurrent callers can get garbled output.
		return(TIME_FORMAT.format(new Date()));
	}
	
	
	/**
	 * Return a timestamp in the form HH:MM:SS.
	 * 
	 * @param	time	The time to format.
	 * @return			A string representation of the given time.
	 */
	public static final String formatTime(long time) {
		// The time is in milliseconds since the epoch, and it is rendered in the default time
		// zone, so 0 prints as midnight only where that zone is UTC.
		return(TIME_FORMAT.format(new Date(time)));
	}
	

	// ******************************************************************** //
	// Object Serialisation
	// ******************************************************************** //

	/**
	 * Convert an object to a byte array by serialisation.
	 * 
	 * @param	obj			The object to serialise.
	 * @return				A byte array containing the serialised object.
	 * @throws UserException	Something went wrong.
	 */
	public static final byte[] serialize(Serializable obj) throws UserException {
	    try (ByteArrayOutputStream out = new ByteArrayOutputStream();
	         ObjectOutputStream os = new ObjectOutputStream(out)) {
	        // The bytes are read only after writeObject returns; the try-with-resources close of
	        // the stream comes later and adds nothing this call needs.
	        os.writeObject(obj);
	        return(out.toByteArray());
	    } catch (IOException e) {
	    	throw new UserException("failed to serialise: " + e.getMessage(),
	    			                e);
	    }
	}


	/**
	 * Re-create a serialised object from a byte array.
	 * 
	 * @param	bytes		The object byte array.
	 * @return				The de-serialised object.
	 * @throws UserException	Something went wrong.
	 */
	public static final Serializable deserialize(byte[] bytes) throws UserException {
	    // A null array makes the ByteArrayInputStream constructor throw NullPointerException,
	    // which escapes unwrapped, while an empty or truncated array fails in the
	    // ObjectInputStream header read as an IOException.
	    try (ByteArrayInputStream in = new ByteArrayInputStream(bytes);
	         ObjectInputStream is = new ObjectInputStream(in)) {
	        // The cast assumes the stream holds a Serializable, which is true for anything written
	        // by serialize(); a serialised null comes back as null.
	        return((Serializable) is.readObject());
	    } catch (IOException e) {
	    	throw new UserException("failed to de-serialise: " + e.getMessage(),
	    			                e);
	    } catch (ClassNotFoundException e) {
	    	throw new UserException("de-serialised class not found: " + e.getMessage(),
	    			                e);
	    }
	}


	// ******************************************************************** //
	// Constructor
	// ******************************************************************** //

	/**
	 * Prevent instantiation.
	 */
	private Utils() { }

	
	// ******************************************************************** //
	// Class Data.
	// ******************************************************************** //

    // Formatter for timestamps.
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

}
