/**
 * Static vector and matrix helpers. normalize writes its unit vector into the shared static normal
 * array, not the input, so read normal before calling it again.
 */
public final class MathUtil3D {
	public static float[] normal = new float[3];
	private static float[] IDENTITY = new float[]{1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F};

	public static void normalize(float[] vec) {
		// A zero-length vector gives NaN components.
		float length = (float)Math.sqrt((double)(vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]));
		normal[0] = vec[0] / length;
		normal[1] = vec[1] / length;
		normal[2] = vec[2] / length;
	}

	public static void loadIdentity(float[] out4x4) {
		System.arraycopy(IDENTITY, 0, out4x4, 0, 16);
	}
}
