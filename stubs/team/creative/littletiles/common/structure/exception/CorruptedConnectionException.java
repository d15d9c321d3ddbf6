// Stand-in for LittleTiles' CorruptedConnectionException: only what this mod calls.
package team.creative.littletiles.common.structure.exception;

/** A block of a structure no longer holds it. */
public class CorruptedConnectionException extends Exception {
    public CorruptedConnectionException() {
        super("Structure connection is corrupted");
    }
}
