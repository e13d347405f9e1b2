package org.evmelin.glowworm;

/**
 * Exception type used by the Cluster classes.
 */
public class ClusterException
			extends Exception {

	/**
	 * Exception is Serializable. Changing this value makes instances written by builds with a
	 * different value fail to deserialize.
	 */
	private static final long serialVersionUID = -3290422856469123866L;

	/**
	 * Construct a ClusterException with the given detail message.
	 * 
	 * @param 	message		The detail message. The detail message is saved for
	 * 						later retrieval by the {@link Throwable#getMessage()} method.
	 */
	public ClusterException(String message) {
		super(message);
	}

	/**
	 * Constructs a new cluster exception with the specified detail
	 * message and cause.
	 * 
	 * @param  message		the detail message. The detail message is saved for
	 * 						later retrieval by the {@link Throwable#getMessage()}
	 * 						method.
	 * @param  cause		the cause (which is saved for later retrieval by the
	 * 						{@link Throwable#getCause()} method).  (A null
	 * 						value is permitted, and indicates that the cause is
	 * 						nonexistent or unknown.)
	 */
	public ClusterException(String message, Throwable cause) {
		super(message, cause);
	}

}
