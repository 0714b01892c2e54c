// Stand-in for the game server's DataFixers: the fixer with the schemas the exporter reads.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixUtils;
import com.mojang.datafixers.DataFixer;

import net.minecraft.util.datafix.schemas.V1460;
import net.minecraft.util.datafix.schemas.V99;

public final class DataFixers {
    private static final DataFixer FIXER = new DataFixer()
        .add(new V99(DataFixUtils.makeKey(99)))
        .add(new V1460(DataFixUtils.makeKey(1460)));

    private DataFixers() {}

    public static DataFixer getDataFixer() {
        return FIXER;
    }
}
