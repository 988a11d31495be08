vec3 effect(vec4 color, vec2 uv)
{
    vec4 mask = texture2D(inputImageTexture4, uv);
    return color.rgb * mask.rgb;
}
