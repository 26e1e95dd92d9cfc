/*
 * A joint that owns a Transform, created as a Group3D, and reuses two scratch arrays instead of
 * allocating on each call. updateMatrix first reads the joint's matrix with translation zeroed and
 * restores that translation, then works on the transform and stores 16 floats into the caller's
 * array.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;

public final class Joint3D extends Renderable
{
	private Transform transform = new Group3D();
	/**
	 * Scratch 4x4 matrix filled by getMatrix in updateMatrix.
	 */
	private float[] matrix = new float[16];
	/**
	 * Scratch translation, kept between the zeroing and the restore.
	 */
	private float[] xyz = new float[3];
	public boolean hidden = false;
	public int pivotX;
	public int pivotY;
	public int pivotZ;
	public int projectionNear;
	public int projectionFar;
	public int projectionAngle;
	public boolean projectionSet;

	public final Transform getTransform() {
		return this.transform;
	}

	public final void setLight(Light l) {
	}

	public final void resetScale(float sx, float sy, float sz) {
	}

	public final void scale(float sx, float sy, float sz) {
	}

	public final void updateMatrix(float[] out4x4) {
		// Read the matrix without translation, then restore it
		this.getTranslation(this.xyz);
		this.translate(0.0F, 0.0F, 0.0F);
		this.getMatrix(this.matrix);
		this.translate(this.xyz[0], this.xyz[1], this.xyz[2]);
		// The negated values from xyz undo the translation on the transform.
		this.getTransform().translate(-this.xyz[0], -this.xyz[1], -this.xyz[2]);
		this.transform.multiply(this.matrix);
		this.transform.identity();
		this.transform.store(out4x4);
	}

	public final void render(float[] parentMatrix, Graphics3D g3d, int viewportWidth, int viewportHeight) {
	}
}
