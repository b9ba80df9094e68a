package com.ixdaria.mobilestorm.util.wavefront;

import java.util.ArrayList;
import java.util.List;

/**
 * A named set of faces drawn with one material ("g" in an .obj file). The face list is created
 * with its final size, and ModelLoader fills each face in place by index.
 */
public class Group {

    private final String name;
    private Material material;
    private final List<Face> faces;

    public Group(String name, Material material, int numberOfFaces) {
        this.name = name;
        this.material = material;

        this.faces = new ArrayList<>(numberOfFaces);
        for (int i = 0; i < numberOfFaces; i++) {
            this.faces.add(new Face());
        }
    }

    public List<Face> getFaces() {
        return faces;
    }

    public int getNumberOfFaces() {
        return faces.size();
    }

    public Material getMaterial() {
        return material;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }
}
