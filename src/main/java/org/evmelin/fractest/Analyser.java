package org.evmelin.fractest;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.TreeMap;

import org.evmelin.fixed.BaseFixed;
import org.evmelin.fixed.Fixed;
import org.evmelin.fixed.FxBaseComplex;
import org.evmelin.fixed.FxComplex;
import org.evmelin.fixed.FxMutaComplex;
import org.evmelin.fractest.functions.Formula;
import org.evmelin.fractest.functions.Fractal;
import org.evmelin.glowworm.Cluster;

/**
 * This class provides a basic interface for analysing Mandelbrot points
 * or fractals.
 * 
 */
public class Analyser {

	// ******************************************************************** //
	// Constructor.
	// ******************************************************************** //
	
	/**
	 * Create a new Analyser.
	 * 
	 * @param	cluster		The Glowworm cluster.
	 */
	public Analyser(Cluster cluster) {
		computeCluster = cluster;
		workListeners = new ArrayList<Listener>();
	}


	// ******************************************************************** //
	// Public Types.
	// ******************************************************************** //

	/**
	 * Listener interface which can be notified of progress during area
	 * analysis.
	 */
	public interface Listener {
		/**
		 * Notify the listener of progress in the current phase
		 * of analysis.
		 * 
		 * @param	progress	The progress report.
		 */
		public void progress(Progress progress);

		/**
		 * Notify the listener that area analysis has finished
		 * successfully.
		 * 
		 * @param	nucleus		The nucleus found by the analysis.
		 */
		public void analysed(Nucleus nucleus);
		
		/**
		 * Notify the listener that area analysis has failed.
		 * 
		 * @param	mesg		Message indicting the failure mode.
		 */
		public void failed(String mesg);
	}

	
	// ******************************************************************** //
	// Public Types.
	// ******************************************************************** //
	
	/**
	 * Dataset gathered about a given point.
	 */
	public static final class PointData {
		
		protected PointData(int iters, int cstart, List<FxComplex> cycle) {
			isInside = true;
			iterations = iters;
			cycleStart = cstart;
			cycleData = cycle;
		}
		
		protected PointData(boolean inside, int iters) {
			isInside = inside;
			iterations = iters;
			cycleStart = -1;
			cycleData = null;
		}
		
		/**
		 * True if the iteration did not escape;  i.e., the point is likely
		 * to be in the Mandelbrot set.
		 */
		public final boolean isInside;
		
		/**
		 * The number of iterations that were performed.  If the point
		 * escaped, this is the number of iterations before the escape.
		 * If the point did not escape, this is the number of iterations
		 * we did before deciding it did not escape.
		 */
		public final int iterations;
		
		/**
		 * The iteration index at which the value fell into a
		 * periodic cycle.  This is the index of the first cycle
		 * element in {@link #cycleData}.
		 */
		public final int cycleStart;
		
		/**
		 * If in-Mandelbrot and non-convergent, gives one full cycle
		 * of periodic values.
		 */
		public final List<FxComplex> cycleData;
	}
	
	/**
	 * Nucleus we've found.
	 */
	public static final class Nucleus {
		
		private Nucleus(int p, int i, FxBaseComplex c, BaseFixed r) {
			period = p;
			iterations = i;
			centre = c;
			radius = r;
		}
		
		
		@Override
		public String toString() {
			return "Nucleus<per " + period + " @ " + centre + "/" +
								radius.toSciString() + ">";
		}
		
		
		/**
		 * The period of the nucleus.
		 */
		public final int period;
		
		/**
		 * The number of iterations it took to find the nucleus.
		 */
		public final int iterations;
		
		/**
		 * The position of the nucleus.
		 */
		public final FxBaseComplex centre;
		
		/**
		 * The estimated radius of the nucleus, expressed in fixed point. 
		 */
		public final BaseFixed radius;

	}
	

	/**
	 * Progress report.
	 */
	public static final class Progress {
		
		private Progress(int passes) {
			numPasses = passes;
			pcnts = new EnumMap<Stage, Integer>(Stage.class);
			msgs = new EnumMap<Stage, String>(Stage.class);
		}
		
		/**
		 * Total number of passes we'll be doing.
		 */
		public final int numPasses;
		
		/**
		 * State information for this report.
		 */
		public final EnumMap<Stage, Integer> pcnts;
		public final EnumMap<Stage, String> msgs;
		
	}
	

