/*
 * Reads static lookup tables out of the game's data-fix classes through reflection and writes them
 * to the path in args[0] as one JSON object of named arrays, each sorted for stable output. Most
 * tables become arrays of [key, value] rows or sorted string arrays, and entity and block-entity
 * name sets come from two schema versions. BlockStateData registrations are captured by loading a
 * bytecode-patched copy of that class whose register method first calls record, which fills the
 * shared CALLS and IDS lists. checkReplay then confirms that those calls rebuild the class's own
 * tables before they are written as tab-separated lines. Most source tables are rejected when
 * empty, which fails the run with IllegalStateException.
 */
package dev.obrilio.parity;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.DataFixUtils;
import com.mojang.datafixers.schemas.Schema;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassHierarchyResolver;
import java.lang.classfile.CodeBuilder;
import java.lang.classfile.CodeElement;
import java.lang.classfile.CodeTransform;
import java.lang.classfile.MethodModel;
import java.lang.classfile.MethodTransform;
import java.lang.constant.ClassDesc;
import java.lang.constant.MethodTypeDesc;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.SharedConstants;
import net.minecraft.server.Bootstrap;
import net.minecraft.util.datafix.DataFixers;

/** Exports vanilla data-fixer tables and BlockStateData registrations as JSON. */
public final class VanillaDataFixTablesExporter {
  private static final String FIXES = "net.minecraft.util.datafix.fixes.";
  private static final String BLOCK_STATE_DATA = FIXES + "BlockStateData";
  /**
   * Descriptor for (int, Dynamic, Dynamic[]) returning void. It both selects the register method
   * to patch and types the injected call to record, so record's parameters must keep this exact
   * shape.
   */
  private static final String REGISTER = "(ILcom/mojang/serialization/Dynamic;"
      + "[Lcom/mojang/serialization/Dynamic;)V";
  /**
   * Filled only by record, in call order, and CALLS[i] and IDS[i] describe the same call. Both
   * lists are appended together and cleared together so their indexes stay aligned.
   */
  private static final List<Dynamic<?>[]> CALLS = new ArrayList<>();
  private static final List<Integer> IDS = new ArrayList<>();

  /** Called by the instrumented copy of {@code BlockStateData.register}. */
  public static void record(final int id, final Dynamic<?> first, final Dynamic<?>[] rest) {
    // The first state and the rest are joined into one array with the first state at slot 0, so a
    // rest array of length 2 gives a call array of length 3. The stored references are the objects
    // passed to register, which lets checkReplay compare them by identity.
    final Dynamic<?>[] call = new Dynamic<?>[rest.length + 1];
    call[0] = first;
    System.arraycopy(rest, 0, call, 1, rest.length);
    IDS.add(id);
    CALLS.add(call);
  }

