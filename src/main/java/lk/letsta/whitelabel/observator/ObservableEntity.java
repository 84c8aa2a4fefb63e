package lk.letsta.whitelabel.observator;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds observers only through weak references, so registering never keeps an observer alive;
 * callers that need notifications must keep their own strong reference.
 */
public abstract class ObservableEntity<T> implements Observable<T> {

    /**
     * Weak List that contains all the Observator elements.
     */
    private final Queue<WeakReference<T>> observators;

    /**
     * Default constructor.
     */
    public ObservableEntity() {
        super();
        // A concurrent queue lets notifyChange, register and unregister run from different threads
        // without ConcurrentModificationException; its iterators are weakly consistent.
        observators = new ConcurrentLinkedQueue<>();
    }

    /**
     * Register an Observator element and saves it as a WeakReference object.
     *
     * @param observator T object that executes the update method.
     */
    public void register(T observator) {
        // Checking first and adding second are two separate steps, so two threads registering the
        // same object at once can still both add it.
        if (!isRegistered(observator)) {
            this.observators.add(new WeakReference<T>(observator));
        }
    }

    /**
     * Looks up on the list to check if already exists the given Observator.
     *
     * @param observatorToAdd T object.
     */
    private boolean isRegistered(T observatorToAdd) {
        boolean found = false;
        Iterator<WeakReference<T>> itObservators = this.observators.iterator();

        // The loop stops at the first match; cleared references give null and never match a
        // non-null observer.
        while (itObservators.hasNext() && !found) {
            T observator = itObservators.next().get();
            // Identity, not equals(), decides whether an observer is already registered.
            found = observator == observatorToAdd;
        }

        return found;
    }

    /**
     * Iterates over each Observator and executes update method.
     *
     * @param notify Interface of the abstract notify method.
     */
    protected void notifyChange(Notify<T> notify) {
        // Observers whose references were cleared are removed here, so the queue only shrinks when
        // a notification runs.
        Iterator<WeakReference<T>> itObservators = this.observators.iterator();

        while (itObservators.hasNext()) {
            T observator = itObservators.next().get();

            if (observator != null) {
                notify.execute(observator);
            } else {
                //Delete the Observator if the reference was cleaned by the GC
                itObservators.remove();
            }
        }
    }

    /**
     * Unregister an Observator from the list.
     *
     * @param observatorToDelete T Object.
     */
    public void unregister(T observatorToDelete) {
        Iterator<WeakReference<T>> itObservators = this.observators.iterator();

        while (itObservators.hasNext()) {
            T observator = itObservators.next().get();

            // Removes every entry that refers to the same object, not just the first.
            if (observator == observatorToDelete) {
                itObservators.remove();
            }
        }
    }

    /**
     * Notify interface
     *
     * @param <T> Generic T type.
     */
    public interface Notify<T> {
        /**
         * Callback applied once to each observer still reachable when notifyChange runs.
         */
        void execute(T observator);
    }

}
