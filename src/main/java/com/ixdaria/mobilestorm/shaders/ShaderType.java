/*
 * The two shader stages, each holding the integer code that Shader.compile passes to
 * GLUtils.createShader.
 */
package com.ixdaria.mobilestorm.shaders;

public enum ShaderType {
    VertexShader(0x8B31),
    FragmentShader(0x8B30);

    private final int intValue;

    private ShaderType(int v){
        intValue = v;
    }

    public int intValue(){
        return intValue;
    }

};
