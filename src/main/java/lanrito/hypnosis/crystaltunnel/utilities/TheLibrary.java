package lanrito.hypnosis.crystaltunnel.utilities;

public class TheLibrary {

    /**
     * Indices for glDrawElements(GL_TRIANGLES) over a shape stored ring by ring, numberOfVertices /
     * kmax rings of kmax points. Each point k of a ring forms a quad with point k + 1 (wrapping to
     * 0 after the last point) and the same two points of the next ring; each quad is two
     * triangles. That gives (rings - 1) * kmax * 6 indices, e.g. 59 * 10 * 6 = 3540 for 600
     * vertices and kmax 10. Values are vertex numbers, so numberOfVertices must stay below 65536
     * for the unsigned short draw.
     */
    public static short[] createIndices(int numberOfVertices, int kmax) {
        final int rings = numberOfVertices / kmax;
        final short[] indices = new short[(rings - 1) * kmax * 6];
        int i = 0;
        for (int j = 0; j < rings - 1; j++) {
            final int ring = j * kmax;
            final int nextRing = ring + kmax;
            for (int k = 0; k < kmax; k++) {
                final int k2 = (k + 1) % kmax;
                // first triangle: this point, the same point on the next ring, the neighbour
                indices[i++] = (short) (ring + k);
                indices[i++] = (short) (nextRing + k);
                indices[i++] = (short) (ring + k2);
                // second triangle: the neighbour, the same point on the next ring, its neighbour
                indices[i++] = (short) (ring + k2);
                indices[i++] = (short) (nextRing + k);
                indices[i++] = (short) (nextRing + k2);
            }
        }
        return indices;
    }
}
