// Stand-in for the ad framework's IdentityHashSet (llc.ufwa, the host that loads the ad plug-in;
// not served): a set that tells its elements apart by identity.
package llc.ufwa.collections;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

public class IdentityHashSet<E> extends AbstractSet<E> {
    private final Map<E, Boolean> map = new IdentityHashMap<E, Boolean>();

    @Override
    public boolean add(E element) {
        return map.put(element, Boolean.TRUE) == null;
    }

    @Override
    public Iterator<E> iterator() {
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }
}
