package org.evmelin.fractest;

/**
 * Run-time exceptions raised by the application.
 * 
 */
public class AppException
	extends RuntimeException
{

	// ******************************************************************** //
	// Serialization.
	// ******************************************************************** //

	/**
	 * Serial version ID.
	 */
	private static final long serialVersionUID = 1L;


	// ******************************************************************** //
	// Constructors.
	// ******************************************************************** //

	/**
	 * Construct an Exception with the specified detail string.
	 * 
	 * @param	msg				Exception message detail.
	 */
	public AppException(String msg) {
		// Unchecked, so callers need not declare it.
		super(msg);
	}

	
	/**
	 * Construct an Exception with the specified detail string and cause
	 * exception.
	 * 
	 * @param	msg				Exception message detail.
	 * @param	cause			Cause for this exception.
	 */
	public AppException(String msg, Throwable cause) {
		// The cause is kept so the original stack trace stays available for diagnosis.
		super(msg, cause);
	}

}
