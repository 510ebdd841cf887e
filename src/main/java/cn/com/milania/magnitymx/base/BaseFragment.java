/*
 * Gives fragments one fixed creation path: onCreateView runs the subclass's pre-layout hook,
 * inflates the layout it names and passes the root view to its setup method before returning it to
 * the fragment manager.
 */
package cn.com.milania.magnitymx.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment twin of BaseActivity. Subclasses supply pre-layout work, a layout id and view setup.
 * onCreateView calls them in that order.
 */
public abstract class BaseFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        setBeforeLayout();
        // attachToRoot is false because the fragment manager adds the returned view itself; the
        // container is passed only so the layout's root gets matching layout params.
        View root = inflater.inflate(getFragmentLayoutId(), container, false);
        initView(root, savedInstanceState);
        return root;
    }

    /**
     * The cast is unchecked, so a wrong view type fails with ClassCastException where the result
     * is assigned.
     */
    public <T extends View> T obtainView(View rootView, int viewId) {
        return (T) rootView.findViewById(viewId);
    }

    protected abstract void setBeforeLayout();

    protected abstract int getFragmentLayoutId();

    protected abstract void initView(View root, Bundle savedInstanceState);
}
