package lu.zendarix.matter_manipulator.client.blueprint;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Binary glTF ({@code .glb}) writer for preview meshes. It takes quads as {@code float[]}
 * positions and UVs, a colour per corner and one PNG texture, and uses no Minecraft type.
 * <p>
 * Positions are quantised to sixteenths of a block, stored as unsigned 16-bit integers
 * behind a node scale of 1/16 ({@code KHR_mesh_quantization}); a preview whose span does
 * not fit is refused. Materials are {@code KHR_materials_unlit}.
 * <p>
 * Every mesh keeps its quads grouped by block layer, and {@code extras.yOffsets} gives the
 * index offset where each layer starts, so a viewer can draw a range of layers.
 */
final class GlbWriter {
    private GlbWriter() { }

    /** Quads of four corners each; {@code blockY} holds the block layer of each quad. The
     * writer sorts the quads by layer itself. */
    record Mesh(String name, boolean blend, int quads,
                float[] positions, float[] uvs, byte[] colors,
                int[] blockY) { }

    /**
     * Bytes per vertex: position at 0 (3 × 2), 2 pad bytes, UV at 8 (2 × 2), colour at 12 (4 × 1).
     * The accessor offsets 0, 8 and 12 below depend on this layout.
     */
    private static final int STRIDE = 16; // u16[3] + pad + u16[2] + u8[4]

    /** A position in sixteenths of a block, rounded half up. */
    private static double quantize(float blocks) {
        // Kept as a double so that NaN and huge values reach the range check intact. For example,
        // 1.53125 blocks is 24.5 sixteenths and rounds up to 25.
        return Math.floor(blocks * 16 + 0.5);
    }

    /** The largest span an unsigned 16-bit position can hold. */
    static final int MAX_QUANTIZED = 65535;

    /**
     * True when a mesh with vertices in {@code [min, max]} can be stored. A NaN position
     * fails the test.
     */
    static boolean fits(float min, float max) {
        // An infinite bound also fails, since the difference is then infinite or NaN.
        return quantize(max) - quantize(min) <= MAX_QUANTIZED;
    }

