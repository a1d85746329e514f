import java.util.ArrayList;

/**
 * Pairs of keys and values, kept in the order they were added.
 */
class KeyValueList
{
    private final ArrayList<String> keys = new ArrayList<String>();
    private final ArrayList<String> values = new ArrayList<String>();
    
    /**
     * Both lists always grow together, so index i in one matches index i in the other. Duplicate
     * keys are kept, and getValue finds only the first.
     */
    public void addPair(final String key, final String value) {
        this.keys.add(key);
        this.values.add(value);
    }
    
    /**
     * The value of the first pair with this key, or null when the key is absent.
     */
    public String getValue(final String key) {
        final int i = this.keys.indexOf(key);
        return (i < 0) ? null : this.values.get(i);
    }
    
    public int size() {
        return this.keys.size();
    }
    
    public String keyAt(final int i) {
        return this.keys.get(i);
    }
    
    public String valueAt(final int i) {
        return this.values.get(i);
    }
}
