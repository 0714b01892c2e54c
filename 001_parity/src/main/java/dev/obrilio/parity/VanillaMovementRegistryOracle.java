/*
 * Dumps block movement data from the game and replays movement queries against scripted block
 * lookups. In export mode it writes every block state and each block's movement floats to JSON and
 * NBT files in the data directory. Otherwise it prints each state's properties, then reads one
 * JSON query per line of inputs.txt. For each query it builds a Level and an Actor without running
 * their constructors and answers through the entity's own support and factor methods. It logs
 * every block lookup, the result and the lookup count to a text file named after the first
 * argument.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class VanillaMovementRegistryOracle {
    /**
     * Thrown by Level.getBlockState to abort a query at a chosen lookup; main catches it and
     * prints error in place of a result.
     */
    static final class Stop extends RuntimeException {}

    /**
     * Private float fields on BlockBehaviour read reflectively by export; the same strings become
     * the NBT keys.
     */
    static final String[] PROPERTIES = {"friction", "speedFactor", "jumpFactor", "bounceRestitution", "fallDistanceReduction"};

    /**
     * Reads a double from its raw bits as unsigned hex, so values round-trip exactly;
     * 3ff0000000000000 gives 1.0 and c000000000000000 gives -2.0.
     */
    static double number(JsonElement element) {return Double.longBitsToDouble(Long.parseUnsignedLong(element.getAsString(), 16));}

    /**
     * Expects a JSON array of at least three integers, taken as x, y and z.
     */
    static BlockPos position(JsonElement element) {
        JsonArray values = element.getAsJsonArray();
        return new BlockPos(values.get(0).getAsInt(), values.get(1).getAsInt(), values.get(2).getAsInt());
    }

    static void export(Path data) throws Exception {
        Field[] movement = new Field[PROPERTIES.length];
        for (int i = 0; i < movement.length; i++) {
            movement[i] = BlockBehaviour.class.getDeclaredField(PROPERTIES[i]);
            movement[i].setAccessible(true);
        }
        ListTag registryStates = new ListTag();
        CompoundTag defaultStates = new CompoundTag();
        CompoundTag propertyBlocks = new CompoundTag();
        for (BlockState state : Block.BLOCK_STATE_REGISTRY) {
            registryStates.add(BlockState.FULL_CODEC.encodeStart(NbtOps.INSTANCE, state).getOrThrow());
            // Only a block's default state adds an entry, keyed by the block's registry name and
            // holding that state's numeric id.
            if (state == state.getBlock().defaultBlockState()) {
                defaultStates.putInt(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), Block.getId(state));
            }
        }
        for (Block block : BuiltInRegistries.BLOCK) {
            CompoundTag values = new CompoundTag();
            for (int i = 0; i < movement.length; i++) {
                // getFloat works on a Block because each field is declared on its superclass
                // BlockBehaviour.
                values.putFloat(PROPERTIES[i], movement[i].getFloat(block));
            }
            // Fence gates are flagged by class, not by tag.
            values.putBoolean("fenceGate", block instanceof FenceGateBlock);
            propertyBlocks.put(BuiltInRegistries.BLOCK.getKey(block).toString(), values);
        }
        JsonObject info = new JsonObject();
        // The JSON summary holds only the state count and a default-state id map rebuilt from the
        // block registry.
        info.addProperty("states", registryStates.size());
        JsonObject defaults = new JsonObject();
        for (Block block : BuiltInRegistries.BLOCK) {
            defaults.addProperty(BuiltInRegistries.BLOCK.getKey(block).toString(), Block.getId(block.defaultBlockState()));
        }
        info.add("defaults", defaults);
        Files.writeString(data.resolve("registry-info.json"), info.toString());
        CompoundTag registry = new CompoundTag();
        registry.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        registry.put("states", registryStates);
        registry.put("defaults", defaultStates);
        CompoundTag definitions = new CompoundTag();
        definitions.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        // The same states list goes into both compounds; after this point it is only serialised.
        definitions.put("states", registryStates);
        definitions.put("blocks", propertyBlocks);
        try (var output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(data.resolve("block-registry.nbt"))))) {
            NbtIo.write(registry, output);
        }
        try (var output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(data.resolve("movement-properties.nbt"))))) {
            NbtIo.write(definitions, output);
        }
    }

    static final class Level extends ServerLevel {
        JsonObject input;
        PrintWriter out;
        int calls;

        /**
         * Only satisfies ServerLevel; main allocates Level without calling it.
         */
        private Level() {super(null, null, null, null, null, null, false, 0, List.of(), false);}

        @Override
        public BlockState getBlockState(BlockPos position) {
            // Logged before the failure check, so a lookup that then throws still appears in the
            // output.
            out.println("state " + position.getX() + " " + position.getY() + " " + position.getZ());
            // The failing call is counted too: with fail 2, calls 0 and 1 return states, call 2
            // throws, and queries 3 is printed.
            int call = calls++;
            if (call == input.get("fail").getAsInt()) {
                throw new Stop();
            }
            JsonArray states = input.getAsJsonArray("states");
            // States cycle through the array: with states [5, 9], call 3 reads index 1 and returns
            // state 9. An empty array makes the remainder throw ArithmeticException.
            return Block.stateById(states.get(call % states.size()).getAsInt());
        }
    }

    static final class Actor extends Marker {
        /**
         * Returned by blockPosition, so entity code asking for the block position sees the query's
         * value instead of one derived from position.
         */
        BlockPos cached;

        Actor() {super(null, null);}

        /**
         * Must run before any query, since the entity methods below look blocks up through the
         * entity's level.
         */
        void configure(Level level) {setLevel(level);}

        @Override
        public BlockPos blockPosition() {return cached;}

        /**
         * Exposes the protected getOnPos(float) so main can pass any offset.
         */
        BlockPos support(float offset) {return getOnPos(offset);}

        float jump() {return getBlockJumpFactor();}

        float speed() {return getBlockSpeedFactor();}
    }

    public static void main(String[] args) throws Exception {
        // The game must be bootstrapped before registries, tags or block states are touched.
        SharedConstants.tryDetectVersion();
        Bootstrap.bootStrap();
        // args[0] selects export or names the output file; args[1] is the data directory.
        Path data = Path.of(args[1]);
        VanillaHeightmapOracle.bindTags(JsonParser.parseString(Files.readString(data.resolve("tags.json"))).getAsJsonObject());
        if (args[0].equals("export")) {
            export(data);
            return;
        }
        DefaultedRegistry<Block> registry = BuiltInRegistries.BLOCK;
        HashMap<TagKey<Block>, List<Holder<Block>>> bindings = new HashMap<>();
        ArrayList<Holder<Block>> everyBlock = new ArrayList<>();
        // The tag contents of these three tags are captured once, before any scenario replaces
        // them.
        var families = List.of(BlockTags.FENCES, BlockTags.WALLS, BlockTags.SUPPRESSES_BOUNCE);
        for (var tag : families) {
            var blocks = new ArrayList<Holder<Block>>();
            for (Block block : registry) if (block.defaultBlockState().is(tag)) blocks.add(block.builtInRegistryHolder());
            bindings.put(tag, blocks);
        }
        for (Block block : registry) everyBlock.add(block.builtInRegistryHolder());
        // Level and Actor are allocated through Unsafe so that their constructors never run
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field unsafeField = unsafeClass.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Method allocate = unsafeClass.getMethod("allocateInstance", Class.class);
        // Set directly so the query fixes the supporting block and exact position without moving
        // the entity.
        Field supportField = Entity.class.getDeclaredField("mainSupportingBlockPos");
        supportField.setAccessible(true);
        Field positionField = Entity.class.getDeclaredField("position");
        positionField.setAccessible(true);
        try (var output = new PrintWriter(Files.newBufferedWriter(data.resolve(args[0] + ".txt"))); var lines = Files.lines(data.resolve("inputs.txt"))) {
            // One properties line per state comes before any query, with floats as raw bits (a
            // friction of 0.6f prints as 3f19999a), then the fence gate, tag, water and bubble
            // column flags.
            for (BlockState state : Block.BLOCK_STATE_REGISTRY) {
                Block block = state.getBlock();
                output.printf("properties %d %08x %08x %08x %08x %08x %s %s %s %s %s %s%n",
                        Block.getId(state), Float.floatToIntBits(block.getFriction()), Float.floatToIntBits(block.getSpeedFactor()),
                        Float.floatToIntBits(block.getJumpFactor()), Float.floatToIntBits(block.getBounceRestitution()),
                        Float.floatToIntBits(block.getFallDistanceReduction()), block instanceof FenceGateBlock, state.is(BlockTags.FENCES),
                        state.is(BlockTags.WALLS), state.is(BlockTags.SUPPRESSES_BOUNCE), state.is(Blocks.WATER), state.is(Blocks.BUBBLE_COLUMN));
            }
            // Makes the first line reload tags unless its scenario is -1.
            int loadedScenario = -1;
            for (String source : (Iterable<String>) lines::iterator) {
                JsonObject item = JsonParser.parseString(source).getAsJsonObject();
                int scenario = item.get("tags").getAsInt();
                if (loadedScenario != scenario) {
                    // 0: vanilla tag contents, 1: empty tags, otherwise every block in each tag
                    HashMap<TagKey<Block>, List<Holder<Block>>> values = new HashMap<>();
                    for (var tag : families) values.put(tag, scenario == 0 ? bindings.get(tag) : scenario == 1 ? List.of() : everyBlock);
                    // Tags are reloaded only when the scenario changes, so consecutive lines with
                    // one scenario share a single reload.
                    registry.prepareTagReload(new TagLoader.LoadResult<>(Registries.BLOCK, values)).apply();
                    loadedScenario = scenario;
                }
                // New objects per line, with fields zeroed by allocateInstance, so lookup counts
                // and positions never carry over between queries.
                Level level = (Level) allocate.invoke(unsafe, Level.class);
                level.input = item;
                level.out = output;
                Actor actor = (Actor) allocate.invoke(unsafe, Actor.class);
                actor.configure(level);
                actor.cached = position(item.get("cached"));
                // A JSON null support becomes an empty Optional.
                supportField.set(actor, item.get("support").isJsonNull() ? Optional.empty() : Optional.of(position(item.get("support"))));
                JsonArray values = item.getAsJsonArray("position");
                positionField.set(actor, new Vec3(number(values.get(0)), number(values.get(1)), number(values.get(2))));
                try {
                    int mode = item.get("mode").getAsInt();
                    // Modes 0 to 3 report a block position; a negative mode reaches default, and
                    // its AssertionError is not caught here, ending the run.
                    if (mode < 4) {
                        BlockPos position = switch (mode) {
                            // The offset arrives as float bits in hex, read the same way number
                            // reads doubles.
                            case 0 -> actor.support(Float.intBitsToFloat(Integer.parseUnsignedInt(item.get("offset").getAsString(), 16)));
                            case 1 -> actor.getOnPosLegacy();
                            case 2 -> actor.getOnPos();
                            case 3 -> actor.getBlockPosBelowThatAffectsMyMovement();
                            default -> throw new AssertionError();
                        };
                        output.printf("position %d %d %d%n", position.getX(), position.getY(), position.getZ());
                    } else {
                        // Mode 4 reads the jump factor and every mode above 4 the speed factor,
                        // both printed as raw float bits.
                        float factor = mode == 4 ? actor.jump() : actor.speed();
                        output.printf("factor %08x%n", Float.floatToIntBits(factor));
                    }
                } catch (Stop ignored) {
                    output.println("error");
                }
                // Printed after results and errors alike, counting the failing lookup.
                output.println("queries " + level.calls);
            }
        }
    }
}
