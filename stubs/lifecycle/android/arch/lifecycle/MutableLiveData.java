// Stand-in for android.arch.lifecycle:livedata (not served in any version): the members support 28 calls.
package android.arch.lifecycle;

public class MutableLiveData<T> extends LiveData<T> {
    @Override
    public void setValue(T value) {
        // No main-thread check, unlike LiveData, which throws when called from another thread.
        super.setValue(value);
    }
}
