/*
 * Generates and replays reference collision data from the bootstrapped Minecraft game. The
 * "generate" mode writes block-registry.nbt, with every state encoding and the ids of default
 * states keyed by block name, and cached-collision.nbt, with shapes deduplicated by identity and
 * one shape index per state, or -1 for states without a cache. Without reuse it also writes
 * inputs.txt, which has six query rows per cached state. Any other mode dumps the properties of
 * each cached shape, then runs each input row against the shape and writes the results to
 * vanilla-<mode>.txt. Doubles are printed as hex bits so results can be compared exactly.
 */
package dev.obrilio.parity;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CubePointRange;
import net.minecraft.world.phys.shapes.CubeVoxelShape;
import net.minecraft.world.phys.shapes.DiscreteVoxelShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class VanillaCollisionOracle {
    /// Reuses generated files and encodings across runs within the same JVM.
    private static final boolean REUSE = Boolean.getBoolean("horizon.prepare.reuse");
    /**
     * Holds the bytes of the two NBT files after the first reuse-mode generate and stays null
     * until then; inputs.txt is never stored here.
     */
    private static Map<String, byte[]> generated;
    /// Caches keyed by object identity.
    private static final Map<BlockState, Tag> encodedStates = new IdentityHashMap<>();
    /**
     * Filled and read only when REUSE is set; each entry is a private copy.
     */
    private static final Map<VoxelShape, CompoundTag> encodedGrids = new IdentityHashMap<>();

    static {
        // Runs before any registry access in this class, including the calls made through the
        // support oracle.
        SharedConstants.tryDetectVersion();
        Bootstrap.bootStrap();
    }

    /**
     * getOrThrow throws if the codec fails. Without REUSE every call encodes afresh.
     */
    private static Tag encode(BlockState state) {
        return REUSE
            // Cached encodings are copied so callers never share a mutable tag.
            ? encodedStates
                .computeIfAbsent(state, value -> BlockState.FULL_CODEC.encodeStart(NbtOps.INSTANCE, value).getOrThrow())
                .copy()
            : BlockState.FULL_CODEC.encodeStart(NbtOps.INSTANCE, state).getOrThrow();
    }

    /**
     * CACHE reads a state's private cache, and COLLISION is looked up on that cache's declared
     * type. DISCRETE reads the voxel grid inside a shape, and INDEX opens findIndex.
     */
    private static final Field CACHE;
    private static final Field COLLISION;
    private static final Field DISCRETE;
    private static final Method INDEX;

    static {
        try {
            CACHE = BlockBehaviour.BlockStateBase.class.getDeclaredField("cache");
            CACHE.setAccessible(true);
            COLLISION = CACHE.getType().getDeclaredField("collisionShape");
            COLLISION.setAccessible(true);
            DISCRETE = VoxelShape.class.getDeclaredField("shape");
            DISCRETE.setAccessible(true);
            INDEX = VoxelShape.class.getDeclaredMethod("findIndex", Direction.Axis.class, double.class);
            INDEX.setAccessible(true);
        } catch (ReflectiveOperationException exception) {
            // A missing member makes the class fail to initialize, so no method can run with null
            // reflection handles.
            throw new ExceptionInInitializerError(exception);
        }
    }

    /**
     * Returns null for a state without a cache. Otherwise it returns the cached collision shape,
     * after checking that the public getCollisionShape at the origin returns the same object.
     */
    private static VoxelShape cached(BlockState state) throws ReflectiveOperationException {
        Object cache = CACHE.get(state);
        if (cache == null) {
            return null;
        }
        VoxelShape cachedShape = (VoxelShape) COLLISION.get(cache);
        VoxelShape runtimeShape = state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        if (runtimeShape != cachedShape) {
            throw new AssertionError("cached dispatch differs");
        }
        return cachedShape;
    }

    private static CompoundTag grid(VoxelShape shape) throws ReflectiveOperationException {
        // The copy keeps callers from mutating the stored encoding.
        if (REUSE && encodedGrids.containsKey(shape)) {
            return encodedGrids.get(shape).copy();
        }
        CompoundTag tag = new CompoundTag();
        // Only the shared empty and full-block singletons are marked canonical.
        tag.putByte("canonical", (byte) (shape == Shapes.empty() ? 1 : shape == Shapes.block() ? 2 : 0));
        tag.putByte("cube", (byte) (shape instanceof CubeVoxelShape ? 1 : 0));
        // One bit per axis ordinal whose coordinate list is a CubePointRange; with X and Z only,
        // the value is 1 | 4 = 5.
        int cubeAxes = 0;
        for (Direction.Axis axis : Direction.Axis.values()) {
            if (shape.getCoords(axis) instanceof CubePointRange) {
                cubeAxes |= 1 << axis.ordinal();
            }
        }
        tag.putByte("cube_axes", (byte) cubeAxes);
        // Coordinates are stored as raw IEEE-754 bits.
        for (Direction.Axis axis : Direction.Axis.values()) {
            DoubleList coordinates = shape.getCoords(axis);
            long[] bits = new long[coordinates.size()];
            for (int i = 0; i < bits.length; i++) {
                bits[i] = Double.doubleToRawLongBits(coordinates.getDouble(i));
            }
            // Each axis list is stored under the axis name.
            tag.putLongArray(axis.getName(), bits);
        }
        DiscreteVoxelShape discrete = (DiscreteVoxelShape) DISCRETE.get(shape);
        // The min and max arrays hold firstFull and lastFull in X, Y, Z order.
        tag.putIntArray("discrete_min", Arrays.stream(Direction.Axis.values()).mapToInt(discrete::firstFull).toArray());
        tag.putIntArray("discrete_max", Arrays.stream(Direction.Axis.values()).mapToInt(discrete::lastFull).toArray());
        // Flattened with x outermost and z fastest at index (x * ySize + y) * zSize + z; in a
        // 2x2x2 grid, cell (1,0,1) lands at (1*2+0)*2+1 = 5.
        byte[] occupied = new byte[discrete.getXSize() * discrete.getYSize() * discrete.getZSize()];
        for (int x = 0; x < discrete.getXSize(); x++) for (int y = 0; y < discrete.getYSize(); y++)
            for (int z = 0; z < discrete.getZSize(); z++) occupied[(x * discrete.getYSize() + y) * discrete.getZSize() + z] =
                (byte) (discrete.isFull(x, y, z) ? 1 : 0);
        tag.putByteArray("occupied", occupied);
        if (REUSE) {
            // A copy is stored because the returned tag belongs to the caller, who may change it.
            encodedGrids.put(shape, tag.copy());
        }
        return tag;
    }

    /// Encodes every registry state with its occlusion shape, deduplicated by identity.
    public static CompoundTag occlusionDefinitions() throws Exception {
        // getOcclusionShape is private on BlockBehaviour and is invoked on each state's block.
        // Unlike generate, every state gets a shape index here and none gets -1.
        Method getOcclusionShape = BlockBehaviour.class.getDeclaredMethod("getOcclusionShape", BlockState.class);
        getOcclusionShape.setAccessible(true);
        ListTag states = new ListTag();
        ListTag shapes = new ListTag();
        IdentityHashMap<VoxelShape, Integer> shapeIds = new IdentityHashMap<>();
        int[] ids = new int[Block.BLOCK_STATE_REGISTRY.size()];
        int row = 0;
        for (BlockState state : Block.BLOCK_STATE_REGISTRY) {
            states.add(encode(state));
            VoxelShape shape = (VoxelShape) getOcclusionShape.invoke(
                state.getBlock(), state
            );
            Integer existing = shapeIds.get(shape);
            int id = existing == null ? shapes.size() : existing;
            if (existing == null) {
                shapeIds.put(shape, id);
                shapes.add(grid(shape));
            }
            // Filled by iteration position, not by registry id.
            ids[row++] = id;
        }
        CompoundTag root = new CompoundTag();
        root.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        root.put("states", states);
        root.put("shapes", shapes);
        root.putIntArray("cached_shapes", ids);
        return root;
    }

    private static void write(CompoundTag root, Path path) throws IOException {
        // Writes uncompressed NBT and replaces any existing file.
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
            NbtIo.write(root, output);
        }
    }

    private static void inputValues(PrintWriter writer, double... values) {
        for (double value : values) {
            // Every value gets a leading space and exactly 16 hex digits of its raw bits; 1.0
            // prints as 3ff0000000000000.
            writer.printf(" %016x", Double.doubleToRawLongBits(value));
        }
    }

    private static void generate(Path output) throws Exception {
        // In reuse mode, later calls only rewrite the stored NBT bytes and skip all checks and the
        // summary line.
        if (REUSE && generated != null) {
            for (Map.Entry<String, byte[]> artifact : generated.entrySet()) {
                Files.write(output.resolve(artifact.getKey()), artifact.getValue());
            }
            return;
        }
        ListTag states = new ListTag();
        ListTag shapes = new ListTag();
        CompoundTag defaults = new CompoundTag();
        Map<VoxelShape, Integer> shapeIds = new IdentityHashMap<>();
        // Structural equality after the canonical marker is removed, so distinct objects with the
        // same grid count once in unique_grids but separately in unique_shapes.
        Set<CompoundTag> canonicalGrids = new HashSet<>();
        int[] cachedShapeIds = new int[Block.BLOCK_STATE_REGISTRY.size()];
        int cached = 0;
        for (BlockState state : Block.BLOCK_STATE_REGISTRY) {
            // Asserts that registry ids match iteration position, so list indices, defaults values
            // and cachedShapeIds can all use the raw id.
            int rawId = states.size();
            if (Block.BLOCK_STATE_REGISTRY.getId(state) != rawId) {
                throw new AssertionError("non-dense states");
            }
            Tag encoded = encode(state);
            states.add(encoded);
            // Compared by identity against the block's default state.
            if (state == state.getBlock().defaultBlockState()) {
                // Keyed by the encoded "Name" string, the block name, with "" when it is absent.
                defaults.putInt(((CompoundTag) encoded).getStringOr("Name", ""), rawId);
            }
            VoxelShape shape = cached(state);
            if (shape == null) {
                cachedShapeIds[rawId] = -1;
                continue;
            }
            cached++;
            CompoundTag encodedGrid = grid(shape);
            // The marker is removed from a copy so the tag kept in shapes still has it.
            CompoundTag canonicalGrid = encodedGrid.copy();
            canonicalGrid.remove("canonical");
            canonicalGrids.add(canonicalGrid);
            // Shapes are deduplicated by object identity.
            Integer existing = shapeIds.get(shape);
            int shapeId = existing == null ? shapes.size() : existing;
            if (existing == null) {
                shapeIds.put(shape, shapeId);
                shapes.add(encodedGrid);
            }
            cachedShapeIds[rawId] = shapeId;
        }

        CompoundTag registry = new CompoundTag();
        registry.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        registry.put("states", states);
        registry.put("defaults", defaults);
        write(registry, output.resolve("block-registry.nbt"));

        CompoundTag collision = new CompoundTag();
        collision.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        // Both roots hold the same states list object.
        collision.put("states", states);
        collision.put("shapes", shapes);
        collision.putIntArray("cached_shapes", cachedShapeIds);
        write(collision, output.resolve("cached-collision.nbt"));

        // Reuse mode skips inputs.txt and instead stores the NBT bytes for later generate calls.
        if (!REUSE) {
            writeInputs(output, cachedShapeIds);
        } else {
            generated = new HashMap<>();
            for (String name : List.of("block-registry.nbt", "cached-collision.nbt")) {
                generated.put(name, Files.readAllBytes(output.resolve(name)));
            }
        }

        // queries is cached * 6 because writeInputs emits six rows per cached state.
        System.out.printf(
            "HORIZON_COLLISION_RESULT {\"registry_states\":%d,\"cached_states\":%d,\"uncached_states\":%d,\"unique_shapes\":%d,\"unique_grids\":%d,\"queries\":%d}%n",
            cachedShapeIds.length,
            cached,
            cachedShapeIds.length - cached,
            shapes.size(),
            canonicalGrids.size(),
            cached * 6
        );
    }

    private static void writeInputs(Path output, int[] cachedShapeIds) throws IOException {
        // The fixed seed makes the file the same on every run. Values are drawn in a fixed order,
        // so reordering any draw shifts every later value.
        Random random = new Random(20353413159735118L);
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(output.resolve("inputs.txt")))) {
            for (int id = 0; id < cachedShapeIds.length; id++) {
                if (cachedShapeIds[id] < 0) {
                    continue;
                }
                for (int series = 0; series < 6; series++) {
                    // Series 0 and 3 use the origin, 1 and 4 a negative position, and 2 and 5 a
                    // far position; series 0 to 2 use fixed offsets and 3 to 5 random ones.
                    BlockPos base = switch (series % 3) {
                        case 0 -> BlockPos.ZERO;
                        case 1 -> new BlockPos(-17, -64, -1);
                        default -> new BlockPos(30_000_000, 64, -30_000_000);
                    };
                    double[] center = {base.getX(), base.getY(), base.getZ()};
                    double[] from = new double[3];
                    double[] to = new double[3];
                    double[] min = new double[3];
                    double[] max = new double[3];
                    double[] point = new double[3];
                    for (int i = 0; i < 3; i++) {
                        // In fixed series, from is offset by -0.6, about -0.2 and 0.2 per axis,
                        // and to adds 0.6 on x and z and 1.8 on y. At the origin this gives a box
                        // from (-0.6, about -0.2, 0.2) to (0.0, about 1.6, about 0.8).
                        from[i] = center[i] + (series < 3 ? -0.6 + i * 0.4 : random.nextDouble() * 4.0 - 2.0);
                        to[i] = from[i] + (i == 1 ? 1.8 : 0.6);
                        // min and max later become the clip ray's start and end. In fixed series
                        // this ray runs along x from -1 to 2 with y and z at 0.5.
                        min[i] = center[i] + (series < 3 ? (i == 0 ? -1.0 : 0.5) : random.nextDouble() * 3.0 - 1.0);
                        max[i] = center[i] + (series < 3 ? (i == 0 ? 2.0 : 0.5) : random.nextDouble() * 3.0 - 1.0);
                        // The point is always random in [-1, 2) around the base on each axis.
                        point[i] = center[i] + random.nextDouble() * 3.0 - 1.0;
                    }
                    writer.print(id);
                    writer.printf(" %d %d %d", base.getX(), base.getY(), base.getZ());
                    inputValues(writer, from);
                    inputValues(writer, to);
                    inputValues(writer, min);
                    inputValues(writer, max);
                    inputValues(writer, point);
                    // Series 4 and 5 use the small fixed amounts 1e-8 and -1e-7; the others draw
                    // from [-2, 2).
                    inputValues(writer, series == 4 ? 1.0E-8 : series == 5 ? -1.0E-7 : random.nextDouble() * 4.0 - 2.0);
                    writer.println();
                }
            }
        }
    }

    private static void values(PrintWriter writer, String label, double... values) {
        writer.print(label);
        for (double value : values) {
            // doubleToLongBits prints every NaN in one form, whereas inputValues keeps raw bits.
            writer.printf(" %016x", Double.doubleToLongBits(value));
        }
        writer.println();
    }

    private static void box(PrintWriter writer, String label, AABB box) {
        values(writer, label, box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    private static void hit(PrintWriter writer, BlockHitResult result) {
        // A null result prints "hit none"; otherwise the line holds the direction ordinal, 1 or 0
        // for inside, and the location bits.
        if (result == null) {
            writer.println("hit none");
        } else {
            Vec3 location = result.getLocation();
            writer.printf("hit %d %d %016x %016x %016x%n",
                result.getDirection().ordinal(), result.isInside() ? 1 : 0,
                Double.doubleToLongBits(location.x), Double.doubleToLongBits(location.y),
                Double.doubleToLongBits(location.z));
        }
    }

    /**
     * Reads tokens from one space-separated line in order; index counts the tokens consumed so
     * far.
     */
    private static final class Input {
        String[] words;
        int index;

        Input(String line) {
            words = line.split(" ");
        }

        int integer() {
            return Integer.parseInt(words[index++]);
        }

        double number() {
            // Parsed as unsigned because hex bit patterns with the sign bit set, such as those of
            // negative numbers, exceed the range of a signed long.
            return Double.longBitsToDouble(Long.parseUnsignedLong(words[index++], 16));
        }

        Vec3 vector() {
            return new Vec3(number(), number(), number());
        }
    }

    private static void verify(Path output, String mode) throws Exception {
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(output.resolve("vanilla-" + mode + ".txt")))) {
            IdentityHashMap<VoxelShape, Integer> identities = new IdentityHashMap<>();
            for (BlockState state : Block.BLOCK_STATE_REGISTRY) {
                VoxelShape shape = cached(state);
                int id = Block.BLOCK_STATE_REGISTRY.getId(state);
                if (shape == null) {
                    writer.printf("state %d uncached%n", id);
                    continue;
                }
                List<AABB> singleAabbs = shape.toAabbs();
                writer.printf("state %d cached %d%n", id, singleAabbs.size());
                // The value is computed before insertion, so the first distinct shape gets 0, the
                // next new one 1, and repeats reuse their number.
                writer.printf("identity %d%n", identities.computeIfAbsent(shape, value -> identities.size()));
                writer.printf("canonical %b %b%n", shape == Shapes.empty(), shape == Shapes.block());
                int cubeAxes = 0;
                for (Direction.Axis axis : Direction.Axis.values()) {
                    if (shape.getCoords(axis) instanceof CubePointRange) {
                        cubeAxes |= 1 << axis.ordinal();
                    }
                }
                writer.printf("cube %d %d%n", shape instanceof CubeVoxelShape ? 1 : 0, cubeAxes);
                values(
                    writer,
                    "axis-extrema",
                    shape.min(Direction.Axis.X),
                    shape.min(Direction.Axis.Y),
                    shape.min(Direction.Axis.Z),
                    shape.max(Direction.Axis.X),
                    shape.max(Direction.Axis.Y),
                    shape.max(Direction.Axis.Z)
                );
                // An empty shape prints "bounds none" in place of a box.
                if (shape.isEmpty()) {
                    writer.println("bounds none");
                } else {
                    box(writer, "bounds", shape.bounds());
                }
                for (AABB aabb : singleAabbs) {
                    box(writer, "part", aabb);
                }
            }
            try (BufferedReader reader = Files.newBufferedReader(output.resolve("inputs.txt"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Input input = new Input(line);
                    int id = input.integer();
                    BlockPos base = new BlockPos(input.integer(), input.integer(), input.integer());
                    // Token order is id, three base ints, from and to for the box, min and max as
                    // ray start and end, then the point and the amount.
                    AABB box = new AABB(input.vector(), input.vector());
                    Vec3 start = input.vector();
                    Vec3 end = input.vector();
                    Vec3 point = input.vector();
                    double amount = input.number();
                    // Rows exist only for cached ids, because writeInputs skips -1 entries.
                    VoxelShape localShape = cached(Block.BLOCK_STATE_REGISTRY.byId(id));
                    VoxelShape shape = localShape.move(base);
                    values(
                        writer,
                        "collide",
                        shape.collide(Direction.Axis.X, box, amount),
                        shape.collide(Direction.Axis.Y, box, amount),
                        shape.collide(Direction.Axis.Z, box, amount)
                    );
                    // clip offsets the unmoved shape by the block position itself.
                    hit(writer, localShape.clip(start, end, base));
                    // closestPointTo and the findIndex calls below use the moved shape and
                    // absolute point coordinates.
                    Optional<Vec3> closest = shape.closestPointTo(point);
                    if (closest.isEmpty()) {
                        writer.println("closest none");
                    } else {
                        values(writer, "closest", closest.get().x, closest.get().y, closest.get().z);
                    }
                    writer.printf("index %d %d %d%n",
                        (int) INDEX.invoke(shape, Direction.Axis.X, point.x),
                        (int) INDEX.invoke(shape, Direction.Axis.Y, point.y),
                        (int) INDEX.invoke(shape, Direction.Axis.Z, point.z));
                    // Each row must be consumed exactly, so a longer row fails.
                    if (input.index != input.words.length) {
                        throw new AssertionError("trailing input");
                    }
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Path output = Path.of(args[1]);
        // args[0] is the mode and args[1] the directory; any other mode than "generate" also needs
        // an inputs.txt from an earlier run without reuse.
        if (args[0].equals("generate")) {
            generate(output);
        } else {
            verify(output, args[0]);
        }
    }
}
