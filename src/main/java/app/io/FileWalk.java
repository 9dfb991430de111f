package app.io;

import java.io.File;
import java.util.Iterator;

import kotlin.io.FileWalkDirection;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import sequence.GeneratorSequence;
import sequence.SequenceIterator;

/**
 * type selects what first and second hold: 0 is a root File and a FileWalkDirection, 1 is a source
 * Sequence and a Function1 mapping its items, any other is a GeneratorSequence's Function0 and Function1.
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
        this.second = FileWalkDirection.BOTTOM_UP;
    }

    public FileWalk(Object first, Function1 function, int type) {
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
                    Sequence source = (Sequence) this.first;
                    Iterator sourceIterator = source.iterator();
                    Function1 function = (Function1) this.second;
                    return SequencesKt.map(SequencesKt.asSequence(sourceIterator), function).iterator();
                }
            default:
                return new SequenceIterator(new GeneratorSequence((Function0) this.first, (Function1) this.second));
        }
    }
}
