/*
 * Dumps a JSON snapshot of the game's block, block-state, block-item and fluid data to the path
 * given as the first argument, after bootstrapping the registries. main builds the root object
 * from blocks(), states() and items(), then adds fluid names, per-fluid state definitions and the
 * fire block's fields. The reflective helpers fields() and chain() walk class hierarchies up to a
 * stop class. value() turns each reflected field value into JSON, and a depth budget keeps nested
 * objects bounded. Block states appear as their numeric Block.getId id wherever value() meets one.
 */
package dev.obrilio.parity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.JsonOps;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public final class VanillaBlockBehaviourExporter {
    /**
     * Leaf values are rendered without spending depth: booleans, numbers, strings, enums by name,
     * and registry-backed objects by their key. Maps, records, SoundType and grower classes only
     * expand while depth > 0, and each nesting level spends one unit. Anything unmatched, or a
     * structured value reached at depth 0, becomes "<SimpleName>". Example: fields() starts at 3,
     * so a record inside a record inside a record still expands, but a record one level deeper
     * prints as its class name.
     */
    private static JsonElement value(Object target, int depth) {
        if (target == null) return JsonNull.INSTANCE;
        if (target instanceof Boolean value) return new JsonPrimitive(value);
        if (target instanceof Number value) return new JsonPrimitive(value);
        if (target instanceof String || target instanceof Character) return new JsonPrimitive(target.toString());
        if (target instanceof Enum<?> value) return new JsonPrimitive(value.name());
        if (target instanceof Block block) return new JsonPrimitive(BuiltInRegistries.BLOCK.getKey(block).toString());
        if (target instanceof BlockState state) {
            JsonObject object = new JsonObject();
            // A state becomes an object holding only its numeric id, not its property values.
            object.addProperty("state", Block.getId(state));
            return object;
        }
        if (target instanceof Item item) return new JsonPrimitive(BuiltInRegistries.ITEM.getKey(item).toString());
        if (target instanceof Fluid fluid) return new JsonPrimitive(BuiltInRegistries.FLUID.getKey(fluid).toString());
        if (target instanceof SoundEvent sound) return new JsonPrimitive(sound.location().toString());
        if (target instanceof Identifier identifier) return new JsonPrimitive(identifier.toString());
        if (target instanceof ResourceKey<?> key) return new JsonPrimitive(key.identifier().toString());
        if (target instanceof TagKey<?> tag) return new JsonPrimitive("#" + tag.location());
        if (target instanceof Holder<?> holder) {
            // A bound holder with budget left recurses into its value and spends one depth.
            // Otherwise it falls back to the key's identifier, or JSON null when there is no key.
            if (holder.isBound() && depth > 0) return value(holder.value(), depth - 1);
            return holder.unwrapKey().<JsonElement>map(key -> new JsonPrimitive(key.identifier().toString())).orElse(JsonNull.INSTANCE);
        }
        // Unwrapping an Optional does not spend depth, and an empty Optional becomes null.
        if (target instanceof Optional<?> optional) return optional.isPresent() ? value(optional.get(), depth) : JsonNull.INSTANCE;
        if (depth > 0 && target instanceof Map<?, ?> map) {
            JsonObject object = new JsonObject();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Keys are converted at depth 0, so they never expand. A non-primitive key, such
                // as a BlockState or null key, uses its JSON text, for example {"state":5}. Equal
                // key strings overwrite earlier entries.
                JsonElement key = value(entry.getKey(), 0);
                object.add(key.isJsonPrimitive() ? key.getAsString() : key.toString(), value(entry.getValue(), depth - 1));
            }
            return object;
        }
        if (depth > 0 && target.getClass().isRecord()) {
            JsonObject object = new JsonObject();
            for (RecordComponent component : target.getClass().getRecordComponents()) {
                try {
                    // Accessors are forced accessible so components of non-public records can be
                    // read. A failure only marks that one component as "<error>".
                    component.getAccessor().setAccessible(true);
                    object.add(component.getName(), value(component.getAccessor().invoke(target), depth - 1));
                } catch (Exception exception) {
                    object.addProperty(component.getName(), "<error>");
                }
            }
            return object;
        }
        // Only volume, pitch, break sound and place sound are kept. The other sounds of a
        // SoundType are not exported.
        if (depth > 0 && target instanceof SoundType sounds) {
            JsonObject object = new JsonObject();
            object.addProperty("volume", sounds.getVolume());
            object.addProperty("pitch", sounds.getPitch());
            object.addProperty("break", sounds.getBreakSound().location().toString());
            object.addProperty("place", sounds.getPlaceSound().location().toString());
            return object;
        }
        if (target instanceof ParticleType<?> type) return new JsonPrimitive(BuiltInRegistries.PARTICLE_TYPE.getKey(type).toString());
        // Grower objects expand through fields(), which restarts at depth 3 instead of continuing
        // the current budget.
        if (depth > 0 && target.getClass().getName().startsWith("net.minecraft.world.level.block.grower.")) return fields(target, Object.class);
        return new JsonPrimitive("<" + target.getClass().getSimpleName() + ">");
    }

    /**
     * Collects every non-static field from the runtime class upward, stopping before stop, so stop
     * and its superclasses are excluded. Each value goes through value() with depth 3. The walk
     * starts at the subclass and skips names already present, so a subclass field hides a
     * same-named superclass field. A field that cannot be read is recorded as "<error>".
     */
    private static JsonObject fields(Object target, Class<?> stop) {
        JsonObject object = new JsonObject();
        for (Class<?> type = target.getClass(); type != null && type != stop; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || object.has(field.getName())) continue;
                try {
                    field.setAccessible(true);
                    object.add(field.getName(), value(field.get(target), 3));
                } catch (Exception exception) {
                    object.addProperty(field.getName(), "<error>");
                }
            }
        }
        return object;
    }

    /**
     * Simple class names are listed from most derived to least, excluding stop. Example: a class
     * extending Block directly, with stop BlockBehaviour, gives [its name, "Block"].
     */
    private static JsonArray chain(Class<?> type, Class<?> stop) {
        JsonArray array = new JsonArray();
        for (Class<?> current = type; current != null && current != stop; current = current.getSuperclass()) array.add(current.getSimpleName());
        return array;
    }

    /**
     * Builds one object per registered block, in registry iteration order.
     */
    private static JsonArray blocks() {
        JsonArray array = new JsonArray();
        for (Block block : BuiltInRegistries.BLOCK) {
            JsonObject object = new JsonObject();
            object.addProperty("name", BuiltInRegistries.BLOCK.getKey(block).toString());
            object.add("class", chain(block.getClass(), BlockBehaviour.class));
            JsonArray interfaces = new JsonArray();
            // Interfaces are gathered from every class up to Object, including those above
            // BlockBehaviour. Only directly implemented interfaces are listed, not their
            // superinterfaces, and a repeat across classes is kept twice.
            for (Class<?> current = block.getClass(); current != null; current = current.getSuperclass()) {
                for (Class<?> value : current.getInterfaces()) interfaces.add(value.getSimpleName());
            }
            object.add("interfaces", interfaces);
            object.add("fields", fields(block, Block.class));
            object.addProperty("dynamic_shape", block.hasDynamicShape());
            object.addProperty("item", BuiltInRegistries.ITEM.getKey(block.asItem()).toString());
            array.add(object);
        }
        return array;
    }

    /**
     * Array order fixes the support bit layout: FULL is index 0, CENTER 1 and RIGID 2.
     */
    private static final SupportType[] SUPPORTS = {SupportType.FULL, SupportType.CENTER, SupportType.RIGID};

    /**
     * Each state yields a positional array with no id: [support, flags, fluidId, fluidAmount,
     * falling, powerOutputs, directOutputs, errored, instrument]. The order follows
     * Block.BLOCK_STATE_REGISTRY iteration. Queries use the empty block getter at the origin, so
     * no neighbours affect the results.
     */
    private static JsonArray states() {
        JsonArray array = new JsonArray();
        EmptyBlockGetter world = EmptyBlockGetter.INSTANCE;
        for (BlockState state : Block.BLOCK_STATE_REGISTRY) {
            JsonArray values = new JsonArray();
            // One bit per (support type, direction) pair; bit 30 marks a failed check.
            int support = 0;
            for (int supportIndex = 0; supportIndex < SUPPORTS.length; supportIndex++) {
                for (Direction direction : Direction.values()) {
                    try {
                        if (state.isFaceSturdy(world, BlockPos.ZERO, direction, SUPPORTS[supportIndex])) {
                            // The bit index is supportIndex * 6 + direction ordinal, which uses
                            // bits 0 to 17. Example: RIGID (index 2) on the direction with ordinal
                            // 1 sets bit 13.
                            support |= 1 << (supportIndex * 6 + direction.ordinal());
                        }
                    } catch (Exception exception) {
                        // One shared bit records any failure, without saying which check threw.
                        support |= 1 << 30;
                    }
                }
            }

            // Bits 1 to 64 hold the seven predicates. Bits 20, 21 and 22 mark exceptions from the
            // conductor, collision and suffocation checks. Example: a solid state with an empty
            // collision shape gives 1 | 32 = 33.
            int flags = 0;
            if (state.isSolid()) flags |= 1;
            if (state.isAir()) flags |= 2;
            try { if (state.isRedstoneConductor(world, BlockPos.ZERO)) flags |= 4; } catch (Exception exception) { flags |= 1 << 20; }
            if (state.isSignalSource()) flags |= 8;
            if (state.hasAnalogOutputSignal()) flags |= 16;
            try { if (state.getCollisionShape(world, BlockPos.ZERO).isEmpty()) flags |= 32; } catch (Exception exception) { flags |= 1 << 21; }
            try { if (state.isSuffocating(world, BlockPos.ZERO)) flags |= 64; } catch (Exception exception) { flags |= 1 << 22; }

            FluidState fluid = state.getFluidState();
            int fluidId = BuiltInRegistries.FLUID.getId(fluid.getType()), fluidAmount = fluid.getAmount();
            // FALLING is read only when the fluid state has that property; otherwise falling is
            // false.
            boolean falling = fluid.hasProperty(FlowingFluid.FALLING) && fluid.getValue(FlowingFluid.FALLING);
            // Signal strengths packed as 4 bits per direction.
            long powerOutputs = 0, directOutputs = 0;
            boolean errored = false;
            // States that are not signal sources keep both packed values at 0.
            if (state.isSignalSource()) {
                for (Direction direction : Direction.values()) {
                    try {
                        // Each strength is masked to 4 bits and shifted by ordinal * 4. Example:
                        // strength 15 toward ordinal 2 adds 0xF00, which is 3840. A throw sets
                        // errored but keeps the bits already packed, including this direction's
                        // power bits if only getDirectSignal failed.
                        powerOutputs |= ((long) state.getSignal(world, BlockPos.ZERO, direction) & 15L) << (direction.ordinal() * 4);
                        directOutputs |= ((long) state.getDirectSignal(world, BlockPos.ZERO, direction) & 15L) << (direction.ordinal() * 4);
                    } catch (Exception exception) {
                        errored = true;
                    }
                }
            }
            values.add(support);
            values.add(flags);
            values.add(fluidId);
            values.add(fluidAmount);
            values.add(falling);
            values.add(powerOutputs);
            values.add(directOutputs);
            values.add(errored);
            values.add(state.instrument().name());
            array.add(values);
        }
        return array;
    }

    /**
     * Only BlockItem instances are exported, keyed by item id. Both the class chain and the fields
     * stop at Item.
     */
    private static JsonObject items() {
        JsonObject items = new JsonObject();
        for (Item item : BuiltInRegistries.ITEM) {
            if (!(item instanceof BlockItem)) continue;
            JsonObject object = new JsonObject();
            object.add("class", chain(item.getClass(), Item.class));
            object.add("fields", fields(item, Item.class));
            items.add(BuiltInRegistries.ITEM.getKey(item).toString(), object);
        }
        return items;
    }

    /**
     * arguments[0] must be the output path. Bootstrap must run before any registry is read.
     */
    public static void main(String[] arguments) throws Exception {
        SharedConstants.tryDetectVersion();
        Bootstrap.bootStrap();
        JsonObject root = new JsonObject();
        root.add("blocks", blocks());
        root.add("states", states());
        root.add("items", items());
        JsonArray fluids = new JsonArray();
        for (Fluid fluid : BuiltInRegistries.FLUID) fluids.add(BuiltInRegistries.FLUID.getKey(fluid).toString());
        root.add("fluids", fluids);
        JsonObject fluidStateDefinitions = new JsonObject();
        for (Fluid fluid : BuiltInRegistries.FLUID) {
            JsonObject definition = new JsonObject(), properties = new JsonObject();
            for (Property<?> property : fluid.getStateDefinition().getProperties()) {
                JsonArray values = new JsonArray();
                // Raw casts let Property.getName accept the wildcard value, so each property's
                // possible values are listed by their string names.
                for (Comparable<?> value : property.getPossibleValues()) values.add(((Property) property).getName((Comparable) value));
                properties.add(property.getName(), values);
            }
            definition.add("properties", properties);
            // getOrThrow aborts the whole export if a default fluid state fails to encode.
            definition.add("default", FluidState.CODEC.encodeStart(JsonOps.INSTANCE, fluid.defaultFluidState()).getOrThrow());
            fluidStateDefinitions.add(BuiltInRegistries.FLUID.getKey(fluid).toString(), definition);
        }
        root.add("fluid_state_definitions", fluidStateDefinitions);
        // Only the fire block's fields below Block are captured.
        root.add("fire", fields(Blocks.FIRE, Block.class));
        // The JSON is compact, not pretty-printed. The file is created or overwritten, in UTF-8.
        Files.writeString(Path.of(arguments[0]), new Gson().toJson(root), StandardCharsets.UTF_8);
    }
}
