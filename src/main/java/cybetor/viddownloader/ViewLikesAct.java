/*
 * Shows a scrollable list of users who either liked a media item (its id from the imgId extra) or
 * follow or are followed by the user in the userId extra. loadLikers fetches the list
 * asynchronously over the shared OkHttp client, parses it with Gson and rebuilds the likers list
 * that the LikesAdapter displays; pull-to-refresh calls it again. The layout bounces up from below
 * when first shown, and dragging it far enough up or down, or pressing back, slides it off screen
 * and finishes the activity. Rows open a profile screen or toggle following, and unfollowing asks
 * for confirmation first.
 */
package cybetor.viddownloader;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.IxbeNex.Liker;
import com.IxbeNex.LikesAdapter;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.listeners.OnLikeClickListener;
import com.listeners.OnItemClickListener;

import java.io.IOException;
import java.util.ArrayList;

import app.data.AuthStorage;
import app.data.UserListResponse;
import app.data.InstagramApi;
import app.data.UserProfile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The activity is also the touch listener of refreshLayout, which drives the drag-to-close
 * behaviour in onTouch.
 */
public class ViewLikesAct extends AppCompatActivity implements View.OnTouchListener {
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    ArrayList<Liker> likers;
    LikesAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    SmoothProgressBar progressBar;
    protected Handler handler;
    int limit=30;
    /**
     * Display height in pixels from DisplayMetrics, set in onCreate; animateEntry starts the
     * layout this far below its final place.
     */
    private int screenHeight;
    /**
     * Read from intent extras in onCreate. loadLikers tests fromFollowing first while onCreate
     * tests fromFollowers first; with neither set, the likers of the imgId media are loaded.
     */
    private boolean fromFollowers,fromFollowing;
    /**
     * Set only when one of the two flags is true.
     */
    private String userId;

    /**
     * True only on the following list when userId equals the stored logged-in id; it stays false
     * for followers and likers and is passed to every Liker row.
     */
    private boolean isOwnProfile;
    private String currentUserId;


