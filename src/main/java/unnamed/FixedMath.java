/*
 * Fixed-point arithmetic with 6 fraction bits, so 64 stands for 1.0. Conversions to int round to
 * the nearest unit, and multiply and divide widen to long before shifting. Division clamps its
 * result to an int range. The square root uses Newton iteration on divFixed. Sine reads a
 * quarter-wave table of 91 entries for whole degrees 0 to 90, scaled so 64 is 1.0.
 */
package unnamed;

public final class FixedMath {
	private static final int[] THRESHOLDS = { 64, 173, 472, 1285, 3494 };

	public static final int SECOND_THRESHOLD = THRESHOLDS[1];

	private static final short[] SINE_TABLE = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 10,
			11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28,
			29, 30, 31, 32, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 41, 42, 43,
			44, 45, 46, 46, 47, 48, 49, 49, 50, 51, 51, 52, 53, 53, 54, 54, 55,
			55, 56, 57, 57, 58, 58, 58, 59, 59, 60, 60, 60, 61, 61, 61, 62, 62,
			62, 62, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 64 };

	private static final int[] ARC_TABLE = { 0, 0, 1, 2, 3, 5, 6, 7, 8, 9, 10,
			11, 13, 14, 15, 16, 17, 18, 20, 21, 22, 23, 25, 26, 27, 29, 30, 31,
			33, 34, 36, 37, 39, 40, 42, 43, 45, 47, 49, 50, 52, 54, 56, 58, 60,
			62, 65, 67, 69, 72, 74, 77, 80, 83, 86, 89, 93, 96, 100, 104, 108,
			113, 117, 122, 128, 134, 140, 147, 154, 162, 171, 180, 191, 202,
			216, 230, 247, 266, 288, 314, 345, 382, 428, 486, 561, 664, 813,
			1046, 1465, 2444, 7333, 33554431 };

	public final static int roundFixed(int fixedValue) {
		// Rounds to the nearest whole unit: 95 + 32 = 127 and 127 & ~63 = 64, so 95 rounds
		// to 64 and 96 to 128.
		return (fixedValue + 32) & 0xFFFFFFC0;
	}

	public final static int toInt(int fixedValue) {
		return roundFixed(fixedValue) >> 6;
	}

	public final static int toFixed(int intValue) {
		return intValue << 6;
	}

	public final static int mulFixed(int a, int b) {
		// Example: 96 (1.5) times 128 (2.0) is 12288, and shifting right 6 gives 192 (3.0).
		return (int) ((a * (long) b) >> 6);
	}

	public final static int divFixed(int numerator, int denominator) {
		// The numerator is widened before the shift so it cannot overflow; the result is clamped
		// to -2147483647 through Integer.MAX_VALUE.
		long result = ((long) numerator << 6) / denominator;
		if (result > Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}
		if (result < -2147483647L) {
			return -2147483647;
		}
		return (int) result;
	}

	private final static int sqrtIterate(int value, int iterations) {
		if (value == 0) {
			return 0;
		}
		// The first guess is the mean of the value and 1.0. For 256 (4.0) the guesses go 160, 131,
		// 128, and then stay at 128 (2.0).
		int guess = (value + 64) >> 1;
		for (int iter = 0;; iter++) {
			if (iter >= iterations) {
				return guess;
			}
			guess = (guess + divFixed(value, guess)) >> 1;
		}
	}

	public final static int sqrtFixed(int value) {
		return sqrtIterate(value, 16);
	}

	public final static int sin(int angle) {
		// Angles are fixed-point degrees, so 23040 is 360 degrees and 5760 is 90; negative angles
		// are wrapped into 0 to 23039.
		int pos = angle % 23040;
		if (pos < 0) {
			pos += 23040;
		}
		if (pos <= 5760) {
			return SINE_TABLE[toInt(pos)];
		}
		if (pos <= 11520) {
			// Second quadrant mirrors the first: 110 degrees (7040) reads entry 180 - 110 = 70.
			return SINE_TABLE[180 - toInt(pos)];
		}
		if (pos <= 17280) {
			return -SINE_TABLE[toInt(pos) - 180];
		}
		// Near 360 degrees the rounding gives index 0, since 23039 rounds to 360 whole degrees.
		return -SINE_TABLE[360 - toInt(pos)];
	}
}
