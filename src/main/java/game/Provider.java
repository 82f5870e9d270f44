/*
 * Extends FileProvider without adding or overriding anything.
 */
package game;

import androidx.core.content.FileProvider;

public class Provider extends FileProvider {
    public Provider() {
    }

}
