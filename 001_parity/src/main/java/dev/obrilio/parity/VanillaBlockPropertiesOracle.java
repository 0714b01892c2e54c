/*
 * Produces reference data on block solidity, replaceability, occlusion and cached collision
 * shapes. arguments[0] picks the mode and arguments[1] names the directory. "export" runs
 * VanillaCollisionOracle's generate mode on that directory, then writes block-properties.nbt with
 * every state, a flag byte per block and occlusion definitions. Any other word names a text report
 * that lists values for each state, then replays each inputs.txt line against the stone state by
 * temporarily overwriting private fields. All reflective handles are resolved before the mode
 * branch, so a missing field stops either mode.
 */
package dev.obrilio.parity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class VanillaBlockPropertiesOracle {
    /**
     * Only fields declared directly on type are found, not inherited ones. An absent name throws
     * NoSuchFieldException.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    // Box coordinates are given as hex strings of the raw double bits.
    private static VoxelShape shape(JsonElement value) {
        JsonArray boxes = value.getAsJsonArray();
        double[] d = new double[6];
        // Hex is parsed as unsigned, so bit patterns with the top bit set, which are negative
        // doubles, still parse. Example: "3ff0000000000000" gives 1.0. Only the first six entries
        // are read, and fewer than six throws.
        for (int i = 0; i < 6; i++) d[i] = Double.longBitsToDouble(Long.parseUnsignedLong(boxes.get(i).getAsString(), 16));
        return Shapes.create(new AABB(d[0], d[1], d[2], d[3], d[4], d[5]));
    }

    public static void main(String[] arguments) throws Exception {
        SharedConstants.tryDetectVersion();
        Bootstrap.bootStrap();
        Field propertiesField = field(BlockBehaviour.class, "properties");
        Field solidOn = field(BlockBehaviour.Properties.class, "forceSolidOn");
        Field solidOff = field(BlockBehaviour.Properties.class, "forceSolidOff");
        Field replaceable = field(BlockBehaviour.Properties.class, "replaceable");
        Field liquid = field(BlockBehaviour.Properties.class, "liquid");
        Field canOcclude = field(BlockBehaviour.Properties.class, "canOcclude");
        Field cacheField = field(BlockBehaviour.BlockStateBase.class, "cache");
        // The cache's class comes from the declared type of the cache field, and its
        // collisionShape field is looked up there.
        Field shapeField = field(cacheField.getType(), "collisionShape");
        // This private method is invoked later to recompute solidity after the replayed inputs are
        // written in.
        Method calculateSolid = BlockBehaviour.BlockStateBase.class.getDeclaredMethod("calculateSolid");
        calculateSolid.setAccessible(true);
        Path directory = Path.of(arguments[1]);
        if (arguments[0].equals("export")) {
            VanillaCollisionOracle.main(new String[] {"generate", arguments[1]});
            ListTag states = new ListTag();
            for (BlockState state : Block.BLOCK_STATE_REGISTRY) states.add(BlockState.FULL_CODEC.encodeStart(NbtOps.INSTANCE, state).getOrThrow());
            CompoundTag flags = new CompoundTag();
            for (Block block : BuiltInRegistries.BLOCK) {
                Object properties = propertiesField.get(block);
                // Bits are 1 forceSolidOn, 2 forceSolidOff, 4 replaceable, 8 liquid and 16
                // canOcclude. Example: a replaceable liquid with no other flags gives 12.
                byte packed = (byte) ((solidOn.getBoolean(properties) ? 1 : 0) | (solidOff.getBoolean(properties) ? 2 : 0)
                        | (replaceable.getBoolean(properties) ? 4 : 0) | (liquid.getBoolean(properties) ? 8 : 0)
                        | (canOcclude.getBoolean(properties) ? 16 : 0));
                flags.putByte(BuiltInRegistries.BLOCK.getKey(block).toString(), packed);
            }
            CompoundTag root = new CompoundTag();
            root.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
            root.put("states", states);
            root.put("blocks", flags);
            root.put("occlusion", VanillaCollisionOracle.occlusionDefinitions());
            try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(directory.resolve("block-properties.nbt"))))) {
                NbtIo.write(root, output);
            }
            // Returning here keeps export mode from also writing a text report.
            return;
        }
        // The report name is the mode word plus ".txt"; for example "x" gives x.txt.
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(directory.resolve(arguments[0] + ".txt")))) {
            for (BlockState state : Block.BLOCK_STATE_REGISTRY) {
                Object properties = propertiesField.get(state.getBlock());
                writer.printf("state %d %s %s %s %s%n", Block.getId(state), solidOn.getBoolean(properties), solidOff.getBoolean(properties),
                        state.canBeReplaced(), state.isSolid());
                writer.printf("render %s %s %s%n", state.liquid(), state.canOcclude(), state.isSolidRender());

                int occlusion = 0;
                for (Direction direction : Direction.values()) {
                    // A direction's bit is set only when its face occlusion shape is a full block.
                    if (Block.isShapeFullBlock(state.getFaceOcclusionShape(direction))) occlusion |= 1 << direction.ordinal();
                }
                writer.println("occlusion " + occlusion);

                Object cache = cacheField.get(state);
                // A state with no cache, or a cache with no collision shape, prints "cache none".
                VoxelShape collision = cache == null ? null : (VoxelShape) shapeField.get(cache);
                if (collision == null) {
                    writer.println("cache none");
                    continue;
                }
                if (collision.isEmpty()) {
                    writer.println("cache empty");
                    continue;
                }
                AABB box = collision.bounds();
                // Only the bounding box is printed, so a multi-box shape is reduced to its overall
                // bounds. Raw double bits keep the values exact and match the format shape()
                // decodes.
                writer.printf("cache %016x %016x %016x %016x %016x %016x%n", Double.doubleToRawLongBits(box.minX),
                        Double.doubleToRawLongBits(box.minY), Double.doubleToRawLongBits(box.minZ), Double.doubleToRawLongBits(box.maxX),
                        Double.doubleToRawLongBits(box.maxY), Double.doubleToRawLongBits(box.maxZ));
            }

            // Replay each input on the stone state, restoring its original values afterwards.
            BlockState state = Blocks.STONE.defaultBlockState();
            // The originals are captured before the loop, and the finally block restores them even
            // if parsing or invoking throws.
            Object properties = propertiesField.get(Blocks.STONE);
            Object originalCache = cacheField.get(state);
            Object originalShape = shapeField.get(originalCache);
            boolean originalSolidOn = solidOn.getBoolean(properties), originalSolidOff = solidOff.getBoolean(properties);
            try (Stream<String> lines = Files.lines(directory.resolve("inputs.txt"))) {
                // Each line must be one JSON object with shape, on, off, cached and occludes. A
                // missing boolean key fails on a null element.
                for (String line : (Iterable<String>) lines::iterator) {
                    JsonObject input = JsonParser.parseString(line).getAsJsonObject();
                    VoxelShape collision = Shapes.empty();
                    // The boxes are unioned starting from an empty shape, so an empty "shape"
                    // array leaves the collision shape empty.
                    for (JsonElement boxes : input.getAsJsonArray("shape")) collision = Shapes.or(collision, shape(boxes));
                    solidOn.setBoolean(properties, input.get("on").getAsBoolean());
                    solidOff.setBoolean(properties, input.get("off").getAsBoolean());
                    // When cached is false, the state's cache is set to null for calculateSolid.
                    // The new shape is still written into the original cache object.
                    cacheField.set(state, input.get("cached").getAsBoolean() ? originalCache : null);
                    shapeField.set(originalCache, collision);
                    writer.println("solid " + calculateSolid.invoke(state));
                    writer.println("render " + Block.isShapeFullBlock(input.get("occludes").getAsBoolean() ? collision : Shapes.empty()));
                    int occlusion = 0;
                    // When occludes is false, nothing is tested and the occlusion line prints 0.
                    if (input.get("occludes").getAsBoolean()) {
                        for (Direction direction : Direction.values()) {
                            if (Block.isShapeFullBlock(collision.getFaceShape(direction))) occlusion |= 1 << direction.ordinal();
                        }
                    }
                    writer.println("occlusion " + occlusion);
                }
            } finally {
                // Restoring the state's cache and shape returns the shared stone state and its
                // properties to their values from before the replay.
                cacheField.set(state, originalCache);
                shapeField.set(originalCache, originalShape);
                solidOn.setBoolean(properties, originalSolidOn);
                solidOff.setBoolean(properties, originalSolidOff);
            }
        }
    }
}
