/*
 * Lets code queue work on the GL thread by forwarding it to the injected main viewport renderer.
 */
package com.ixdaria.mobilestorm.util;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.rendering.ViewportRenderer;

public class GraphicsThreadHelper {

    private ViewportRenderer viewportRenderer;

    public GraphicsThreadHelper() {
        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, "MainViewportRenderer", "viewportRenderer");
    }

    /**
     * viewportRenderer must have been injected first; the runnable is passed on unchanged.
     */
    public void runOnGLThread(Runnable runnable) {
        viewportRenderer.runOnGLThread(runnable);
    }

    public void setViewportRenderer(ViewportRenderer viewportRenderer) {
        this.viewportRenderer = viewportRenderer;
    }
}
