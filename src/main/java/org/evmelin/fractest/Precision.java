package org.evmelin.fractest;

import java.io.Serializable;

import org.evmelin.extmath.DdReal;
import org.evmelin.fixed.BaseFixed;
import org.evmelin.fixed.Fixed;

/**
 * Indicates a numerical precision mode.
 */
public class Precision implements Serializable {
    
    /**
     * Modes of numerical precision selection.
     */
    public static enum Mode {
        
        /**
         * Automatically select the maths type.
         */
        AUTO {
            
            @Override
            public boolean isResizable() {
                return false;
            }
            
            
            @Override
            public final int getAvailableBits(int mathsSize) {
                // AUTO has no maths of its own and reports no bits, so precisionFor never picks it
                // and any resolution check against it fails.
                return 0;
            }
        
            
            @Override
            public final boolean checkResolution(int digits,
                                                 BaseFixed cx, BaseFixed cy, BaseFixed st) {
                // Always failing means a caller asking whether AUTO is good enough is always told
                // to choose a concrete mode.
                return false;
            }
        },

        /**
         * Double-precision with hardware maths.
         */
        HW {
            
            @Override
            public boolean isResizable() {
                return false;
            }
            
            
            @Override
            public final int getAvailableBits(int mathsSize) {
                // 53 is the significand width of an IEEE double, including the implicit leading
                // bit.
                return 53;
            }


            @Override
            public final boolean checkResolution(int digits,
                                                 BaseFixed cxExt, BaseFixed cyExt, BaseFixed stExt) {
                double cx = cxExt.doubleValue();
                double cy = cyExt.doubleValue();
                double st = stExt.doubleValue();
                // A step that vanishes when added to a centre coordinate means neighbouring pixels
                // would share one value, so a zero step or an absorbed step both fail.
                return st != 0 && cx + st != cx && cy + st != cy;
            }
        },

        /**
         * Double-precision high maths, i.e. two chained doubles (Dd) .
         */
        DD {
            
            @Override
            public boolean isResizable() {
                return false;
            }
            
            
            @Override
            public final int getAvailableBits(int mathsSize) {
                // Two chained doubles give twice the double significand, 2 x 53 = 106 bits.
                return 106;
            }


            @Override
            public final boolean checkResolution(int digits,
                                                 BaseFixed fcx, BaseFixed fcy, BaseFixed fst) {
                DdReal cx = new DdReal(fcx.toString());
                DdReal cy = new DdReal(fcy.toString());
                DdReal st = new DdReal(fst.toString());
                // Operands are rebuilt from their decimal strings, so the test reflects what
                // survives conversion into two chained doubles, not the fixed-point original.
                return !st.isZero() && !cx.add(st).equals(cx) && !cy.add(st).equals(cy);
            }
        },

        /**
         * Extended-precision fixed-point maths.
         */
        FX {
            
            @Override
            public boolean isResizable() {
                return true;
            }
            
            
            @Override
            public final int getAvailableBits(int mathsSize) {
                // Some bits are held back for rounding, so the usable count is always
                // FIXED_EXTRA_BITS below the raw precision for the given words.
                return Fixed.getPrecisionForWords(mathsSize) - FIXED_EXTRA_BITS;
            }


            @Override
            public final boolean checkResolution(int digits,
                                                 BaseFixed fcx, BaseFixed fcy, BaseFixed fst) {
                // The operands are re-created at the requested word count, so the test reflects
                // rounding at that size rather than at the size of the inputs.
                Fixed cx = new Fixed(1, digits, fcx);
                Fixed cy = new Fixed(1, digits, fcy);
                Fixed st = new Fixed(1, digits, fst);
                return !st.isZero() && !cx.add(st).equals(cx) && !cy.add(st).equals(cy);
            }
        },
        
