/*
 * Lists the pictures and videos in the app's media folder, newest first, into a caller's list, and
 * tells a file's media type from its suffix. updateFileList uses guessMediaTypeBySuffix to drop
 * every other file.
 */
package cn.com.milania.magnitymx.media;

import android.content.Context;

import cn.com.milania.magnitymx.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * The list of media files in the app's media folder (DCIM/Milania), and the media type of a name.
 */
public class MediaUtils {

    /**
     * 0 for a picture (.jpg), 1 for a video (.mp4), -1 for anything else (.mgs, .mdt, ...).
     */
    public static int guessMediaTypeBySuffix(String name) {
        // Locale.US keeps the lower-casing the same whatever the device language is.
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".jpg")) {
            return 0;
        }
        if (lower.endsWith(".mp4")) {
            return 1;
        }
        return -1;
    }

    /**
     * Refills names in place with the bare names of the pictures and videos, newest first. The
     * list is left empty when the media folder is unavailable.
     */
    public static void updateFileList(Context context, ArrayList<String> names) {
        // The list is emptied first, so on every early return the caller gets an empty list and
        // not stale names.
        names.clear();
        File dir = FileUtils.getMediaStorageDirectory(context);
        // listFiles gives null when the folder is missing, unreadable or not a folder.
        File[] files = (dir == null) ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        // Example: two files with the same time, a.jpg and b.jpg, sort as b.jpg then a.jpg, since
        // names compare in reverse.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Newer first; names carry the capture time, so they break ties the same way.
                int c = Long.compare(b.lastModified(), a.lastModified());
                return c != 0 ? c : b.getName().compareTo(a.getName());
            }
        });
        for (File f : files) {
            // Folders and files with other suffixes are skipped, so only .jpg and .mp4 names are
            // added, in the sorted order.
            if (f.isFile() && guessMediaTypeBySuffix(f.getName()) >= 0) {
                names.add(f.getName());
            }
        }
    }
}
