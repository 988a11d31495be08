void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    gl_FragColor = applyFilter > 0.5 ? vec4(mix(color.rgb, effect(color, textureCoordinate), level), color.a) : color;
}
