/*
 * Holds mesh data for a Wavefront-style model and draws it with a textured shader. The data comes
 * in through the setters: vertices, texture coordinates, normals, and groups of faces that each
 * share a material. The constructor gets its asset manager and shader loader injected, loads the
 * shader program and registers itself for asset reloads. On the first render, or after a reload,
 * refreshVertexData does two things. It interleaves positions and texture coordinates into one GL
 * vertex buffer, and it builds a client-side index buffer for each group. render binds that
 * buffer, points both shader attributes into it, sets the MVP matrix and draws each group with its
 * material's texture.
 */
package com.ixdaria.mobilestorm.util.wavefront;

import android.opengl.GLES20;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.R;
import com.ixdaria.mobilestorm.scenegraph.MatrixStack;
import com.ixdaria.mobilestorm.scenegraph.SceneObject;
import com.ixdaria.mobilestorm.shaders.ShaderProgram;
import com.ixdaria.mobilestorm.shaders.ShaderProgramLoader;
import com.ixdaria.mobilestorm.util.Float2;
import com.ixdaria.mobilestorm.util.GLUtils;
import com.ixdaria.mobilestorm.util.OpenGLAssetLoader;
import com.ixdaria.mobilestorm.util.OpenGLAssetManager;
import com.galroren.json.JsonObject;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a graphical model based on the Wavefront (.obj) format.
 */
public class Model extends SceneObject implements OpenGLAssetLoader {
    private static final int BufferPositionDataFloatCount = 3;
    private static final int BufferNormalDataFloatCount = 3;
    private static final int BufferTextureCoordDataFloatCount = 2;
    /**
     * Each vertex takes 3 position floats and 2 texture floats, so the stride is 5 floats, or 20
     * bytes.
     */
    private static final int BufferFloatStride = BufferPositionDataFloatCount + BufferTextureCoordDataFloatCount;
    private static final int BytesPerFloat = 4;
    private static final int BytesPerShort = 2;
    private static final int BufferByteStride = BufferFloatStride * BytesPerFloat;

    private ShaderProgramLoader shaderProgramLoader;
    private int shaderPositionXyzAttributeIndex;
    private int shaderTextureCoordUvAttributeIndex;
    private ShaderProgram shaderProgram;

    private Map<String,Material> materialsByName;
    private List<Group> groups;
    private List<Vector3> vertices;
    private List<Vector3> vertexNormals;
    private List<Float2> vertexTextureCoords;
    private int numberOfFaces;
    private int numberOfVertices;

    private FloatBuffer vertexBuffer;
    /**
     * Each group gets one index buffer, keyed by the group itself. refreshVertexData rebuilds each
     * entry, replacing any earlier buffer for the same group.
     */
    private Map<Group, ShortBuffer> indexBuffersByGroup;
    /**
     * A value of -1 means no GL buffer exists yet, and refreshVertexData then generates one.
     */
    private int vboHandle;

    /**
     * render checks this flag and uploads the data on the first draw. refreshVertexData clears it
     * once the upload is done.
     */
    private boolean needsVertexDataRefresh;

    private OpenGLAssetManager openGLAssetManager;

    public Model() {
        super();

        // These requests come first because setupShaders and registerAssetLoader below use the
        // injected fields.
        DependencyInjector.requestInjection(this, OpenGLAssetManager.class);
        DependencyInjector.requestInjection(this, ShaderProgramLoader.class);

        this.indexBuffersByGroup = new HashMap<>();
        this.vboHandle = -1;
        needsVertexDataRefresh = true;

        setupShaders();
        openGLAssetManager.registerAssetLoader(this);
    }

    @Override
    protected void finalize () throws Throwable {
        try {
            // Only positive handles are deleted, so the -1 sentinel never reaches GL.
            if (vboHandle > 0) {
                GLUtils.deleteBuffer(vboHandle);
            }
        }
        finally {
            super.finalize();
        }
    }

