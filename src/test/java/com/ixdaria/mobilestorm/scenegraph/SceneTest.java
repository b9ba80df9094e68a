package com.ixdaria.mobilestorm.scenegraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.view.WindowInsets;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.MobileStormTestObjects;
import com.ixdaria.mobilestorm.rendering.Viewport;
import com.ixdaria.mobilestorm.sceneobjects.TexturedQuad;
import com.ixdaria.mobilestorm.util.Ray;
import com.ixdaria.mobilestorm.util.Texture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SceneTest {

    @After
    public void resetInjector() {
        DependencyInjector.reset();
    }

    @Test
    public void rayFromScreenPointHitsTheNearestQuadOnItsPath() {
        final Scene scene = MobileStormTestObjects.createObjects();
        Viewport viewport = DependencyInjector.getObjectWithGlobalId("MainViewport");
        // An 800x480 landscape surface without insets: the frustum spans x from -5/3 to 5/3 and y
        // from -1 to 1 on the near plane (z = -1).
        viewport.setWindowInsets(new WindowInsets.Builder().build());
        viewport.setDimensions(800, 480);

        final TexturedQuad nearQuad = new TexturedQuad();
        final TexturedQuad farQuad = new TexturedQuad();
        scene.runInTransaction(new Runnable() {
            @Override
            public void run() {
                nearQuad.setFrontTexture(new Texture());
                SceneNode nearNode = scene.getRootSceneNode().createChild();
                nearNode.translateTo(0.0f, 0.0f, -3.0f);
                nearNode.addSceneObject(nearQuad);

                farQuad.setFrontTexture(new Texture());
                farQuad.setWidth(4.0f);
                SceneNode farNode = scene.getRootSceneNode().createChild();
                farNode.translateTo(0.0f, 0.0f, -5.0f);
                farNode.addSceneObject(farQuad);
            }
        });

        // A frame records each node's transform, which hit-testing uses (as on the GL thread).
        viewport.render();

        // The screen centre looks straight down -z and meets the 1x1 quad 3 units away first.
        SceneObjectHit centreHit = scene.getFirstHitSceneObject(viewport.rayFromPoint(400, 240));
        assertSame(nearQuad, centreHit.getSceneObject());
        assertEquals(3.0f, centreHit.getRayLength(), 0.0001f);

        // 72 px right of centre the ray runs along (0.3, 0, -1): it passes the near quad at
        // x = 0.9 and meets the 4-unit-wide quad at x = 1.5.
        Ray ray = viewport.rayFromPoint(472, 240);
        SceneObjectHit sideHit = scene.getFirstHitSceneObject(ray);
        assertSame(farQuad, sideHit.getSceneObject());
        assertEquals(1.5f, sideHit.getX(), 0.0001f);
        assertEquals(0.0f, sideHit.getY(), 0.0001f);
        assertEquals((float)Math.sqrt(1.5 * 1.5 + 5 * 5), sideHit.getRayLength(), 0.0001f);
    }
}
