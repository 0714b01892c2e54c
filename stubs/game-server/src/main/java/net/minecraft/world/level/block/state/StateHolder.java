// Stand-in for the game server's StateHolder: one combination of an owner's property values.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    /** All states of the owner, set by its StateDefinition. */
    List<S> siblings;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!hasProperty(property)) throw new IllegalArgumentException("No property " + property.getName() + " on " + owner);
        return (T) values.get(property);
    }

    /** The owner's state with this property set to value and the others as here. */
    public <T extends Comparable<T>> S setValue(Property<T> property, T value) {
        Map<Property<?>, Comparable<?>> wanted = new LinkedHashMap<>(values);
        wanted.put(property, value);
        return siblings.stream().filter(state -> ((StateHolder<?, ?>) state).values.equals(wanted)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No value " + value + " of " + property.getName() + " on " + owner));
    }

    /** Encodes a state as {Name: the owner's key, Properties: {name: value}}, without Properties when there are none. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static <O, S extends StateHolder<O, S>> Codec<S> codec(Registry<O> owners) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S state) {
                StateHolder<O, S> holder = state;
                Map<String, T> properties = new LinkedHashMap<>(), encoded = new LinkedHashMap<>();
                holder.values.forEach((property, value) -> properties.put(property.getName(), ops.createString(((Property) property).getName(value))));
                encoded.put("Name", ops.createString(owners.getKey(holder.owner).toString()));
                if (!properties.isEmpty()) encoded.put("Properties", ops.createMap(properties));
                return DataResult.success(ops.createMap(encoded));
            }
        };
    }
}
