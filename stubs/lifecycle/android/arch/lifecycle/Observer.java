// Stand-in for android.arch.lifecycle:livedata (not served in any version): the members support 28 calls.
package android.arch.lifecycle;

public interface Observer<T> {
    void onChanged(T t);
}
