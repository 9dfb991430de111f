package app.io;

import java.io.File;

/**
 * One level of a FileTreeWalk (kotlin.io's private FileTreeWalk.WalkState): next() gives the next
 * file of this level, or null once the level is done.
 */
public abstract class WalkState {
    public final File file;

    public WalkState(File root) {
        this.file = root;
    }

    public abstract File next();
}
