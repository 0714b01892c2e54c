// Stand-in for the game server's SlabBlock: a half block, bottom or top, or two halves making a whole one.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SlabBlock extends Block {
    public static final Property<String> TYPE = new Property<>("type", List.of("bottom", "top", "double"));
    private static final VoxelShape BOTTOM = Shapes.create(new AABB(0, 0, 0, 1, 0.5, 1)), TOP = Shapes.create(new AABB(0, 0.5, 0, 1, 1, 1));

    public SlabBlock(Properties properties) {
        super(properties, TYPE);
    }

    @Override protected VoxelShape getShape(BlockState state) {
        return switch (state.getValue(TYPE)) {
            case "bottom" -> BOTTOM;
            case "top" -> TOP;
            default -> Shapes.block();
        };
    }
}
