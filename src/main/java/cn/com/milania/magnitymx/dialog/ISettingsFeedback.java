/*
 * Callbacks through which settings dialogs report value changes and switch toggles.
 */
package cn.com.milania.magnitymx.dialog;

public interface ISettingsFeedback {
    <T> void onDataChanged(int id, String caption, T... data);
    int[] onFunctionOpened(int id, String caption, boolean on);
}
