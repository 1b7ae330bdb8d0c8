package torvinor.apk.Utils;

/**
 * Reference ranges of AVI and API, in the unit shown on screen (the stored value / 10). Values
 * above mUpper are marked; the chart draws mUpper and mLower as limit lines.
 *
 * Source of the figures: Zhang X, Jiang Y, Liang F, Lu J. "Threshold values of brachial
 * cuff-measured arterial stiffness indices determined by comparisons with the brachial-ankle pulse
 * wave velocity: a cross-sectional study in the Chinese population". Front. Cardiovasc. Med. 2023;
 * 10:1131962. In 860 adults of a general population (age 53.4 +/- 12.7 years) the screening
 * thresholds for increased arterial stiffness (baPWV 18 m/s) are AVI 21 and API 27. The study gives
 * them for the whole cohort, not by age, so every birthday (also "", null or an unparsable one)
 * gets the same range. It gives no lower limit, since low values mark nothing, so mLower is 0.
 */
public class ParamSet {
    /**
     * These figures are in the shown unit. A stored AVI of 300 shows as 30, which is above 21.
     */
    private static final int AVI_UPPER = 21;
    private static final int AVI_LOWER = 0;
    private static final int API_UPPER = 27;
    private static final int API_LOWER = 0;

    /**
     * Made on first use. It holds no state besides the constants, so every call gives the same
     * ranges.
     */
    private static ParamSet mInstance = null;

    /**
     * The fields are public and can be changed by whoever holds the Range.
     */
    public static class Range {
        public int mUpper;
        public int mLower;

        public Range(int upper, int lower) {
            mUpper = upper;
            mLower = lower;
        }
    }

    public static ParamSet getInstance() {
        if (mInstance == null) {
            mInstance = new ParamSet();
        }
        return mInstance;
    }

    /**
     * birthday is the "[BP01]" USERn_BIRTHDAY text, "yyyy/M/d" or "". The source gives one range
     * for all ages, so it does not change the result.
     */
    public Range getAVIRange(String birthday) {
        // A new Range comes back on each call. A caller that changes mUpper or mLower only affects
        // its own copy.
        return new Range(AVI_UPPER, AVI_LOWER);
    }

    public Range getAPIRange(String birthday) {
        return new Range(API_UPPER, API_LOWER);
    }
}
