/*
 * Works in one of two modes chosen by args[0], with args[1] as a work directory whose tags.json is
 * first passed to VanillaHeightmapOracle.bindTags. The export mode calls VanillaCollisionOracle's
 * generate step and writes occlusion.nbt and definitions.json, which holds each block's rule,
 * occlusion flag, bars-tag membership, default state id and all state ids. Any other value names
 * an output file: each "facing neighbor" id pair in pairs.txt is checked under both cutout-leaves
 * settings, and the face bitmasks are written as one line per setting.
 */
package dev.obrilio.parity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.SharedConstants;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.Bootstrap;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Records vanilla block-face visibility decisions and exports the block definitions they use. */
public final class VanillaFaceVisibilityOracle {
  private static final Gson JSON = new GsonBuilder().serializeNulls().create();

  /**
   * Walks up from the block's class to the nearest class declaring skipRendering(BlockState,
   * BlockState, Direction), which is the override in effect, and maps that class's simple name to
   * a rule tag. An unlisted owner, or reaching past Object, fails instead of guessing.
   */
  private static String rule(final Block block) throws Exception {
    Class<?> owner = block.getClass();
    while (owner != null) {
      try {
        owner.getDeclaredMethod("skipRendering", BlockState.class, BlockState.class, Direction.class);
        return switch (owner.getSimpleName()) {
          case "BlockBehaviour" -> "never";
          case "HalfTransparentBlock", "PowderSnowBlock" -> "same_block";
          case "IronBarsBlock" -> "bars";
          case "LeavesBlock" -> "leaves";
          case "LiquidBlock" -> "liquid";
          case "MangroveRootsBlock" -> "mangrove_roots";
          default -> throw new AssertionError("Unhandled skip-rendering owner " + owner);
        };
      } catch (NoSuchMethodException ignored) {
        owner = owner.getSuperclass();
      }
    }
    throw new AssertionError("Missing skip-rendering method");
  }

  /**
   * Runs the face visibility oracle or exports the block definitions.
   *
   * @param args {@code export} or the output name, followed by the work directory
   * @throws Exception when the oracle or its artifacts fail
   */
  public static void main(final String[] args) throws Exception {
    SharedConstants.tryDetectVersion();
    Bootstrap.bootStrap();
    final var path = Path.of(args[1]);
    VanillaHeightmapOracle.bindTags(JsonParser.parseString(
        Files.readString(path.resolve("tags.json"))).getAsJsonObject());
    if (args[0].equals("export")) {
      VanillaCollisionOracle.main(new String[] {"generate", args[1]});
      try (var output = new DataOutputStream(
          new BufferedOutputStream(Files.newOutputStream(path.resolve("occlusion.nbt"))))) {
        NbtIo.write(VanillaCollisionOracle.occlusionDefinitions(), output);
      }
      // A TreeMap sorts blocks by id in the JSON, but Map.of gives no fixed order for each block's
      // inner keys.
      final var definitions = new TreeMap<String, Map<String, Object>>();
      for (final var block : BuiltInRegistries.BLOCK) {
        final var id = BuiltInRegistries.BLOCK.getKey(block).toString();
        final var state = block.defaultBlockState();
        final var states = new ArrayList<Integer>();
        for (final var possible : block.getStateDefinition().getPossibleStates()) {
          states.add(Block.getId(possible));
        }
        definitions.put(id, Map.of(
            "rule", rule(block),
            "can_occlude", state.canOcclude(),
            "bars_tag", state.is(BlockTags.BARS),
            "default", Block.getId(state),
            "states", states));
      }
      Files.writeString(path.resolve("definitions.json"), JSON.toJson(definitions));
      return;
    }
    try (var input = Files.newBufferedReader(path.resolve("pairs.txt"));
         var output = Files.newBufferedWriter(path.resolve(args[0] + ".txt"))) {
      String line;
      while ((line = input.readLine()) != null) {
        final var fields = line.split(" ");
        final var facingId = Integer.parseInt(fields[0]);
        final var neighborId = Integer.parseInt(fields[1]);
        final var facing = Block.stateById(facingId);
        final var neighbor = Block.stateById(neighborId);
        // Each pair yields two lines, first with cutout leaves off and then on, and the setting is
        // left on after the last pair.
        for (final var cutoutLeaves : new boolean[] {false, true}) {
          LeavesBlock.setCutoutLeaves(cutoutLeaves);
          var skip = 0;
          var render = 0;
          // Bit i stands for the direction with ordinal i, so only ordinal 1 gives 2 and all six
          // directions give 63.
          for (final var direction : Direction.values()) {
            if (facing.skipRendering(neighbor, direction)) {
              skip |= 1 << direction.ordinal();
            }
            if (Block.shouldRenderFace(facing, neighbor, direction)) {
              render |= 1 << direction.ordinal();
            }
          }
          // Lines read "facing neighbor cutout skip render", for example "5 9 false 0 63".
          output.write(facingId + " " + neighborId + " " + cutoutLeaves
              + " " + skip + " " + render);
          output.newLine();
        }
      }
    }
  }
}
