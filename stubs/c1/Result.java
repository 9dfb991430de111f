package c1;

/** Stand-in for outside code: another name the code uses for the Result box (see c1.e_2). */
public final class Result<T> extends e_2<T> {
    public Result(Object value) {
        super(value);
    }
}
