/*
 * Hands out a directory first and then its direct children in listFiles order, which gives
 * pre-order once the tree iterator stacks these states; null means this directory is done.
 */
package app.io;

import java.io.File;

public final class TopDownFileWalk extends DirectoryWalkState {
    public boolean rootVisited;
    public File[] children;
    public int index;

    public TopDownFileWalk(File root) {
        super(root);
    }

    @Override
    public final File next() {
        File[] listFiles;
        if (!this.rootVisited) {
            this.rootVisited = true;
            return this.file;
        }
        File[] fileArr = this.children;
        // Null children means not listed yet; an unlistable or empty directory ends right after
        // the root.
        if (fileArr == null || this.index < fileArr.length) {
            if (fileArr == null) {
                File file = this.file;
                listFiles = file.listFiles();
                this.children = listFiles;
                if (listFiles == null) {
                    return null;
                }
                else if (listFiles.length == 0) {
                    return null;
                }
            }
            File[] fileArr2 = this.children;

            int i = this.index;
            this.index = i + 1;
            return fileArr2[i];
        }
        return null;
    }
}
