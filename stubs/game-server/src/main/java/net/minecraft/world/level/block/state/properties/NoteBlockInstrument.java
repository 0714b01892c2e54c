// Stand-in for the game server's NoteBlockInstrument: the sound a note block makes on a block.
package net.minecraft.world.level.block.state.properties;

public enum NoteBlockInstrument {
    HARP, BASEDRUM
}
