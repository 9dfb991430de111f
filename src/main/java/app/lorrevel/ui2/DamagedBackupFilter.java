package app.lorrevel.ui2;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts regular files only, named with the "lorrevel-damaged-" prefix and a "json" extension.
 * Directories are rejected before any name check.
 */
public final class DamagedBackupFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        if (!file.isFile()) {
            return false;
        }
        String name = file.getName();
        if (!y1.p_2.e0(name, "lorrevel-damaged-")) {
            return false;
        }
        String name2 = file.getName();
        return y1.i_2.z0(name2, '.', "").equals("json");
    }
}
