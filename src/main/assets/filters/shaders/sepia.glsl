vec3 effect(vec4 color, vec2 uv)
{
    vec3 c = color.rgb;
    return clamp(vec3(dot(c, vec3(0.393, 0.769, 0.189)),
                      dot(c, vec3(0.349, 0.686, 0.168)),
                      dot(c, vec3(0.272, 0.534, 0.131))), 0.0, 1.0);
}
