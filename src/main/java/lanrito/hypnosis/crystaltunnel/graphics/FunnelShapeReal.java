/*
 * Builds a funnel-shaped mesh of N points, laid out as jmax rings of kmax points each. Ring radius
 * grows with the ring index and depth grows linearly along z. The constructor fixes the parameters
 * and allocates coordinate and optional color storage. create first fills texture coordinates with
 * one of two inherited texel routines, then computes the vertices. N, vertices, texels and colors
 * are inherited fields.
 */
package lanrito.hypnosis.crystaltunnel.graphics;

public class FunnelShapeReal extends AstralShape{
    private final float radie;
    private final int jmax;
    private final float zadjuster;
    private final int xmode;
    private final int ymode;
    private final int kmax;
    private final float adj;
    private final float[][] coords;

    private int verticeCounter = 0;

    public FunnelShapeReal(int N, int jmax, int xmode, int ymode, float adj, float radie, float zadjuster, boolean hasColors) {
        this.N = N;
        this.radie = radie;
        this.jmax = jmax;
        this.zadjuster = zadjuster;
        this.ymode = ymode;
        this.xmode = xmode;
        this.adj = adj;
        coords = new float[N][3];
        // Integer division: for N=100 and jmax=8, kmax is 12, so only 96 points are filled and the
        // last four stay at (0,0,0). A jmax of 0 throws ArithmeticException.
        kmax = N / jmax;
        if(hasColors){
            colors = new float[this.N * 4];
        }
    }

    private void CreateGeometry() {
        vertices = new float[this.N * 3];
        verticeCounter = 0;
        for (int j = 0; j < jmax; j++) {
            for (int k = 0; k < kmax; k++) {
// the first ring uses the same radius as the second one
                int jmodifier = j;
                if (j < 1) {
                    jmodifier = 1;
                }
// ring radius grows with j, giving the funnel its cone shape
                float y = (float) (0.3 * xmode * adj * (jmodifier) * radie * Math.cos(k * 2* Math.PI/kmax));
                float x = (float) (0.3 * ymode * adj * (jmodifier) * radie * Math.sin(k * 2* Math.PI/kmax));
// depth along the funnel axis
                float z = j * adj * zadjuster;
                coords[verticeCounter][0] = x;
                coords[verticeCounter][1] = y;
                coords[verticeCounter][2] = z;
                verticeCounter++;
            }
        }
        // create actual geometry
        int vertexIndex = 0;
        // Flattens the points into consecutive x,y,z triplets, giving N*3 floats.
        for (int v = 0; v < N; v++) {
            vertices[vertexIndex++] = coords[v][0];
            vertices[vertexIndex++] = coords[v][1];
            vertices[vertexIndex++] = coords[v][2];
            }
    }

  public void create(int mode)
  {
      texels = new float[N * 2];
      // Any mode other than 0 or 1 leaves every texel at zero.
      if (mode == 0) {
          createTexels_10Smooth2();
      }
      else if(mode == 1)
      {
          createTexels_10();
      }
      CreateGeometry();
  }
}
