/*
 * Exports Minecraft block-support reference data after bootstrapping the game registries, with
 * args[0] choosing the mode and args[1] naming the output directory. In "export" mode it first
 * runs the collision generator into the same directory. It then encodes every registry state and
 * deduplicates support shapes by object identity, using the collision oracle's private grid
 * encoder. It writes a JSON list of cached state ids and an NBT file. Any other mode names a text
 * file that records, for each state, whether it has a cache and, if it does, how sturdy each face
 * is.
 */
package dev.obrilio.parity;

import com.google.gson.JsonArray;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.IdentityHashMap;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class VanillaBlockSupportOracle {
    public static void main(String[] args) throws Exception {
        SharedConstants.tryDetectVersion();
        Bootstrap.bootStrap();
        // The private cache field decides which states count as cached in both modes; a null cache
        // marks the state uncached.
        Field cacheField = BlockBehaviour.BlockStateBase.class.getDeclaredField("cache");
        cacheField.setAccessible(true);
        Path output = Path.of(args[1]);
        if (args[0].equals("export")) {
            // Produces the collision files in the same directory before the support files are
            // written.
            VanillaCollisionOracle.main(new String[] {"generate", args[1]});
            // grid is private and static, so it is opened by reflection and invoked with a null
            // receiver.
            Method gridMethod = VanillaCollisionOracle.class.getDeclaredMethod("grid", VoxelShape.class);
            gridMethod.setAccessible(true);
            ListTag states = new ListTag();
            ListTag shapes = new ListTag();
            IdentityHashMap<VoxelShape, Integer> shapeIds = new IdentityHashMap<>();
            // Indexed by Block.getId, so every state id must stay below the registry size.
            int[] cachedShapeIds = new int[Block.BLOCK_STATE_REGISTRY.size()];
            for (BlockState state : Block.BLOCK_STATE_REGISTRY) {
                int id = Block.getId(state);
                // Every state is encoded, cached or not, so the states list follows registry
                // iteration order.
                states.add(BlockState.FULL_CODEC.encodeStart(NbtOps.INSTANCE, state).getOrThrow());
                if (cacheField.get(state) == null) {
                    // A -1 entry survives into cached_shapes and keeps the id out of the JSON
                    // list.
                    cachedShapeIds[id] = -1;
                    continue;
                }
                VoxelShape shape = state.getBlockSupportShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                Integer existing = shapeIds.get(shape);
                // A new shape takes the current shapes size as its index, so ids follow first
                // appearance; shapes A, B, A get 0, 1, 0. Distinct objects with equal geometry get
                // separate entries.
                int shapeId = existing == null ? shapes.size() : existing;
                if (existing == null) {
                    shapeIds.put(shape, shapeId);
                    shapes.add((CompoundTag) gridMethod.invoke(null, shape));
                }
                cachedShapeIds[id] = shapeId;
            }
            JsonArray cachedIds = new JsonArray();
            // Only non-negative entries are listed; cachedShapeIds {0, -1, 1} yields [0,2].
            for (int i = 0; i < cachedShapeIds.length; i++) {
                if (cachedShapeIds[i] >= 0) {
                    cachedIds.add(i);
                }
            }
            Files.writeString(output.resolve("support-cached-states.json"), cachedIds.toString());
            CompoundTag root = new CompoundTag();
            root.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
            root.putString("Kind", "block_support");
            root.put("states", states);
            root.put("shapes", shapes);
            root.putIntArray("cached_shapes", cachedShapeIds);
            try (DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(output.resolve("cached-support.nbt"))))) {
                NbtIo.write(root, stream);
            }
            return;
        }
        // The mode string becomes the file name; mode "foo" writes foo.txt.
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(output.resolve(args[0] + ".txt")))) {
            for (BlockState state : Block.BLOCK_STATE_REGISTRY) {
                int id = Block.getId(state);
                if (cacheField.get(state) == null) {
                    writer.println("state " + id + " uncached");
                    continue;
                }
                writer.println("state " + id + " cached");
                for (Direction direction : Direction.values()) {
                    // Each direction line holds its ordinal, one boolean per SupportType in enum
                    // order, then the result of the default overload last.
                    writer.print("support " + direction.ordinal());
                    for (SupportType type : SupportType.values()) {
                        writer.print(" " + state.isFaceSturdy(EmptyBlockGetter.INSTANCE, BlockPos.ZERO, direction, type));
                    }
                    writer.println(" " + state.isFaceSturdy(EmptyBlockGetter.INSTANCE, BlockPos.ZERO, direction));
                }
            }
        }
    }
}
