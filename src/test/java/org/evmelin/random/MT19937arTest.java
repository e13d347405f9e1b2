package org.evmelin.random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * Tests of MT19937ar.
 */
public class MT19937arTest
{

	/**
	 * A 32-bit seed gives the reference init_genrand() sequence (first and
	 * 10000th outputs for the default seed 5489).
	 */
	@Test
	public void matchesReference() {
		MT19937ar r = new MT19937ar(5489);
		// nextInt is signed, so the output is widened as unsigned to match the reference's 32-bit
		// values.
		assertEquals(3499211612L, Integer.toUnsignedLong(r.nextInt()));
		// Starts at 2 because one output is already taken, so the call below gives the 10000th.
		for (int i = 2; i < 10000; ++i)
			r.nextInt();
		assertEquals(4123659995L, Integer.toUnsignedLong(r.nextInt()));
	}


	/**
	 * A wider seed goes to init_by_array() as { low, high }, so its top
	 * half counts.
	 */
	@Test
	public void wideSeedUsesBothHalves() {
		assertEquals(218060191L, Integer.toUnsignedLong(new MT19937ar(0x123456789L).nextInt()));
		// The two seeds differ only above the low 32 bits, so equal outputs would mean the top
		// half was dropped.
		assertNotEquals(new MT19937ar(0x123456789L).nextLong(), new MT19937ar(0x223456789L).nextLong());
	}


	/**
	 * The same seed gives the same doubles and Gaussians, also after
	 * reseeding a used generator.
	 */
	@Test
	public void sameSeedSameSequence() {
		// b starts from the no-argument constructor and is used before setSeed, so any state left
		// over from before the reseed would show up below.
		MT19937ar a = new MT19937ar(-42L), b = new MT19937ar();
		b.nextGaussian();
		b.setSeed(-42L);
		for (int i = 0; i < 1000; ++i) {
			// A delta of 0.0 asks for exactly equal doubles.
			assertEquals(a.nextDouble(), b.nextDouble(), 0.0);
			assertEquals(a.nextGaussian(), b.nextGaussian(), 0.0);
		}
	}

}
