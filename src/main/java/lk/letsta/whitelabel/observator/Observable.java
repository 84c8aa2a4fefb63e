/*
 * Single-method contract for types that accept registered observers of type T.
 */
package lk.letsta.whitelabel.observator;

public interface Observable<T> {
    void register(T observator);
}