    /**
     * Each mesh needs at least quads × 12 position floats, quads × 8 UV floats, quads × 16 colour
     * bytes and quads layers. sizeJ must be at least 1 when any quad is present, or the sort
     * indexes past its count array.
     */
    static byte[] write(String asset, int sizeJ, List<Mesh> meshes, byte[] png) {
        // Meshes without quads are left out rather than written empty.
        List<Mesh> rendered = meshes.stream().filter(m -> m.quads() > 0).toList();

        // One origin shared by every mesh, so they stay aligned.
        float[] lo = { Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY };
        float[] hi = { Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY };
        for (Mesh m : rendered) {
            // Positions are x, y, z triples, so i % 3 picks the axis.
            for (int i = 0; i < m.quads() * 12; i++) {
                lo[i % 3] = Math.min(lo[i % 3], m.positions()[i]);
                hi[i % 3] = Math.max(hi[i % 3], m.positions()[i]);
            }
        }
        double[] origin = new double[3];
        for (int k = 0; k < 3; k++) {
            // With nothing rendered the bounds are still infinite and would fail the check.
            if (rendered.isEmpty()) break;
            if (!fits(lo[k], hi[k])) {
                throw new IllegalArgumentException(
                        "Preview spans more than 65535 sixteenths of a block, or has a"
                                + " position that is not a number");
            }
            // The origin is the smallest quantised position on each axis, so every stored
            // coordinate falls in 0..65535.
            origin[k] = quantize(lo[k]);
        }

        JsonObject doc = new JsonObject();
        JsonObject assetInfo = new JsonObject();
        assetInfo.addProperty("version", "2.0");
        assetInfo.addProperty("generator", asset);
        doc.add("asset", assetInfo);

        // The scene exists even without geometry.
        JsonObject scene = new JsonObject();
        doc.add("scenes", array(scene));
        doc.addProperty("scene", 0);
        // Without meshes the file has only a JSON chunk, and the texture is not written.
        if (rendered.isEmpty()) return glb(doc, new byte[0]);

        JsonArray sceneNodes = new JsonArray();
        scene.add("nodes", sceneNodes);
        doc.add("extensionsUsed", strings("KHR_mesh_quantization", "KHR_materials_unlit"));
        // Only quantisation is required, because integer positions cannot be read without it. A
        // viewer unaware of unlit can still draw the material.
        doc.add("extensionsRequired", strings("KHR_mesh_quantization"));

        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        JsonArray nodes = new JsonArray();
        JsonArray meshesJson = new JsonArray();
        JsonArray materials = new JsonArray();
        JsonArray accessors = new JsonArray();
        JsonArray views = new JsonArray();

        for (Mesh m : rendered) {
            // Quads grouped by height so a layer toggle is a range of this list.
            int[] order = byBlockY(m, sizeJ);
            ByteBuffer vertices = ByteBuffer.allocate(m.quads() * 4 * STRIDE)
                    .order(ByteOrder.LITTLE_ENDIAN);
            int[] pmin = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE };
            // Starting at 0 is enough, since every coordinate is at least 0 after subtracting the
            // origin.
            int[] pmax = new int[3];
            // Vertices are written in layer order, so the sequential indices below refer to the
            // q-th sorted quad.
            for (int q : order) {
                for (int v = q * 4; v < q * 4 + 4; v++) {
                    for (int k = 0; k < 3; k++) {
                        int c = (int) (quantize(m.positions()[v * 3 + k]) - origin[k]);
                        pmin[k] = Math.min(pmin[k], c);
                        pmax[k] = Math.max(pmax[k], c);
                        // Values above 32767 wrap to negative shorts but keep the unsigned bit
                        // pattern.
                        vertices.putShort((short) c);
                    }
                    // The padding puts the UV at byte 8.
                    vertices.putShort((short) 0);
                    vertices.putShort(unorm16(m.uvs()[v * 2]));
                    vertices.putShort(unorm16(m.uvs()[v * 2 + 1]));
                    vertices.put(m.colors(), v * 4, 4);
                }
            }

            // Two triangles per quad, with 32-bit indices.
            ByteBuffer indices = ByteBuffer.allocate(m.quads() * 6 * 4)
                    .order(ByteOrder.LITTLE_ENDIAN);
            for (int q = 0; q < m.quads(); q++) {
                int base = q * 4;
                // The material is single-sided, so this corner order decides which side of the
                // quad is drawn.
                indices.putInt(base).putInt(base + 1).putInt(base + 2)
                        .putInt(base).putInt(base + 2).putInt(base + 3);
            }

            int vertexView = bufferView(views, bin, vertices.array());
            views.get(vertexView).getAsJsonObject().addProperty("byteStride", STRIDE);
            views.get(vertexView).getAsJsonObject().addProperty("target", 34962); // ARRAY_BUFFER
            int indexView = bufferView(views, bin, indices.array());
            // 34963 is ELEMENT_ARRAY_BUFFER.
            views.get(indexView).getAsJsonObject().addProperty("target", 34963);

            int vertexCount = m.quads() * 4;
            // 5123 is UNSIGNED_SHORT, unnormalised, so positions stay in sixteenths until the node
            // scale applies.
            int position = accessor(accessors, vertexView, 0, 5123, false, vertexCount, "VEC3");
            JsonObject positionAccessor = accessors.get(position).getAsJsonObject();
            positionAccessor.add("min", ints(pmin));
            positionAccessor.add("max", ints(pmax));

            JsonObject attributes = new JsonObject();
            attributes.addProperty("POSITION", position);
            attributes.addProperty("TEXCOORD_0", accessor(accessors, vertexView, 8, 5123, true, vertexCount, "VEC2"));
            // 5121 is UNSIGNED_BYTE, normalised so that 255 reads as 1.
            attributes.addProperty("COLOR_0", accessor(accessors, vertexView, 12, 5121, true, vertexCount, "VEC4"));

            JsonObject primitive = new JsonObject();
            primitive.add("attributes", attributes);
            // 5125 is UNSIGNED_INT.
            primitive.addProperty("indices", accessor(accessors, indexView, 0, 5125, false, m.quads() * 6, "SCALAR"));
            // One material is added per mesh right after this, so the index equals its position.
            primitive.addProperty("material", materials.size());
            primitive.addProperty("mode", 4); // TRIANGLES

            materials.add(material(m));

            JsonArray yOffsets = new JsonArray();
            int quadsBelow = 0;
            // There are sizeJ + 1 entries, counted in indices at 6 per quad. With sizeJ 2 and
            // quads in layers 0, 0, 1, they are 0, 12, 18.
            for (int offset = 0, y = 0; y <= sizeJ; y++) {
                // Quads in layers below this boundary, so a layer is
                // yOffsets[y] .. yOffsets[y+1] in the index buffer.
                while (offset < order.length && layer(m, order[offset], sizeJ) < y) {
                    quadsBelow++;
                    offset++;
                }
                yOffsets.add(quadsBelow * 6);
            }
            JsonObject extras = new JsonObject();
            extras.add("yOffsets", yOffsets);

            JsonObject gltfMesh = new JsonObject();
            gltfMesh.addProperty("name", m.name());
            gltfMesh.add("primitives", array(primitive));
            gltfMesh.add("extras", extras);

            JsonObject node = new JsonObject();
            node.addProperty("name", m.name());
            node.addProperty("mesh", meshesJson.size());
            // The node undoes the quantisation: it moves the origin back and scales
            // sixteenths to blocks.
            node.add("translation", floats((float) (origin[0] / 16), (float) (origin[1] / 16), (float) (origin[2] / 16)));
            node.add("scale", floats(1 / 16f, 1 / 16f, 1 / 16f));
            sceneNodes.add(nodes.size());
            nodes.add(node);
            meshesJson.add(gltfMesh);
        }

