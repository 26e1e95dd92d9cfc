import com.mascotcapsule.micro3d.v3.Light;

/** base class for a renderable object */
public abstract class Renderable extends Transform {
	private Renderable parent;
	private boolean visible;

	public Renderable() {
		visible = true;
	}

	public final Renderable getParent() {
		return parent;
	}

	public final void setParent(Renderable parent) {
		this.parent = parent;
	}

	/** get if something is visible - true by default */
	public final boolean isVisible() {
		return visible;
	}

	/** set whether something is visible or not during rendering - true by default */
	public void setEnabled(boolean enabled) {
		visible = enabled;
	}

	public abstract void setLight(Light light);

}