	/**
	 * Enumerate the stages we go through for analysis.
	 */
	public static enum Stage {
		PERIOD("Find period"),
		NUCLEUS_1("Find nucleus pass 1"),
		SIZE_1("Estimate size pass 1"),
		NUCLEUS_2("Find nucleus pass 2"),
		SIZE_2("Estimate size pass 2")
		;
		
		private Stage(String s) { name = s; }

		public final String name;

		public static final Stage VALUES[] = Stage.values();
		public static final int NUM_VALUES = VALUES.length;
	};


	// ******************************************************************** //
	// Listeners.
	// ******************************************************************** //
	
	/**
	 * Add a listener to this analyser.
	 * 
	 * @param	l		The new listener.
	 */
	public void addListener(Listener l) {
		workListeners.add(l);
	}
	
	
	/**
	 * Remove a listener from this analyser.
	 * 
	 * @param	l		The listener to remove.
	 */
	public void removeListener(Listener l) {
		workListeners.remove(l);
	}
	
	
	// ******************************************************************** //
	// Point Analysis.
	// ******************************************************************** //
	
	/**
	 * Dump iteration data for a particular point.  We repeatedly evaluate
	 * the fractal until it escapes, or we give up, and return a dataset
	 * for this iteration.
	 * 
	 * @param	view		The image view.
	 * @return				The point data.
	 */
	public PointData analysePoint(ViewData view) {
		Formula formula = view.getFractal().getFormula();
		Precision prec = view.getRequiredPrecision();
		int words = prec.getMathsSize() * 2;
		
		// The reference point.  If set, this is a Julia-style view and
		// it is used as the constant C.
		BaseFixed rx = view.getReferenceX(), ry = view.getReferenceY();
		// Both coordinates must be present to treat the view as Julia-style; a single non-null
		// coordinate still gives a Mandelbrot-style view.
		boolean isJulia = (rx != null && ry != null);
		
		// Z starts at the view centre; for Mandelbrot-style C is the
		// same point.
		FxMutaComplex z = new FxMutaComplex(1, words, view.getCentreX(), view.getCentreY());
		FxComplex c = isJulia ? new FxComplex(1, words, rx, ry) : new FxComplex(z);
		
		// Initialise the loop.
		int maxIter = view.getMaxIter();
		double bailout = view.getBailout();
		double b2 = bailout * bailout;
		
		// Iterations performed so far.
		int iteration = 0;
		
		// Store the value of each z, so we can detect cycles.
		TreeMap<FxComplex, Integer> historyTree = new TreeMap<FxComplex, Integer>();
		// The initial capacity is capped at 10000, so a very large maxIter does not force a huge
		// allocation up front; the list still grows as needed.
		ArrayList<FxComplex> historyList = new ArrayList<FxComplex>(Math.min(maxIter, 10000));
		
		// Loop until we escape or give up.
		while (z.getMagSquaredDouble() < b2 && iteration < maxIter) {
			// Add the current Z to the history.  If we've seen it before,
			// then we've entered a loop.  Quit immediately.
			if (historyTree.containsKey(z)) {
				// The stored index is the iteration at which this value first appeared, so the
				// cycle runs from there up to, but not including, the current iteration.
				int start = historyTree.get(z);
				// subList is a view backed by historyList, so the returned cycle shares storage
				// with the history list.
				List<FxComplex> cycle = historyList.subList(start, iteration);
				return new PointData(iteration, start, cycle);
			} else {
				// The history keeps a copy, because z is mutable; storing z itself would let later
				// iterations alter keys already in the tree.
				FxComplex h = new FxComplex(z);
				historyTree.put(h, iteration);
				historyList.add(h);
			}
			
			z = formula.calcFx(c, z);
			iteration++;
		}

		// Okay, we didn't find evidence of a cycle, so report the result.
		return new PointData(iteration >= maxIter, iteration);
	}
	
	
	// ******************************************************************** //
	// Satellite Finding.
	// ******************************************************************** //
	
