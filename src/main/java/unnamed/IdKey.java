/*
 * Wraps an int id as a hash key. Equal ids give equal keys, and the hash is the id itself.
 */
package unnamed;

public final class IdKey {
    public int id;

    public IdKey() {
    }

    public IdKey(int value) {
        this.id = value;
    }

    public final int hashCode() {
        return this.id;
    }

    public final boolean equals(Object obj) {
    	
       if (!(obj instanceof IdKey)) {
    	   return false;
       }
        
       if (((IdKey)obj).id == this.id) {
           return true;
       }

       return false;
    }
}