  /**
   * Writes the vanilla table JSON.
   *
   * @param args the output JSON path
   * @throws Exception when a vanilla table cannot be read or replayed
   */
  public static void main(final String[] args) throws Exception {
    // Version detection and bootstrap run before any data-fix class is loaded by the reflective
    // reads below.
    SharedConstants.tryDetectVersion();
    Bootstrap.bootStrap();

    final JsonObject root = new JsonObject();
    pairs(root, "ITEM_FLATTENING", stringMap(FIXES + "ItemStackTheFlatteningFix", "MAP"));
    strings(root, "ITEM_DAMAGE_IDS", stringSet(FIXES + "ItemStackTheFlatteningFix", "DAMAGE_IDS"));
    final JsonArray blockIds = new JsonArray();
    final Map<String, Integer> entityBlocks =
        cast(field(FIXES + "EntityBlockStateFix", "MAP"));
    // The entity-block map is copied into a TreeMap so BLOCK_IDS rows come out sorted by name,
    // each row being [name, number].
    for (final var entry : new TreeMap<>(nonEmpty(entityBlocks, "MAP")).entrySet()) {
      blockIds.add(pair(new JsonPrimitive(entry.getKey()), new JsonPrimitive(entry.getValue())));
    }
    root.add("BLOCK_IDS", blockIds);
    intPairs(root, "ITEM_IDS", intMap(FIXES + "ItemIdFix", "ITEM_NAMES"));
    strings(root, "SPECIAL_OBJECTIVE_CRITERIA",
        stringSet(FIXES + "StatsCounterFix", "SPECIAL_OBJECTIVE_CRITERIA"));
    strings(root, "STATS_SKIP", stringSet(FIXES + "StatsCounterFix", "SKIP"));
    pairs(root, "STATS_CUSTOM", stringMap(FIXES + "StatsCounterFix", "CUSTOM_MAP"));
    pairs(root, "STATS_ITEM_KEYS", stringMap(FIXES + "StatsCounterFix", "ITEM_KEYS"));
    pairs(root, "STATS_ENTITY_KEYS", stringMap(FIXES + "StatsCounterFix", "ENTITY_KEYS"));
    pairs(root, "STATS_ENTITIES", stringMap(FIXES + "StatsCounterFix", "ENTITIES"));
    pairs(root, "RECIPES", stringMap(FIXES + "RecipesFix", "RECIPES"));
    pairs(root, "RECIPES_RENAMENING", stringMap(FIXES + "RecipesRenameningFix", "RECIPES"));
    pairs(root, "ADVANCEMENTS", stringMap(FIXES + "AdvancementsFix", "RENAMES"));
    pairs(root, "GENERATOR_BIOMES", stringMap(FIXES + "LevelDataGeneratorOptionsFix", "MAP"));
    pairs(root, "SPAWN_EGGS", stringMap(FIXES + "ItemStackSpawnEggFix", "MAP"));
    intPairs(root, "ENCHANTMENTS", intMap(FIXES + "ItemStackEnchantmentNamesFix", "MAP"));
    pairs(root, "CORAL", stringMap(FIXES + "RenamedCoralFix", "RENAMED_IDS"));
    pairs(root, "CORAL_FANS", stringMap(FIXES + "RenamedCoralFansFix", "RENAMED_IDS"));
    pairs(root, "THE_RENAMENING_ENTITIES",
        stringMap(FIXES + "EntityTheRenameningFix", "RENAMED_IDS"));
    pairs(root, "THE_RENAMENING_BLOCKS",
        stringMap(FIXES + "EntityTheRenameningFix", "RENAMED_BLOCKS"));
    pairs(root, "COD_SALMON", stringMap(FIXES + "EntityCodSalmonFix", "RENAMED_IDS"));
    pairs(root, "COD_SALMON_EGGS", stringMap(FIXES + "EntityCodSalmonFix", "RENAMED_EGG_IDS"));

    final var fixer = DataFixers.getDataFixer();
    // schema fails the run if the version key resolves to a schema class with another simple name.
    // The registered names are then copied into TreeSets for sorted output.
    final var v1460 = schema(fixer.getSchema(DataFixUtils.makeKey(1_460)), "V1460");
    final var v99 = schema(fixer.getSchema(DataFixUtils.makeKey(99)), "V99");
    strings(root, "ENTITIES_V1460", new TreeSet<>(v1460.registerEntities(v1460).keySet()));
    strings(root, "ENTITIES_V99", new TreeSet<>(v99.registerEntities(v99).keySet()));
    strings(root, "BLOCK_ENTITIES_V99", new TreeSet<>(v99.registerBlockEntities(v99).keySet()));
    // indexed writes only the non-null slots of the array, as [index, name] rows.
    indexed(root, "SPAWN_EGG_ENTITIES",
        (String[]) field(FIXES + "ItemSpawnEggFix", "ID_TO_ENTITY"));
    pairs(root, "ENTITY_IDS", stringMap(FIXES + "EntityIdFix", "ID_MAP"));
    pairs(root, "BLOCK_ENTITY_IDS", stringMap(FIXES + "BlockEntityIdFix", "ID_MAP"));
    pairs(root, "ITEM_TO_BLOCK_ENTITY_V99",
        stringMap("net.minecraft.util.datafix.schemas.V99", "ITEM_TO_BLOCKENTITY"));
    indexed(root, "ITEM_POTIONS", (String[]) field(FIXES + "ItemPotionFix", "POTIONS"));

    // Each STRUCTURE_TEMPLATE_RENAMES row is [old, new, [[from, to], ...]], with both the outer
    // and the inner maps sorted by key.
    final JsonArray templates = new JsonArray();
    final Map<String, Pair<String, Map<String, String>>> rename = cast(
        field(FIXES + "ChunkStructuresTemplateRenameFix", "RENAMES"));
    for (final var entry : new TreeMap<>(rename).entrySet()) {
      final JsonArray replacements = new JsonArray();
      for (final var replacement
          : new TreeMap<>(entry.getValue().getSecond()).entrySet()) {
        replacements.add(pair(new JsonPrimitive(replacement.getKey()),
            new JsonPrimitive(replacement.getValue())));
      }
      final JsonArray row = pair(
          new JsonPrimitive(entry.getKey()),
          new JsonPrimitive(entry.getValue().getFirst()));
      row.add(replacements);
      templates.add(row);
    }
    root.add("STRUCTURE_TEMPLATE_RENAMES", templates);

    final JsonArray blockStateData = new JsonArray();
    for (final var line : blockStateLines()) {
      blockStateData.add(line);
    }
    root.add("BLOCK_STATE_DATA", blockStateData);
    Files.writeString(Path.of(args[0]),
        new GsonBuilder().disableHtmlEscaping().create().toJson(root), StandardCharsets.UTF_8);
  }

