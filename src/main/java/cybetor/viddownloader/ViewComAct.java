/*
 * Shows the comments on one media item, whose id arrives as the "imgId" extra, in a RecyclerView
 * that adds further pages as the user scrolls near its end. It also posts new comments and likes,
 * and lets the user close the panel by dragging it up or down. Network callbacks run on OkHttp
 * threads and hand every list change to the UI thread with runOnUiThread. A null entry at the end
 * of comments serves as a loading placeholder between a scroll-triggered request and its reply.
 * maxId and hasMore are taken from each reply, and finish() returns addedCount to the caller.
 */
package cybetor.viddownloader;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.IxbeNex.CommentAdapter;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import com.google.gson.JsonSyntaxException;
import com.listeners.OnItemClickListener;
import com.listeners.OnLikeClickListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import app.data.AuthStorage;
import app.data.Comment;
import app.data.CommentResponse;
import app.data.CommentsResponse;
import app.data.InstagramApi;
import app.data.UserProfile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class ViewComAct extends android.support.v7.app.AppCompatActivity implements View.OnTouchListener {
	EditText commentInput;
	RecyclerView recyclerView;
	Button postButton;
	ArrayList<Comment> comments;
	CommentAdapter adapter;
    SmoothProgressBar progressBar;
    /**
     * imageId identifies the media item in every request. maxId is the paging cursor from the last
     * reply, sent as max_id when the next page is requested.
     */
    String imageId ,maxId ;
    /**
     * Set from each reply's hasMoreComments(). The scroll listener requests another page only
     * while this is true.
     */
    private boolean hasMore;
    /**
     * Counts only comments the server confirmed with status "ok". finish() reports it to the
     * caller.
     */
    int addedCount;
    /**
     * Number of rows from the end at which the next page is requested.
     */
    private int totalItemCount, lastVisibleItem, loadThreshold = 5;
    /**
     * True from the moment a page request starts until its reply is applied on the UI thread.
     */
    private boolean isLoading;
    protected Handler handler;
    LinearLayoutManager layoutManager;
    SwipeRefreshLayout swipeLayout;
    /**
     * Uses isDestroyed() on API 17 and later. Older versions only have isFinishing(), which is
     * used as the closest check.
     */
    private boolean isActivityDestroyed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return isDestroyed();
        }
        return isFinishing();
    }

    /**
     * screenHeight is the starting offset for animateIn. originalHeight is the panel height
     * captured at each ACTION_DOWN and is used for restoring the panel and for the dismiss
     * threshold.
     */
    private int screenHeight , originalHeight;
    private int lastTouchY = 0, startTranslationY =0 ;
    /**
     * Set once a slide-out starts and never cleared, because the activity then finishes. After
     * that, onTouch ignores moves.
     */
    private boolean isAnimating = false;
    /**
     * Moves the panel from its current y to minus its own height, which puts it fully above the
     * screen, and calls finish() when the animation ends. A cancelled animation does not finish
     * the activity.
     */
    public void slideUpAndFinish(int translationY) {isAnimating =true;
        ObjectAnimator disappearAnim = ObjectAnimator.ofFloat(swipeLayout, "y", new float[] { translationY, -swipeLayout.getHeight() });
        disappearAnim.setDuration(300);
        disappearAnim.addListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator animation) {}
            public void onAnimationEnd(Animator animation) {
                ViewComAct.this.finish();
               }
            public void onAnimationRepeat(Animator animation) {}
				  public void onAnimationStart(Animator animation) { }
        });
        disappearAnim.start();
    }

    /**
     * Moves the panel to the display height plus its own height, fully below the screen. It uses a
     * local screen height read from the display size rather than the field.
     */
    public void slideDownAndFinish(int translationY) {isAnimating =true;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenHeight = size.y;
        ObjectAnimator disappearAnim = ObjectAnimator.ofFloat(swipeLayout, "y", new float[] { translationY, screenHeight+ swipeLayout.getHeight() });
        disappearAnim.setDuration(300);
        disappearAnim.addListener(new Animator.AnimatorListener() {
              public void onAnimationCancel(Animator animation) {}
              public void onAnimationEnd(Animator animation) {
                  ViewComAct.this.finish();
              }
              public void onAnimationRepeat(Animator animation) {}
              public void onAnimationStart(Animator animation) {}
          });
        disappearAnim.start();
    }


    /**
     * With loadMore false, it loads the first page without max_id and shows the progress bar. With
     * loadMore true, it appends max_id built from the current cursor. The request goes out with
     * the headers added by InstagramApi.
     */
    void loadComments(final boolean loadMore) {
        if(!loadMore)progressBar.setVisibility(View.VISIBLE);
        MyApplication.getInstance().getHttpClient().newCall( InstagramApi.instance.addHeaders(new Request.Builder()
                        .url(InstagramApi.instance.getMediaCommentsUrl(imageId) + (loadMore ? ("?max_id=" + InstagramApi.instance.encodeUrl(maxId)) : ""))
                        .get()
                        .build()))
                .enqueue(new Callback() {
                    // Any network failure, including one during a load-more request, stops the
                    // refresh spinner and closes the screen.
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                swipeLayout.setRefreshing(false);
                                Toast.makeText(getApplicationContext(), "Check your connection and Try again",
                                        Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }

                    public void onResponse(Call call, Response response) throws IOException {
                        // Once the activity is gone, the reply is closed without reading the
                        // body.
                        if (!isActivityDestroyed()) {
                            try {
                                // Only JsonSyntaxException is caught here. Other exceptions from
                                // reading the body leave this method.
                                final CommentsResponse commentsResponse = new com.google.gson.Gson().fromJson(response.body().string(), CommentsResponse.class);
                                handleCommentsResponse(commentsResponse);
                            } catch (JsonSyntaxException e) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        swipeLayout.setRefreshing(false);
                                        Toast.makeText(ViewComAct.this, "Failed to get comments, Try again", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                });
                            }
                        } else response.close();
                    }

           // A null result, for example from an empty body parsed by Gson, shows "No Comments" and
           // closes the screen.
           private void handleCommentsResponse(final CommentsResponse commentsResponse) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                swipeLayout.setRefreshing(false);
                                if (commentsResponse == null) {
                                    Toast.makeText(getApplicationContext(), "No Comments", Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    if (loadMore) {
                                        // Removes the null placeholder that the scroll listener
                                        // added. After removal, size() equals the index it had:
                                        // with 21 entries and the placeholder at 20, the size
                                        // becomes 20 and item 20 is reported removed.
                                        comments.remove(comments.size() - 1);
                                        adapter.notifyItemRemoved(comments.size());
                                    } else comments.clear();
                                    // The cursor and the more-pages flag are updated before the
                                    // rows are added, so the next scroll trigger uses the new
                                    // cursor.
                                    maxId = commentsResponse.getNextMaxId();
                                    hasMore= commentsResponse.hasMoreComments();
                                    ArrayList<Comment> page=new ArrayList<>();
                                    if(commentsResponse.getComments()!=null) {
                                        for (Comment comment : commentsResponse.getComments()) {
                                            page.add(comment);
                                        }
                                        // Each page is reversed on its own and then appended to
                                        // the end, so earlier pages stay above later ones.
                                        Collections.reverse(page);
                                        comments.addAll(page);
                                        adapter.setItems(comments);
                                    }
                                    if(!loadMore)progressBar.setVisibility(View.GONE);
                                    // Cleared even when the reply has no comment list, so
                                    // scrolling can trigger the next load.
                                    isLoading = false;
                                }
                            }
                        });
                    }});
    }

	/**
	 * Every exit path closes through this method, including the slide-outs, errors and the back
	 * press. The result is set only when comments were added, so otherwise the caller gets the
	 * default cancelled result.
	 */
	public void finish() {
        if (addedCount > 0) {
            Intent intent = new Intent();
            intent.putExtra("noOfCommentsAdded", addedCount);
            setResult(RESULT_OK, intent);
        }
		super.finish();
	}

	/**
	 * Places the panel screenHeight pixels down and animates it back to 0 over 570 ms. The
	 * overshoot tension of 1.5 makes it bounce past the top before settling.
	 */
	public void animateIn() {
		swipeLayout.setPivotX(0.0f);
		swipeLayout.setPivotY(0.0f);
		swipeLayout.setTranslationX(0.0f);
		swipeLayout.setTranslationY(screenHeight);
		swipeLayout.animate().setDuration(570 )
                .scaleX(1.0f).scaleY(1.0f).translationX(0.0f).translationY(0.0f).setInterpolator(new OvershootInterpolator(1.5f));
	}

	/**
	 * Does not call super. The activity closes when the slide-down from y 10 ends.
	 */
	public void onBackPressed() {
		swipeLayout.setBackgroundColor(Color.TRANSPARENT);
        slideDownAndFinish(10);
	}


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// On API 16 and later, the layout extends under the status bar.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
        setContentView(R.layout.alllikers_layout);
        DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight = metrics.heightPixels;
        progressBar = (SmoothProgressBar) findViewById(R.id.google_now);
		recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.main_layout);
		// Pull-to-refresh reloads the first page, which replaces the current list.
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
                progressBar.setVisibility(View.VISIBLE);
				loadComments(false);
			}
		});
		swipeLayout.setOnTouchListener(this);

		postButton = (Button) findViewById(R.id.bt_Comment);
		commentInput = (EditText) findViewById(R.id.et_Comment);
		((TextView) findViewById(R.id.tvTitle)).setText("Comments");
        // Skipped on recreation, so the entrance animation plays only on the first launch. The
        // listener removes itself so animateIn runs once, after layout, when sizes are known.
        if (savedInstanceState == null) {
            swipeLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
                    swipeLayout.getViewTreeObserver().removeOnPreDrawListener(this);
					animateIn();
					return true;
				}
			});
		}
        handler = new Handler();
        comments = new ArrayList<Comment>();
		Intent intent = getIntent();
		imageId = intent.getStringExtra("imgId");
        // The request starts before the adapter exists. Its reply is posted to the UI thread and
        // cannot run until onCreate returns, by which time the adapter is assigned.
        loadComments(false);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CommentAdapter(this, comments);
        adapter.setItemClickListener(new OnItemClickListener() {
            public void onItemClick(int position) {
                String userId = comments.get(position).getUser().getPk();
                Intent intent = new Intent(getApplicationContext(), ProfileDetailAct.class);
                intent.putExtra("userId", userId);
                intent.putExtra("fromDetails", true);
                ViewComAct.this.startActivity(intent);
            }
        });
        adapter.setLikeListener(new OnLikeClickListener() {
            public void onLikeClick(int position) {
                Comment comment = comments.get(position);
                String commentId = comment.getPk();
                final boolean hasLiked = comment.isHasLikedComment();
                comment.setHasLikedComment(hasLiked);
                // The current liked state is passed to postCommentLike. The callback ignores the
                // result, so nothing in the list changes here.
                InstagramApi.instance.postCommentLike(hasLiked, imageId, commentId, new Callback() {
                    public void onFailure(Call call, IOException e) {
                    }
                    public void onResponse(Call call, Response response) {
                    }
                });
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Fires when totalItemCount is at most lastVisibleItem + 5 (e.g. 10 and 6: 10 <=
                // 11), no load is running, and more pages exist. isLoading prevents a second
                // placeholder and request.
                if (!isLoading && totalItemCount <= lastVisibleItem + loadThreshold && hasMore) {
                    // The flag is set before the placeholder is added and the request is made, so
                    // further scroll events do not start a second load.
                    isLoading = true;
                    comments.add(null);
                    adapter.notifyItemInserted(comments.size() - 1);
                    loadComments(true);
                }
            }
        });
        commentInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The post button is visible only while the trimmed text is non-empty.
                if (!commentInput.getText().toString().trim().equals("")) {
                    postButton.setVisibility(View.VISIBLE);
                } else {
                    postButton.setVisibility(View.GONE);
                }
            }
        });
        postButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Checked again on click, because the button's visibility alone does not stop a
                // tap on whitespace-only text.
                if (commentInput.getText().toString().trim().length() < 1) {
                    Toast.makeText(ViewComAct.this, "Please enter comment text first", Toast.LENGTH_SHORT).show();
                } else {
                    // Kept for the fallback row in the parse-error branch. The request sends the
                    // untrimmed text.
                    final String commentText = commentInput.getText().toString();
                    InstagramApi.instance.postComment(imageId, commentInput.getText().toString(), new Callback() {
                        public void onFailure(Call call, IOException e) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(ViewComAct.this, "Failed to post comment, Check internet connection", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        public void onResponse(Call call, Response response) throws IOException {
                            if (!isActivityDestroyed()) {
                                try {
                                    // Returns without touching the list if the adapter has not
                                    // been created.
                                    if (comments != null && recyclerView != null) {
                                        if (adapter == null) {
                                            return;
                                        }
                                        final CommentResponse commentResponse = new com.google.gson.Gson().fromJson(response.body().string(), CommentResponse.class);
                                        // Only a server "ok" adds the comment at the top and
                                        // counts toward addedCount. The list is changed and the
                                        // adapter notified on the UI thread, which also reads the
                                        // list.
                                        if (commentResponse.getStatus().equals("ok")) {
                                            Comment comment = commentResponse.getComment();
                                            // A new comment always starts with zero likes.
                                            comment.setCommentLikeCount(0);
                                            ++addedCount;
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    comments.add(0, comment);
                                                    // Scrolls to the top first. If the single-position
                                                    // notification throws, it falls back to notifyDataSetChanged().
                                                    recyclerView.scrollToPosition(0);
                                                  try {
                                                        adapter.notifyItemInserted(0);
                                                    } catch (Exception e) {
                                                      adapter.notifyDataSetChanged();
                                                    }
                                                }
                                            });
                                        } else if (commentResponse.getFeedbackMessage() != null) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    Toast.makeText(ViewComAct.this, "" + commentResponse.getFeedbackMessage(), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                } catch (JsonSyntaxException e2) {
                                    // Unparseable reply: show the comment locally with the stored user's details
                                    Comment comment;
                                    comment = new Comment();
                                    AuthStorage authStorage = new AuthStorage(ViewComAct.this);
                                    // The fallback row takes its author from AuthStorage. It does
                                    // not increase addedCount, so the caller is not told about it.
                                    comment.setUser(new UserProfile(authStorage.getUsername(), authStorage.getImageUrl(), authStorage.getName(), authStorage.getId()));
                                    comment.setText(commentText);
                                    comment.setCommentLikeCount(0);
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            comments.add(0, comment);
                                            recyclerView.scrollToPosition(0);
                                            try {
                                                adapter.notifyItemInserted(0);
                                            } catch (Exception e) {
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    });
                                }
                            } else response.close();
                        }
                    });
                    // The input is cleared and the keyboard hidden right after the request is
                    // queued, without waiting for the reply.
                    commentInput.setText("");
                    commentInput.clearFocus();
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(ViewComAct.this.findViewById(R.id.comment_layout).getWindowToken(), 0);
                }
            }
        });
        findViewById(R.id.comment_layout).setVisibility(View.VISIBLE);
    }

    private boolean isSwipingUp = false;
    private boolean isSwipingDown = false;
    /**
     * Raw screen Y is used because the panel itself moves, and view-relative coordinates would
     * shift with it. Returning true consumes every event on the panel.
     */
    public boolean onTouch(View view, MotionEvent event) {
        int currentY = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                // When the finger is released below the threshold, the layout snaps back to y 0.
                // The swipe-down case also restores the black background and the original height.
                if (isSwipingUp) { swipeLayout.setY(0); isSwipingUp=false;}
                if (isSwipingDown) { swipeLayout.setY(0); swipeLayout.setBackgroundColor(Color.BLACK);
                    swipeLayout.getLayoutParams().height = originalHeight; swipeLayout.requestLayout(); isSwipingDown=false;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // These are recorded once per gesture. lastTouchY is then updated on every move,
                // so each move applies only the delta since the previous event.
                originalHeight = swipeLayout.getHeight();
                lastTouchY = currentY;
                startTranslationY = (int) swipeLayout.getY();
                // The background turns transparent while dragging, so content behind the panel
                // shows through.
                swipeLayout.setBackgroundColor(Color.TRANSPARENT);
                break;
            case  MotionEvent.ACTION_MOVE:
                if (!isAnimating) {
                    int translationY = (int) swipeLayout.getY();
                    // Equal Y values count as a downward move.
                    if (lastTouchY > currentY) {    //swiping up
                        if(!isSwipingUp)isSwipingUp = true;
                        // After a downward drag has shrunk the panel, moving up first restores its
                        // height. Only at full height does the upward distance count toward
                        // dismissal.
                        if(swipeLayout.getHeight() < originalHeight){
                            // Subtracting a negative delta grows the height. For example,
                            // lastTouchY 500 and currentY 480 add 20 px of height, and y moves up
                            // by 20.
                            swipeLayout.getLayoutParams().height = swipeLayout.getHeight() - (currentY - lastTouchY);
                            swipeLayout.requestLayout();
                        }else if ((startTranslationY - translationY) > originalHeight/4) {
                            slideUpAndFinish(translationY);
                            break;
                        }
                        swipeLayout.setY(swipeLayout.getY() + (currentY - lastTouchY));
                    } else {                  //swiping down
                        if(!isSwipingDown)isSwipingDown = true;
                        // The absolute difference is used, so a panel that started anywhere is
                        // dismissed after a drift of more than a quarter of its height.
                        if (Math.abs((startTranslationY - translationY)) > originalHeight/4) {
                            slideDownAndFinish(translationY);
                            break;
                        }
                        swipeLayout.setY(swipeLayout.getY() + (currentY - lastTouchY));
                        // y moves down by the delta and the height shrinks by the same amount, so
                        // the bottom edge stays in place: a 30 px drag adds 30 to y and removes 30
                        // from the height.
                        swipeLayout.getLayoutParams().height = swipeLayout.getHeight() - (currentY - lastTouchY);
                        swipeLayout.requestLayout();
                    }
                    lastTouchY = currentY;
                }
                break;
            default:
                break;
        }
        return true;
    }
}
