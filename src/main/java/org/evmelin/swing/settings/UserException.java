package org.evmelin.swing.settings;

/**
 * Exception indicating that user input had an error.
 *
 */
public class UserException
	extends Exception
{

	/**
	 * Create a user exception, with the given message.  The message
	 * should be a fully-formatted description of the error in terms
	 * of what the user can do to correct it.
	 * 
	 * @param	message		An error message.
	 */
	public UserException(String message) {
		// The message is shown to the user as is, for example after "Invalid settings:" in the
		// settings dialogue.
		super(message);
	}


	/**
	 * Create a user exception, with the given message and cause.  The
	 * message should be a fully-formatted description of the error in
	 * terms of what the user can do to correct it.
	 * 
	 * @param	message		An error message.
	 * @param	cause		The cause of this error.
	 */
	public UserException(String message, Throwable cause) {
		// The cause keeps the underlying failure available while the message stays user-facing.
		super(message, cause);
	}

	
	/**
	 * Serial version UID for this class.
	 */
	private static final long serialVersionUID = 1L;
	
}