  private static List<String> blockStateLines() throws Exception {
    // The lists are cleared before loading so that calls recorded by an earlier run cannot mix in.
    // Loading with initialization runs the patched static initializer, and any register calls it
    // makes land in CALLS and IDS; recording none is an error.
    CALLS.clear();
    IDS.clear();
    final var blockStateDataType = recordedBlockStateData();
    if (CALLS.isEmpty()) {
      throw new IllegalStateException("BlockStateData registered nothing");
    }

    checkReplay(blockStateDataType);

    final var result = new ArrayList<String>(CALLS.size());
    // Each line holds the id, then for every state a tab, its Name, a tab, and its properties. For
    // example, id 5 with one state that has properties half and facing gives
    // "5\tname\tfacing=east;half=top". A state without properties leaves a trailing tab.
    for (var index = 0; index < CALLS.size(); index++) {
      final var line = new StringBuilder().append(IDS.get(index));
      for (final var state : CALLS.get(index)) {
        final JsonObject value = state.convert(JsonOps.INSTANCE).getValue().getAsJsonObject();
        final var names = new TreeSet<>(value.keySet());
        // A state must have Name and may have Properties, and any other key throws, so the line
        // format cannot silently drop data.
        if (!names.contains("Name")
            || !Set.of("Name", "Properties").containsAll(names)) {
          throw new IllegalStateException("unexpected state " + value);
        }
        line.append('\t').append(value.get("Name").getAsString()).append('\t');
        if (value.has("Properties")) {
          // Properties are sorted through a TreeMap so the encoded text does not depend on JSON
          // key order.
          final var properties = new TreeMap<String, String>();
          for (final var entry : value.getAsJsonObject("Properties").entrySet()) {
            properties.put(entry.getKey(), entry.getValue().getAsString());
          }
          final var encoded = new StringJoiner(";");
          properties.forEach((name, property) -> encoded.add(name + "=" + property));
          line.append(encoded);
        }
      }
      result.add(line.toString());
    }
    return result;
  }

