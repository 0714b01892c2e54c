// Stand-in for the game server's Fluid: a registered fluid and its states; the plain one is no fluid at all.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class Fluid {
    private final StateDefinition<Fluid, FluidState> stateDefinition;

    public Fluid(Property<?>... properties) {
        stateDefinition = new StateDefinition<>(this, FluidState::new, properties);
    }

    public StateDefinition<Fluid, FluidState> getStateDefinition() { return stateDefinition; }

    public final FluidState defaultFluidState() { return stateDefinition.getPossibleStates().get(0); }

    /** How much fluid a state holds, from 0 to 8. */
    public int getAmount(FluidState state) { return 0; }
}