    /**
     * On API 17 and up asks whether the activity is destroyed; older versions lack isDestroyed, so
     * it falls back to isFinishing.
     */
    private boolean isActivityGone(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return isDestroyed();
        } else {
            return isFinishing();
        }
    }

    /**
     * Drag state for onTouch: raw Y of the previous event, layout Y at touch-down, and layout
     * height at touch-down.
     */
    private int lastTouchY = 0,touchStartTop = 0,initialHeight;
    /**
     * isAnimating stops all further drag handling once a slide-out starts and is never set back to
     * false, since the slide-out ends by finishing the activity. The shifted flags record drag
     * direction so ACTION_UP knows what to restore.
     */
    private boolean isAnimating = false,isShiftedUp = false,isShiftedDown = false;


    /**
     * Animates the layout's y from yNew to minus its own height over 300 ms, leaving it fully
     * above the top edge, and finishes the activity when the animation ends.
     */
    public void slideOutUp(int yNew){
        isAnimating = true;
        float initialY = yNew;
        ObjectAnimator slideAnim = ObjectAnimator.ofFloat(refreshLayout, "y", initialY, -refreshLayout.getHeight());
        slideAnim.setDuration(300);
        slideAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        slideAnim.start();
    }

    /**
     * Same as slideOutUp but ends below the bottom edge. The local screenHeight comes from
     * Display.getSize and shadows the field; for example a 1920 px screen and a 1800 px tall
     * layout give an end y of 3720.
     */
    public void slideOutDown(int yNew){
        isAnimating = true;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenHeight = size.y;
        float initialY = yNew;
        ObjectAnimator slideAnim = ObjectAnimator.ofFloat(refreshLayout, "y", initialY, screenHeight+refreshLayout.getHeight());
        slideAnim.setDuration(300);
        slideAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        slideAnim.start();
    }

    /**
     * Shows the progress bar and picks one of three endpoints, adds the InstagramApi headers and
     * enqueues the request. Every callback path switches to the UI thread before touching views,
     * since OkHttp calls back on a worker thread.
     */
    void loadLikers(){
        progressBar.setVisibility(View.VISIBLE);
        String url="";
        if(fromFollowing){
            url=InstagramApi.instance.getFollowingUrl(userId);
        }
        else if(fromFollowers){
            url=InstagramApi.instance.getFollowersUrl(userId);
        }
        else {
            url = InstagramApi.instance.getMediaLikersUrl(getIntent().getStringExtra("imgId"));
        }
        MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder()
                .url(url).get().build()))
                .enqueue(new Callback() {
                    // Called from the worker thread, so all view work is posted to the UI thread.
                    // A null result shows "No likers" and closes the screen.
                    private void handleResponse(final UserListResponse result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setRefreshing(false);
                                if (result == null) {
                                    Toast.makeText(getApplicationContext(), "No likers", Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    // Rebuilds the shared list in place because the adapter holds
                                    // this same ArrayList instance, then redraws it. A null user
                                    // list leaves it empty.
                                    likers.clear();
                                    if(result.getUsers()!=null) {
                                        for (UserProfile liker : result.getUsers()) {
                                            // Every row gets the same isOwnProfile value;
                                            // profilePicUrl is read as a field, the rest through
                                            // getters.
                                            likers.add(new Liker(liker.profilePicUrl, liker.getUsername(), liker.getFullName(), isOwnProfile, liker.getPk()));
                                        }
                                    }
                                    adapter.notifyDataSetChanged();
                                    // The bar is hidden only on this path; every other outcome
                                    // closes the activity instead.
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Check your connection and Try again", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Skips parsing once the activity is destroyed, or finishing below API 17,
                        // so no toast or finish runs against a dead screen; the reply is closed
                        // unread.
                        if (!isActivityGone()) {
                            try {
                                // string() reads the whole body and closes it. Only
                                // JsonSyntaxException is caught here; an IOException while reading
                                // goes back to OkHttp.
                                UserListResponse feed = new Gson().fromJson(response.body().string(), UserListResponse.class);
                                handleResponse(feed);
                            } catch (JsonSyntaxException e) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Stops the pull-to-refresh spinner before the toast and
                                        // finish.
                                        refreshLayout.setRefreshing(false);

                                        Toast.makeText(ViewLikesAct.this, "Failed to get likers, Try again", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                });

                            }
                        } else response.close();
                    }
                });
    }

    /**
     * Puts the pivot at the top-left and moves the layout one screen height down, then animates
     * the translation back to zero over 570 ms. OvershootInterpolator with tension 1.5 makes it
     * rise slightly past its place before settling.
     */
    public void animateEntry() {
        refreshLayout.setPivotX(0);
        refreshLayout.setPivotY(0);
        refreshLayout.setTranslationX(0);
        refreshLayout.setTranslationY(screenHeight);

        // A ViewPropertyAnimator starts on its own, so no start call follows.
        refreshLayout
                .animate()
                .setDuration(570)
                .scaleX(1)
                .scaleY(1)
                .translationX(0)
                .translationY(0)
                .setInterpolator(new OvershootInterpolator(1.5f));
    }
    @Override
    public void onBackPressed() {
        // Clears the background the same way a touch-down does, then slides out downward starting
        // from y = 10.
        refreshLayout.setBackgroundColor(Color.TRANSPARENT);
        slideOutDown(10);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 16 and up the layout may draw behind the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.alllikers_layout);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;

        progressBar = (SmoothProgressBar) findViewById(R.id.google_now);
        recyclerView = (RecyclerView)findViewById(R.id.recycleView);
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.main_layout);
        // The activity's onTouch receives raw touches on the layout for drag-to-close.
        refreshLayout.setOnTouchListener(this);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadLikers();
            }
        });
        // The entry animation runs only on a fresh start, not after recreation. The pre-draw
        // listener waits until the layout is measured, removes itself so it fires once, and
        // returns true so that frame still draws.
        if (savedInstanceState == null) {
            refreshLayout.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            refreshLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                            animateEntry();
                            return true;
                        }
                    });
        }
        fromFollowers=getIntent().getBooleanExtra("fromFollowers",false);
        fromFollowing=getIntent().getBooleanExtra("fromFollowing",false);

        if(fromFollowers){
            userId=getIntent().getStringExtra("userId");
            TextView tvTitle=(TextView)findViewById(R.id.tvTitle);
            tvTitle.setText("Followers");
        }
        else if(fromFollowing){
            userId=getIntent().getStringExtra("userId");
            TextView tvTitle=(TextView)findViewById(R.id.tvTitle);
            currentUserId=new AuthStorage(getApplicationContext()).getId();
            // Requires the userId extra, since equals is called on it.
            isOwnProfile=userId.equals(currentUserId);
            tvTitle.setText("Following");
        }
        handler=new Handler();
        // This list must exist before loadLikers fills it; the adapter created below wraps this
        // same instance.
        likers=new ArrayList<>();
        // The request goes out before the adapter is built. Its results reach views only through
        // runOnUiThread, which from a worker thread queues work on the main thread, so that work
        // runs after onCreate has returned and the adapter is set.
        loadLikers();
        layoutManager=new LinearLayoutManager(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter=new LikesAdapter(ViewLikesAct.this, likers);
        adapter.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Opens the tapped user's profile, with fromDetails set.
                final String userPk=likers.get(position).getUserPk();
                Intent i=new Intent(ViewLikesAct.this.getApplicationContext(), ProfileDetailAct.class);
                i.putExtra("userId",userPk);
                i.putExtra("fromDetails",true);
                startActivity(i);
            }
        });
        adapter.setFollowListener(new OnLikeClickListener() {
            @Override
            public void onLikeClick(final int position) {
                final String userPk=likers.get(position).getUserPk();
                // follow is true when the row is not followed yet; following happens at once,
                // while unfollowing waits for the dialog.
                boolean follow= !likers.get(position).isFollowing();
                if(follow) {
                    // The row shows the new state before the request is sent, and the callbacks do
                    // nothing with the reply.
                    likers.get(position).setFollowing(true);
                    adapter.notifyDataSetChanged();
                    InstagramApi.instance.postFollow(userPk, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                        }
                    });
                }
                else{
                    AlertDialog.Builder unfollowDialog = new AlertDialog.Builder(ViewLikesAct.this,R.style.CustomAlertDialogTheme);
                    String username = likers.get(position).getUsername();
                    unfollowDialog.setTitle("Confirm");
                    unfollowDialog.setMessage("Unfollow @" + username + "?");
                    unfollowDialog.setPositiveButton("Unfollow",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Same immediate update as following, applied only after the
                                    // user confirms.
                                    likers.get(position).setFollowing(false);
                                    adapter.notifyDataSetChanged();
                                    InstagramApi.instance.postUnfollow(userPk, new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {

                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) {
                                        }
                                    });
                                }
                            });
                    unfollowDialog.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    // Showing Alert Message
                    unfollowDialog.create().show();

                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    // Dragging the list up or down far enough slides the screen out and closes it
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Raw screen Y rather than view-relative Y, so the value does not shift as the layout it
        // belongs to moves.
        int currentY = (int) ev.getRawY();

        // The mask strips the pointer index bits from the action.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Height and top at touch-down are the reference for both exit thresholds and for
                // the restore on ACTION_UP.
                initialHeight=refreshLayout.getHeight();
                lastTouchY = currentY;
                touchStartTop = (int) refreshLayout.getY();
                refreshLayout.setBackgroundColor(Color.TRANSPARENT);
                break;

            case MotionEvent.ACTION_MOVE:
                if(!isAnimating) {
                    int yNew = (int) refreshLayout.getY();
                    // Finger moving up. currentY - lastTouchY is negative, so the layout moves up and
                    // grows by the same amount. Example: 20 px up gives y - 20 and height + 20.
                    if (lastTouchY > currentY) {
                        if (!isShiftedUp) {
                            isShiftedUp = true;
                        }
                        // While the layout is shorter than at touch-down, after an earlier
                        // downward drag shrank it, moving up grows it back first. Once it is back
                        // to full height, a climb of more than a quarter of that height slides it
                        // out upward; for example, with a 1600 px layout the exit comes after more
                        // than 400 px.
                        if (refreshLayout.getHeight() < initialHeight) {
                            refreshLayout.getLayoutParams().height =refreshLayout.getHeight() - (currentY - lastTouchY);
                            refreshLayout.requestLayout();
                        } else if (touchStartTop - yNew > initialHeight / 4) {
                            slideOutUp(yNew);
                            break;
                        }
                        // The layout's top follows the finger.
                        refreshLayout.setY(refreshLayout.getY() + (currentY - lastTouchY));
                    } else {
                        if (!isShiftedDown) {
                            isShiftedDown = true;
                        }
                        // The downward exit uses the absolute distance from the touch-down top;
                        // with a 1600 px layout, moving 401 px below it triggers slideOutDown.
                        if (Math.abs(touchStartTop - yNew) > initialHeight / 4) {
                            slideOutDown(yNew);
                            break;
                        }
                        refreshLayout.setY(refreshLayout.getY() + (currentY - lastTouchY));
                        // The height shrinks by the same amount the top moved down, so the bottom
                        // edge stays where it was.
                        refreshLayout.getLayoutParams().height =refreshLayout.getHeight() - (currentY - lastTouchY);
                        refreshLayout.requestLayout();
                    }
                    // Updated only while no slide-out has started; the break statements above skip
                    // it.
                    lastTouchY = currentY;
                }
                break;
            case MotionEvent.ACTION_UP:
            // An upward drag only snaps y back to 0, and the background stays transparent.
            if (isShiftedUp) {
                refreshLayout.setY(0);
                isShiftedUp = false;
            }
            // A downward drag also restores the black background and the height recorded at
            // touch-down.
            if (isShiftedDown) {
                refreshLayout.setY(0);
                refreshLayout.setBackgroundColor(Color.BLACK);
                refreshLayout.getLayoutParams().height=initialHeight;
                refreshLayout.requestLayout();
                isShiftedDown = false;
            }
            break;
        }
        // Consuming every event, ACTION_DOWN included, keeps the later MOVE and UP events coming
        // to this listener.
        return true;
    }

}
