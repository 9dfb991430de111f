/*
 * Hands out a directory's direct children one at a time and then the directory itself, which gives
 * a bottom-up order once the tree iterator stacks these states; after the root it returns null.
 */
package app.io;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class BottomUpFileWalk extends DirectoryWalkState {
    public boolean childrenListed;
    public File[] children;
    public int index;
    public boolean rootVisited;

    public BottomUpFileWalk(File root) {
        super(root);
    }

    @Override
    public final File next() {
        File file;
        if (!this.childrenListed && this.children == null) {
            File[] listFiles = this.file.listFiles();
            this.children = listFiles;
            // A null listing (unreadable directory or I/O error) sets the flag so listing is not
            // retried and only the root remains.
            if (listFiles == null) {
                this.childrenListed = true;
            }
        }
        File[] fileArr = this.children;
        if (fileArr != null) {
            int i = this.index;
            Intrinsics.checkNotNull(fileArr);
            if (i < fileArr.length) {
                int i2 = this.index;
                this.index = i2 + 1;
                return fileArr[i2];
            }
        }
        if (this.rootVisited) {
            file = null;
        } else {
            this.rootVisited = true;
            file = this.file;
        }
        return file;
    }
}
