/*
 * Receives progress as total and current byte counts while a file is copied.
 */
package unnamed;

public interface DisplayProvider {
    void onProgress(int total, int current);
}
