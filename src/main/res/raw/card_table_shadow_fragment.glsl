// CardTableShadow (cardgame.ui): the darkness texture as it is, its alpha shading the table below.
precision mediump float;

uniform sampler2D u_Texture;

varying vec2 v_TexCoordinate;

void main()
{
    gl_FragColor = texture2D(u_Texture, v_TexCoordinate);
}
