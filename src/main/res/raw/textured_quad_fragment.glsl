// TexturedQuad (mobilestorm): the texture tinted by u_Color, whose alpha is the quad's opacity.
precision mediump float;

uniform sampler2D u_Texture;
uniform vec4 u_Color;

varying vec2 v_TexCoordinate;

void main()
{
    gl_FragColor = texture2D(u_Texture, v_TexCoordinate) * u_Color;
}
