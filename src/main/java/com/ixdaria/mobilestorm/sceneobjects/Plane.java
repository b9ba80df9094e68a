/*
 * Picking-only object: render draws nothing, and getRayIntersection intersects a ray with the
 * plane z = 0 in the ray's own coordinates.
 */
package com.ixdaria.mobilestorm.sceneobjects;

import com.ixdaria.mobilestorm.scenegraph.MatrixStack;
import com.ixdaria.mobilestorm.scenegraph.SceneObject;
import com.ixdaria.mobilestorm.scenegraph.SceneObjectHit;
import com.ixdaria.mobilestorm.util.Ray;

public class Plane extends SceneObject {
    public Plane() {
        super();
    }
    
    public void render(MatrixStack matrixStack) { }

    public SceneObjectHit getRayIntersection(Ray ray) {
        if (!intersectable) {
            return null;
        }
        
        // A ray with no z component is parallel to the plane and gets no hit.
        if (ray.getDirectionZ() == 0) {
            return null;
        }
        
        // t solves originZ + directionZ * t = 0. Example: origin z 5 and direction z -1 give t =
        // 5. A negative t, meaning the plane lies behind the origin, is still returned as a hit.
        float t = -ray.getOriginZ() / ray.getDirectionZ();
        
        float xHit = ray.getOriginX() + (ray.getDirectionX() * t);
        float yHit = ray.getOriginY() + (ray.getDirectionY() * t);
        
        SceneObjectHit hit = new SceneObjectHit();
        hit.setSceneObject(this);
        hit.setX(xHit);
        hit.setY(yHit);
        // Computed from the ray, so the result is 0 up to float rounding.
        hit.setZ(ray.getOriginZ() + (ray.getDirectionZ() * t));
        hit.setRayLength(t);
        
        return hit;
    }
}
