package org.evmelin.glowworm;

import java.io.Serializable;
import java.util.regex.Pattern;

import io.netty.handler.codec.serialization.ClassResolver;
import io.netty.handler.codec.serialization.ClassResolvers;

/**
 * <p>A message object which represents a protocol message for the environment.
 * Each message has a code, which is one of a list of defined message codes
 * (enumerated by Code).  Message codes have parameters, which are typed
 * according to the descriptions in Code.  The code may be accessed
 * by getCode(), and parameters by getParam().</p>
 * 
 * <p>Each message code is restricted to a single direction.</p>
 */
class Message implements Serializable {
    
    /** Possible message directions. */
    enum Dir { TO_SERVER, TO_CLIENT }

    /**
     * This is an enum of all the message codes, along with their parameters
     * and directions.
     */
    enum Code {
    	//
    	// Client initialisation.
    	//
        GET_CONFIG(Dir.TO_SERVER, String.class, Float.class, Integer.class),
        CONFIG(Dir.TO_CLIENT, String.class, String.class,
        					  Integer.class, Integer.class),
        //
        // Work dispatch.
        //
        START(Dir.TO_SERVER,  Parameters.class, ServerStats.class),
        STOP(Dir.TO_SERVER ),
        STOPPED(Dir.TO_CLIENT, Boolean.class),
        //
        SEND_WORK(Dir.TO_CLIENT, Integer.class),
        WORK(Dir.TO_SERVER, WorkItem.class),
        WORKING(Dir.TO_CLIENT, Long.class),
        STATS(Dir.TO_CLIENT, ServerStats.class),
        DONE(Dir.TO_CLIENT, WorkItem.Result.class),
        //
        // Disconnection.
        //
        DISCONNECT(Dir.TO_SERVER ),
        CLOSED(Dir.TO_CLIENT),
        //
        // Errors.
        //
        FAILED(Dir.TO_CLIENT, Boolean.class, Throwable.class);

        /** Direction of this type of message. */
        private final Dir msgDirection;

        /** List of parameters. */
        private final Class<?>[] msgParams;

        /** Cached array of all the enum values, indexed by ordinal. */
        private static final Code[] VALUES = Code.values();

        /**
         * Convert a number to an enumerated value.
         * @param	o	The ordinal number of the value.
         * @return	The value with that ordinal. 
         */
        private final static Code ofOrdinal(int o) {
        	return Code.VALUES[o];
        }

        /**
         * Construct a message descriptor.
         * @param dir     Direction for this type of message.
         * @param params  Classes of the parameters for this type of message.
         */
        Code(Dir dir, Class<?>... params) {
            msgDirection = dir;
            msgParams = params;
        }
    }

    /**
     * Create a message.
     * @param	dir	The direction the message will be sent in.
     * @param	code    The message code of this message.
     * @param	params  List of parameter values, as defined for this
     *                  message code.
     */
    Message(Dir dir, Code code, Serializable... params) {
        if (code.msgDirection != dir)
            throw new IllegalArgumentException("message " + code.name() +
            				" can only be sent " + code.msgDirection.name());
        if (params.length != code.msgParams.length)
            throw new IllegalArgumentException("wrong number of params for " +
            								   code.name());
        int n = params.length;

        // Check that the parameters are of the right class.  Allow nulls
        // as a special case.
        for (int i = 0; i < n; ++i) {
        	if (params[i] != null &&
        			!code.msgParams[i].isAssignableFrom(params[i].getClass()))
        		throw new IllegalArgumentException("params[" + i +
        					"] should be " + code.msgParams[i].getName());
        }
        
        msgCode = code.ordinal();
        msgParams = params;
    }

    /**
     * Get the message code for this message.
     */
    Code getCode() {
        return Code.ofOrdinal(msgCode);
    }
    
    
    /** Get one of the parameters for this message. */
    Object getParam(int index)
            throws ArrayIndexOutOfBoundsException {
        return msgParams[index];
    }

    
	/**
	 * Get a human-readable representation of this message.
	 * @return the name of the message code.
	 */	
	@Override
	public String toString() {
		return getCode().name();
	}


	/**
	 * Make the class resolver for a connection's incoming messages.  It
	 * resolves only the classes that messages carry: our own, those of
	 * java.lang and java.util, Rectangle, Serializable, and arrays of these
	 * or of primitives.  Any other class fails the decoding, and so closes the
	 * connection, instead of being created from network data.
	 * 
	 * @param	cl		Class loader to resolve the allowed classes with.
	 * @return			The resolver.
	 */
	static ClassResolver resolver(ClassLoader cl) {
		ClassResolver all = ClassResolvers.weakCachingConcurrentResolver(cl);
		return name -> {
			String base = ARRAY_PATTERN.matcher(name).replaceFirst("$2");
			if (!base.isEmpty() && !base.startsWith("org.evmelin.") &&
					!JDK_ALLOWED.matcher(base).matches())
				throw new IllegalArgumentException("class not allowed in a message: " + name);
			return all.resolve(name);
		};
	}
	
	
	private static final long serialVersionUID = 3539503839647320257L;

	/** An array class name; group 2 is its element class, if not primitive. */
	private static final Pattern ARRAY_PATTERN =
						Pattern.compile("^\\[+(L(.*);|[ZBCSIJFD])$");

	/** The JDK classes that messages carry. */
	private static final Pattern JDK_ALLOWED =
		Pattern.compile("java\\.(lang|util)\\.[^.]+|java\\.(awt\\.Rectangle|io\\.Serializable)");
	
	private final int msgCode;
    private final Object[] msgParams;
}

// END: class Message
