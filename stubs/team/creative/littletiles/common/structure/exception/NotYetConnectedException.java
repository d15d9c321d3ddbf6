// Stand-in for LittleTiles' NotYetConnectedException: only what this mod calls.
package team.creative.littletiles.common.structure.exception;

/** A block of a structure is not loaded yet. */
public class NotYetConnectedException extends Exception {
    public NotYetConnectedException() {
        super("Structure is not connected yet");
    }
}