  /** Loads a copy of BlockStateData whose {@code register} reports each call to {@link #record}. */
  private static Class<?> recordedBlockStateData() throws Exception {
    // This loader supplies the class bytes and also serves as the parent of the loader that
    // defines the patched class.
    final ClassLoader loader = VanillaDataFixTablesExporter.class.getClassLoader();
    final byte[] bytes;
    try (var input = loader.getResourceAsStream(
        BLOCK_STATE_DATA.replace('.', '/') + ".class")) {
      if (input == null) {
        throw new IllegalStateException(BLOCK_STATE_DATA + " not on the classpath");
      }
      bytes = input.readAllBytes();
    }

    final MethodTypeDesc registerDescriptor = MethodTypeDesc.ofDescriptor(REGISTER);
    final ClassDesc recorder = ClassDesc.of(VanillaDataFixTablesExporter.class.getName());
    // The counter is a one-element array because the lambda cannot assign a captured local.
    // Exactly one matching method is required afterwards.
    final int[] patchedMethods = {0};
    // The hierarchy resolver parses supertypes from class files through the loader and falls back
    // to the default resolver. The ClassFile API needs this to compute stack maps for the
    // rewritten method.
    final var factory = ClassFile.of(ClassFile.ClassHierarchyResolverOption.of(
        ClassHierarchyResolver.ofResourceParsing(loader)
            .orElse(ClassHierarchyResolver.defaultResolver())));
    // Only register with the exact REGISTER descriptor is rewritten, and every other class element
    // is copied unchanged.
    final byte[] patched = factory.transformClass(factory.parse(bytes), (builder, element) -> {
      if (element instanceof MethodModel method
          && method.methodName().equalsString("register")
          && method.methodTypeSymbol().equals(registerDescriptor)) {
        patchedMethods[0]++;
        builder.transformMethod(method, MethodTransform.transformingCode(
            new CodeTransform() {
              @Override
              public void atStart(final CodeBuilder code) {
                // Slot 0 holding the int means register is treated as static. Its three arguments
                // are passed to record with the same descriptor before the original body, which
                // accept then copies unchanged.
                code.iload(0).aload(1).aload(2)
                    .invokestatic(recorder, "record", registerDescriptor);
              }

              @Override
              public void accept(final CodeBuilder builder, final CodeElement element) {
                builder.with(element);
              }
            }));
      } else {
        builder.with(element);
      }
    });
    if (patchedMethods[0] != 1) {
      throw new IllegalStateException("BlockStateData.register" + REGISTER + " not found");
    }
    // Only BlockStateData is defined from the patched bytes, and every other name goes to the
    // parent. Overriding loadClass stops parent-first delegation from returning the unpatched
    // class for that one name.
    return Class.forName(BLOCK_STATE_DATA, true, new ClassLoader(loader) {
      @Override
      protected Class<?> loadClass(final String name, final boolean resolve)
          throws ClassNotFoundException {
        if (!name.equals(BLOCK_STATE_DATA)) {
          return super.loadClass(name, resolve);
        }
        // The lock and the findLoadedClass check keep the class from being defined twice, which
        // defineClass would reject with a LinkageError.
        synchronized (getClassLoadingLock(name)) {
          Class<?> loaded = findLoadedClass(name);
          if (loaded == null) {
            loaded = defineClass(name, patched, 0, patched.length);
          }
          return loaded;
        }
      }
    });
  }

  /** Checks that the recorded calls rebuild BlockStateData's MAP and ID_BY_OLD_NAME. */
  private static void checkReplay(final Class<?> generatedType) throws Exception {
    // MAP is rebuilt by putting each call's first state at its id. Unset slots then take the first
    // state recorded in their 16-id group, counted in call order. For example, calls for ids 18
    // then 16 make id 18's state fill slots 17 and 19 to 31. The comparison is by reference, so
    // the replay must hold the very objects passed to register.
    final Dynamic<?>[] map = cast(field(generatedType, "MAP"));
    final Object2IntMap<String> ids = cast(field(generatedType, "ID_BY_OLD_NAME"));
    final var replayedMap = new Dynamic<?>[map.length];
    final var chunkHeads = new Dynamic<?>[map.length >> 4];
    final var replayedIds = new HashMap<String, Integer>();
    for (var index = 0; index < CALLS.size(); index++) {
      final var id = IDS.get(index);
      final var call = CALLS.get(index);
      replayedMap[id] = call[0];
      if (chunkHeads[id >> 4] == null) {
        chunkHeads[id >> 4] = call[0];
      }
      for (var slot = 1; slot < call.length; slot++) {
        // Each state after the first maps its Name to the call's id. putIfAbsent keeps the id of
        // the first call for a repeated name.
        replayedIds.putIfAbsent(call[slot].get("Name").asString(""), id);
      }
    }
    for (var index = 0; index < replayedMap.length; index++) {
      if (replayedMap[index] == null) {
        replayedMap[index] = chunkHeads[index >> 4];
      }
      if (replayedMap[index] != map[index]) {
        throw new IllegalStateException("BlockStateData replay differs at id " + index);
      }
    }
    // The fastutil map is copied into a HashMap so both sides compare as ordinary boxed maps.
    if (!replayedIds.equals(new HashMap<>(ids))) {
      throw new IllegalStateException("BlockStateData replay differs in ID_BY_OLD_NAME");
    }
  }

