package lanrito.hypnosis.crystaltunnel.graphics;

/**
 * Base of the shapes drawn by the GL visuals. A shape holds N points: vertices as x, y, z
 * triples, colors as RGBA quadruples and texels as u, v pairs, all in the same point order.
 * Subclasses allocate the arrays; the texel fillers here expect a funnel stored ring by ring with
 * RING_POINTS points a ring.
 */
public class AstralShape {

    // the texel layouts below are made for rings of 600 / 60 = 10 points
    private static final int RING_POINTS = 10;

    protected int N;
    protected float[] vertices;
    protected float[] colors;
    protected float[] texels;

    public float[] getVertices() {
        return vertices;
    }

    public float[] getColors() {
        return colors;
    }

    public float[] getTexels() {
        return texels;
    }

    /**
     * Detailed tiling: every quad between two neighbouring points of two neighbouring rings shows
     * the whole texture. u alternates 0, 1 around the ring (10 is even, so the quad that closes the
     * ring alternates as well) and v alternates 0, 1 from ring to ring.
     */
    public void createTexels_10() {
        final int rings = N / RING_POINTS;
        int t = 0;
        for (int j = 0; j < rings; j++) {
            for (int k = 0; k < RING_POINTS; k++) {
                texels[t++] = k % 2;
                texels[t++] = j % 2;
            }
        }
    }

    /**
     * Smooth layout: the texture is spread once around the circumference (u = k / 10) and once
     * along the whole funnel (v runs from 0 at the first ring to 1 at the last).
     */
    public void createTexels_10Smooth2() {
        final int rings = N / RING_POINTS;
        int t = 0;
        for (int j = 0; j < rings; j++) {
            final float v = (float) j / (rings - 1);
            for (int k = 0; k < RING_POINTS; k++) {
                texels[t++] = (float) k / RING_POINTS;
                texels[t++] = v;
            }
        }
    }
}
