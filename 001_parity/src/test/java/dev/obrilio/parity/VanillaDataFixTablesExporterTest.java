/*
 * Runs the data fix tables exporter into a temporary folder and checks the JSON object it writes.
 * The object must hold a fixed number of named tables, none empty, each sorted by key except
 * BLOCK_STATE_DATA. Several tables are then compared as exact text, and BLOCK_STATE_DATA as a list
 * of tab-separated lines in the order they appear.
 */
package dev.obrilio.parity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VanillaDataFixTablesExporterTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void exportsEveryTableSortedAndTheReplayedBlockStateData() throws Exception {
        Path out = folder.getRoot().toPath().resolve("tables.json");
        VanillaDataFixTablesExporter.main(new String[] {out.toString()});
        JsonObject root = JsonParser.parseString(Files.readString(out)).getAsJsonObject();

        // The table count is fixed at 32, so adding or dropping a table fails here before any
        // content is checked.
        assertEquals(32, root.size());
        for (String name : root.keySet()) {
            JsonArray table = root.getAsJsonArray(name);
            assertTrue(name, table.size() > 0);
            if (name.equals("BLOCK_STATE_DATA")) continue;
            // Rows are sorted by their key: the first element of a pair, or the value itself.
            for (int i = 1; i < table.size(); i++) {
                JsonElement before = key(table.get(i - 1)), after = key(table.get(i));
                // The comparison is strict, so a duplicate key fails as well as a row out of
                // order. Numeric keys compare as ints, others as strings by character, and the
                // choice rests on the earlier row's key alone.
                assertTrue(name + " sorted", before.getAsJsonPrimitive().isNumber()
                    ? before.getAsInt() < after.getAsInt() : before.getAsString().compareTo(after.getAsString()) < 0);
            }
        }
        assertEquals("[\"StandInCart\",\"StandInGlider\",\"StandInWalker\"]", root.get("ENTITIES_V99").toString());
        assertEquals("[\"stand_in:cart\",\"stand_in:drifter\",\"stand_in:glider\",\"stand_in:walker\"]",
            root.get("ENTITIES_V1460").toString());
        assertEquals("[\"StandInChest\",\"StandInSign\"]", root.get("BLOCK_ENTITIES_V99").toString());
        // Null slots are dropped with their indexes kept.
        assertEquals("[[2,\"stand_in:walker\"],[5,\"stand_in:glider\"]]", root.get("SPAWN_EGG_ENTITIES").toString());
        // The first rename row holds an old id, a new id, then its own list of name pairs, sorted
        // by name.
        assertEquals("[\"stand_in:hut_old\",\"stand_in:hut\",[[\"Porch\",\"stand_in:porch\"],[\"Room\",\"stand_in:room\"]]]",
            root.getAsJsonArray("STRUCTURE_TEMPLATE_RENAMES").get(0).toString());
        // One line per register call, in call order: id, then Name and sorted properties per state.
        List<String> lines = root.getAsJsonArray("BLOCK_STATE_DATA").asList().stream().map(JsonElement::getAsString).toList();
        // Lines are compared whole, so the trailing tabs and the empty fields are part of the
        // expected format.
        assertEquals(List.of(
            "16\tstand_in:lamp\tlit=false\tstand_in:lamp\t",
            "18\tstand_in:lamp\tlit=true\tstand_in:lamp\tlit=true\tstand_in:lit_lamp\t",
            "17\tstand_in:lamp\tlit=false\tstand_in:lamp\tlit=false",
            "32\tstand_in:rug\tcolor=red;thick=true\tstand_in:rug\tcolor=red\tstand_in:red_rug\t",
            "35\tstand_in:rug\tcolor=blue;thick=false\tstand_in:blue_rug\t\tstand_in:red_rug\t",
            "48\tstand_in:stone\t"), lines);
    }

    /**
     * A pair row's key is its first element; any other row is its own key.
     */
    private static JsonElement key(JsonElement row) {
        return row.isJsonArray() ? row.getAsJsonArray().get(0) : row;
    }
}