        JsonObject image = new JsonObject();
        // The texture is written after every mesh, so its view comes last. The one image, sampler
        // and texture are index 0 for every material.
        image.addProperty("bufferView", bufferView(views, bin, png));
        image.addProperty("mimeType", "image/png");
        JsonObject sampler = new JsonObject();
        sampler.addProperty("magFilter", 9728); // NEAREST
        sampler.addProperty("minFilter", 9728);
        sampler.addProperty("wrapS", 33071); // CLAMP_TO_EDGE
        sampler.addProperty("wrapT", 33071);
        JsonObject texture = new JsonObject();
        texture.addProperty("sampler", 0);
        texture.addProperty("source", 0);

        JsonObject buffer = new JsonObject();
        // The whole binary chunk, texture included.
        buffer.addProperty("byteLength", bin.size());
        doc.add("nodes", nodes);
        doc.add("meshes", meshesJson);
        doc.add("materials", materials);
        doc.add("textures", array(texture));
        doc.add("samplers", array(sampler));
        doc.add("images", array(image));
        doc.add("accessors", accessors);
        doc.add("bufferViews", views);
        doc.add("buffers", array(buffer));
        return glb(doc, bin.toByteArray());
    }

    /** A stable sort of the quads by their layer, so the result can be split by a single
     * offset array. */
    private static int[] byBlockY(Mesh m, int sizeJ) {
        // Counting sort: counts[y + 1] first counts layer y, and after the prefix sums counts[y]
        // is the first slot of layer y. Quads in layers 1, 0, 1 give the order 1, 0, 2.
        int[] counts = new int[sizeJ + 1];
        for (int q = 0; q < m.quads(); q++) counts[layer(m, q, sizeJ) + 1]++;
        for (int y = 0; y < sizeJ; y++) counts[y + 1] += counts[y];
        int[] out = new int[m.quads()];
        for (int q = 0; q < m.quads(); q++) out[counts[layer(m, q, sizeJ)]++] = q;
        return out;
    }

    private static int layer(Mesh m, int quad, int sizeJ) {
        // Layers out of range join the bottom or top layer.
        return Math.max(0, Math.min(sizeJ - 1, m.blockY()[quad]));
    }

    private static short unorm16(float value) {
        // Clamped to 0..1. A value of 1 becomes 65535, kept as the short's bit pattern.
        return (short) Math.round(Math.max(0, Math.min(1, value)) * 65535);
    }

    private static JsonObject material(Mesh m) {
        JsonObject pbr = new JsonObject();
        JsonObject base = new JsonObject();
        base.addProperty("index", 0);
        pbr.add("baseColorTexture", base);
        // No metal and no gloss.
        pbr.addProperty("metallicFactor", 0);
        pbr.addProperty("roughnessFactor", 1);
        JsonObject extensions = new JsonObject();
        extensions.add("KHR_materials_unlit", new JsonObject());

        JsonObject material = new JsonObject();
        material.addProperty("name", m.name());
        material.add("pbrMetallicRoughness", pbr);
        if (m.blend()) {
            material.addProperty("alphaMode", "BLEND");
        } else {
            // Texels below the cutoff are discarded.
            material.addProperty("alphaMode", "MASK");
            material.addProperty("alphaCutoff", 0.1);
        }
        material.addProperty("doubleSided", false);
        material.add("extensions", extensions);
        return material;
    }

    private static int bufferView(JsonArray views, ByteArrayOutputStream bin, byte[] data) {
        JsonObject view = new JsonObject();
        view.addProperty("buffer", 0);
        view.addProperty("byteOffset", bin.size());
        view.addProperty("byteLength", data.length);
        bin.writeBytes(data);
        // Keep every view 4-byte aligned, as accessors require.
        while (bin.size() % 4 != 0) bin.write(0);
        views.add(view);
        return views.size() - 1;
    }

    private static int accessor(JsonArray accessors, int view, int offset, int type,
                                boolean normalized, int count, String kind) {
        JsonObject accessor = new JsonObject();
        accessor.addProperty("bufferView", view);
        accessor.addProperty("byteOffset", offset);
        accessor.addProperty("componentType", type);
        // Left out when false, the default.
        if (normalized) accessor.addProperty("normalized", true);
        accessor.addProperty("count", count);
        accessor.addProperty("type", kind);
        accessors.add(accessor);
        return accessors.size() - 1;
    }

    private static final int GLB_MAGIC = 0x46546C67; // "glTF"
    /**
     * Chunk type codes of the GLB container, written little-endian.
     */
    private static final int CHUNK_JSON = 0x4E4F534A;
    private static final int CHUNK_BIN = 0x004E4942;

    private static byte[] glb(JsonObject doc, byte[] bin) {
        byte[] json = doc.toString().getBytes(StandardCharsets.UTF_8);
        int jsonLength = align(json.length);
        int binLength = align(bin.length);
        // The header is 12 bytes, then each chunk has an 8-byte header and its padded body. JSON
        // of 101 bytes pads to 104, so a file without geometry is 124 bytes.
        int total = 12 + 8 + jsonLength + (bin.length > 0 ? 8 + binLength : 0);

        ByteBuffer out = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
        // Container version 2, then the total length including this header.
        out.putInt(GLB_MAGIC).putInt(2).putInt(total);
        out.putInt(jsonLength).putInt(CHUNK_JSON).put(json);
        // The JSON chunk is padded with spaces, which a JSON parser ignores.
        for (int i = json.length; i < jsonLength; i++) out.put((byte) ' ');
        if (bin.length > 0) {
            // Any padding after the binary chunk stays zero from the allocation.
            out.putInt(binLength).putInt(CHUNK_BIN).put(bin);
        }
        return out.array();
    }

    private static int align(int length) {
        // Rounds up to a multiple of 4: 5 gives 8, and 8 stays 8.
        return (length + 3) & ~3;
    }

    private static JsonArray array(JsonObject only) {
        JsonArray out = new JsonArray();
        out.add(only);
        return out;
    }

    private static JsonArray strings(String... values) {
        JsonArray out = new JsonArray();
        for (String value : values) out.add(value);
        return out;
    }

    private static JsonArray ints(int... values) {
        JsonArray out = new JsonArray();
        for (int value : values) out.add(value);
        return out;
    }

    private static JsonArray floats(float... values) {
        JsonArray out = new JsonArray();
        for (float value : values) out.add(value);
        return out;
    }
}