        ;
        
        
        /**
         * Is this a mode with a variable number of digits?
         * 
         * @return    True if this mode is resizable.
         */
        public abstract boolean isResizable();
        
        
        /**
         * Get the number of fractional bits in our maths.
         * 
         * @param mathsSize   The number of fixed-size words -- only applies
         *                    to resizable modes.
         * @return            The number of binary bits available in the
         *                    internal maths representation.
         */
        public abstract int getAvailableBits(int mathsSize);
        
        
        /**
         * Check that the current zoom level fits within this mode.
         * 
         * @param mathsSize   The maths size to use -- the number of fixed-size
         *                    words for a resizable mode.
         * @param cx          The centre X coordinate.
         * @param cy          The centre Y coordinate.
         * @param step        The minimum pixel step.
         * @return            True if the zoom level in use will work with
         *                    the current numeric mode and the given maths
         *                    size.
         */
        public abstract boolean checkResolution(int mathsSize,
                                                BaseFixed cx, BaseFixed cy, BaseFixed step);
        
        
        // =============================================================

        public static final Mode[] VALUES = values();
        /**
         * NAMES is filled in ordinal order, so NAMES[i] is always the lower-case name of
         * VALUES[i].
         */
        public static final int NUM_VALUES = VALUES.length;
        public static final String[] NAMES = new String[NUM_VALUES];
        static {
            for (int i = 0; i < NUM_VALUES; ++i)
                NAMES[i] = VALUES[i].name().toLowerCase();
        };
        
    };
    

    // =================================================================
    // Instance variables
    // =================================================================
    
    /**
     * The mode to use.
     */
    private final Mode mathsMode;
    
    /**
     * The maths size.  The meaning of this is determined by (i.e. fixed
     * for) a mode.
     */
    private final int mathsSize;
    
    /**
     * The usable resolution of this setting in bits.
     */
    private final int resBits;
    
    
    /**
     * Create a Precision from a given mode.
     * 
     * @param mode        The precision mode to use.
     * @param size        The number of digits.  This only applies to
     *                    resizable modes.
     */
    private Precision(Mode mode, int size) {
        // Only FX takes a size; the other modes must be built with 0, and FX never with 0.
        assert mode == Precision.Mode.FX || size == 0;
        assert !(mode == Precision.Mode.FX) || size != 0;
        
        mathsMode = mode;
        resBits = mode.getAvailableBits(size);
        
        // Fixed modes record the word count a Fixed value would need for their bit count, so
        // getMathsSize stays meaningful across all modes.
        if (mode.isResizable())
            mathsSize = size;
        else
            mathsSize = Fixed.getWordsForPrecision(resBits);
    }

    
    /**
     * Get the name associated with this precision; this is a descriptive
     * string suitable for UI use.
     * 
     * @return    The name associated with this mode.
     */
    public String getName() {
        // FX names carry the word count, e.g. "FX-8", which findPrecision(String) parses back.
        if (!mathsMode.isResizable())
            return mathsMode.name();
        else
            return mathsMode.name() + '-' + String.valueOf(mathsSize);
    }
    
    
    /**
     * Get the maths mode used by this Precision.
     * 
     * @return    The precision mode.
     */
    public Mode getMathsMode() { return mathsMode; }
    
    
    /**
     * Get the number of digits (words) of precision in this number.
     * 
     * @return    The number of digits of precision.  This is only
     *            meaningful for the fixed-point modes.
     */
    public int getMathsSize() { return mathsSize; }
    
    
    /**
     * Get the usable resolution of this setting in bits.
     * 
     * @return    The number of binary bits of resolution available
     *            for our maths.
     */
    public int getResolution() { return resBits; }
    
    
    /**
     * Get the next lower level of precision than this.
     * 
     * @return    The next lower level of precision, or null if this
     *            is already the lowest (HW).
     */
    public final Precision lower() {
        // HW and DD are matched by mode, so deserialized copies match here too; AUTO is not HW or
        // DD and would reach the FX branch and fail the assertion.
        if (mathsMode == Mode.HW)
            return null;
        else if (mathsMode == Mode.DD)
            return HW;
        else {
            // Fixed point.
            assert mathsMode == Mode.FX;
            // Stepping down goes by two words at a time, and once the size is no larger than
            // FIXED_EXTRA_BITS the next step falls back to DD.
            if (mathsSize <= FIXED_EXTRA_BITS)
                return DD;
            else
                return new Precision(Mode.FX, mathsSize - 2);
        }
    }
    

