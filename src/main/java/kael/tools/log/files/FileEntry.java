/*
 * Pairs a file with a last-modified timestamp held alongside it.
 */
package kael.tools.log.files;

import java.io.File;

class FileEntry {
    final File file;
    final long lastModified;

    FileEntry(File file, long lastModified) {
        this.file = file;
        this.lastModified = lastModified;
    }

}
