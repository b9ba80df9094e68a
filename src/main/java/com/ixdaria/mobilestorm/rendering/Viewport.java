package com.ixdaria.mobilestorm.rendering;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.WindowInsets;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.MobileStormDebugConstants;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.mobilestorm.sceneobjects.Camera;
import com.ixdaria.mobilestorm.util.Ray;
import com.ixdaria.mobilestorm.util.ViewportScreenshot;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates a 3d viewport (camera, frustum). Renders the scene that it is
 * associated with.
 */
public class Viewport {

	private static final Logger logger = LoggerFactory.getLogger("Viewport");

    private Scene scene;

    // The camera currently used by this viewport.
    private Camera camera;

    // The near and far plane of the viewport frustum
    private float frustumNear;
    private float frustumFar;

    // Used to derive frustum left, right, top, and bottom.
    private int pixelWidth;
    private int pixelHeight;

    // Aspect ratio changes depending on which dimension is greater.
    private float xAspectRatio;
    private float yAspectRatio;

    private float frustumLeft;
    private float frustumRight;
    private float frustumBottom;
    private float frustumTop;

    // The colors used to redraw the view at the beginning of each frame.
    private float clearColorR;
    private float clearColorG;
    private float clearColorB;

    private WindowInsets windowInsets;

    /**
     * Registers with the injector and asks for a Scene. render and updateViewport both dereference
     * scene, so it must be set before either runs.
     */
    public Viewport() {
    	// Register us with the dependency injection service
    	DependencyInjector.registerObject(this);
    	DependencyInjector.requestInjection(this, Scene.class);

        // Set default values.
        this.frustumNear = 1.0f;
        this.frustumFar = 1000.0f;

        // The RGB values to cover the viewport with at the beginning of each frame.
        this.clearColorR = 0.0f;
        this.clearColorG = 0.0f;
        this.clearColorB = 0.0f;
    }

    /**
     * Both color and depth are cleared; without the depth bit, depth tests would compare against
     * the previous frame's depth values.
     */
    public void render() {

        // Clear the previous frame's rendering results, then tell the scene to render itself.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        scene.render();
    }

    /**
     * Given a pair of screen coordinates, creates a ray originating at the center of the camera
     * and extending through the frustum to an object in the scene.
     *
     * The coordinates may be taken from a touchEvent in MotionEvent
     *
     * @param screenPointX The x coordinate of the touch event.
     * @param screenPointY The y coordinate of the touch event.
     * @return The calculated ray.
     */
    public Ray rayFromPoint(float screenPointX, float screenPointY) {
        Ray ray;

        // Maps the screen point onto the frustum rectangle. For a 2000x1000 view with frustumLeft
        // -2 and frustumRight 2, screenPointX 1500 gives 0.75 * 4 - 2 = 1. Y is flipped because
        // screen y grows downward while frustum y grows upward. A pixelWidth or pixelHeight of 0
        // makes these values non-finite.
        float x = (screenPointX * 1.0f / pixelWidth) *
                    (frustumRight - frustumLeft) +
                    frustumLeft;
        float y = ((pixelHeight - screenPointY * 1.0f) / pixelHeight) *
                    (frustumTop - frustumBottom) +
                    frustumBottom;
        // The frustum bounds lie on the near plane at z = -frustumNear, so this point sits on that
        // plane.
        float z = -frustumNear;

        // normalize it.
        float length = (float)Math.sqrt(x * x + y * y + z * z);
        x = x / length;
        y = y / length;
        z = z / length;

        ray = new Ray();
        ray.setDirectionX(x);
        ray.setDirectionY(y);
        ray.setDirectionZ(z);

        return ray;
    }

    /**
     * Reads the contents of the viewport and renders to a Bitmap.
     *
     * @return ViewportScreenshot with Bitmap of viewport and information about the bitmap.
     */
    public ViewportScreenshot renderToBitmap() {
        ViewportScreenshot viewportScreenshot;

        // With either dimension 0, Bitmap.createBitmap below throws IllegalArgumentException.
        int[] pixelBuffer = new int[pixelWidth * pixelHeight];
        // Four bytes per RGBA pixel. Native order lets the bytes be viewed directly as ints.
        ByteBuffer pixelBufferData = ByteBuffer.allocateDirect(pixelBuffer.length * 4).order(ByteOrder.nativeOrder());

        // glReadPixels starts at the bottom-left, so the first row in the buffer is the bottom row
        // of the screen.
        GLES20.glReadPixels(0, 0, this.pixelWidth, this.pixelHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBufferData);
        pixelBufferData.asIntBuffer().get(pixelBuffer);

        boolean allSame = true;

        for (int index = 0; index < pixelBuffer.length; index++) {

            int pix = pixelBuffer[index];

            // Swap the red and blue components, then set alpha to 255
            int b = (pix & 0xff) << 16;
            int r = (pix & 0xff0000) >> 16;

            pix = (pix & 0xff00ff00) | b | r;
            // Forcing alpha keeps the bitmap opaque whatever alpha the framebuffer holds.
            pixelBuffer[index] = (pix) | 0xff000000;

            // The first pixel has already been converted when compared here
            if (pixelBuffer[index] != pixelBuffer[0]) {
                allSame = false;
            }
        }

        // allSame only means no two pixels differ. A scene drawn in one uniform color is also
        // reported as blank.
        if (allSame) {
            logger.debug("Viewport bitmap is blank (all pixels same color)");
        }
        else {
            logger.debug("Viewport bitmap is good (contains different color pixels)");
        }

        // Create bitmap using the pixel buffer, flipped vertically
        Bitmap viewportBitmap = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
        // The offset points at the start of the last row and the stride is negative, so rows are
        // copied bottom-up. For a 4x3 view the offset is 8 and the stride -4.
        viewportBitmap.setPixels(pixelBuffer, pixelWidth * pixelHeight - pixelWidth, -pixelWidth, 0, 0, pixelWidth, pixelHeight);

        viewportScreenshot = new ViewportScreenshot();
        viewportScreenshot.setBitmap(viewportBitmap);
        viewportScreenshot.setBlank(allSame);

        return viewportScreenshot;
    }

