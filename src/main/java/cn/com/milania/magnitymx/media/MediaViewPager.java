/*
 * Pages between children but stops intercepting touches while a child such as MediaSingleView has
 * reported start, so the child keeps its pan or zoom gesture; paging resumes once the child calls
 * stop.
 */
package cn.com.milania.magnitymx.media;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MediaViewPager extends ViewPager implements OnChildActionListener {

    private boolean mIsChildAction; // 子是否正在动作

    public MediaViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void start() {
        mIsChildAction = true;
    }

    @Override
    public void stop() {
        mIsChildAction = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // 子正在动作时屏蔽父的缺省动作
        return mIsChildAction ? false : super.onInterceptTouchEvent(ev);
    }

}
