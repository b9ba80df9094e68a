/*
 * Converts between screen pixels and the coordinate space of the scene object named "UIPlane" in
 * the main viewport. The viewport turns screen corners into rays, and each ray is hit-tested
 * against that plane. The four hit points form a Quad whose width and height give the scale
 * factors for both conversion methods. The full-screen quad is computed once and cached, while the
 * safe-area quad, shrunk by the window insets, is rebuilt on every call.
 */
package com.ixdaria.mobilestorm.util;

import android.view.WindowInsets;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.rendering.Viewport;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.mobilestorm.scenegraph.SceneObject;
import com.ixdaria.mobilestorm.scenegraph.SceneObjectHit;
import com.ixdaria.mobilestorm.sceneobjects.Plane;
import com.galroren.util.Predicate;

public class ObjectSpaceMapper {

    /**
     * Plain mutable pair of coordinates, used for both pixel values and plane-space values.
     */
    public static class Point {

        public float x;
        public float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    public static class Size {

        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private Viewport mainViewport;

    /**
     * Null until getUiPlaneCorners first runs, then never recomputed, so a later change of
     * viewport size is not reflected.
     */
    private Quad uiPlaneCorners;

    public ObjectSpaceMapper() {
        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, "MainViewport", "mainViewport");
    }

    public Size getScreenSizeInPixels() {
        return new ObjectSpaceMapper.Size(this.mainViewport.getPixelWidth(), this.mainViewport.getPixelHeight());
    }

    /**
     * Only scales, with no offset for where the plane's corners lie: with a plane width of 2.0 and
     * a screen width of 1080, x = 0.5 becomes 0.5 * 1080 / 2.0 = 270.
     */
    public Point convertFromObjectSpaceToPixels(Point objectSpacePoint) {
        Size size = getScreenSizeInPixels();

        int screenWidthInPixels = size.width;
        int screenHeightInPixels = size.height;

        Quad objectSpaceQuad = getUiPlaneCorners();

        // Width comes from the top edge and height from the left edge, and abs keeps both positive
        // whichever way the plane's axes point; a zero extent makes the float division give
        // infinity or NaN.
        float objectSpaceWidth = Math.abs(objectSpaceQuad.getTopRight().getX() - objectSpaceQuad.getTopLeft().getX());
        float objectSpaceHeight = Math.abs(objectSpaceQuad.getTopLeft().getY() - objectSpaceQuad.getBottomLeft().getY());
        float objectSpacePixelsWidth = objectSpacePoint.x * screenWidthInPixels / objectSpaceWidth;
        float objectSpacePixelsHeight = objectSpacePoint.y * screenHeightInPixels / objectSpaceHeight;

        return new ObjectSpaceMapper.Point(objectSpacePixelsWidth, objectSpacePixelsHeight);
    }

    /**
     * Inverse of the method above: 270 px on a 1080 px screen with a plane width of 2.0 gives 270
     * * 2.0 / 1080 = 0.5; a zero screen dimension gives infinity or NaN.
     */
    public Point convertFromPixelsToObjectSpace(Point pixelSpacePoint) {
        Size size = getScreenSizeInPixels();

        int screenWidthInPixels = size.width;
        int screenHeightInPixels = size.height;

        Quad objectSpaceQuad = getUiPlaneCorners();

        float objectSpaceWidth = Math.abs(objectSpaceQuad.getTopRight().getX() - objectSpaceQuad.getTopLeft().getX());
        float objectSpaceHeight = Math.abs(objectSpaceQuad.getTopLeft().getY() - objectSpaceQuad.getBottomLeft().getY());
        float objectSpacePixelsWidth = pixelSpacePoint.x * objectSpaceWidth / screenWidthInPixels;
        float objectSpacePixelsHeight = pixelSpacePoint.y * objectSpaceHeight / screenHeightInPixels;

        return new ObjectSpaceMapper.Point(objectSpacePixelsWidth, objectSpacePixelsHeight);
    }

    public Quad getUiPlaneCorners() {
        if (uiPlaneCorners == null) {
            Size size = getScreenSizeInPixels();

            int screenWidthInPixels = size.width;
            int screenHeightInPixels = size.height;

            // Corners are in the order getObjectSpaceQuad reads them (top-left, top-right,
            // bottom-right, bottom-left), with pixel y growing downward from the top edge.
            float[][] points = new float[4][];

            points[0] = new float[] {0, 0};
            points[1] = new float[] {screenWidthInPixels, 0};
            points[2] = new float[] {screenWidthInPixels, screenHeightInPixels};
            points[3] = new float[] {0, screenHeightInPixels};

            uiPlaneCorners = getObjectSpaceQuad(points);
        }

        return uiPlaneCorners;
    }

