package org.evmelin.glowworm;

import java.io.Serializable;

/**
 * Interface which parameters structures must implement.
 */
public interface Parameters extends Serializable {
	
	/**
	 * Do any precomputation the parameters object requires.
	 */
	void prepare();

}