    /**
     * Renders this model.
     */
    @Override
    public void render(MatrixStack matrixStack) {
        // The first refresh reads vertices, vertexTextureCoords and groups, so those must be set
        // before the first render.
        if (needsVertexDataRefresh) {
            refreshVertexData();
        }

        // Attribute arrays are enabled only when this call switches to the program. setupShaders
        // enables them for the first activation.
        if (!shaderProgram.isActive()) {
            shaderProgram.activate();

            GLES20.glEnableVertexAttribArray(shaderPositionXyzAttributeIndex);
            GLES20.glEnableVertexAttribArray(shaderTextureCoordUvAttributeIndex);
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboHandle);

        // Positions sit at byte offset 0 of each 20-byte vertex.
        GLES20.glVertexAttribPointer(
                shaderPositionXyzAttributeIndex,
                BufferPositionDataFloatCount,
                GLES20.GL_FLOAT,
                false,
                BufferByteStride,
                0);
        // Texture coordinates follow the three position floats, at byte offset 12.
        GLES20.glVertexAttribPointer(
                shaderTextureCoordUvAttributeIndex,
                BufferTextureCoordDataFloatCount,
                GLES20.GL_FLOAT,
                false,
                BufferByteStride,
                BufferPositionDataFloatCount * BytesPerFloat);

        shaderProgram.setUniformMatrixVariable("u_MVPMatrix", matrixStack.getModelViewProjectionMatrix());

        // Group = a set of faces that all use the same material
        for (Group group : groups) {
            // Bind the texture
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // Every group's material needs a texture. Each group is drawn from its own index
            // buffer with getNumberOfFaces() * 3 indices, read as unsigned shorts from client
            // memory.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, group.getMaterial().getTexture().getId());

            // Clamp texture coordinates to the edge
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            // Draw the triangles
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, group.getNumberOfFaces() * 3, GLES20.GL_UNSIGNED_SHORT, indexBuffersByGroup.get(group));
        }

        // This leaves no array buffer bound, matching the state refreshVertexData leaves behind.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    @Override
    public void reloadOpenGLAssets() {
        // The old buffer handle may be stale, so a new one is created from scratch.
        this.vboHandle = -1;

        // With the handle reset, refreshVertexData generates a fresh buffer and uploads the data
        // into it.
        refreshVertexData();
    }

    private void setupShaders() {
        // The attribute names given here are the keys looked up in the map below.
        shaderProgram = shaderProgramLoader.loadShaderProgram("Model",
                R.raw.textured_model_vertex, R.raw.textured_model_fragment,
                new String[] { "a_Position", "a_TexCoordinate" });
        shaderProgram.activate();

        Map<String,Integer> attributeIndicesByName = shaderProgram.getAttributeIndicesByName();
        shaderPositionXyzAttributeIndex = attributeIndicesByName.get("a_Position");
        shaderTextureCoordUvAttributeIndex = attributeIndicesByName.get("a_TexCoordinate");

        // The program is made active above, so render will not switch to it: its attribute
        // arrays are enabled here.
        GLES20.glEnableVertexAttribArray(shaderPositionXyzAttributeIndex);
        GLES20.glEnableVertexAttribArray(shaderTextureCoordUvAttributeIndex);
    }

