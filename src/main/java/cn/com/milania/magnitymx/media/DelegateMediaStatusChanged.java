/*
 * Callbacks for selection count changes and mode switches, each with the item count.
 */
package cn.com.milania.magnitymx.media;

public interface DelegateMediaStatusChanged {
    void onSelChanged(int newSelCount, int count);
    void onModeChanged(int oldMode, int newMode, int count);
}
