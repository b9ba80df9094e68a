/*
 * Parses a Wavefront OBJ text asset into a Model holding vertex positions, texture coordinates,
 * groups of triangular faces and averaged vertex normals, and reads its material library through
 * loadMaterials. load makes two passes over the lines. The first pass counts positions, texture
 * coordinates and faces, and collects each distinct vertex/texture pair so the arrays can be
 * sized; the second pass fills those arrays. Each face corner goes through processOneVertex, which
 * uses a VertexTextureIndex tree to give every distinct pair one output vertex, copying a position
 * when that position meets a new texture coordinate. calculateNormals then runs over the filled
 * faces, and assetHelper and textureLoader must both be set before load is called.
 */
package com.ixdaria.mobilestorm.util.wavefront;

import com.ixdaria.android.AssetHelper;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.util.Float2;
import com.ixdaria.mobilestorm.util.TextureLoader;
import com.galroren.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelLoader {

    private static final Logger logger = LoggerFactory.getLogger("ModelLoader");

    /**
     * Positions of the vertex index and the texture coordinate index within a face entry once it
     * is split on "/", so "7/3" gives 7 at position 0 and 3 at position 1.
     */
    private static final int GROUP_INDEX_VERTEX = 0;
    private static final int GROUP_INDEX_TEXTURE_COORD_INDEX = 1;

    private AssetHelper assetHelper;
    private TextureLoader textureLoader;

    /**
     * Registers this loader with DependencyInjector and requests injection of an AssetHelper and a
     * TextureLoader. load reads every file through assetHelper, and loadMaterials needs
     * textureLoader for textures, so both must be present before load runs.
     */
    public ModelLoader() {
        super();

        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, AssetHelper.class);
        DependencyInjector.requestInjection(this, TextureLoader.class);
    }

    /**
     * Builds the model for one asset id. A number field that fails to parse throws
     * NumberFormatException from Float.parseFloat or Integer.parseInt.
     */
    public Model load(String modelFileAssetId) {
        List<Group> groups = new ArrayList<>();

        String modelFileContents = getFileContents(modelFileAssetId);

        // Counts positions in the first pass and is reset to 0 before the second pass. There it
        // gives the next free slot in vertices, first for each parsed position and then for each
        // duplicated one.
        final AtomicInteger vertexCounter = new AtomicInteger(0);

        List<String> lines = StringUtil.split(modelFileContents, "\n");

        List<String> allVertices = new ArrayList<>();
        int numberOfVertexTextureCoords = 0;
        int numberOfFaces = 0;
        Map<String, Material> materialsByName = null;

        // Only the first "vt " line sets how many components each texture coordinate has, and
        // rawVertexTextureCoords is sized from that count times the number of "vt " lines.
        boolean shouldSampleVertexTextureCoordSize = true;
        int vertexTextureCoordSize = 0;

        for (String l : lines) {
            if (l.startsWith("v ")) {
                vertexCounter.getAndIncrement();
            } else if (l.startsWith("vt ")) {
                numberOfVertexTextureCoords = numberOfVertexTextureCoords + 1;

                if (shouldSampleVertexTextureCoordSize) {
                    vertexTextureCoordSize = StringUtil.split(l.substring(3), "\\s+").size();
                    shouldSampleVertexTextureCoordSize = false;
                }
            } else if (l.startsWith("m")) {
                // Any line starting with "m" is taken as a material library reference, with the
                // file name read after its first seven characters. The name is resolved against
                // the model's directory, so asset "models/ship.obj" naming "ship.mtl" reads
                // "models/ship.mtl".
                String materialsFile = l.substring(7);
                String fileDir = getFileDir(modelFileAssetId);
                materialsByName = loadMaterials(getFileContents(fileDir == null ? materialsFile : String.format("%s/%s", fileDir, materialsFile)));
            } else if (l.startsWith("g")) {
                // groups are handled in the second pass
            } else if (l.startsWith("f")) {
                // Every line starting with "f" is counted here; this total later sizes the default
                // group and the surface normal array.
                numberOfFaces = numberOfFaces + 1;

                // Collects each distinct vertex/texture pair exactly as written, and an entry
                // without a texture part becomes "index/0". For "f 1/1 2/2 1/3" three keys are
                // added, and a later "1/1" adds nothing.
                List<String> groupVertexAndCoord = StringUtil.split(l.substring(2), "\\s+");
                for (String groupVC : groupVertexAndCoord) {
                    List<String> vc = StringUtil.split(groupVC, "/", true, true);
                    // might not have a texture coord

                    int vertIndex = GROUP_INDEX_VERTEX;
                    int texCoordIndex = GROUP_INDEX_TEXTURE_COORD_INDEX;

                    String key = String.format("%s/%s", vc.get(vertIndex), vc.size() > 1 ? vc.get(texCoordIndex) : 0);

                    if (!allVertices.contains(key)) {
                        allVertices.add(key);
                    }
                }
            }
        }

        // The number of distinct pairs sizes the output arrays. Parsed positions fill the first
        // slots, and duplicates take the slots after the positions read so far.
        int numberOfAllVertices = allVertices.size();

        Vector3 vertices[] = new Vector3[numberOfAllVertices];
        // Texture coordinates in file order, vertexTextureCoordSize floats per "vt " line,
        // addressed as texture index × size.
        float rawVertexTextureCoords[] = new float[numberOfVertexTextureCoords * vertexTextureCoordSize];

        // Texture coordinates addressed by output vertex, size floats per vertex; the array is
        // empty when the file has no "vt " lines.
        float finalVertexTextureCoords[] = (numberOfVertexTextureCoords > 0) ?
                new float[allVertices.size() * vertexTextureCoordSize] :
                new float[0];

        int numberOfVertices = allVertices.size();

        vertexCounter.set(0);

        // g is the group that receives faces. root anchors the tree that maps each (position,
        // texture) pair to its output vertex, and it is created from the first face corner seen.
        Group g = null;
        // Material named by a "usemtl " line that comes before any group exists.
        String pendingMaterial = null;
        VertexTextureIndex root = null;

        int rawVertexTextureCoordsCounter = 0;

        // Index of the next face to fill within g; it is reset for each new group.
        int faceInGroupCounter = 0;

        // Current line index, so a "g " line can scan the lines that follow it.
        int c = 0;
        for (String l : lines) {
            if (l.startsWith("v ")) {
                List<String> vertComps = StringUtil.split(l.substring(2), "\\s+");

                Vector3 v = new Vector3();
                v.setX(Float.parseFloat(vertComps.get(0)));
                v.setY(Float.parseFloat(vertComps.get(1)));
                v.setZ(Float.parseFloat(vertComps.get(2)));

                vertices[vertexCounter.get()] = v;

                vertexCounter.getAndIncrement();
            } else if (l.startsWith("vt ")) {
                List<String> vertexTextureCoordinateStringComponents = StringUtil.split(l.substring(3), "\\s+");

                for (String vertexTextureCoordinateStringComponent : vertexTextureCoordinateStringComponents) {
                    rawVertexTextureCoords[rawVertexTextureCoordsCounter] = Float.parseFloat(vertexTextureCoordinateStringComponent);
                    rawVertexTextureCoordsCounter = rawVertexTextureCoordsCounter + 1;
                }
            } else if (l.startsWith("g ")) {
                String groupName = l.substring(2);

                int numberOfFacesInGroup = 0;

                String curMaterial = null;

                // Looks ahead to the next "g " line, counting the group's faces and keeping its
                // last "usemtl " name, so that Group is created with the right face count before
                // any of its faces are read.
                for (int j=c+1; j<lines.size();) {
                    String l2 = lines.get(j++);

                    if (l2.startsWith("usemtl ")) {
                        curMaterial = l2.substring(7);
                    } else if (l2.startsWith("f ")) {
                        numberOfFacesInGroup = numberOfFacesInGroup + 1;
                    } else if (l2.startsWith("g ")) {
                        break;
                    }
                }

                // A material name not in the library, no name at all, or no library falls back to
                // Material.DEFAULT.
                Material material = materialsByName == null ? null : materialsByName.get(curMaterial);
                if (material == null) {
                    material = Material.DEFAULT;
                }

                g = new Group(groupName, material, numberOfFacesInGroup);

                groups.add(g);

                faceInGroupCounter = 0;
            } else if (l.startsWith("usemtl ")) {
                // A "usemtl " line after a group exists replaces that group's material with the
                // map entry. Before any group exists, the name is kept for the default group.
                String materialForGroup = l.substring(7);
                if (g == null) {
                    pendingMaterial = materialForGroup;
                } else if (materialsByName != null) {
                    g.setMaterial(materialsByName.get(materialForGroup));
                }
            } else if (l.startsWith("f ")) {
                List<String> groupVertexAndCoord = StringUtil.split(l.substring(2), "\\s+");

                // Faces before any "g " line go into one "default" group sized with the total face
                // count. A material named by an earlier "usemtl " line is used; otherwise, if the
                // library holds exactly one material besides "default", that material is used.
                if (g == null) {
                    List<String> keys = materialsByName == null ? new ArrayList<String>() : new ArrayList<String>(materialsByName.keySet());

                    Material m = null;
                    // loadMaterials always puts "default" in the map, so two keys means exactly
                    // one loaded material.
                    if (keys.size() == 2) {
                        for (String key : keys) {
                            if (!key.equals("default")) {
                                m = materialsByName.get(key);
                            }
                        }
                    }

                    // A pending "usemtl " name takes precedence over the single-material choice
                    // above.
                    if (pendingMaterial != null && materialsByName != null) {
                        m = materialsByName.get(pendingMaterial);
                    }

                    if (m == null) {
                        m = Material.DEFAULT;
                    }

                    // Sized with the total face count from the first pass, which also counts faces
                    // that sit under later groups.
                    g = new Group("default", m, numberOfFaces);
                    groups.add(g);
                }

                // Each face is read as a triangle from its first three entries, and the 1-based
                // file indices are made 0-based here.
                int vCNx = GROUP_INDEX_VERTEX;
                int vTC = GROUP_INDEX_TEXTURE_COORD_INDEX;

                List<String> vc = StringUtil.split(groupVertexAndCoord.get(0), "/", true, true);
                int vertexIndex = Integer.parseInt(vc.get(vCNx)) - 1;
                int textureCoordIndex;
                if (vc.size() > 1) {
                    String tcs = vc.get(vTC);
                    // An empty texture field becomes Integer.MAX_VALUE, while an entry with only a
                    // vertex index uses texture index 0.
                    if (tcs.equals("")) {
                        textureCoordIndex = Integer.MAX_VALUE;
                    } else {
                        textureCoordIndex = Integer.parseInt(vc.get(vTC)) - 1;
                    }
                } else {
                    textureCoordIndex = 0;
                }

                // The first corner seen becomes the tree root with no output vertex yet;
                // processOneVertex then gives it its original index.
                if (root == null) {
                    root = VertexTextureIndex.make(vertexIndex, textureCoordIndex, Integer.MAX_VALUE);
                }

                // The last argument picks which corner of face faceInGroupCounter in g receives
                // the output vertex index.
                processOneVertex(root, vertexIndex, textureCoordIndex, vertexCounter, vertices, rawVertexTextureCoords, finalVertexTextureCoords, vertexTextureCoordSize, g.getFaces(), faceInGroupCounter, 0);


                List<String> vc2 = StringUtil.split(groupVertexAndCoord.get(1), "/", true, true);
                int vertexIndex2 = Integer.parseInt(vc2.get(vCNx)) - 1;
                int textureCoordIndex2 = 0;
                if (vc2.size() > 1) {
                    String tcs = vc2.get(vTC);
                    if (tcs.equals("")) {
                        textureCoordIndex2 = Integer.MAX_VALUE;
                    } else {
                        textureCoordIndex2 = Integer.parseInt(vc2.get(vTC)) - 1;
                    }
                }

                processOneVertex(root, vertexIndex2, textureCoordIndex2, vertexCounter, vertices, rawVertexTextureCoords, finalVertexTextureCoords, vertexTextureCoordSize, g.getFaces(), faceInGroupCounter, 1);

                List<String> vc3 = StringUtil.split(groupVertexAndCoord.get(2), "/", true, true);
                int vertexIndex3 = Integer.parseInt(vc3.get(vCNx)) - 1;
                int textureCoordIndex3 = 0;
                if (vc3.size() > 1) {
                    String tcs = vc3.get(vTC);
                    if (tcs.equals("")) {
                        textureCoordIndex3 = Integer.MAX_VALUE;
                    } else {
                        textureCoordIndex3 = Integer.parseInt(vc3.get(vTC)) - 1;
                    }
                }

                processOneVertex(root, vertexIndex3, textureCoordIndex3, vertexCounter, vertices, rawVertexTextureCoords, finalVertexTextureCoords, vertexTextureCoordSize, g.getFaces(), faceInGroupCounter, 2);

                // Advanced only after all three corners are written, so each face line fills
                // exactly one face slot of g.
                faceInGroupCounter = faceInGroupCounter + 1;
            }

            c++;
        }

        Model model = new Model();
        model.setNumberOfFaces(numberOfFaces);
        model.setGroups(groups);
        model.setMaterialsByName(materialsByName);

        List<Vector3> finalVertices = new ArrayList<>(numberOfAllVertices);
        int vertexIndex = 0;
        while (vertexIndex < numberOfAllVertices) {
            finalVertices.add(vertices[vertexIndex++]);
        }

        List<Float2> vertexTextureCoordList = new ArrayList<>(finalVertexTextureCoords.length);
        int coordOffset = 0;
        // Pairs consecutive floats into Float2 values two at a time, so [0.1, 0.9, 0.5, 0.5] gives
        // two coordinates.
        while (coordOffset < finalVertexTextureCoords.length) {
            vertexTextureCoordList.add(new Float2(finalVertexTextureCoords[coordOffset], finalVertexTextureCoords[coordOffset+1]));
            coordOffset = coordOffset + 2;
        }

        model.setVertices(finalVertices);
        model.setVertexTextureCoords(vertexTextureCoordList);
        model.setNumberOfVertices(numberOfVertices);

        // Normals come last because they need the final vertex list and every group's face
        // indices.
        calculateNormals(model);

        return model;
    }

    /**
     * Parses a material library, putting Material.DEFAULT under "default" first, so a library
     * entry named "default" replaces it. Each "newmtl" line opens a block that ends at the line
     * before the next "newmtl" or at the last line. Colors get alpha 1.0, and a "map_Kd " texture
     * is loaded through textureLoader under the id "modelTexture-" plus the file name.
     */
    private Map<String, Material> loadMaterials(String materialsFileContents) {
        Map<String, Material> materialsByName = new HashMap<>();

        materialsByName.put("default", Material.DEFAULT);

        List<String> lines = StringUtil.split(materialsFileContents, "\n");

        for (int i=0; i<lines.size(); i++) {
            String l = lines.get(i);

            if (l.startsWith("newmtl")) {
                int nextNewMtl = -1;
                for (int j=i+1; j<lines.size(); j++) {
                    String l2 = lines.get(j);
                    if (l2.startsWith("newmtl")) {
                        nextNewMtl = j-1;
                        break;
                    }
                }

                if (nextNewMtl == -1) {
                    nextNewMtl = lines.size() - 1;
                }

                Material mat = new Material();

                for (int x=i; x<=nextNewMtl; x++) {
                    String l2 = lines.get(x);

                    if (l2.startsWith("newmtl ")) {
                        mat.setName(l2.substring(7));
                    } else if (l2.startsWith("Ns ")) {
                        mat.setShininess(Float.parseFloat(l2.substring(3)));
                    } else if (l2.startsWith("Ka spectral")) {
                        // spectral ambient colors are ignored
                    } else if (l2.startsWith("Ka ")) {
                        List<String> comps = StringUtil.split(l2.substring(3), "\\s+");
                        mat.setAmbientColor(new Color(Float.parseFloat(comps.get(0)), Float.parseFloat(comps.get(1)), Float.parseFloat(comps.get(2)), 1.0f));
                    } else if (l2.startsWith("Kd ")) {
                        List<String> comps = StringUtil.split(l2.substring(3), "\\s+");
                        mat.setDiffuseColor(new Color(Float.parseFloat(comps.get(0)), Float.parseFloat(comps.get(1)), Float.parseFloat(comps.get(2)), 1.0f));
                    } else if (l2.startsWith("Ks ")) {
                        List<String> comps = StringUtil.split(l2.substring(3), "\\s+");
                        mat.setSpecularColor(new Color(Float.parseFloat(comps.get(0)), Float.parseFloat(comps.get(1)), Float.parseFloat(comps.get(2)), 1.0f));
                    } else if (l2.startsWith("map_Kd ")) {
                        String textureFileName = l2.substring(7);
                        mat.setTextureName(textureFileName);
                        mat.setTexture(textureLoader.loadTextureFromImageAsset(textureFileName, "modelTexture-" + textureFileName, null));
                    }
                }

                materialsByName.put(mat.getName(), mat);

                // Jumping to the block's last line lets the loop's i++ land on the next "newmtl"
                // line.
                i = nextNewMtl;
            }
        }

        return materialsByName;
    }

    /**
     * Maps one face corner to an output vertex and writes it into corner vertexNumberToModify (0,
     * 1 or 2) of face faceNumberToModify. A new pair keeps its position's own index when no other
     * pair has used that position, or when the node is the root; otherwise the position is copied
     * into slot vertexCounter. With 8 positions, corner "1/1" keeps index 0, and a later "1/3"
     * copies position 0 into slot 8, with texture 2 stored at 8 × size.
     */
    private void processOneVertex(VertexTextureIndex root,
                                  int vertexIndex,
                                  int textureCoordIndex,
                                  AtomicInteger vertexCounter,
                                  Vector3[] vertices,
                                  float[] rawVertexTextureCoords,
                                  float[] finalVertexTextureCoords,
                                  int size,
                                  List<Face> faces,
                                  int faceNumberToModify,
                                  int vertexNumberToModify) {

        // Checked before the node is added, because once added the new node itself would match the
        // position index.
        boolean contains = vertexTextureIndexContainsVertexIndex(root, vertexIndex);
        VertexTextureIndex node = vertexTextureIndexAddNode(root, vertexIndex, textureCoordIndex);

        // A pair that already has a vertex keeps its vertex and texture data; only the face corner
        // is written.
        if (node.getActualVertex() == Integer.MAX_VALUE) {
            if (contains && root != node) {
                // vertex already used with another texture coordinate, so duplicate it
                vertices[vertexCounter.get()] = new Vector3();
                vertices[vertexCounter.get()].setX(vertices[node.getOriginalVertex()].getX());
                vertices[vertexCounter.get()].setY(vertices[node.getOriginalVertex()].getY());
                vertices[vertexCounter.get()].setZ(vertices[node.getOriginalVertex()].getZ());
                node.setActualVertex(vertexCounter.get());

                // Components are copied in reverse order, so with size 2 a raw (u, v) is stored as
                // (v, u).
                for (int component=0; component<size; component++) {
                    finalVertexTextureCoords[node.getActualVertex() * size + component] = rawVertexTextureCoords[node.getTextureCoords() * size + (size-component-1)];
                }

                vertexCounter.getAndIncrement();
            } else {
                node.setActualVertex(node.getOriginalVertex());

                for (int component=0; component<size; component++) {
                    finalVertexTextureCoords[node.getActualVertex() * size + component] = rawVertexTextureCoords[node.getTextureCoords() * size + (size-component-1)];
                }
            }
        }

        if (vertexNumberToModify == 0) {
            faces.get(faceNumberToModify).setV1(node.getActualVertex());
        } else if (vertexNumberToModify == 1) {
            faces.get(faceNumberToModify).setV2(node.getActualVertex());
        } else if (vertexNumberToModify == 2) {
            faces.get(faceNumberToModify).setV3(node.getActualVertex());
        }
    }

    /**
     * Visits both branches of every node and returns true on the first node whose position index
     * matches, whatever its texture index.
     */
    private boolean vertexTextureIndexContainsVertexIndex(VertexTextureIndex root, int vertexIndex) {
        if (root.getOriginalVertex() == vertexIndex) {
            return true;
        }

        if (root.getGreater() != null && vertexTextureIndexContainsVertexIndex(root.getGreater(), vertexIndex)) {
            return true;
        }

        return root.getLesser() != null && vertexTextureIndexContainsVertexIndex(root.getLesser(), vertexIndex);
    }

    // This is really a tree - the node "key" is a combination of a vertex index and a texture coordinate index.
    // Returns the existing node for the pair, or a newly added empty node.
    private VertexTextureIndex vertexTextureIndexAddNode(VertexTextureIndex root, int vertexIndex, int textureCoordIndex) {
        if (root.getOriginalVertex() == vertexIndex && root.getTextureCoords() == textureCoordIndex) {
            return root;
        }

        // Nodes are ordered by position index and then by texture index. Smaller keys go to lesser
        // and larger ones to greater, and a missing child is created as an empty leaf whose
        // actualVertex is Integer.MAX_VALUE.
        if (root.getOriginalVertex() > vertexIndex || (root.getOriginalVertex() == vertexIndex && root.getTextureCoords() > textureCoordIndex)) {
            if (root.getLesser() != null) {
                return vertexTextureIndexAddNode(root.getLesser(), vertexIndex, textureCoordIndex);
            } else {
                root.setLesser(VertexTextureIndex.makeEmpty(vertexIndex, textureCoordIndex));
                return root.getLesser();
            }
        } else {
            if (root.getGreater() != null) {
                return vertexTextureIndexAddNode(root.getGreater(), vertexIndex, textureCoordIndex);
            } else {
                root.setGreater(VertexTextureIndex.makeEmpty(vertexIndex, textureCoordIndex));
                return root.getGreater();
            }
        }
    }

    /**
     * Averages face normals into vertex normals. Each face's unit normal is added to its three
     * corners, and each vertex sum is divided by its face count when above one and then
     * normalized. Faces are numbered across groups in order to match surfaceNormals, which has one
     * slot per counted face. A vertex used by no face stays zero, and normalizing it gives NaN
     * components because 0/0 is NaN.
     */
    private void calculateNormals(Model model) {
        Vector3 [] surfaceNormals = new Vector3[model.getNumberOfFaces()];

        for (int i=0; i<model.getNumberOfFaces(); i++) {
            surfaceNormals[i] = new Vector3();
        }

        Vector3 [] vertexNormals = new Vector3[model.getNumberOfVertices()];
        for (int i=0; i<model.getNumberOfVertices(); i++) {
            vertexNormals[i] = new Vector3();
        }

        int [] sharedFaceCounter = new int[model.getNumberOfVertices()];

        int counter = 0;
        for (int i=0; i<model.getGroups().size(); i++) {
            Group g = model.getGroups().get(i);

            // Faces are read by index up to the group's face count, and each corner value indexes
            // both the vertex list and vertexNormals.
            for (int j=0; j<g.getNumberOfFaces(); j++) {
                Triangle t = new Triangle();
                t.setV1(model.getVertices().get(g.getFaces().get(j).getV1()));
                t.setV2(model.getVertices().get(g.getFaces().get(j).getV2()));
                t.setV3(model.getVertices().get(g.getFaces().get(j).getV3()));

                surfaceNormals[counter] = calculateSurfaceNormal(t);
                normalize(surfaceNormals[counter]);

                vertexNormals[g.getFaces().get(j).getV1()] = addVectors(surfaceNormals[counter], vertexNormals[g.getFaces().get(j).getV1()]);

                vertexNormals[g.getFaces().get(j).getV2()] = addVectors(surfaceNormals[counter], vertexNormals[g.getFaces().get(j).getV2()]);

                vertexNormals[g.getFaces().get(j).getV3()] = addVectors(surfaceNormals[counter], vertexNormals[g.getFaces().get(j).getV3()]);

                sharedFaceCounter[g.getFaces().get(j).getV1()] = sharedFaceCounter[g.getFaces().get(j).getV1()] + 1;
                sharedFaceCounter[g.getFaces().get(j).getV2()] = sharedFaceCounter[g.getFaces().get(j).getV2()] + 1;
                sharedFaceCounter[g.getFaces().get(j).getV3()] = sharedFaceCounter[g.getFaces().get(j).getV3()] + 1;


                counter = counter + 1;
            }
        }

        for (int i=0; i<model.getNumberOfVertices(); i++) {
            if (sharedFaceCounter[i] > 1) {
                vertexNormals[i].setX(vertexNormals[i].getX() / sharedFaceCounter[i]);
                vertexNormals[i].setY(vertexNormals[i].getY() / sharedFaceCounter[i]);
                vertexNormals[i].setZ(vertexNormals[i].getZ() / sharedFaceCounter[i]);
            }

            normalize(vertexNormals[i]);
        }

        List<Vector3> finalVertexNormals = new ArrayList<>();
        for (int i=0; i<model.getNumberOfVertices(); i++) {
            finalVertexNormals.add(vertexNormals[i]);
        }

        model.setVertexNormals(finalVertexNormals);
    }

    /**
     * Cross product of the unit edges V1 − V2 and V1 − V3, so the face's winding decides which way
     * it points. For V1 (0,0,0), V2 (1,0,0) and V3 (0,1,0), u is (−1,0,0), v is (0,−1,0) and n is
     * (0,0,1); the result is not unit length in general.
     */
    private Vector3 calculateSurfaceNormal(Triangle t) {
        Vector3 u = makeVectorWithStartEndPoints(t.getV2(), t.getV1());
        Vector3 v = makeVectorWithStartEndPoints(t.getV3(), t.getV1());

        Vector3 n = new Vector3();

        n.setX(u.getY() * v.getZ() - u.getZ() * v.getY());
        n.setY(u.getZ() * v.getX() - u.getX() * v.getZ());
        n.setZ(u.getX() * v.getY() - u.getY() * v.getX());

        return n;
    }

    /**
     * Scales v in place to unit length using a double square root; a zero vector gets NaN
     * components.
     */
    private void normalize(Vector3 v) {
        double n = Math.sqrt(v.getX() * v.getX() + v.getY() * v.getY() + v.getZ() * v.getZ());
        v.setX((float) (v.getX() / n));
        v.setY((float) (v.getY() / n));
        v.setZ((float) (v.getZ() / n));
    }

    private Vector3 addVectors(Vector3 v1, Vector3 v2) {
        Vector3 sum = new Vector3();

        sum.setX(v1.getX() + v2.getX());
        sum.setY(v1.getY() + v2.getY());
        sum.setZ(v1.getZ() + v2.getZ());

        return sum;
    }

    /**
     * Returns the unit vector from start to end, that is, end − start normalized.
     */
    private Vector3 makeVectorWithStartEndPoints(Vector3 start, Vector3 end) {
        Vector3 v = new Vector3();

        v.setX(end.getX() - start.getX());
        v.setY(end.getY() - start.getY());
        v.setZ(end.getZ() - start.getZ());

        normalize(v);

        return v;
    }

    /**
     * Decodes the asset bytes with the platform default charset.
     */
    private String getFileContents(String modelFileAssetId) {
        return new String(assetHelper.getAssetBytes(modelFileAssetId));
    }

    /**
     * Returns null for a name with no directory part, such as "ship.obj"; load then uses the
     * material file name unchanged.
     */
    private String getFileDir(String file) {
        return new File(file).getParent();
    }

    public void setAssetHelper(AssetHelper assetHelper) {
        this.assetHelper = assetHelper;
    }

    public void setTextureLoader(TextureLoader textureLoader) {
        this.textureLoader = textureLoader;
    }
}
