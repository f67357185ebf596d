package unnamed;

/**
 * Int key for hash tables; its hash is the value itself. Changing value while stored breaks
 * lookup.
 */
public final class IdKey {
    public int value;

    public IdKey() {
    }

    public IdKey(int value) {
        this.value = value;
    }

    public final int hashCode() {
        return this.value;
    }

    public final boolean equals(Object obj) {
    	
       if (!(obj instanceof IdKey)) {
    	   return false;
       }
        
       if (((IdKey)obj).value == this.value) {
           return true;
       }

       return false;
    }
}