	/**
	 * Find a satellite near the specified point, by searching locally
	 * for a nucleus of small period.
	 * 
	 * This runs an iterative search involving big fixed-width
	 * operations, so it could take some time;  so we run it in a
	 * separate thread, returning immediately once the thread is spawned.
	 * Any previous thread will be interrupted.  Results and progress
	 * updates will be sent to the listeners.
	 * 
	 * This implementation is for Mandelbrot fractals only.  Other types
	 * will throw UserException.
	 * 
	 * @param	view		The image view we are searching around.
	 * @param	twoPass		If true, we do two passes with increasing
	 * 						precision.
	 * @throws	UserException
	 * 						Something went wrong.
	 */
	public void findSatellite(final ViewData view,
							  final boolean twoPass) throws UserException {
		if (view.getFractal() != Fractal.MANDEL)
			throw new UserException("satellite finding implemented for MANDEL only");
		if (view.isJulia())
			throw new UserException("satellite finding not applicable to Julia views");
		
		// Stop anything in progress.
		if (areaThread != null) {
			areaThread.interrupt();
			
			try {
				// Wait at most 4 seconds for the old search to notice the interrupt; a search
				// stuck inside a long fixed-point operation only checks the flag between steps.
				areaThread.join(4000);
			} catch (InterruptedException e) {
				throw new UserException("interrupted waiting for thread");
			}
			
			// Starting a second search while the old one still runs would have both threads
			// sharing areaProgress and the listeners.
			if (areaThread.isAlive())
				throw new UserException("previous analysis failed to terminate");
			
			// Cleared so that a failure in the next step does not leave a stale reference to a
			// finished thread.
			areaThread = null;
		}
		
		// Run the analysis in a separate thread.
		areaThread = new Thread() {
			@Override
			public void run() {
				doFindSatellite(view, twoPass);
			}
		};
		
		areaThread.start();
	}
	
	
	/**
	 * Find a satellite near the specified point, by searching locally
	 * for a nucleus of small period.
	 * 
	 * @param	view		The image view we are searching around.
	 * @param	twoPass		If true, we do two passes with increasing
	 * 						precision.
	 */
	private void doFindSatellite(ViewData view, final boolean twoPass) {
		final BaseFixed cx = view.getCentreX();
		final BaseFixed cy = view.getCentreY();
		final BaseFixed rx = view.getRadius();
		float aspect = view.getImageSize().aspect;
		final BaseFixed ry = rx.multiply(aspect);
		
		// Start off with an initial precision.
		Precision prec = view.getRequiredPrecision();
		int words = prec.getMathsSize() * 2;

		final int iters = view.getMaxIter();
		
		try {
			// The pass count tells listeners how many NUCLEUS/SIZE stages to expect: 2 when
			// twoPass is set, otherwise 1.
			areaProgress = new Progress(twoPass ? 2 : 1);
			reportProgress();

			// First, find the period of the nucleus inside this area.
			int period = getPeriod(words, iters, cx, cy, rx, ry);
			
			// Now find the actual nucleus closest to our centre point.
			FxComplex guess = new FxComplex(cx, cy);
			// A period of -1 from an interrupted getPeriod is passed through here; the inner loop
			// then runs no steps, and the interrupt check below returns before any result is sent.
			Nucleus nuc = findNucleus(words, guess, period, iters, 0);
			// Thread.interrupted() clears the flag, so each check consumes the interrupt it sees.
			if (Thread.interrupted())
				return;
			
			if (twoPass) {
				// Now do another pass with increased precision based
				// on the size of the nucleus we found.
				view = view.reposition(nuc.centre.getR(), nuc.centre.getI(),
											nuc.radius);
				prec = view.getRequiredPrecision();
				// The second pass uses 1.5 times the maths size needed for the zoomed view, but
				// never fewer words than the first pass; for example a maths size of 5 gives
				// ceil(7.5) = 8 words.
				int w = (int) Math.ceil(prec.getMathsSize() * 1.5);
				if (w > words)
					words = w;
				FxBaseComplex pass1Centre = nuc.centre;
				nuc = findNucleus(words, pass1Centre, period, iters, 1);
				if (Thread.interrupted())
					return;
			}
			
			// Listeners are copied into an array before the calls, so a listener that adds or
			// removes listeners during the callback does not disturb the iteration.
			Listener[] lList = new Listener[workListeners.size()];
			workListeners.toArray(lList);
			for (Listener l : lList)
				l.analysed(nuc);
			
		} catch (UserException e) {
			Listener[] lList = new Listener[workListeners.size()];
			workListeners.toArray(lList);
			for (Listener l : lList)
				l.failed(e.getMessage());
		}
	}
	
	
	/**
	 * Report the current progress state to the listeners.
	 */
	private void reportProgress() { 
		assert areaProgress != null;

		Listener[] lList = new Listener[workListeners.size()];
		workListeners.toArray(lList);
		for (Listener l : lList) {
			l.progress(areaProgress);
		}
	}
	
	
	/**
	 * Report to the listeners that progress has been made.
	 * 
	 * @param	item		What we're indicating from.
	 * @param	count		How many passes through we have done.
	 * @param	limit		Number of passes we intend to do.
	 * @param	msg			Extra message for the user.
	 */
	private void reportProgress(Stage item, int count, int limit, String msg) { 
		assert areaProgress != null;
		// The result is a percentage rounded up; for example count 1 of limit 3 gives ceil(33.3) =
		// 34.
		int pcnt = (int) Math.ceil(((double) count) / ((double) limit) * 100);
		areaProgress.pcnts.put(item, pcnt);
		areaProgress.msgs.put(item, msg);

		Listener[] lList = new Listener[workListeners.size()];
		workListeners.toArray(lList);
		for (Listener l : lList) {
			l.progress(areaProgress);
		}
	}
	
	
	/**
	 * Find the period of a Mandelbrot nucleus contained in a given area.
	 * We iterate the four corners of the area until the polygon they
	 * form contains the origin.
	 * 
	 * @param	words		Precision required.
	 * @param	iters		Max iterations to try.
	 * @param	cx			Centre X of the area to search.
	 * @param	cy			Centre Y of the area to search.
	 * @param	rx			Radius of the area to search in real.
	 * @param	ry			Radius of the area to search in imaginary.
	 * @return				The nucleus period we found, or -1 if
	 * 						interrupted.
	 * @throws UserException
	 * 						If the iteration overflowed.
	 */
	private int getPeriod(int words, int iters, BaseFixed cx, BaseFixed cy,
			  BaseFixed rx, BaseFixed ry) throws UserException {
		Fixed left = cx.subtract(rx);
		Fixed right = cx.add(rx);
		Fixed bottom = cy.subtract(ry);
		Fixed top = cy.add(ry);
		
		// Get the four corners of the starting rectangle.
		FxComplex tl = new FxComplex(1, words, left, top);
		FxComplex tr = new FxComplex(1, words, right, top);
		FxComplex bl = new FxComplex(1, words, left, bottom);
		FxComplex br = new FxComplex(1, words, right, bottom);
		
		FxMutaComplex tlz = new FxMutaComplex(1, words, 0.0, 0.0);
		FxMutaComplex trz = new FxMutaComplex(1, words, 0.0, 0.0);
		FxMutaComplex blz = new FxMutaComplex(1, words, 0.0, 0.0);
		FxMutaComplex brz = new FxMutaComplex(1, words, 0.0, 0.0);
		
		int period = 0;
		
		// Stops as soon as the corner polygon winds around the origin; the period is the number of
		// iterations taken to reach that point.
		for (int iter = 0; iter < iters && !containsOrigin(tlz, trz, brz, blz);
																		iter++) {
			// Zn+1 = Zn^2 + C
			tlz.selfSqr().selfAdd(tl);
			trz.selfSqr().selfAdd(tr);
			blz.selfSqr().selfAdd(bl);
			brz.selfSqr().selfAdd(br);
			
			// An infinite value means the fixed-point range overflowed; after that the corner
			// positions are meaningless, so the search is abandoned.
			boolean ok = !tlz.isInfinite() && !trz.isInfinite() &&
						 !blz.isInfinite() && !brz.isInfinite();
			if (!ok)
				throw new UserException("couldn't find period: overflow");
			
			++period;
			// iter is reported before it is incremented, so this stage never shows 100% until the
			// final report after the loop.
			reportProgress(Stage.PERIOD, iter, iters, null);
			
			if (Thread.interrupted()) {
				reportProgress(Stage.PERIOD, 0, iters, "Interrupted");
				Thread.currentThread().interrupt();
				return -1;
			}
		}

		reportProgress(Stage.PERIOD, iters, iters, "Period " + period + " found");
		return period;
	}
	
	
	/**
	 * Check whether the specified area, represented by 4 complex corner
	 * values, contains the origin.
	 * 
	 * @param	tl			Top-left corner.
	 * @param	tr			Top-right corner.
	 * @param	br			Bottom-right corner.
	 * @param	bl			Bottom-left corner.
	 * @return				True if the rectangle contains the origin.
	 */
	private static boolean containsOrigin(FxBaseComplex tl, FxBaseComplex tr,
												   FxBaseComplex br, FxBaseComplex bl) {
		int n = 0;
		n += crossRPlus(tl, tr) ? 1 : 0;
		n += crossRPlus(tr, br) ? 1 : 0;
		n += crossRPlus(br, bl) ? 1 : 0;
		n += crossRPlus(bl, tl) ? 1 : 0;
		
		// This is the even-odd rule applied to a ray along the positive real axis: an odd number
		// of edge crossings means the origin lies inside the quadrilateral.
		return (n % 2 != 0);
	}
	
	
	/**
	 * Perform an intersection test between the line from corner a and
	 * corner b, and the positive real axis.
	 * 
	 * @param	a				The start of the line to test.
	 * @param	b				The end of the line to test.
	 * @return					True if the line intersects.
	 */
	private static boolean crossRPlus(FxBaseComplex a, FxBaseComplex b) {
		// If both y's are the same sign or if both are zero, then the line
		// cannot cross the positive real axis.	
		if (a.getI().isNegative() == b.getI().isNegative())
			return false;
		
		// Only edges whose end points lie on opposite sides of the real axis reach here; the
		// cross-product sign then tells whether the crossing lies at positive or negative real
		// values.
		FxComplex d = b.subtract(a);
		boolean s = d.getI().isNegative();
		boolean t = cross(d, a).isNegative();
		if (s == t)
			return true;
		return false;
	}
	
	
	/**
	 * Return the cross product of vectors a and b.  In terms of our
	 * complex numbers, that's a.i * b.r - a.r * b.i.
	 * 
	 * @param	a				First vector.
	 * @param	b				Second vector.
	 * @return					The cross product of a and b.
	 */
	private static Fixed cross(FxBaseComplex a, FxBaseComplex b) {
		return a.getI().multiply(b.getR()).subtract(a.getR().multiply(b.getI()));
	}
	


