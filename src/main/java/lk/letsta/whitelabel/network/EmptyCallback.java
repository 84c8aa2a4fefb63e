/*
 * Callback that ignores results and, having no context, never shows an error toast.
 */
package lk.letsta.whitelabel.network;

public class EmptyCallback<T> extends LTCallback<T> {

    public EmptyCallback() {
        super(null);
    }

    @Override
    public void processData(T data) {
    }

    @Override
    public void finishLoading() {
    }

}
