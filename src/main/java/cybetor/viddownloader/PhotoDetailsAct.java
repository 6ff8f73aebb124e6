package cybetor.viddownloader;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsatix.model.PostItem;
import com.squareup.picasso.Picasso;
import com.transform.CircleTransform;

import java.util.ArrayList;

import app.data.ForegroundService;
import app.data.MediaDownloader;
import app.data.MediaItem;
import app.data.RepostUtils;

/**
 * The post a grid opened (RepostUtils.selectedItem): its picture, owner, counts and caption. It
 * downloads and reposts the post; the like count opens the likers and the comment count the
 * comments. MovieDetailsAct and AlbumDetailsAct show the video or the slides instead.
 */
public class PhotoDetailsAct extends AppCompatActivity implements View.OnClickListener {
    MediaItem item;
    SharedPreferences prefs;
    Dialog downloadDialog;
    private static final int COMMENTS = 1;

    protected int getLayoutId() {
        return R.layout.photodetails;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        item = RepostUtils.selectedItem;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(item.username);

        showMedia();
        Picasso.with(this).load(item.profilePicUrl).transform(new CircleTransform()).into((ImageView) findViewById(R.id.ivProfile));
        ((TextView) findViewById(R.id.tvUsername)).setText(item.username);
        ((TextView) findViewById(R.id.tvFullName)).setText(item.fullName);
        ((TextView) findViewById(R.id.tvCaption)).setText(item.caption);
        // Story items carry no counts.
        if (item.likeCount != null) {
            ((TextView) findViewById(R.id.tvLikes)).setText(item.likeCount + " likes");
            ((TextView) findViewById(R.id.tvComments)).setText(item.commentCount + " comments");
        } else
            findViewById(R.id.llCounts).setVisibility(View.GONE);

        findViewById(R.id.tvLikes).setOnClickListener(this);
        findViewById(R.id.tvComments).setOnClickListener(this);
        findViewById(R.id.btnDownload).setOnClickListener(this);
        findViewById(R.id.btnRepost).setOnClickListener(this);
        downloadDialog = DialogHelper.createDownloadingDialog(this);
        downloadDialog.findViewById(R.id.btnDone).setOnClickListener(this);
        downloadDialog.findViewById(R.id.btnView).setOnClickListener(this);
    }

    protected void showMedia() {
        Picasso.with(this).load(item.mediaUrl).into((ImageView) findViewById(R.id.ivPost));
    }

    /**
     * What Download saves: the post itself (AlbumDetailsAct: every slide).
     */
    protected ArrayList<MediaItem> getDownloadItems() {
        ArrayList<MediaItem> items = new ArrayList<>();
        items.add(item);
        return items;
    }

    /**
     * What Repost shares (AlbumDetailsAct: the slide on screen).
     */
    protected MediaItem getRepostItem() {
        return item;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvLikes:
                startActivity(new Intent(this, ViewLikesAct.class).putExtra("imgId", item.mediaId));
                break;
            case R.id.tvComments:
                startActivityForResult(new Intent(this, ViewComAct.class).putExtra("imgId", item.mediaId), COMMENTS);
                break;
            case R.id.btnDownload:
                download(getDownloadItems(), false);
                break;
            case R.id.btnRepost:
                ArrayList<MediaItem> items = new ArrayList<>();
                items.add(getRepostItem());
                download(items, true);
                break;
            case R.id.btnDone:
                downloadDialog.dismiss();
                break;
            case R.id.btnView:
                downloadDialog.dismiss();
                startActivity(new Intent(this, DownloadsAct.class));
                break;
        }
    }

    private void download(final ArrayList<MediaItem> items, final boolean repost) {
        MediaDownloader downloader = new MediaDownloader(this, new MediaDownloader.DownloadListener() {
            @Override
            public void onSuccess() {
                if (repost)
                    repost(items.get(0));
                else {
                    downloadDialog.findViewById(R.id.llFinished).setVisibility(View.VISIBLE);
                    downloadDialog.findViewById(R.id.llDownloading).setVisibility(View.GONE);
                }
            }

            @Override
            public void onFinished(boolean cancelled) {
                Toast.makeText(getApplicationContext(), cancelled ? "Download Cancelled" : "Connection Error, Try again", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onBackground() {
                Toast.makeText(getApplicationContext(), ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Toast.LENGTH_SHORT).show();
            }
        });
        downloader.setFromRepost(repost);
        downloadDialog.findViewById(R.id.llFinished).setVisibility(View.GONE);
        downloadDialog.findViewById(R.id.llDownloading).setVisibility(View.VISIBLE);
        downloader.startDownload(items, prefs.getBoolean("hideAd", false), downloadDialog);
    }

    private void repost(MediaItem target) {
        boolean isPhoto = target.mediaType == 0;
        String filePath = Environment.getExternalStoragePublicDirectory(isPhoto ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES)
                + "/" + getString(R.string.dirname) + "/" + target.fileName;
        if (isPhoto) {
            PostItem postItem = new PostItem();
            postItem.setUsername(item.username);
            postItem.setCaption(item.caption);
            RepostUtils.repostWithCaption(this, filePath, postItem, prefs);
        } else
            RepostUtils.shareToInstagram(this, "video/*", filePath);
    }

    /**
     * ViewComAct hands back how many comments were posted there: they join the count shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == COMMENTS && resultCode == RESULT_OK) {
            item.commentCount = String.valueOf(Integer.parseInt(item.commentCount) + data.getIntExtra("noOfCommentsAdded", 0));
            ((TextView) findViewById(R.id.tvComments)).setText(item.commentCount + " comments");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
