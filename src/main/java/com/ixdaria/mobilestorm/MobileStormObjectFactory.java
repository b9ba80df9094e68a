/*
 * Creates the rendering objects shared through DependencyInjector and registers them under the
 * names other classes request, such as MainViewportRenderer, which MobileStormSurfaceView asks
 * for. Several objects are constructed and their references dropped, so anything they contribute
 * comes from their own constructors.
 */
package com.ixdaria.mobilestorm;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.rendering.Viewport;
import com.ixdaria.mobilestorm.rendering.ViewportRenderer;
import com.ixdaria.mobilestorm.shaders.ShaderProgramLoader;
import com.ixdaria.mobilestorm.util.FramerateTracker;
import com.ixdaria.mobilestorm.util.GraphicsThreadHelper;
import com.ixdaria.mobilestorm.util.ObjectSpaceMapper;
import com.ixdaria.mobilestorm.util.OpenGLAssetManager;
import com.ixdaria.mobilestorm.util.OpenGLErrorTracker;
import com.ixdaria.mobilestorm.util.TextureLoader;
import com.ixdaria.mobilestorm.util.wavefront.ModelLoader;

public class MobileStormObjectFactory
{
    public static void createObjects()
    {
        // The animation clock starts counting from this call.
        AnimationTimeSource animationTimeSource = new AnimationTimeSource();
        DependencyInjector.registerObject(animationTimeSource, "AnimationTimeSource");

        new OpenGLAssetManager();
        new ShaderProgramLoader();
        new TextureLoader();
        new GraphicsThreadHelper();
        new ModelLoader();

        Viewport viewport = new Viewport();
        DependencyInjector.registerObject(viewport, "MainViewport");

        ViewportRenderer viewportRenderer = new ViewportRenderer();
        // The renderer is given the main viewport before it is registered.
        viewportRenderer.setViewport(viewport);

        DependencyInjector.registerObject(viewportRenderer, "MainViewportRenderer");

        new ObjectSpaceMapper();
        new OpenGLErrorTracker();
        new FramerateTracker();
    }
}
