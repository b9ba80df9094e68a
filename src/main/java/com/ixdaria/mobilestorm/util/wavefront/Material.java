package com.ixdaria.mobilestorm.util.wavefront;

import com.ixdaria.mobilestorm.util.Texture;

/**
 * A material from an .mtl file ("newmtl" block). Model binds its texture when drawing a group.
 */
public class Material {

    /**
     * For groups that name no material, or one the library lacks. It has no texture.
     */
    public static final Material DEFAULT = new Material();

    static {
        DEFAULT.setName("default");
    }

    private String name;
    private float shininess;
    private Color ambientColor;
    private Color diffuseColor;
    private Color specularColor;
    private String textureName;
    private Texture texture;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShininess(float shininess) {
        this.shininess = shininess;
    }

    public void setAmbientColor(Color ambientColor) {
        this.ambientColor = ambientColor;
    }

    public void setDiffuseColor(Color diffuseColor) {
        this.diffuseColor = diffuseColor;
    }

    public void setSpecularColor(Color specularColor) {
        this.specularColor = specularColor;
    }

    /**
     * The asset path of map_Kd, as written in the file.
     */
    public void setTextureName(String textureName) {
        this.textureName = textureName;
    }

    public Texture getTexture() {
        return texture;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }
}