    /**
     * Rebuilt on every call from the current window insets; unlike the full-screen quad, nothing
     * is cached.
     */
    public Quad getUiPlaneSafeAreaCorners() {
        Size size = getScreenSizeInPixels();

        WindowInsets windowInsets = AndroidUtils.getWindowInsets();

        // We are assuming these framework SDK methods return pixel values
        float insetLeft = windowInsets.getSystemWindowInsetLeft();
        float insetRight = windowInsets.getSystemWindowInsetRight();
        float insetBottom = windowInsets.getSystemWindowInsetBottom();
        float insetTop = windowInsets.getSystemWindowInsetTop();

        int screenWidthInPixels = size.width;
        int screenHeightInPixels = size.height;

        float[][] points = new float[4][];

        // Example: on a 1080 x 2340 screen with a top inset of 80 and the other insets 0, the
        // corners are (0,80), (1080,80), (1080,2340) and (0,2340).
        points[0] = new float[] {insetLeft, insetTop};
        points[1] = new float[] {screenWidthInPixels - insetRight, insetTop};
        points[2] = new float[] {screenWidthInPixels - insetRight, screenHeightInPixels - insetBottom};
        points[3] = new float[] {insetLeft, screenHeightInPixels - insetBottom};

        Quad objectSpaceQuad = getObjectSpaceQuad(points);

        return objectSpaceQuad;
    }

    /**
     * Expects at least four pixel points ordered top-left, top-right, bottom-right, bottom-left;
     * fewer throws ArrayIndexOutOfBoundsException.
     */
    protected Quad getObjectSpaceQuad(float[][] screenPixelPoints) {

        Size size = getScreenSizeInPixels();

        int screenWidthInPixels = size.width;
        int screenHeightInPixels = size.height;

        Ray topLeftRay = this.mainViewport.rayFromPoint(screenPixelPoints[0][0], screenPixelPoints[0][1]);
        Ray topRightRay = this.mainViewport.rayFromPoint(screenPixelPoints[1][0], screenPixelPoints[1][1]);
        Ray bottomRightRay = this.mainViewport.rayFromPoint(screenPixelPoints[2][0], screenPixelPoints[2][1]);
        Ray bottomLeftRay = this.mainViewport.rayFromPoint(screenPixelPoints[3][0], screenPixelPoints[3][1]);

        Scene mainScene = this.mainViewport.getScene();

        // The scene must contain an object of this name that is a Plane; both the cast and the
        // next call depend on it.
        final Plane plane = (Plane) mainScene.getSceneObjectByName("UIPlane");
        // The plane is made hit-testable only for these four queries and is switched back
        // afterwards.
        plane.setIntersectable(true);

        // Each query passes a predicate that is true only for the UI plane, so the hit is filtered
        // down to that object rather than anything else along the ray.
        SceneObjectHit bottomLeftHit = mainScene.getFirstHitSceneObject(bottomLeftRay, new Predicate<SceneObject>() {
            @Override
            public boolean apply(SceneObject sceneObject) {
                return sceneObject.equals(plane);
            }
        });

        SceneObjectHit bottomRightHit = mainScene.getFirstHitSceneObject(bottomRightRay, new Predicate<SceneObject>() {
            @Override
            public boolean apply(SceneObject sceneObject) {
                return sceneObject.equals(plane);
            }
        });

        SceneObjectHit topLeftHit = mainScene.getFirstHitSceneObject(topLeftRay, new Predicate<SceneObject>() {
            @Override
            public boolean apply(SceneObject sceneObject) {
                return sceneObject.equals(plane);
            }
        });

        SceneObjectHit topRightHit = mainScene.getFirstHitSceneObject(topRightRay, new Predicate<SceneObject>() {
            @Override
            public boolean apply(SceneObject sceneObject) {
                return sceneObject.equals(plane);
            }
        });

        plane.setIntersectable(false);

        Quad result = new Quad();

        // Only x and y of each hit are stored, so the result is a flat quad and the depth
        // component is dropped.
        result.setBottomLeft(new Float2(bottomLeftHit.getX(), bottomLeftHit.getY()));
        result.setBottomRight(new Float2(bottomRightHit.getX(), bottomRightHit.getY()));
        result.setTopLeft(new Float2(topLeftHit.getX(), topLeftHit.getY()));
        result.setTopRight(new Float2(topRightHit.getX(), topRightHit.getY()));

        return result;
    }

    public void setMainViewport(Viewport mainViewport) {
        this.mainViewport = mainViewport;
    }
}
