/*
 * Loads a small Wavefront OBJ model through ModelLoader and checks its vertex count, faces,
 * normals and material, and which vertex attribute arrays its first render enables. A Robolectric
 * shadow of GLES20 records each index passed to glEnableVertexAttribArray, and an AssetHelper
 * subclass registered in the injector reads assets from the test classpath. The injector is reset
 * after the test.
 */
package com.ixdaria.mobilestorm.util.wavefront;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.opengl.GLES20;

import com.ixdaria.android.AssetHelper;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.MobileStormTestObjects;
import com.ixdaria.mobilestorm.scenegraph.MatrixStack;
import com.ixdaria.stubs.gl.StandInGLES20;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The shadows entry makes Robolectric send this class's GLES20 calls to ArrayRecordingGLES20.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ModelLoaderTest.ArrayRecordingGLES20.class)
public class ModelLoaderTest {

    /**
     * The renderer stand-in, also keeping which vertex attribute arrays are enabled.
     */
    @Implements(GLES20.class)
    public static class ArrayRecordingGLES20 extends StandInGLES20 {
        /**
         * Static because the shadowed GL methods are static; a TreeSet keeps the indices sorted
         * and unique, so its toString is stable. Nothing here clears it.
         */
        static final Set<Integer> EnabledArrays = new TreeSet<>();

        @Implementation
        protected static void glEnableVertexAttribArray(int index) {
            // Only records the index and does nothing else.
            EnabledArrays.add(index);
        }
    }

    /**
     * Serves "assets" from the test resources.
     */
    private static class TestResourceAssetHelper extends AssetHelper {
        @Override
        public byte[] getAssetBytes(String assetName) {
            // The asset name is taken as a classpath resource path, and try-with-resources closes
            // the stream.
            try (InputStream inputStream = ModelLoaderTest.class.getClassLoader().getResourceAsStream(assetName)) {
                return IOUtils.toByteArray(inputStream);
            } catch (IOException e) {
                // Wrapped in an unchecked exception because getAssetBytes declares no checked
                // exceptions.
                throw new RuntimeException(e);
            }
        }
    }

    @After
    public void resetInjector() {
        DependencyInjector.reset();
    }

    @Test
    public void loadsVerticesFacesNormalsAndMaterialOfAnObjFile() {
        MobileStormTestObjects.createObjects();
        // Registered after createObjects, whose reset would drop it, and before ModelLoader is
        // fetched.
        DependencyInjector.registerObject(new TestResourceAssetHelper(), AssetHelper.class);
        ModelLoader modelLoader = DependencyInjector.getObjectWithClass(ModelLoader.class);

        Model model = modelLoader.load("com/ixdaria/mobilestorm/util/wavefront/square.obj");

        // Four positions plus the copy of vertex 1 for its second texture coordinate.
        assertEquals(2, model.getNumberOfFaces());
        assertEquals(5, model.getNumberOfVertices());
        // Index 4 is the appended copy, at position (0, 0).
        assertEquals(0.0f, model.getVertices().get(4).getX(), 0.0f);
        assertEquals(0.0f, model.getVertices().get(4).getY(), 0.0f);

        assertEquals(1, model.getGroups().size());
        Group group = model.getGroups().get(0);
        Face first = group.getFaces().get(0);
        Face second = group.getFaces().get(1);
        // Indices are zero-based; the second face uses the copy at 4 in place of vertex 1.
        assertEquals("0 1 2", first.getV1() + " " + first.getV2() + " " + first.getV3());
        assertEquals("4 2 3", second.getV1() + " " + second.getV2() + " " + second.getV3());

        // Both triangles face +z, so every vertex normal is (0, 0, 1).
        for (Vector3 normal : model.getVertexNormals()) {
            assertEquals(1.0f, normal.getZ(), 0.0001f);
        }

        Material material = group.getMaterial();
        assertEquals("felt", material.getName());
        assertEquals("modelTexture-images/felt.png", material.getTexture().getDesc());

        // Its first render reads positions and texture coordinates from enabled arrays.
        model.render(new MatrixStack());
        // Only indices 0 and 1 were enabled: one array each for positions and texture coordinates.
        assertEquals("[0, 1]", ArrayRecordingGLES20.EnabledArrays.toString());
    }
}
