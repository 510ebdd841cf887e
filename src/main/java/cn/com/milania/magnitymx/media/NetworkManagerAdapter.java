/*
 * Binds each NetworkItem in the caller's list to a row showing the file name, sent and total size,
 * the percentage and a result message, plus a retry icon for failed items. The list is the
 * activity's own ArrayList, and the adapter never adds or removes entries itself. The activity
 * edits the list and then calls the notify methods. A retry click resets the item, hands it to
 * NetworkManagerAdapterCallback.retryItem and redraws every row.
 */
package cn.com.milania.magnitymx.media;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.server.MagHttpResponse;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class NetworkManagerAdapter extends RecyclerView.Adapter<NetworkManagerAdapter.NetworkManagerViewHolder> {
    private static final String TAG = NetworkManagerAdapter.class.getSimpleName();

    private NetworkManagerAdapterCallback mCallback = null;

    private ArrayList<NetworkItem> mUploadItemList;
    /**
     * Keeps the caller's list rather than a copy, so its size and contents are whatever the owner
     * last left in it.
     */
    public NetworkManagerAdapter(ArrayList<NetworkItem> data, NetworkManagerAdapterCallback callback) {
        mUploadItemList = data;
        mCallback = callback;
    }

    /**
     * Lets rows act through the list's owner; the retry icon calls retryItem.
     */
    public interface NetworkManagerAdapterCallback{
        void removeItem(NetworkItem item);
        void retryItem(NetworkItem item);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public NetworkManagerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.network_manager_item, parent, false);
        NetworkManagerViewHolder networkManagerViewHolder = new NetworkManagerViewHolder(rootView);
        return networkManagerViewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final NetworkManagerViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        ImageView preview = (ImageView)holder.itemView.findViewById(R.id.network_manager_item_preview);
        TextView name = (TextView)holder.itemView.findViewById(R.id.network_manager_item_name);
        TextView progress = (TextView)holder.itemView.findViewById(R.id.network_manager_item_progress);
        ProgressBar progressBar = (ProgressBar)holder.itemView.findViewById(R.id.network_manager_item_progress_bar);

        final NetworkItem item = mUploadItemList.get(position);

        name.setText(item.getmFileName());
        File file = item.getmFile();
        // File.length gives the size in bytes, or 0 for a missing file.
        long totalSize = file.length();
        // Progress is a percentage. A 2,048,000-byte file at 50.0 gives completeSize 1,024,000.
        long completeSize = (long)(totalSize * item.getmProgress()/100.0);
        String totalSizeUnit = "KB";
        double totalSizeNum = 0;
        String completeSizeUnit = "KB";
        double completeSizeNum = 0;

        // Units change only above 1024-based limits, because the test is "greater than". A size of
        // exactly 1,048,576 bytes shows as 1024.00 KB, and 2,048,000 bytes shows as 1.95 MB.
        if(totalSize > 1024*1024*1024){
            totalSizeUnit = "GB";
            totalSizeNum = totalSize*1.0/(1024*1024*1024);
        }else if(totalSize > 1024*1024){
            totalSizeUnit = "MB";
            totalSizeNum = totalSize*1.0/(1024*1024);
        }else{
            totalSizeNum = totalSize*1.0/1024;
        }

        if(completeSize > 1024*1024*1024){
            completeSizeUnit = "GB";
            completeSizeNum = completeSize*1.0/(1024*1024*1024);
        }else if(totalSize > 1024*1024) {
            completeSizeUnit = "MB";
            completeSizeNum = completeSize * 1.0 / (1024 * 1024);
        }else{
            completeSizeNum = completeSize*1.0/1024;
        }

        // ##0.00 always prints two decimals. Tracing the 2,048,000-byte file at 50.0 gives "0.98
        // MB/1.95 MB   50.00%".
        DecimalFormat df = new DecimalFormat("##0.00");
        String progressText = df.format(completeSizeNum)+" "+completeSizeUnit+"/"+df.format(totalSizeNum)+" "+totalSizeUnit+"   "+df.format(item.getmProgress())+"%";
        progress.setText(progressText);
        // The cast truncates the percentage, so 49.9 sets the bar to 49.
        progressBar.setProgress((int)mUploadItemList.get(position).getmProgress());
        holder.itemView.setTag(position);
        ImageView retryButton = (ImageView)holder.itemView.findViewById(R.id.network_manager_item_retry);
        // Each bind captures this position's item. A click resets its status to waiting, its
        // progress to 0.0 and its result code to 0, so after the full refresh the row reads as
        // uploading.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCallback != null){
                    item.setmStatus(NetworkItem.STATUS_WAITING);
                    item.setmProgress(0.0);
                    item.setmResultCode(0);
                    mCallback.retryItem(item);
                    notifyDataSetChanged();
                }
            }
        });
        // Only items in STATUS_FAILED turn the retry icon on; the activity sets that status when
        // an upload ends without success.
        if(item.getmStatus() == NetworkItem.STATUS_FAILED){
            retryButton.setVisibility(View.VISIBLE);
        }

        TextView result = (TextView) holder.itemView.findViewById(R.id.network_manager_item_result);
        // Every code except success and 0 is shown in red. 0 is the code that retry sets, shown as
        // uploading. Codes not listed leave the text as it was.
        switch(item.getmResultCode()){
            case MagHttpResponse.FILE_UPLOAD_SUCCESS:
                result.setText(R.string.fileUploadSuccess);
                break;
            case MagHttpResponse.FILE_UPLOAD_FAILED:
                result.setText(R.string.fileUploadFailed);
                result.setTextColor(Color.RED);
                break;
            case MagHttpResponse.SYSTEM_STORAGE_SPACE_USED_UP:
                result.setText(R.string.systemStorageSpaceUsedUp);
                result.setTextColor(Color.RED);
                break;
            case MagHttpResponse.FILE_USER_STORAGE_SPACE_USED_UP:
                result.setText(R.string.fileUserStorageSpaceUsedUp);
                result.setTextColor(Color.RED);
                break;
            case MagHttpResponse.FILE_CREATE_DEVICE_NOT_ALLOWED:
                result.setText(R.string.fileCreateDeviceNotAllowed);
                result.setTextColor(Color.RED);
                break;
            case 0:
                result.setText(R.string.uploading);
                break;
            default:
                break;
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mUploadItemList.size();
    }

    /**
     * Every position is its own view type, so RecyclerView reuses a holder only for the position
     * it was created for.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Holds no view references, so onBindViewHolder looks each child up with findViewById on every
     * bind.
     */
    public static class NetworkManagerViewHolder extends RecyclerView.ViewHolder {
        public NetworkManagerViewHolder(View itemView) {
            super(itemView);
        }
    }
}
