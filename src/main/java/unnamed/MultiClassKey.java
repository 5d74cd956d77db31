/*
 * Value key built from an ordered pair of classes, so (A, B) and (B, A) are different keys. equals
 * and hashCode both read the two fields in the same order.
 */
package unnamed;

public class MultiClassKey {
    private Class<?> first;
    private Class<?> second;

    /**
     * Leaves both classes null. set must run before equals or hashCode, which call methods on
     * them.
     */
    public MultiClassKey()
    {

    }
    public MultiClassKey(Class<?> first, Class<?> second)
    {
        this.set(first,second);
    }
    /**
     * Changing the pair of a key already stored in a hash map changes its hash and strands that
     * entry.
     */
    public void set(Class<?> first, Class<?> second)
    {
        this.first = first;
        this.second = second;
    }

    @Override
    public String toString() {
        return "MultiClassKey{" +
                "first=" + first +
                ", second=" + second +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MultiClassKey that = (MultiClassKey) o;

        if (!first.equals(that.first)) return false;
        if (!second.equals(that.second)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = first.hashCode();
        // If first hashes to 1 and second to 2, the result is 31 * 1 + 2 = 33.
        result = 31 * result + second.hashCode();
        return result;
    }
}