    /**
     * Set the dimensions of the view.
     * @param pixelWidth width of the view in pixels
     * @param pixelHeight height of the view in pixels
     */
    public void setDimensions(int pixelWidth, int pixelHeight) {
        this.pixelWidth = pixelWidth;
        this.pixelHeight = pixelHeight;

        updateViewport();
    }

    public void setWindowInsets(WindowInsets windowInsets) {
        this.windowInsets = windowInsets;
        updateViewport();
    }

    /**
     * The viewport can't be updated until we have window insets and dimensions
     */
    protected void updateViewport() {
        // Both setDimensions and setWindowInsets call this, so either may arrive first. The
        // frustum is built once both are present.
        if (windowInsets == null) {
            logger.debug("Waiting for window insets to update viewport.");
            return;
        }

        if (pixelWidth == 0 || pixelHeight == 0) {
            logger.debug("Waiting for dimensions to update viewport.");
            return;
        }

        // Frustum values are specified to create the appropriate aspect
        // depending on whether the phone is in portrait or landscape.

        if (pixelWidth > pixelHeight) {
            // LANDSCAPE MODE

            // The aspect ratio is inverted (height over width), adjusted for the window insets.
            xAspectRatio = ((float)pixelHeight - windowInsets.getSystemWindowInsetTop() - windowInsets.getSystemWindowInsetBottom()) / ((float)pixelWidth - windowInsets.getSystemWindowInsetLeft() - windowInsets.getSystemWindowInsetRight());
            yAspectRatio = 1.0f;

            frustumLeft = (1 / xAspectRatio * -1) * ((float)pixelWidth + windowInsets.getSystemWindowInsetLeft()) / ((float)pixelWidth - windowInsets.getSystemWindowInsetLeft());
            frustumRight = (yAspectRatio / xAspectRatio * 1.0f) * ((float)pixelWidth + windowInsets.getSystemWindowInsetRight()) / ((float)pixelWidth - windowInsets.getSystemWindowInsetRight());
            frustumBottom = -1.0f * ((float)pixelHeight + windowInsets.getSystemWindowInsetBottom()) / ((float)pixelHeight - windowInsets.getSystemWindowInsetBottom());
            frustumTop = 1.0f * ((float)pixelHeight + windowInsets.getSystemWindowInsetTop()) / ((float)pixelHeight - windowInsets.getSystemWindowInsetTop());

        } else {
            // PORTRAIT MODE
            xAspectRatio = 1.0f;
            yAspectRatio = (float)pixelWidth / (float)pixelHeight;

            // Example: 1000x2000 gives left -1, right 1, bottom -2, top 2. Insets are not applied
            // in portrait.
            frustumLeft = -1.0f;
            frustumRight = 1.0f;
            frustumBottom = (float)pixelHeight / (float)pixelWidth * -1.0f;
            frustumTop = (float)pixelHeight / (float)pixelWidth * 1.0f;
        }

        // Needs a current GL context, so this must run on the GL thread; onSurfaceChanged reaches
        // here that way.
        GLES20.glViewport(0, 0, pixelWidth, pixelHeight);
        // Uses frustumNear and frustumFar as they are now. Changing them has no effect until
        // updateViewport runs again.
        Matrix.frustumM(scene.getMatrixStack().getProjectionMatrix(), 0,
                frustumLeft, frustumRight, frustumBottom, frustumTop,
                frustumNear, frustumFar);

        // Place the camera at the debug camera position, looking down the negative z axis
        float eyeX = MobileStormDebugConstants.CameraPosition.getX();
        float eyeY = MobileStormDebugConstants.CameraPosition.getY();
        float eyeZ = MobileStormDebugConstants.CameraPosition.getZ();
        // The look-at target (0, 0, -1) is a fixed point, not an offset from the eye. The view
        // runs along -z only while the eye lies on the z axis at z greater than -1.
        Matrix.setLookAtM(scene.getMatrixStack().getViewMatrix(), 0, eyeX, eyeY, eyeZ, 0f, 0f, -1.0f, 0f, 1f, 0f);
    }

    public Scene getScene() {
        return scene;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    public Camera getCamera() {
        return camera;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public float getFrustumNear() {
        return frustumNear;
    }

    public void setFrustumNear(float frustumNear) {
        this.frustumNear = frustumNear;
    }

    public float getFrustumFar() {
        return frustumFar;
    }

    public void setFrustumFar(float frustumFar) {
        this.frustumFar = frustumFar;
    }

    public float getClearColorR() {
        return clearColorR;
    }

    /**
     * The clear color is read by ViewportRenderer at surface creation, so it must be set before
     * then to take effect.
     */
    public void setClearColorR(float clearColorR) {
        this.clearColorR = clearColorR;
    }

    public float getClearColorG() {
        return clearColorG;
    }

    public void setClearColorG(float clearColorG) {
        this.clearColorG = clearColorG;
    }

    public float getClearColorB() {
        return clearColorB;
    }

    public void setClearColorB(float clearColorB) {
        this.clearColorB = clearColorB;
    }

    public int getPixelWidth() {
        return pixelWidth;
    }

    public int getPixelHeight() {
        return pixelHeight;
    }


}
