package org.evmelin.glowworm;

/**
 * This is a checked exception, so callers must catch it or declare it.
 */
public class TimeoutException
	extends Exception
{

		/**
		 * Construct the exception.
		 * 
		 * @param	msg		The exception detail message.
		 */
		public TimeoutException(String msg) {
		    // The message is passed unchanged as the exception's detail message.
		    super(msg);
		}

		
        /** The serial UID of this class. */
		private static final long serialVersionUID = -3788770780823162659L;
	
}