  private static Object field(final String type, final String name) throws Exception {
    return field(Class.forName(type), name);
  }

  private static Object field(final Class<?> type, final String name) throws Exception {
    // Only static fields can be read, because the value is fetched with a null receiver.
    // setAccessible allows private fields.
    final var field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }

  @SuppressWarnings("unchecked")
  private static <T> T cast(final Object value) {
    // The cast is unchecked, so a wrong type surfaces as a ClassCastException where the caller
    // first uses the value.
    return (T) value;
  }

  private static Schema schema(final Schema schema, final String expected) {
    if (!schema.getClass().getSimpleName().equals(expected)) {
      throw new IllegalStateException("expected schema " + expected + ", got "
          + schema.getClass().getName());
    }
    return schema;
  }

  /**
   * The values are copied into a TreeMap so output rows are sorted by key whatever the source
   * map's iteration order; stringSet and intMap do the same with a TreeSet and a TreeMap.
   */
  private static Map<String, String> stringMap(final String type, final String field)
      throws Exception {
    final Map<String, String> values = cast(field(type, field));
    return new TreeMap<>(nonEmpty(values, field));
  }

  private static Set<String> stringSet(final String type, final String field) throws Exception {
    final Set<String> values = cast(field(type, field));
    return new TreeSet<>(nonEmpty(values, field));
  }

  private static Map<Integer, String> intMap(final String type, final String field)
      throws Exception {
    final Int2ObjectMap<String> values = cast(field(type, field));
    return new TreeMap<>(nonEmpty(values, field));
  }

  private static JsonArray pair(final JsonElement first, final JsonElement second) {
    final JsonArray pair = new JsonArray();
    pair.add(first);
    pair.add(second);
    return pair;
  }

  private static void pairs(
      final JsonObject root,
      final String name,
      final Map<String, String> values) {
    // Emptiness is not checked here; the callers' maps come through stringMap or a similar helper
    // that already rejects empty input.
    final JsonArray array = new JsonArray();
    values.forEach((key, value) ->
        array.add(pair(new JsonPrimitive(key), new JsonPrimitive(value))));
    root.add(name, array);
  }

  private static void intPairs(
      final JsonObject root,
      final String name,
      final Map<Integer, String> values) {
    final JsonArray array = new JsonArray();
    values.forEach((key, value) ->
        array.add(pair(new JsonPrimitive(key), new JsonPrimitive(value))));
    root.add(name, array);
  }

  private static void strings(
      final JsonObject root,
      final String name,
      final Set<String> values) {
    if (values.isEmpty()) {
      throw new IllegalStateException(name + " is empty");
    }
    final JsonArray array = new JsonArray();
    values.forEach(array::add);
    root.add(name, array);
  }

  private static void indexed(
      final JsonObject root,
      final String name,
      final String[] values) {
    // Only non-null slots are kept, so values {null, "a", null, "b"} give [[1, "a"], [3, "b"]],
    // and an all-null array throws.
    final var sparse = new TreeMap<Integer, String>();
    for (var index = 0; index < values.length; index++) {
      if (values[index] != null) {
        sparse.put(index, values[index]);
      }
    }
    intPairs(root, name, nonEmpty(sparse, name));
  }

  private static <T> T nonEmpty(final T values, final String name) {
    // Only Maps and Collections are tested for emptiness, and any other non-null value passes.
    // instanceof is false for null, so null falls through to the throw.
    final boolean empty = values instanceof Map<?, ?> map
        ? map.isEmpty() : values instanceof Collection<?> collection && collection.isEmpty();
    if (values == null || empty) {
      throw new IllegalStateException(name + " is empty");
    }
    return values;
  }
}
