// TexturedQuad (mobilestorm): a quad of (x, y) positions with (u, v) texture coordinates.
// Attribute locations are bound by ShaderProgram: a_Position = 0, a_TexCoordinate = 1.
uniform mat4 u_MVPMatrix;

attribute vec4 a_Position;
attribute vec2 a_TexCoordinate;

varying vec2 v_TexCoordinate;

void main()
{
    v_TexCoordinate = a_TexCoordinate;

    // z = 0 and w = 1 are filled in for the two floats per vertex.
    gl_Position = u_MVPMatrix * a_Position;
}
