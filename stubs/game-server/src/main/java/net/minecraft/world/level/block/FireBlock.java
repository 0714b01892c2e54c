// Stand-in for the game server's FireBlock: fire, with how readily each block catches it and burns away.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

public class FireBlock extends Block {
    private final Map<Block, Integer> igniteOdds = new LinkedHashMap<>(), burnOdds = new LinkedHashMap<>();

    public FireBlock(Properties properties) {
        super(properties);
    }

    public void setFlammable(Block block, int ignite, int burn) {
        igniteOdds.put(block, ignite);
        burnOdds.put(block, burn);
    }
}
