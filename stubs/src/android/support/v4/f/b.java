/*
 * Stand-in under an obfuscated support-library name that no registry serves: a Set handing on to
 * the real (final) android.support.v4.util.ArraySet.
 */
package android.support.v4.f;

import android.support.v4.util.ArraySet;

import java.util.AbstractSet;
import java.util.Iterator;

public class b<E> extends AbstractSet<E> {
    private final ArraySet<E> set = new ArraySet<E>();

    @Override
    public boolean add(E e) {
        return set.add(e);
    }

    @Override
    public boolean contains(Object o) {
        return set.contains(o);
    }

    @Override
    public boolean remove(Object o) {
        return set.remove(o);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
