/**
 * Keeps scale, translation and an accumulated rotation for a 3D node, and rebuilds a combined 4x4
 * row-major matrix lazily. Mutators write into the private arrays and set dirty; getMatrix
 * recomputes only when dirty and caches the result. Every product goes through multiplyMatrices
 * into the shared resultMatrix, so each step copies it out before the next multiplication.
 */
public abstract class Transform
        extends Node3D {

    /**
     * Starts false, so getMatrix returns the identity cachedMatrix until a mutator runs.
     */
    private boolean dirty = false;
    private float[] scale = {1.0F, 1.0F, 1.0F};
    private float[] translation = {0.0F, 0.0F, 0.0F};
    /**
     * Scratch array: filled by buildAxisRotation, and overwritten by getMatrix on each rebuild.
     */
    private float[] rotation = new float[16];
    private float[] axis = new float[3];
    /**
     * Overwritten by every multiplyMatrices call; protected so subclasses can read a product
     * before the next call.
     */
    protected float[] resultMatrix = new float[16];
    private float[] tempMatrix = new float[16];
    private float[] product = new float[16];
    /**
     * Holds the accumulated rotation: rotateAxis and multiply multiply into it on the right,
     * rotateY replaces it, identity resets it.
     */
    private float[] scaleMatrix = {
        1.0F, 0.0F, 0.0F, 0.0F,
        0.0F, 1.0F, 0.0F, 0.0F,
        0.0F, 0.0F, 1.0F, 0.0F,
        0.0F, 0.0F, 0.0F, 1.0F
    };
    private float[] translateMatrix = {
        1.0F, 0.0F, 0.0F, 0.0F,
        0.0F, 1.0F, 0.0F, 0.0F,
        0.0F, 0.0F, 1.0F, 0.0F,
        0.0F, 0.0F, 0.0F, 1.0F
    };
    private float[] cachedMatrix = {
        1.0F, 0.0F, 0.0F, 0.0F,
        0.0F, 1.0F, 0.0F, 0.0F,
        0.0F, 0.0F, 1.0F, 0.0F,
        0.0F, 0.0F, 0.0F, 1.0F
    };

    /**
     * Result is (translation matrix × accumulated rotation × diagonal scale), then multiplied on
     * the left by translateMatrix; out needs at least 16 floats.
     */
    public final void getMatrix(float[] out) {
        if (!dirty) {
            System.arraycopy(cachedMatrix, 0, out, 0, 16);
            return;
        }

        MathUtil3D.loadIdentity(rotation);
        // Translation goes in elements 3, 7 and 11, the last column of a row-major matrix.
        rotation[3] = translation[0];
        rotation[7] = translation[1];
        rotation[11] = translation[2];
        multiplyMatrices(rotation, scaleMatrix);
        // Copied back because the next multiplyMatrices call overwrites resultMatrix.
        System.arraycopy(resultMatrix, 0, rotation, 0, 16);

        MathUtil3D.loadIdentity(tempMatrix);
        tempMatrix[0] = scale[0];
        tempMatrix[5] = scale[1];
        tempMatrix[10] = scale[2];
        multiplyMatrices(rotation, tempMatrix);
        System.arraycopy(resultMatrix, 0, tempMatrix, 0, 16);

        multiplyMatrices(translateMatrix, tempMatrix);
        System.arraycopy(resultMatrix, 0, cachedMatrix, 0, 16);
        System.arraycopy(resultMatrix, 0, out, 0, 16);
        // Cleared only after cachedMatrix holds the new result, so the next call can return the
        // cache.
        dirty = false;
    }

    /**
     * Restores each factor to 1, discarding everything accumulated by scale().
     */
    public void resetScale(float x, float y, float z) {
        scale[0] = 1.0F;
        scale[1] = 1.0F;
        scale[2] = 1.0F;
        dirty = true;
    }

    /**
     * Replaces the translation, unlike moveLocal, storing coordinates multiplied by 0.02455;
     * translate(100, 0, 0) stores 2.455.
     */
    public final void translate(float x, float y, float z) {
        translation[0] = x * 0.02455F;
        translation[1] = y * 0.02455F;
        translation[2] = z * 0.02455F;
        dirty = true;
    }

    /**
     * Divides by the same factor to return caller units, so 2.455 comes back as about 100; out
     * needs at least 3 floats.
     */
    public final void getTranslation(float[] out) {
        System.arraycopy(translation, 0, out, 0, 3);
        out[0] /= 0.02455F;
        out[1] /= 0.02455F;
        out[2] /= 0.02455F;
    }

    /**
     * Cumulative: scale(2, 2, 2) applied twice gives factors of 4.
     */
    public void scale(float x, float y, float z) {
        scale[0] *= x;
        scale[1] *= y;
        scale[2] *= z;
        dirty = true;
    }

    /**
     * Replaces any earlier rotation with one about the Y axis by angle degrees, unlike rotateAxis,
     * which accumulates.
     */
    public final void rotateY(float angle, float x, float y, float z) {
        buildAxisRotation(angle, 0.0F, 1.0F, 0.0F);
        System.arraycopy(rotation, 0, scaleMatrix, 0, 16);
        dirty = true;
    }

    public final void rotateAxis(float angle, float x, float y, float z) {
        // A zero axis leaves the matrix and the dirty flag unchanged.
        if (x != 0.0F || y != 0.0F || z != 0.0F) {
            buildAxisRotation(angle, x, y, z);
            multiplyMatrices(scaleMatrix, rotation);
            System.arraycopy(resultMatrix, 0, scaleMatrix, 0, 16);
            dirty = true;
        }
    }

    public final void moveLocal(float x, float y, float z) {
        translation[0] += x * 0.02455F;
        translation[1] += y * 0.02455F;
        translation[2] += z * 0.02455F;
        dirty = true;
    }

    // Builds a rotation of the given angle (degrees) about the normalized axis into "rotation"
    private void buildAxisRotation(float angle, float x, float y, float z) {
        axis[0] = x;
        axis[1] = y;
        axis[2] = z;

        MathUtil3D.normalize(axis);
        // The normalized vector is read from MathUtil3D.normal, so it is copied into axis at once.
        System.arraycopy(MathUtil3D.normal, 0, axis, 0, 3);

        float cos = (float) Math.cos(Math.toRadians(angle));
        float sin = (float) Math.sin(Math.toRadians(angle));
        float oneMinusCos = 1.0F - cos;

        // Axis-angle rotation. For 90 degrees about Y: cos 0, sin 1, so elements 0 and 10 become
        // 0, element 5 becomes 1, element 2 becomes 1 and element 8 becomes -1.
        rotation[0] = cos + axis[0] * axis[0] * oneMinusCos;
        rotation[5] = cos + axis[1] * axis[1] * oneMinusCos;
        rotation[10] = cos + axis[2] * axis[2] * oneMinusCos;

        float c01 = axis[0] * axis[1] * oneMinusCos;
        float c02 = axis[2] * sin;
        rotation[4] = c01 + c02;
        rotation[1] = c01 - c02;

        c01 = axis[0] * axis[2] * oneMinusCos;
        c02 = axis[1] * sin;
        rotation[8] = c01 - c02;
        rotation[2] = c01 + c02;

        c01 = axis[1] * axis[2] * oneMinusCos;
        c02 = axis[0] * sin;
        rotation[9] = c01 + c02;
        rotation[6] = c01 - c02;

        // Clears the translation column and the bottom row, because getMatrix leaves translation
        // values in this array.
        rotation[12] = 0.0F;
        rotation[13] = 0.0F;
        rotation[14] = 0.0F;
        rotation[15] = 1.0F;
        rotation[3] = 0.0F;
        rotation[7] = 0.0F;
        rotation[11] = 0.0F;
    }

    /**
     * Row-major product left × right written into resultMatrix; neither argument may be
     * resultMatrix itself, since it is written while the products are still being computed.
     */
    protected final void multiplyMatrices(float[] left, float[] right) {
        resultMatrix[0] = left[0] * right[0] + left[1] * right[4] + left[2] * right[8] + left[3] * right[12];
        resultMatrix[1] = left[0] * right[1] + left[1] * right[5] + left[2] * right[9] + left[3] * right[13];
        resultMatrix[2] = left[0] * right[2] + left[1] * right[6] + left[2] * right[10] + left[3] * right[14];
        resultMatrix[3] = left[0] * right[3] + left[1] * right[7] + left[2] * right[11] + left[3] * right[15];

        resultMatrix[4] = left[4] * right[0] + left[5] * right[4] + left[6] * right[8] + left[7] * right[12];
        resultMatrix[5] = left[4] * right[1] + left[5] * right[5] + left[6] * right[9] + left[7] * right[13];
        resultMatrix[6] = left[4] * right[2] + left[5] * right[6] + left[6] * right[10] + left[7] * right[14];
        resultMatrix[7] = left[4] * right[3] + left[5] * right[7] + left[6] * right[11] + left[7] * right[15];

        resultMatrix[8] = left[8] * right[0] + left[9] * right[4] + left[10] * right[8] + left[11] * right[12];
        resultMatrix[9] = left[8] * right[1] + left[9] * right[5] + left[10] * right[9] + left[11] * right[13];
        resultMatrix[10] = left[8] * right[2] + left[9] * right[6] + left[10] * right[10] + left[11] * right[14];
        resultMatrix[11] = left[8] * right[3] + left[9] * right[7] + left[10] * right[11] + left[11] * right[15];

        resultMatrix[12] = left[12] * right[0] + left[13] * right[4] + left[14] * right[8] + left[15] * right[12];
        resultMatrix[13] = left[12] * right[1] + left[13] * right[5] + left[14] * right[9] + left[15] * right[13];
        resultMatrix[14] = left[12] * right[2] + left[13] * right[6] + left[14] * right[10] + left[15] * right[14];
        resultMatrix[15] = left[12] * right[3] + left[13] * right[7] + left[14] * right[11] + left[15] * right[15];
    }

    /**
     * resetScale and translate set dirty, so the reset rotation is picked up on the next
     * getMatrix.
     */
    public final void identity() {
        resetScale(1.0F, 1.0F, 1.0F);
        translate(0.0F, 0.0F, 0.0F);
        MathUtil3D.loadIdentity(scaleMatrix);
    }

    /**
     * m multiplies the accumulated rotation on the right, then the full matrix is rebuilt into
     * product for store.
     */
    public final void multiply(float[] m) {
        multiplyMatrices(scaleMatrix, m);
        System.arraycopy(resultMatrix, 0, scaleMatrix, 0, 16);
        dirty = true;
        getMatrix(product);
    }

    /**
     * Returns the matrix from the last multiply call, or all zeros if multiply has never run.
     */
    public final void store(float[] out) {
        System.arraycopy(product, 0, out, 0, 16);
    }
}
