// Stand-in for the game server's Identifier: a namespaced id such as minecraft:stone.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static Identifier withDefaultNamespace(String path) {
        return new Identifier("minecraft", path);
    }

    @Override public String toString() { return namespace + ":" + path; }
}
