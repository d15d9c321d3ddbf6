/*
 * Unchecked exception that keeps a message together with its underlying cause.
 */
package lu.zendarix.matter_manipulator.api;

public class StorageUnchangedException extends RuntimeException {
    public StorageUnchangedException(String message, Throwable cause) {
        super(message, cause);
    }
}
