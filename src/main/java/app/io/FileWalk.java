package app.io;

import java.io.File;
import java.util.Iterator;

import kotlin.jvm.functions.Function1;

import sequence.Sequence;
import sequence.b_2;
import sequence.e_2;
import sequence.f_2;
import sequence.h;

/**
 * type selects what first and second hold: 0 is a root File and a Direction, 1 is an f_2 source
 * and an l_2 function.
 */
public final class FileWalk implements Sequence {
    public final int type;
    public final Object first;
    public final Object second;

    /**
     * A walk built from a File always uses bottom-up order, so children come before their
     * directory.
     */
    public FileWalk(File root) {
        this.type = 0;
        this.first = root;
        this.second = Direction.BOTTOM_UP;
    }

    public FileWalk(Object first, l_2 function, int type) {
        this.type = type;
        this.first = first;
        this.second = function;
    }

    @Override
    public final Iterator iterator() {
        switch (this.type) {
            case 0:
                return new FileTreeIterator(this);
            case 1:
                {
                    f_2 source = (f_2) this.first;
                    e_2 sourceIterator = new e_2(source);
                    l_2 function = (l_2) this.second;
                    return new b_2(sourceIterator, function);
                }
            default:
                return new h(this);
        }
    }
}
