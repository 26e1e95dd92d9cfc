/*
 * Keeps an ordered list of child renderables and passes its enable state and light down to them.
 * When drawn, it combines the parent's transform with its own and renders each child with the
 * result, so nested groups form a transform hierarchy. childCount mirrors the vector's size and is
 * kept in step by addChild and removeChild.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;

import java.util.Vector;

public class Group3D extends Renderable
{
	private float[] matrix = new float[16];
	private Vector children = new Vector();
	protected int childCount = 0;

	public final void addChild(Renderable child) {
		// A child added after setLight still receives the group's current light.
		if(this.light != null) {
			child.setLight(this.light);
		}
		this.children.addElement(child);
		child.setParent(this);
		++this.childCount;
	}

	public final Renderable getChild(int i) {
		return (Renderable)this.children.elementAt(i);
	}

	public final void removeChild(Renderable child) {
		// The count drops only when the child was actually found; removeElement removes just its
		// first occurrence.
		if(this.childCount > 0 && this.children.removeElement(child)) {
			child.setParent(null);
			--this.childCount;
		}
	}

	public final int getChildCount() {
		return this.childCount;
	}

	public final void setEnabled(boolean enable) {
		super.setEnabled(enable);
		int n = this.childCount;

		for(int i = 0; i < n; ++i) {
			this.getChild(i).setEnabled(enable);
		}

	}

	public final void render(float[] parentMatrix, Graphics3D g3d, int width, int height) {
		// The local matrix is multiplied with the parent's, and the product is read back from
		// resultMatrix into this group's matrix before the children receive it.
		getMatrix(this.matrix);
		multiplyMatrices(parentMatrix, this.matrix);
		System.arraycopy(resultMatrix, 0, this.matrix, 0, 16);
		int n = this.childCount;

		for(int i = 0; i < n; ++i) {
			this.getChild(i).render(this.matrix, g3d, width, height);
		}

	}

	public final void setLight(Light l) {
		this.light = l;
		int n = this.childCount;

		for(int i = 0; i < n; ++i) {
			this.getChild(i).setLight(l);
		}

	}
}
