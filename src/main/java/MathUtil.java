import java.util.Random;

/** static helpers for random numbers, angles and small array edits */
public final class MathUtil {
	private static final Random generator = new Random();

	/** a uniform int in [0, n) */
	public static int randomInt(int n) {
		// Clearing the sign bit keeps the value non-negative before %. n must be positive: 0
		// throws ArithmeticException.
		return (generator.nextInt() & 0x7fffffff) % n;
	}

	public static int nextRandom(int n) { return randomInt(n); }

	/**
	 * Every append copies the whole array, so building an array this way costs O(n) per element.
	 */
	public static byte[] append(byte[] array, byte value) {
		byte[] result = new byte[array.length + 1];
		System.arraycopy(array, 0, result, 0, array.length);
		result[array.length] = value;
		return result;
	}

	public static int[] appendInt(int[] array, int value) {
		int[] result = new int[array.length + 1];
		System.arraycopy(array, 0, result, 0, array.length);
		result[array.length] = value;
		return result;
	}

	public static float[] appendFloat(float[] array, float value) {
		float[] result = new float[array.length + 1];
		System.arraycopy(array, 0, result, 0, array.length);
		result[array.length] = value;
		return result;
	}

	public static int[] removeInt(int[] array, int pos, int count) {
		// Drops count entries from pos. pos + count must not pass array.length, or arraycopy
		// throws.
		int[] result = new int[array.length - count];
		System.arraycopy(array, 0, result, 0, pos);
		System.arraycopy(array, pos + count, result, pos, result.length - pos);
		return result;
	}

	public static float[] removeFloat(float[] array, int pos, int count) {
		float[] result = new float[array.length - count];
		System.arraycopy(array, 0, result, 0, pos);
		System.arraycopy(array, pos + count, result, pos, result.length - pos);
		return result;
	}

	public static int indexOf(int[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) {
				return i;
			}
		}
		return -1;
	}

	public static boolean sameVector(float[] a, float[] b) {
		// Only a.length entries are compared. b must be at least that long, and its extra entries
		// are ignored.
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}

	public static float[] slice(float[] array, int start, int n) {
		float[] result = new float[n];
		System.arraycopy(array, start, result, 0, n);
		return result;
	}

	public static byte[] subArray(byte[] array, int start, int n) {
		byte[] result = new byte[n];
		System.arraycopy(array, start, result, 0, n);
		return result;
	}

	/** rect is {x, y, w, h}, point {x, y} */
	public static boolean isPointInRect(int[] rect, int[] point) {
		// The right and bottom edges are exclusive: rect {0, 0, 8, 8} holds x 0..7.
		return point[0] >= rect[0] && point[0] < rect[0] + rect[2] && point[1] >= rect[1] && point[1] < rect[1] + rect[3];
	}

	/** the file header followed by the stored data */
	public static byte[] unpack(byte[] header, byte[] packed) {
		byte[] result = new byte[header.length + packed.length];
		System.arraycopy(header, 0, result, 0, header.length);
		System.arraycopy(packed, 0, result, header.length, packed.length);
		return result;
	}

	/** the angle in degrees at a between the rays a->b and a->c; mode 0 takes (x, z) points, mode 1 (x, y, z) */
	public static float angleBetween(float[] a, float[] b, float[] c, int mode) {
		int n = mode == 0 ? 2 : 3;
		float dot = 0.0F;
		float lengthB = 0.0F;
		float lengthC = 0.0F;
		for (int i = 0; i < n; i++) {
			float u = b[i] - a[i];
			float v = c[i] - a[i];
			dot += u * v;
			lengthB += u * u;
			lengthC += v * v;
		}
		// A zero-length ray has no angle, so 0 is returned rather than dividing by zero.
		if (lengthB == 0.0F || lengthC == 0.0F) {
			return 0.0F;
		}
		// Rounding can push cos slightly past 1 or -1. The bisection then simply ends at 0 or 180.
		double cos = dot / Math.sqrt(lengthB) / Math.sqrt(lengthC);
		// CLDC has no acos: bisect cos, which falls over [0, 180]
		double low = 0.0;
		double high = Math.PI;
		// 32 halvings of pi leave an interval under 1e-9 radians.
		for (int i = 0; i < 32; i++) {
			double middle = (low + high) / 2;
			// cos falls on [0, pi], so a middle whose cosine is still above the target lies left
			// of the answer. For example, a cos of 0 ends at 90 degrees.
			if (Math.cos(middle) > cos) {
				low = middle;
			} else {
				high = middle;
			}
		}
		return (float) Math.toDegrees((low + high) / 2);
	}

	/** the (x, z) vector from a to b */
	public static float[] vectorBetween(float ax, float az, float bx, float bz) {
		return new float[] {bx - ax, bz - az};
	}

	/** 1 when v lies left of u (looking down -z, left is -x), else -1 */
	public static byte sideOf(float[] u, float[] v) {
		// Collinear vectors, with a cross product of 0, count as left and give 1.
		return (byte) (u[0] * v[1] - u[1] * v[0] > 0.0F ? -1 : 1);
	}
}
