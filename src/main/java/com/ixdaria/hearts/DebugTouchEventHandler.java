/*
 * Turns a touch-down into a ray through the main viewport and finds the first scene object that
 * ray hits. It prints that object, and if it is a textured quad it flips the quad's green channel
 * between 1 and 0. The scene and viewport live in fields that are filled through the two setters
 * named by the constructor's injection requests.
 */
package com.ixdaria.hearts;

import com.ixdaria.android.input.TouchEvent;
import com.ixdaria.android.input.TouchEventHandler;
import com.ixdaria.android.input.TouchEventType;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.rendering.Viewport;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.mobilestorm.scenegraph.SceneObjectHit;
import com.ixdaria.mobilestorm.sceneobjects.TexturedQuad;
import com.ixdaria.mobilestorm.util.Ray;

public class DebugTouchEventHandler implements TouchEventHandler
{
    private Scene scene;
    private Viewport mainViewport;

    public DebugTouchEventHandler()
    {
        // Both fields start null. onTouchEvent dereferences each of them on a Down event, so both
        // must be set before the first touch-down arrives.
        DependencyInjector.requestInjection(this, "MainViewport", "mainViewport");
        DependencyInjector.requestInjection(this, Scene.class);
    }

    @Override
    public boolean onTouchEvent(TouchEvent touchEvent)
    {
        if (touchEvent.getType() == TouchEventType.Down)
        {
            Ray ray = mainViewport.rayFromPoint(touchEvent.getMotionEvent1().getX(), touchEvent.getMotionEvent1().getY());
            SceneObjectHit first = scene.getFirstHitSceneObject(ray);
            if (first != null)
            {
                System.out.println("Hit: " + first.getSceneObject());

                if (first.getSceneObject() instanceof TexturedQuad)
                {
                    TexturedQuad hitQuad = (TexturedQuad)first.getSceneObject();
                    // Only a value of exactly 1.0 goes to 0. Any other value goes to 1, so a quad
                    // at 0.5 green first turns full green and then toggles from there.
                    if (hitQuad.getColorG() == 1.0f)
                    {
                        hitQuad.setColorG(0);
                    }
                    else
                    {
                        hitQuad.setColorG(1);
                    }
                }
            }
        }

        // Returns false on every path, whether or not anything was hit or toggled.
        return false;
    }

    public void setScene(Scene s)
    {
        scene = s;
    }

    public void setMainViewport(Viewport viewport)
    {
        mainViewport = viewport;
    }
}