    private void refreshVertexData() {
        // The vertex count sets the buffer size. For example, 4 vertices give 20 floats.
        final int numVertices = vertices.size();

        // Load the vertex data, interleaved as (x, y, z, u, v) per vertex
        float[] vertexData = new float[numVertices * BufferFloatStride];

        int currentOffset = 0;

        // Vertex k fills floats 5k to 5k+2, and the next two floats are left for its texture
        // coordinate.
        for (Vector3 vert : vertices) {
            vertexData[currentOffset] = vert.getX();
            vertexData[currentOffset + 1] = vert.getY();
            vertexData[currentOffset + 2] = vert.getZ();
            currentOffset += BufferFloatStride;
        }

        // Texture coordinate k is written at 5k+3 and 5k+4, so the second one lands at 8 and 9. It
        // pairs by position with vertex k, so there must be no more coordinates than vertices.
        currentOffset = BufferPositionDataFloatCount;

        for (Float2 textureCoord : vertexTextureCoords) {
            vertexData[currentOffset] = textureCoord.getX();
            vertexData[currentOffset + 1] = textureCoord.getY();
            currentOffset += BufferFloatStride;
        }

        // The buffer is direct and in native byte order so that glBufferData can read it.
        vertexBuffer = ByteBuffer.allocateDirect(numVertices * BufferByteStride)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        // Load the vertex index buffers for each group
        for (Group group : groups) {
            // Each face gives three indices, so a group of 10 faces needs 30 shorts.
            final int numIndices = group.getFaces().size() * 3;
            short[] indices = new short[numIndices];

            int index = 0;

            // Three vertex indices per face
            for (int i = 0; i < group.getFaces().size(); i++) {
                // Face indices are used as element indices as they stand, so they must be
                // zero-based positions in the vertex list. The cast keeps the low 16 bits, and
                // GL_UNSIGNED_SHORT reads them back as unsigned. For example, 40000 is stored as
                // -25536 and drawn as 40000.
                indices[index++] = (short)group.getFaces().get(i).getV1();
                indices[index++] = (short)group.getFaces().get(i).getV2();
                indices[index++] = (short)group.getFaces().get(i).getV3();
            }

            ShortBuffer indexBuffer = ByteBuffer.allocateDirect(numIndices * BytesPerShort)
                    .order(ByteOrder.nativeOrder())
                    .asShortBuffer();

            ((Buffer) indexBuffer).position(0);
            ((Buffer) indexBuffer.put(indices)).position(0);

            // A second refresh replaces this group's earlier buffer rather than adding another
            // one.
            indexBuffersByGroup.put(group, indexBuffer);
        }

        ((Buffer) vertexBuffer).position(0);
        ((Buffer) vertexBuffer.put(vertexData)).position(0);

        // Bind the data to OpenGL
        vboHandle = (vboHandle == -1) ? GLUtils.genBuffer() : vboHandle;

        // An existing handle is reused, so glBufferData below replaces that buffer's contents.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboHandle);

        // The size is in bytes, capacity times 4: 20 floats become 80 bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.capacity() * BytesPerFloat, vertexBuffer, GLES20.GL_STATIC_DRAW);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Later renders skip the upload until the flag is set again.
        needsVertexDataRefresh = false;
    }

    public void setOpenGLAssetManager(OpenGLAssetManager openGLAssetManager) {
        this.openGLAssetManager = openGLAssetManager;
    }

    public void setShaderProgramLoader(ShaderProgramLoader shaderProgramLoader) {
        this.shaderProgramLoader = shaderProgramLoader;
    }

    public Map<String, Material> getMaterialsByName() {
        return materialsByName;
    }

    public void setMaterialsByName(Map<String, Material> materialsByName) {
        this.materialsByName = materialsByName;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    public List<Vector3> getVertices() {
        return vertices;
    }

    public void setVertices(List<Vector3> vertices) {
        this.vertices = vertices;
    }

    public List<Vector3> getVertexNormals() {
        return vertexNormals;
    }

    public void setVertexNormals(List<Vector3> vertexNormals) {
        this.vertexNormals = vertexNormals;
    }

    public List<Float2> getVertexTextureCoords() {
        return vertexTextureCoords;
    }

    public void setVertexTextureCoords(List<Float2> vertexTextureCoords) {
        this.vertexTextureCoords = vertexTextureCoords;
    }

    public int getNumberOfFaces() {
        return numberOfFaces;
    }

    public void setNumberOfFaces(int numberOfFaces) {
        this.numberOfFaces = numberOfFaces;
    }

    public int getNumberOfVertices() {
        return numberOfVertices;
    }

    public void setNumberOfVertices(int numberOfVertices) {
        this.numberOfVertices = numberOfVertices;
    }

    @Override
    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();

        // Both counts are written as they were set, not worked out from the lists.
        jsonObject.put("numberOfFaces", numberOfFaces);
        jsonObject.put("numberOfVertices", numberOfVertices);
        jsonObject.put("groups", groups);
        jsonObject.put("vertices", vertices);
        jsonObject.put("normals", vertexNormals);
        jsonObject.put("textureCoords", vertexTextureCoords);
        jsonObject.put("materials", materialsByName);

        return jsonObject;
    }
}
