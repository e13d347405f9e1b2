package org.evmelin.glowworm;

/**
 * An InternalError is used to flag a serious error from which we shouldn't
 * normally recover or trigger recovery logic.  This is used in situations
 * where the affected work should simply be aborted, and the running client
 * or server restarted from scratch.
 */
public class InternalError extends RuntimeException {
    
    /**
     * Unchecked, so it can be thrown through methods that declare no exceptions.
     */
    InternalError(String reason) {
        super(reason);
    }

    private static final long serialVersionUID = -3788773280823162659L;

}
