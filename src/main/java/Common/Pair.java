/*
 * An immutable holder of two values of any types, read back with GetFirst and GetSecond.
 */
package Common;

public class Pair<F, S> {
    private final F __First;
    private final S __Second;

    public Pair(F first, S second) {
        __First = first;
        __Second = second;
    }

    public F GetFirst() {
        return __First;
    }

    public S GetSecond() {
        return __Second;
    }
}
