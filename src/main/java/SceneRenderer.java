/*
 * Renders a group of figures from a camera, which setCamera must supply before render. render
 * updates the camera matrix and hands the camera's projection to each figure child when one is
 * set. It then draws the group with that matrix.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;

/** root of the 3D scene: renders its children as seen from the camera */
public final class SceneRenderer extends Group3D
{
	private Joint3D camera;
	private float[] cameraMatrix = new float[16];

	public final void setCamera(Joint3D camera) {
		this.camera = camera;
	}

	public final void render(Graphics3D g3d, int x, int y) {
		camera.updateMatrix(this.cameraMatrix);
		int n = this.getChildCount();
		for(int i = 0; i < n; ++i) {
			Renderable child = this.getChild(i);
			if(camera.projectionSet && child instanceof FigureRenderer) {
				((FigureRenderer)child).setPerspective(camera.projectionNear, camera.projectionFar, camera.projectionAngle);
			}
		}
		this.render(this.cameraMatrix, g3d, x, y);
	}
}
