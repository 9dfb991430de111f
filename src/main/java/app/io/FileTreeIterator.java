/*
 * Walks a file tree lazily as a Kotlin AbstractIterator, keeping a stack of per-directory walk
 * states. computeNext asks the top state for a file, pushes a new state for each subdirectory it
 * meets and pops exhausted states until it can emit a file or the stack is empty. The direction in
 * FileWalk.second picks top-down or bottom-up states; a plain-file root gets a single-file state
 * and any other root ends the iteration at once.
 */
package app.io;

import java.io.File;
import java.util.ArrayDeque;

import kotlin.NoWhenBranchMatchedException;

import kotlin.collections.AbstractIterator;
import kotlin.io.FileWalkDirection;

public final class FileTreeIterator extends AbstractIterator {
    public final FileWalk walk;
    public final ArrayDeque stack;

    public FileTreeIterator(FileWalk walk) {
        this.walk = walk;
        ArrayDeque arrayDeque = new ArrayDeque();
        this.stack = arrayDeque;
        File file = (File) walk.first;
        if (file.isDirectory()) {
            arrayDeque.push(newWalkState(file));
        } else if (file.isFile()) {
            arrayDeque.push(new SingleFileWalkState(file));
        } else {
            // state 2: no more elements
            done();
        }
    }

    @Override
    public final void computeNext() {
        File next;
        ArrayDeque arrayDeque;
        while (true) {
            arrayDeque = this.stack;
            WalkState state = (WalkState) arrayDeque.peek();
            if (state == null) {
                next = null;
                break;
            } else {
                next = state.next();
                if (next != null) {
                    // Each directory state yields its own directory once; emitting it here instead
                    // of pushing it again is what stops the walk from looping.
                    if (next.equals(state.file)) {
                        break;
                    }
                    if (!next.isDirectory() || arrayDeque.size() >= Integer.MAX_VALUE) {
                        break;
                    }
                    arrayDeque.push(newWalkState(next));
                } else {
                    arrayDeque.pop();
                }
            }
        }
        // state 1: value ready, state 2: done
        if (next != null) {
            setNext(next);
        } else {
            done();
        }
    }

    public final DirectoryWalkState newWalkState(File root) {
        int ordinal = ((FileWalkDirection) this.walk.second).ordinal();
        if (ordinal == 0) {
            return new TopDownFileWalk(root);
        }
        if (ordinal == 1) {
            return new BottomUpFileWalk(root);
        }
        throw new kotlin.NoWhenBranchMatchedException();
    }
}
