/*
 * Shares two constants: a whole-string pattern of 64 lowercase hex characters, and a set of five
 * tab names.
 */
package app.lorrevel.ui2;

import java.util.Set;

public abstract class DataPatterns {
    public static final kotlin.text.Regex hashPattern = new kotlin.text.Regex("[a-f0-9]{64}");
    public static final Set<String> tabNames = d1.j_2.j0(new String[]{"directory", "list", "search", "cards", "image"});
}
