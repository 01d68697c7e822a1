/*
 * Accepts a file name only when the whole name matches the pattern; only the pattern is stored,
 * not the parent.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

final class PatternFilenameFilter implements FilenameFilter {

    private Pattern pattern;

    public PatternFilenameFilter(FileFinder parent, Pattern pattern) {
        this.pattern = pattern;
    }

    public final boolean accept(File dir, String name) {
        return pattern.matcher(name).matches();
    }
}
