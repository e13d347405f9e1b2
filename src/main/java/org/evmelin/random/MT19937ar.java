package org.evmelin.random;

import java.util.Random;

/**
 * The Mersenne Twister MT19937 pseudo-random generator of Matsumoto and
 * Nishimura (1998), as a {@link Random}.  Each call to {@link #next} takes
 * bits from one 32-bit output, so the inherited nextInt() gives the raw
 * outputs and nextDouble() gives the reference genrand_res53().
 */
public class MT19937ar
	extends Random
{

	/**
	 * Create a generator with a seed that differs on each call.
	 */
	public MT19937ar() {
		super();
	}


	/**
	 * Create a generator with a given seed.  The same seed always gives
	 * the same sequence.
	 * 
	 * @param	seed		The seed.
	 */
	public MT19937ar(long seed) {
		super(seed);
	}


	/**
	 * Reseed the generator.  A seed whose top 32 bits are zero is used as
	 * in the reference init_genrand(); any other seed is passed as its
	 * two 32-bit halves, low first, to init_by_array().
	 * 
	 * @param	seed		The seed.
	 */
	@Override
	public synchronized void setSeed(long seed) {
		// Random's constructor calls this before our fields are set up.
		super.setSeed(seed);
		// On the first call, which comes from Random's constructor, mt is still null. Later
		// reseeds reuse the same array.
		if (mt == null)
			mt = new int[N];
		// A seed below 2^32 takes the plain reference seeding, so it gives the reference sequence
		// for that seed.
		if (seed >>> 32 == 0) {
			initGenrand((int) seed);
			return;
		}
		// init_by_array with key { low, high }.
		int[] key = { (int) seed, (int) (seed >>> 32) };
		// init_by_array always starts from this fixed state and then mixes in the key.
		initGenrand(19650218);
		int i = 1, j = 0;
		// The loop runs max(N, key length) times, and with a two-word key that is N. j cycles 0,
		// 1, 0, 1, and so on.
		for (int k = N; k > 0; --k) {
			mt[i] = (mt[i] ^ ((mt[i - 1] ^ (mt[i - 1] >>> 30)) * 1664525)) + key[j] + j;
			// On wrap-around, word 0 takes the last word and mixing carries on from word 1.
			if (++i >= N) { mt[0] = mt[N - 1]; i = 1; }
			if (++j >= key.length) j = 0;
		}
		for (int k = N - 1; k > 0; --k) {
			mt[i] = (mt[i] ^ ((mt[i - 1] ^ (mt[i - 1] >>> 30)) * 1566083941)) - i;
			if (++i >= N) { mt[0] = mt[N - 1]; i = 1; }
		}
		// Setting the top bit keeps the state from being all zero.
		mt[0] = 0x80000000;
	}


	/**
	 * Generate the next bits: the top bits of one tempered 32-bit output
	 * (the reference genrand_int32()).
	 * 
	 * @param	bits		The number of bits wanted, 1 to 32.
	 * @return			The bits, in the low bits of the result.
	 */
	@Override
	protected synchronized int next(int bits) {
		// Seeding leaves mti at N, so the first call regenerates the whole state.
		if (mti >= N) {
			for (int k = 0; k < N; ++k) {
				// The modulo indexes fold the reference's three loops into one. Late words read
				// early words that are already updated, just as the reference does.
				int y = (mt[k] & 0x80000000) | (mt[(k + 1) % N] & 0x7fffffff);
				mt[k] = mt[(k + M) % N] ^ (y >>> 1) ^ ((y & 1) == 0 ? 0 : 0x9908b0df);
			}
			mti = 0;
		}
		int y = mt[mti++];
		y ^= y >>> 11;
		y ^= (y << 7) & 0x9d2c5680;
		y ^= (y << 15) & 0xefc60000;
		y ^= y >>> 18;
		// The top bits are kept. With bits = 32 the shift is 0 and the whole output is returned.
		return y >>> (32 - bits);
	}


	/**
	 * Fill the state from a 32-bit seed (the reference init_genrand()).
	 * 
	 * @param	s			The seed.
	 */
	private void initGenrand(int s) {
		mt[0] = s;
		for (int i = 1; i < N; ++i)
			mt[i] = 1812433253 * (mt[i - 1] ^ (mt[i - 1] >>> 30)) + i;
		mti = N;
	}


	/**
	 * The state size, in words.
	 */
	private static final int N = 624;

	/**
	 * The offset of the middle word in the recurrence.
	 */
	private static final int M = 397;

	/**
	 * Serial version UID for this class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The state vector.  Not initialised here, since Random's constructor
	 * seeds it before field initialisers run.
	 */
	private int[] mt;

	/**
	 * Index of the next state word to use; N when the state must be
	 * regenerated.
	 */
	private int mti;

}
