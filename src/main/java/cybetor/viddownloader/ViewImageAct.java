/*
 * Shows the pictures in the shared PicturesFragment.pictures list full screen, one page each, and
 * deletes the page on show on request. The pager's adapter reads that static list on every call,
 * so any change to the list must be followed by notifyDataSetChanged. The delete path runs in a
 * fixed order: delete the file, unregister it from the media store, drop the list entry through
 * PicturesFragment.instance, then refresh. The Handler drives the optional slideshow and is
 * emptied in onDestroy.
 */
package cybetor.viddownloader;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brileza.PicturesFragment;
import com.squareup.picasso.Picasso;

import java.io.File;

import app.data.RepostUtils;

/**
 * Shows the downloaded pictures (PicturesFragment.pictures) one at a time from the extra
 * "position"; with "play" it turns to the next one every two seconds, as a slideshow.
 */
public class ViewImageAct extends AppCompatActivity {
    private ViewPager pager;
    /**
     * Built when the activity is constructed on the main thread, so its callbacks run there and
     * may touch the pager.
     */
    private final Handler slideshow = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pager = new ViewPager(this);
        // A ViewPager needs an id for the framework to save and restore its state, such as the
        // current page.
        pager.setId(R.id.pager);
        pager.setBackgroundColor(Color.BLACK);
        setContentView(pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Read live from the static list, so the count drops as soon as a delete removes
                // an entry.
                return PicturesFragment.pictures.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(ViewImageAct.this);
                // Each entry's label is used as a file path; Picasso loads it in the background
                // and fills the view later.
                Picasso.with(ViewImageAct.this).load(new File(PicturesFragment.pictures.get(position).label)).into(image);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes the pager drop and rebuild every page on
                // notifyDataSetChanged, so after a delete the pages show the shifted pictures
                // rather than stale views.
                return POSITION_NONE;
            }
        });
        // The ViewPager clamps an out-of-range position to the valid pages.
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
        if (getIntent().getBooleanExtra("play", false)) {
            slideshow.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Stops at the last page and posts nothing more; e.g. 3 pictures from page 0:
                    // page 1 at 2 s, page 2 at 4 s, then 2 + 1 < 3 fails and the slideshow ends.
                    if (pager.getCurrentItem() + 1 < pager.getAdapter().getCount()) {
                        pager.setCurrentItem(pager.getCurrentItem() + 1);
                        slideshow.postDelayed(this, 2000);
                    }
                }
            }, 2000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.action_delete, 0, "Delete");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            DialogHelper.showDeleteDialog(this, new DialogHelper.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    int position = pager.getCurrentItem();
                    File file = new File(PicturesFragment.pictures.get(position).label);
                    // If the file can't be deleted, the list and pager are left as they were.
                    if (!file.delete()) return;
                    RepostUtils.unregisterMedia(ViewImageAct.this, file, "image/*");
                    // The entry must leave the list before the adapter is notified, as the
                    // adapter's count and pages come from that list.
                    PicturesFragment.instance.removeItemAt(position);
                    pager.getAdapter().notifyDataSetChanged();
                    // With the last picture gone there is nothing to page through, so the screen
                    // closes.
                    if (pager.getAdapter().getCount() == 0) finish();
                }
            });
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback, so no slideshow step runs against a
        // destroyed pager.
        slideshow.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
