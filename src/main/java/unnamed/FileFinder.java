package unnamed;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Finds the files of one directory whose names match a pattern.
 */
final class FileFinder {

    private final File dir;

    FileFinder(String path) {
        // The path is not checked here; a missing directory shows only as an empty result from
        // find.
        this.dir = new File(path);
    }

    /**
     * An empty array when the directory is missing or cannot be read.
     */
    final File[] find(Pattern pattern) {
        File[] files = dir.listFiles(new PatternFilenameFilter(this, pattern));
        return files == null ? new File[0] : files;
    }
}
