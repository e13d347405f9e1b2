package org.evmelin.fractest;

/**
 * Class to represent an error which should be reported to the user.
 * The message which was used in the exception is intended to be suitable
 * for the user.
 */
public class UserException
	extends	Exception
{
	
    // ******************************************************************** //
    // Constructor.
    // ******************************************************************** //

    /**
     * Construct an exception with the given message.
     * 
     * @param	desc		Description.
     */
	public UserException(String desc) {
		// The message is meant to be shown to the user as it stands.
		super(desc);
	}
	
	
    /**
     * Construct an exception with the given description,
     * and chained exception.
     * 
     * @param	desc		Description.
     * @param	e			Parent cause chain.
     */
	public UserException(String desc, Throwable e) {
		// The cause is kept for diagnosis, while the message stays user-facing.
		super(desc, e);
	}
	

    // ******************************************************************** //
    // Private Data.
    // ******************************************************************** //

    private static final long serialVersionUID = 1L;

}
