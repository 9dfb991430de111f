package app.io;

import java.io.File;

/**
 * The walk state of a directory (kotlin.io's private FileTreeWalk.DirectoryState).
 */
public abstract class DirectoryWalkState extends WalkState {
    public DirectoryWalkState(File rootDir) {
        super(rootDir);
    }
}
