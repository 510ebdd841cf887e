/*
 * Backs a GridView of media thumbnails, one cell per file name, and decodes the thumbnails off the
 * UI thread. getView only binds the cell. It tags the thumbnail ImageView with the file name and
 * the upload badge with the name plus "_photo_uploaded". It shows an LRU-cached bitmap or a
 * placeholder, and in mode 1 it draws selection state from the shared map. The caller then passes
 * the visible range to loadBitmap, which fills cells from the cache, starts a decode task for each
 * uncached name not already tracked in mapTask_, and sets upload badges from the database.
 * Finished tasks find their cell again by tag, so a recycled cell gets a bitmap only while it
 * still shows that file.
 */
package cn.com.milania.magnitymx.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.util.FileUtils;
import cn.com.milania.magnitymx.util.MagSQLiteUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MediaGridViewAdapter extends BaseAdapter {
    /**
     * Shared with the caller and only read here: maps a file name to a Boolean selected flag, and
     * a missing entry counts as not selected.
     */
    private Map mapSelStatus_;
    /**
     * Read on each getView; setMode does not refresh the grid, so the change shows only once the
     * cells are rebound.
     */
    private int mode_;
    private static final int SAMPLESIZE = 2;
    /**
     * 上下文对象
     */
    private Context context_;
    /**
     * GridView
     */
    private WeakReference<GridView> gridView_;
    private LayoutInflater layoutInflater_;
    /**
     * Held by reference, not copied; count, items, item ids and the ranges in loadBitmap all index
     * into the caller's list.
     */
    private ArrayList<String> fileNames_;
    private LruCacheHelper lruCacheManager_;
    /**
     * Maps a file name to its AsyncLoadImageTask from task start until onPostExecute, loadBitmap's
     * pruning or cancelAllTasks removes it; while present it blocks a second decode of the same
     * name.
     */
    private Map mapTask_;
    /**
     * Maps a file name to an AsyncQueryUploadTask; cancelAllTasks cancels and clears it together
     * with mapTask_.
     */
    private Map queryTask;
    private LruQueryCacheHelper lruQueryCacheManager;
    private static final String TAG = "MediaGridViewAdapter";

    public MediaGridViewAdapter(Context context, GridView gridView, ArrayList<String> paths, Map mapSelStatus) {
        layoutInflater_ = LayoutInflater.from(context);
        context_ = context;
        gridView_ = new WeakReference<GridView>(gridView);
        fileNames_ = paths;
        mapSelStatus_ = mapSelStatus;
        lruCacheManager_ = LruCacheHelper.newInstance();
        mapTask_ = new HashMap();
        queryTask = new HashMap();
        lruQueryCacheManager = LruQueryCacheHelper.newInstance();

    }

    @Override
    public int getCount() {
        return fileNames_.size();
    }

    @Override
    public Object getItem(int position) {
        return fileNames_.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the name's hashCode, so it stays the same when the list is reordered as long
        // as the name does.
        return fileNames_.get(position).hashCode();
    }

    public void setMode(int mode) {
        mode_ = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A reused convertView still holds its previous file's bitmap and tags until the steps
        // below overwrite them.
        if (null == convertView) {
            view = layoutInflater_.inflate(R.layout.item_gridview,
                    null);
        } else {
            view = convertView;
        }
        String name = fileNames_.get(position);

        ImageView imgView = (ImageView) view.findViewById(R.id.id_wallphoto);
        // loadBitmap and the decode task find this view through the tag, and retagging on reuse
        // keeps a late result for the old name away from it.
        imgView.setTag(name);

        ImageView logoView = (ImageView) view
                .findViewById(R.id.id_photo_video);
        // Shows only what is ready without I/O; any decode is started later by loadBitmap.
        loadCachedBitmapIfExist(imgView, logoView, name);
        ImageView viewSelLogo = (ImageView) view
                .findViewById(R.id.id_photo_selected);
        // mode 1: multi-selection
        if (mode_ == 1) {
            Object obj = mapSelStatus_.get(name);
            if ((null != obj) && (Boolean) obj) {
                viewSelLogo.setImageResource(R.drawable.check);
                // Selected cells are dimmed to 0.6 alpha; every branch sets alpha so a recycled
                // view never keeps the other state.
                imgView.setAlpha((float) 0.6);
            } else {
                viewSelLogo.setImageResource(R.drawable.uncheck);
                imgView.setAlpha((float) 1.0);
            }
            viewSelLogo.setVisibility(View.VISIBLE);
        } else {
            viewSelLogo.setVisibility(View.INVISIBLE);
            imgView.setAlpha((float) 1.0);
        }

        ImageView viewUploadLogo = (ImageView) view
                .findViewById(R.id.id_photo_uploaded);
        // Only the tag is set here; the badge keeps the recycled view's visibility until
        // loadBitmap sets it from the database.
        viewUploadLogo.setTag(name + "_photo_uploaded");
        return view;
    }

    public void loadBitmap(int iFirstVisiblePos, int iVisibleItemCount) {
        GridView gridView = gridView_.get();
        if (null == gridView) {
            return;
        }
        // Stops tracking tasks whose file lies above the first visible position, or is gone from
        // the list (indexOf gives -1). Those tasks are not cancelled and still cache their bitmap.
        // Example: with first visible 10, a task for position 4 is dropped while one for position
        // 30 is kept.
        Iterator iter = mapTask_.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String name = (String) entry.getKey();
            int pos = fileNames_.indexOf(name);
            if (pos < iFirstVisiblePos) {
                iter.remove();
            }
        }

        // 异步方式加载缩略图
        for (int i = iFirstVisiblePos; i < (iFirstVisiblePos + iVisibleItemCount); i++) {
            String name = fileNames_.get(i);
            Bitmap bitmap = lruCacheManager_.get(name);
            if (bitmap != null) {
                // Null when no attached cell carries this name; the cached bitmap then appears at
                // the next getView.
                ImageView imageView = (ImageView) gridView.findViewWithTag(name);
                if ((null != imageView) && (null != bitmap)) {
                    imageView.setImageBitmap(bitmap);
                }
            } else {
                AsyncLoadImageTask task = (AsyncLoadImageTask) mapTask_
                        .get(name);
                if (null == task) {
                    // Thumbnails are requested square at the column width.
                    int size = gridView.getColumnWidth();
                    task = new AsyncLoadImageTask(size, size);
                    mapTask_.put(name, task);
                    // The thread pool lets the visible thumbnails decode in parallel instead of
                    // queuing on AsyncTask's serial default executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name);
                }
            }
        }

        // Upload status is read synchronously on the calling thread, one database query per
        // visible item.
        MagSQLiteUtils utils = MagApp.getmMagSQLiteUtils();
        for (int i = iFirstVisiblePos; i < (iFirstVisiblePos + iVisibleItemCount); i++) {
            String name = fileNames_.get(i);
            int iUpload = utils.getFileUploadStatus(name);
            ImageView imageView = (ImageView) gridView
                    .findViewWithTag(name + "_photo_uploaded");
            if (null == imageView) {
                continue;
            }
            // status 1: uploaded
            if (iUpload == 1) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows the badge only for a cached true; a cached false and a name not cached yet both hide
     * it.
     */
    private void loadQueryCacheIfExist(ImageView imageView, String name) {
        boolean isUploaded;
        if (lruQueryCacheManager.get(name) != null) {
            isUploaded = lruQueryCacheManager.get(name);

            if (isUploaded) {
                imageView.setVisibility(View.VISIBLE);
            } else imageView.setVisibility(View.INVISIBLE);
        } else imageView.setVisibility(View.INVISIBLE);
    }

    private void loadCachedBitmapIfExist(ImageView imgView, ImageView logoView, String name) {
        Bitmap bitmap = lruCacheManager_.get(name);
        if (bitmap != null) {
            imgView.setImageBitmap(bitmap);
        } else {
            imgView.setImageResource(R.mipmap.empty_photo);
        }
        // media type 1: video
        if (MediaUtils.guessMediaTypeBySuffix(name) == 1) {
            logoView.setVisibility(View.VISIBLE);
        } else {
            logoView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * cancel(false) does not interrupt a decode already running, which still puts its bitmap in
     * the cache, but a cancelled task's result is not bound to a view. Clearing both maps lets the
     * next loadBitmap start fresh tasks.
     */
    public void cancelAllTasks() {
        Iterator iter = mapTask_.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            AsyncLoadImageTask task = (AsyncLoadImageTask) entry.getValue();
            if (null != task) {
                task.cancel(false);
            }
        }
        mapTask_.clear();

        /*for upload photo*/
        Iterator iter2 = queryTask.entrySet().iterator();
        while (iter2.hasNext()) {
            Map.Entry entry = (Map.Entry) iter2.next();
            AsyncQueryUploadTask task = (AsyncQueryUploadTask) entry.getValue();
            if (null != task) {
                task.cancel(false);
            }
        }
        queryTask.clear();
    }

    /**
     * 异步加载图片
     */
    private class AsyncLoadImageTask extends AsyncTask<String, Void, Bitmap> {
        private int width_;
        private int height_;
        /**
         * Set from the execute argument in doInBackground and read in onPostExecute to find the
         * view and the map entry.
         */
        private String name_;

        public AsyncLoadImageTask(int width, int height) {
            width_ = width;
            height_ = height;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            name_ = params[0];
            // A null result, such as a failed decode, is neither cached nor bound, so the
            // placeholder stays.
            Bitmap bitmap = BitmapUtilities.getBitmapThumbnail(
                    FileUtils.getMediaStorageDirectory(context_) + File.separator + name_,
                    width_,
                    height_
            );
            if (bitmap != null) {
                // Caching on the worker thread keeps the bitmap even when the cell has scrolled
                // away by completion.
                lruCacheManager_.put(name_, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (isCancelled()) {
                return;
            }

            GridView gridView = gridView_.get();
            if (null != gridView) {
                // The view is looked up by tag at completion rather than held, so a cell recycled
                // for another name is left alone.
                ImageView imageView = (ImageView) gridView.findViewWithTag(name_);
                if ((null != imageView) && (null != bitmap)) {
                    imageView.setImageBitmap(bitmap);
                }
            }
            // Removed even when no view was found, so a later loadBitmap hits the cache or, after
            // a failed decode, starts a new task.
            mapTask_.remove(name_);
        }
    }

    /**
     * Reads one file's upload status on a worker thread, caches it as a Boolean for
     * loadQueryCacheIfExist, and shows the badge when the status is 1. Status values other than 0,
     * -2 and 1 leave the cache untouched.
     */
    private class AsyncQueryUploadTask extends AsyncTask<String, Void, Integer> {
        private String name;
        private MagSQLiteUtils utils;

        public AsyncQueryUploadTask(MagSQLiteUtils utils) {
            this.utils = utils;
        }

        @Override
        protected Integer doInBackground(String... params) {
            name = params[0];

            int iUpload = utils.getFileUploadStatus(name);
            // status 0 or -2: not uploaded; 1: uploaded
            if (iUpload == 0 || iUpload == -2) {
                lruQueryCacheManager.put(name, false);
            } else if (iUpload == 1) {
                lruQueryCacheManager.put(name, true);
            }
            return (iUpload);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (result == 1) {
                GridView gridView = gridView_.get();
                if (gridView != null) {
                    ImageView imageView = (ImageView) gridView
                            .findViewWithTag(name + "_photo_uploaded");
                    if (imageView != null) imageView.setVisibility(View.VISIBLE);
                }
            } else {
                GridView gridView = gridView_.get();
                if (gridView != null) {
                    ImageView imageView = (ImageView) gridView
                            .findViewWithTag(name + "_photo_uploaded");
                }
            }
            // Rebinds every visible cell after each query result.
            MediaGridViewAdapter.this.notifyDataSetChanged();

        }
    }
}
