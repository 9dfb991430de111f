package app.io;

import java.io.File;

/**
 * The walk state of a root that is a plain file (kotlin.io's private FileTreeWalk.SingleFileState):
 * yields the file once, then null.
 */
public final class SingleFileWalkState extends WalkState {
    public boolean visited;

    public SingleFileWalkState(File rootFile) {
        super(rootFile);
    }

    @Override
    public final File next() {
        if (this.visited) {
            return null;
        }
        this.visited = true;
        return this.file;
    }
}
