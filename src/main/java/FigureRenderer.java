/*
 * Draws a model with the micro3d API by turning the inherited float transform into fixed-point
 * affine form. Each render combines the node's matrix with an optional parent matrix, then with an
 * axis-flip matrix, scales twelve entries by 4096 and draws. The no-argument constructor leaves
 * figure, layout and effect unset, so rendering and lighting then do nothing.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;

/** a renderable figure (3D model) */
public final class FigureRenderer extends Renderable {
	/**
	 * Negates the Y and Z axes and is applied last in render.
	 */
	private float[] transform = {
			1, 0, 0, 0,
			0, -1, 0, 0,
			0, 0, -1, 0,
			0, 0, 0, 1
	};
	private float[] matrix = new float[16];
	
	public Figure figure;
	private FigureLayout layout;
	private Effect3D effect;
	private AffineTrans affine;
	private int[] fixedMatrix = new int[12];
	private boolean ready;
	
	public FigureRenderer() {
		ready = false;
	}

	public FigureRenderer(byte[] fig) {
		figure = new Figure(fig);
		ready = true;
		affine = new AffineTrans();
		layout = new FigureLayout(affine, 4096, 4096, 0, 0);
		layout.setPerspective(1, 20480, 682);
		effect = new Effect3D();
	}

	public FigureRenderer(byte[] fig, Texture texture) {
		figure = new Figure(fig);
		if (texture != null)
			figure.setTexture(texture);
		ready = true;
		affine = new AffineTrans();
		layout = new FigureLayout(affine, 4096, 4096, 0, 0);
		layout.setPerspective(1, 20480, 682);
		effect = new Effect3D();
	}

	public FigureRenderer(byte[] fig, Texture[] texture) {
		figure = new Figure(fig);
		figure.setTexture(texture);
		ready = true;
		affine = new AffineTrans();
		layout = new FigureLayout(affine, 4096, 4096, 0, 0);
		layout.setPerspective(1, 20480, 682);
		effect = new Effect3D();
	}	

	/**
	 * Treats scale as a divisor: 6 gives 4096 / 6 = 682, the constructors' default, and 0 throws
	 * ArithmeticException.
	 */
	public final void setPerspective(int near, int zFar, int scale) {
		if (layout != null)
			layout.setPerspective(near, zFar, 4096 / scale);
	}

	public final void setLight(Light light) {
		if (ready)
			effect.setLight(light);
	}

	public final void render(float[] parentMatrix, Graphics3D graphics,
			int x, int y) {
		if (isVisible() && ready) {
			getMatrix(matrix);
			if (parentMatrix != null) {
				multiplyMatrices(parentMatrix, matrix);
				System.arraycopy(resultMatrix, 0, matrix, 0, 16);
			}
			multiplyMatrices(transform, matrix);
			System.arraycopy(resultMatrix, 0, matrix, 0, 16);
			float[] fromArr = matrix;
			int[] toArr = fixedMatrix;
			// Only the top three rows are copied; 1.0 becomes 4096 and 0.5 becomes 2048, with
			// fractions truncated toward zero.
			for(int fp = 0; fp < 12; fp++) {
				toArr[fp] = (int)(fromArr[fp] * 4096.0F);
			}
			affine.set(fixedMatrix);
			graphics.renderFigure(figure, x, y, layout, effect);
		}
	}
	
}
