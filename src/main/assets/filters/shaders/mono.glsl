vec3 effect(vec4 color, vec2 uv)
{
    float gray = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    return vec3(gray);
}
