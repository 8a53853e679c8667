package lanrito.hypnosis.crystaltunnel.animation;

import android.opengl.GLES20;

class ShaderLibrary
{
    CrystalTunnelsOpenGL2 crystalTunnelsOpenGL2;

    public ShaderLibrary(CrystalTunnelsOpenGL2 c)
    {
        crystalTunnelsOpenGL2 = c;
    }

    /**
     * Compiles one shader stage from source. type is GLES20.GL_VERTEX_SHADER or
     * GLES20.GL_FRAGMENT_SHADER, and a GL context must be current on the calling thread.
     */
    public int loadShader(int type, String shaderCode)
    {
        // create a vertex shader type (GLES20.GL_VERTEX_SHADER) or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
        int shader = GLES20.glCreateShader(type);

        // add the source code to the shader and compile it
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);

        // glGetShaderiv writes the status at the given offset, so a one-element array at offset 0
        // is enough; 0 means compilation failed.
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);

        if (compiled[0] == 0) {
            GLES20.glDeleteShader(shader);
            shader = 0;
        }

        // return the shader, or 0 if it failed to compile
        return shader;
    }

    /**
     * The vertex color is multiplied by the texel, then alpha is scaled by u_Alpha. For example,
     * vertex alpha 1.0, texel alpha 0.8 and u_Alpha 0.5 give 0.4. The varying names must match the
     * vertex shader exactly or the program won't link.
     */
    static final String F_SHADER__TEXTURES_COLORS =
            // Set the default precision to medium. We don't need as high of a
            // precision in the fragment shader.
            "precision mediump float;\n"+
                    // This is the texture.
                    "uniform sampler2D u_Texture;\n"+
                    "uniform float u_Alpha;"+
                    "varying vec2 v_TexCoordinate;\n"+
                    "varying vec4 v_Color_Buffer;\n"+

                    "void main()\n"+
                    "{\n" +
                    "     gl_FragColor = v_Color_Buffer *(texture2D(u_Texture, v_TexCoordinate));\n" +
                    "gl_FragColor.a *= u_Alpha;" +
                    "}";

    /**
     * Passes color and texture coordinates through unchanged. Callers must look up a_Position,
     * a_Color_Buffer, a_TexCoordinate and u_MVPMatrix by these exact names.
     */
    static final String V_SHADER__TEXTURES_COLORS =
            // This matrix member variable provides a hook to manipulate
            // the coordinates of the objects that use this vertex shader
            "uniform mat4 u_MVPMatrix; \n" +
                    "                      \n" +

                    "attribute vec4 a_Position; \n" +
                    "attribute vec4 a_Color_Buffer;" +
                    //The Texture
                    "attribute vec2 a_TexCoordinate;\n"+

                    "varying vec4 v_Color_Buffer;                                        \n" +
                    //The Texture
                    "varying vec2 v_TexCoordinate; \n"+
                    "\n" +

                    "void main()\n" +
                    "{" +
                    "                                                         \n" +
                    "     v_Color_Buffer = a_Color_Buffer;" +
                    //The Texture
                    "    v_TexCoordinate = a_TexCoordinate;\n"+
                    "          \n" +
                    // the matrix must be included as a modifier of gl_Position
                    "    // multiply the vertex by the matrix to get the normalized screen coordinates.\n" +
                    "    gl_Position = u_MVPMatrix * a_Position;\n" +
                    "} ";
}
