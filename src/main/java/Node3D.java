/*
 * Abstract scene node rendered against a parent matrix and viewport size, with a protected light
 * for subclasses.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;

public abstract class Node3D {
	protected Light light;

	public abstract void render(float[] parentMatrix, Graphics3D g3d, int width, int height);

	public abstract void setEnabled(boolean enable);

	public abstract void setLight(Light light);
}
