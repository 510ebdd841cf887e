/*
 * Tests the grid browser of captured media. It checks that the grid lists files newest first, that
 * thumbnails scale to the column width, and that items can be selected and deleted after a confirm
 * dialog. It also checks that back cancels a selection and that the browser closes once nothing is
 * left. Pictures come from the Shots helpers and live in Shots.dir(). The browser is either
 * reached the app's way through open or built directly, and Host.run follows each start so
 * asynchronous loading can reach the views. Tests that open a main screen destroy it at the end.
 */
package cn.com.milania.magnitymx.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.com.milania.magnitymx.Host;
import cn.com.milania.magnitymx.MainActivity;
import cn.com.milania.magnitymx.R;

/**
 * Native graphics mode decodes real bitmaps, which the thumbnail width comparison relies on. The
 * qualifiers fix an 800 by 480 dp landscape screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Host.HostSurfaceView.class)
public class MediaActivityTest {

    /** Opens the browser the app's way: browse button, then the single view's "all media" item. */
    private static MediaActivity open(ActivityController<MainActivity> main) {
        // Robolectric only records the intent that the expand item starts, so the browser is built
        // here from that intent and set up by hand.
        MediaSingleActivity activity = Shots.browse(main);
        shadowOf(activity).clickMenuItem(R.id.id_action_media_expand);
        Intent media = shadowOf(activity).getNextStartedActivity();
        MediaActivity browser = Robolectric.buildActivity(MediaActivity.class, media).setup().get();
        Host.run(100);
        return browser;
    }

    /**
     * Collects the adapter's items, which are file names, in display order so they can be compared
     * with the names on disk.
     */
    private static List<String> items(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add((String) grid.getAdapter().getItem(i));
        }
        return names;
    }

    /**
     * Width of the decoded bitmap in a grid cell, used to tell when the thumbnail has been scaled
     * to the column width.
     */
    private static int width(ImageView cell) {
        return ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void listsCapturesNewestFirstWithThumbnailsAndDeletesSelected() throws Exception {
        ActivityController<MainActivity> main = Shots.capture(3);
        MediaActivity browser = open(main);
        List<String> files = Arrays.asList(Shots.dir().list());
        // The grid must show the file names in reverse lexical order.
        Collections.sort(files, Collections.reverseOrder());
        GridView grid = browser.findViewById(R.id.id_photowall);
        assertEquals(files, items(grid));
        assertEquals("Media (3)", browser.getTitle().toString());
        ImageView cell = grid.getChildAt(0).findViewById(R.id.id_wallphoto);
        // Thumbnails load asynchronously, so this polls up to 50 times at 100 each, roughly 5
        // seconds, until the first cell matches the column width.
        for (int i = 0; i < 50 && width(cell) != grid.getColumnWidth(); i++) {
            Host.run(100);
        }
        assertEquals(grid.getColumnWidth(), width(cell));

        // A long press on item 0 starts selection mode with that item, and a plain click on item 2
        // then adds it, giving "2 selected".
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        assertEquals("2 selected", browser.getTitle().toString());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.id_media_menu).getVisibility());
        browser.findViewById(R.id.id_btn_delete).performClick();
        // id_btn2 in the "deleteMedia" dialog confirms the deletion, so only the middle file,
        // files.get(1), remains on disk and in the grid.
        Shots.answer(browser, "deleteMedia", R.id.id_btn2);
        assertEquals(Collections.singletonList(files.get(1)), Arrays.asList(Shots.dir().list()));
        assertEquals(Collections.singletonList(files.get(1)), items(grid));
        main.pause().stop().destroy();
    }

    @Test
    public void selectionCancelsLeavesByBackAndClosesWhenAllAreDeleted() throws Exception {
        // Saving A before B makes B's name sort first, so the grid lists B and then the older
        // picture.
        String older = Shots.save("A");
        List<String> names = Arrays.asList(Shots.save("B"), older);
        // Built with no intent extras, the browser still lists everything in the media folder.
        MediaActivity browser = Robolectric.buildActivity(MediaActivity.class).setup().get();
        Host.run(100);
        GridView grid = browser.findViewById(R.id.id_photowall);
        assertEquals(names, items(grid));

        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 0);
        assertEquals("1 selected", browser.getTitle().toString());
        browser.findViewById(R.id.id_btn_delete).performClick();
        // id_btn1 in the same dialog declines, so both files stay on disk.
        Shots.answer(browser, "deleteMedia", R.id.id_btn1);
        assertEquals(2, Shots.dir().list().length);
        // Back while selecting only leaves selection mode: the count title returns, the menu hides
        // and the activity keeps running.
        browser.onBackPressed();
        assertEquals("Media (2)", browser.getTitle().toString());
        assertEquals(View.GONE, browser.findViewById(R.id.id_media_menu).getVisibility());
        assertFalse(browser.isFinishing());

        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        // Select all turns a selection of one into both items.
        browser.findViewById(R.id.id_btn_select_all).performClick();
        assertEquals("2 selected", browser.getTitle().toString());
        browser.findViewById(R.id.id_btn_delete).performClick();
        Shots.answer(browser, "deleteMedia", R.id.id_btn2);
        assertEquals(0, Shots.dir().list().length);
        // Deleting every file leaves nothing to show, so the browser finishes itself.
        assertTrue(browser.isFinishing());
    }
}