    /**
     * Check that the current zoom level fits within this mode.  If not,
     * we'll start getting aliasing or  continuity problems, and need
     * to move up a numerical mode.
     * 
     * @param cx          The centre X coordinate.
     * @param cy          The centre Y coordinate.
     * @param step        The minimum pixel step.
     * @return            True if the zoom level in use will work with
     *                    the current numeric mode; false if we need
     *                    to move up.
     */
    public boolean checkResolution(BaseFixed cx, BaseFixed cy, Fixed step) {
        return mathsMode.checkResolution(mathsSize, cx, cy, step);
    }


    // =================================================================
    // Static methods
    // =================================================================
    
    /**
     * Precision mode used automatically to cover the current zoom and
     * image size.
     */
    public static final Precision AUTO = new Precision(Mode.AUTO, 0);
    
    /**
     * Low precision (double fp) maths mode.
     */
    public static final Precision HW = new Precision(Mode.HW, 0);
    
    /**
     * Dd precision maths mode.
     */
    public static final Precision DD = new Precision(Mode.DD, 0);
    
    /**
     * The serial version ID for this class.
     */
    private static final long serialVersionUID = 2631694298665019875L;

    /**
     * In computing the number of digits of precision to use for a
     * fixed-point maths calculation, include this extra number of bits
     * to make sure we have enough for stable rounding etc.
     */
    private static final int FIXED_EXTRA_BITS = 6;
    
    
    /**
     * Look up a precision mode with the given name.
     * 
     * @param name        The name of the precision to look up.
     * @return            The Precision, or HW if no such name is known.
     */
    public static final Precision findPrecision(String name) {
        // Matching is case-insensitive; null becomes empty, which no case or mode matches, so it
        // falls through to HW.
        name = name == null ? "" : name.toUpperCase();

        // Legacy names.
        switch (name) {
        case "MANDEL":
            return HW;
        
        case "MANDEL_DD":
        case "MANDEL_EXT":
            return DD;
        
        case "QD":
        case "MANDEL_QD":
            // Both old names map to eight-word fixed point.
            return findPrecision(Mode.FX, 8);
            
        default:
            break;
        }
        
        // Parse as mode/digits.
        int digIdx = name.indexOf('-');
        int digits = 0;
        // A hyphen at position 0 is not treated as a separator, so the whole string is tried as a
        // mode name.
        if (digIdx > 0) {
            try {
                digits = Integer.parseInt(name.substring(digIdx + 1));
            } catch (NumberFormatException e) {
                // An unreadable digit count becomes 0, which only suits the fixed modes; FX with 0
                // words breaks the constructor's rule.
                digits = 0;
            }
            name = name.substring(0, digIdx);
        }
        try {
            Mode mode = Mode.valueOf(name);
            return findPrecision(mode, digits);
        } catch (IllegalArgumentException e) {
            // Any unknown name quietly becomes HW rather than failing.
            return HW;
        }
    }
    
    
    /**
     * Find the Precision object for the given precision mode.
     * 
     * @param mode        The precision mode to use.
     * @param digits      The number of digits of precision.  This is only
     *                    meaningful for the fixed-point modes.
     * @return            The Precision object for the given mode.
     */
    public static final Precision findPrecision(Mode mode, int digits) {
        switch (mode) {
        case AUTO:
            return AUTO;
            
        case HW:
            return HW;
            
        case DD:
            return DD;
            
        case FX:
            // FX values are built fresh on each call, so two FX precisions must be compared by
            // value, never by identity.
            return new Precision(Mode.FX, digits);
            
        default:
            throw new IllegalArgumentException("invalid precision: " + mode.name());
        }
    }
    
    
    /**
     * Get a Precision which fits the given resolution.
     * 
     * @param bits        A required number of bits of resolution.
     * @return            A Precision which supports at least the given
     *                    number of binary bits of resolution.
     */
    public static final Precision precisionFor(int bits) {
        if (bits <= HW.resBits)
            return HW;
        else if (bits <= DD.resBits)
            return DD;
        else {
            // The extra rounding bits are added before sizing, and the word count is then rounded
            // up to even. For 200 bits, 206 bits are asked for.
            int words = Fixed.getWordsForPrecision(bits + FIXED_EXTRA_BITS);
            // An even word count keeps this in step with lower(), which steps down by two words.
            if (words % 2 != 0)
                ++words;
            return new Precision(Mode.FX, words);
        }
    }
    
}
