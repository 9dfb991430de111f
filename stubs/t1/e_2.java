package t1;

import kotlin.random.Random;

/**
 * Stand-in for outside code: the short name under which the code reaches Kotlin's
 * kotlin.random.Random. a holds the real Random.Default; b.a() gives the generator that the code
 * calls nextInt on (R8 had inlined Random.Default.nextInt into a call on Random.Default's private
 * platform generator, so Random.Default itself is handed out here).
 */
public class e_2 {
    public static final Random.Default a = Random.Default;

    public static final e_2 b = new e_2();

    public Random a() {
        return Random.Default;
    }
}
