package unnamed;

/**
 * A class that provides for mathematical calculations
 * on signed fixed-point numbers stored in a long
 * with 24 bits for the fractional part.
 */
public abstract class FixedMath
{
	private static int shiftBits = 24;
	
	private static final long oneValue = 1L << shiftBits;
	private static final long fractionMask = oneValue - 1;
	private static final long piValue = 52707178L; // pi * 2^24
	private static final long[] seriesTable = new long[] {oneValue, 45605201L, 123967790L, 336979391L, 916004956L};
	
	public FixedMath()
	{
	}

	/**
	 * Convert fixed point number to integer
	 */
	public static long toLong(long f)
	{
		// Negative values are rounded by their size, so rounding is symmetric about zero.
		if (f < 0L)
			return -(roundFixed(-f, 0) >> shiftBits);
		return roundFixed(f, 0) >> shiftBits;
	}

	/**
	 * Convert integer to fixed-point.
	 * WARNING: may overflow.
	 */
	public static long fromLong(long value)
	{
		return value << shiftBits;
	}

	private static long roundFixed(long f, int digits)
	{
		// The rounding term is one half in fixed point, 0.5 * 2^24.
		long round = 5L << shiftBits;
		round = divide(round, 10L << shiftBits);
		if (f < 0L)
			round = -round;
		return f + round;
	}

	public static long divide(long f, long g)
	{
		boolean negative = false;
		int j = shiftBits;
		if (g == oneValue)
			return f;
		// A divisor with no fractional bits is handled by plain integer division by its integer
		// part.
		if ((g & fractionMask) == 0L)
			return f / (g >> j);
		if (f < 0L && g > 0L || f > 0L && g < 0L)
			negative = true;
		if (f < 0L)
			f = -f;
		if (g < 0L)
			g = -g;
		do
		{
			// Both operands are shifted right together until f << j cannot overflow. Each shift
			// that is skipped here is put back on the quotient, at the cost of precision.
			if ((f < g ? g : f) < 1L << 63 - j)
			{
				long result = (f << j) / g << shiftBits - j;
				if (negative)
					return -result;
				else
					return result;
			}
			f >>= 1;
			g >>= 1;
			j--;
		} while (true);
	}
}