	/**
	 * Find a nucleus near a given reference nucleus, using Newton's method.
	 * 
	 * @param	words		Precision in words.
	 * @param	guess		Initial guess as to the nucleus location.
	 * @param	period		The period of the nucleus.
	 * @param	iters		The maximum number of iterations to try.
	 * @param	pass		Pass number.
	 * @return				A nucleus with the appropriate period.
	 * @throws UserException
	 * 						If no nucleus could be found.
	 */
	private Nucleus findNucleus(int words, FxBaseComplex guess, int period,
									 int iters, int pass) throws UserException {
		Stage stage = (pass == 0) ? Stage.NUCLEUS_1 : Stage.NUCLEUS_2;

		// Convergence is reached when a squared magnitude has at least as many leading zero bits
		// as the working precision holds (32 bits per word), meaning it is effectively zero at
		// this precision.
		int epsilonBits = words * 32;
		
		// The integer part uses as many words as the fraction, and the fraction gets two extra
		// words of guard precision for the Newton iteration.
		FxMutaComplex c = new FxMutaComplex(words, words + 2, guess);
		int iter;
		for (iter = 0; iter < iters; iter++) {
			FxMutaComplex z = new FxMutaComplex(words, words + 2, 0.0, 0.0);
			FxMutaComplex dc = new FxMutaComplex(words, words + 2, 0.0, 0.0);
			// After period steps, z is f^period(0) at c and dc is its derivative with respect to
			// c, which gives the Newton step delta = z / dc.
			for (int j = 0; j < period; j++) {
				// calculate:
				// dc = 2 * z * dc + 1
				// z = z*z + c
				dc.selfMultiply(z).selfTimes2().selfAdd(1, 0);
				z.selfSqr().selfAdd(c);
				
				reportProgress(stage, j, period, null);
			}
			
			if (Thread.interrupted()) {
				reportProgress(stage, 0, period, "Interrupted");
				Thread.currentThread().interrupt();
				// When interrupted, the loop breaks before reaching iters, so a nucleus is still
				// returned; the caller detects the interrupt with its own check afterwards.
				break;
			}

			reportProgress(stage, period, period, null);
			
			if (dc.isInfinite())
				throw new UserException("couldn't find a nucleus: dc diverged " +
										"in " + iter + " iterations in pass " + pass);
		
			Fixed magDc2 = dc.getMagSquared();
			if (magDc2.countLeadingZeroBits() >= epsilonBits)
				break;
			
			FxComplex delta = z.divide(dc);
			if (delta.isInfinite())
				throw new UserException("couldn't find a nucleus: delta diverged " +
										"in " + iter + " iterations in pass " + pass);
			
			Fixed magD2 = delta.getMagSquared();
			if (magD2.countLeadingZeroBits() >= epsilonBits)
				break;
			
			c.selfSubtract(delta);
		}
		
		// The loop only completes all iters iterations when it never converged, since every
		// convergence exit uses break.
		if (iter == iters)
			throw new UserException("couldn't find a nucleus: did not converge " +
									"in " + iters + " iterations in pass "+ pass);
		
		String imp = "";
		
		if (pass > 0) {
			BaseFixed dist = c.distance(guess);
			imp = " improved " + dist.toSciString(4);
		}
		
		reportProgress(stage, period, period, "Nucleus found in " + (iter + 1) +
				" iterations with " + words + " prec" + imp);
		
		// The size estimate runs at twice the nucleus precision.
		BaseFixed size = estimateSize(words * 2, c, period, pass);
		
		return new Nucleus(period, iter, c, size);
	}
	
	
	/**
	 * Estimate the size of a given nucleus.  The object being measured
	 * is defined by a nucleus of symmetry and a period.
	 * 
	 * @param	words		Precision at which to obtain the estimate.
	 * @param	nucleus		The nucleus to measure.
	 * @param	period		The period of the nucleus.
	 * @param	pass		Pass number.
	 * @return				The estimated size of the object, or null
	 * 						if the nucleus is zero.
	 * @throws UserException
	 * 						If a size could not be estimated.
	 */
	private BaseFixed estimateSize(int words, FxBaseComplex nucleus,
								   int period, int pass) throws UserException {
		// A zero nucleus returns a null radius, which Nucleus.toString would not be able to
		// format.
		if (nucleus.isZero())
			return null;
		
		Stage stage = (pass == 0) ? Stage.SIZE_1 : Stage.SIZE_2;
		
		FxMutaComplex l = new FxMutaComplex(words, words, 1.0, 0.0);
		FxMutaComplex b = new FxMutaComplex(1, words, 1.0, 0.0);
		FxMutaComplex z = new FxMutaComplex(1, words, 0.0, 0.0);
		
		// The loop starts at 1, so it runs period-1 steps; l, b and z are accumulated along the
		// orbit of the nucleus.
		for (int i = 1; i < period; i++) {
			// z = z*z + c
			// l = 2*l*z
			// b = b + l^(-1)
			z.selfSqr().selfAdd(nucleus);
			l.selfMultiply(z).selfTimes2();
			// A zero l would make the reciprocal below undefined, so the estimate fails here
			// instead.
			if (l.getMagSquared().isZero())
				throw new UserException("couldn't find a size: l=0 " + "at " + i);
			b.selfAdd(l.reciprocal());
			
			if (Thread.interrupted()) {
				reportProgress(stage, 0, period, "Interrupted");
				Thread.currentThread().interrupt();
				break;
			}
			
			reportProgress(stage, i, period, null);
		}
		
		// These counts are reported so that a user can see how close the integer part came to
		// overflowing.
		int il = l.countUsedIntegerBits();
		int ib = b.countUsedIntegerBits();
		int iz = z.countUsedIntegerBits();
		int bitsUsed = Math.max(il, Math.max(ib, iz));
		reportProgress(stage, period, period, "Size found with " + bitsUsed +
				" of " + (words * 32) + " int bits");
		
		// size = 1 / (l^2 * b)
		l.selfSqr().selfMultiply(b).selfReciprocal();
		
		if (l.isZero())
			throw new UserException("couldn't find a size: l=0");
		
		if (l.isInfinite() || b.isInfinite() || z.isInfinite())
			throw new UserException("couldn't find a size:" +
							(l.isInfinite() ? " l overflowed" : "") +
							(b.isInfinite() ? " b overflowed" : "") +
							(z.isInfinite() ? " z overflowed" : ""));
		
		// The radius is the larger of the absolute real and imaginary parts of 1 / (l^2 * b), not
		// the complex modulus.
		return Fixed.max(l.getR().abs(), l.getI().abs());
	}
	

	// ******************************************************************** //
	// Class Data.
	// ******************************************************************** //
	
	// The Glowworm cluster on which our data is computed.
	private final Cluster computeCluster;
	
	// Current area analysis thread, and the progress object we're using
	// to report progress on this analysis.
	private Thread areaThread = null;
	private Progress areaProgress = null;

	// The set of listeners on this analyser.
	private final ArrayList<Listener> workListeners;

}
