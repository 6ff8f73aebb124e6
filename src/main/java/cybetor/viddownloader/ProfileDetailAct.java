/*
 * Shows one user's profile screen. The user comes from a "userId" extra, or from a "username"
 * extra that is first resolved by a search request. From there it loads profile info, then the
 * follow state, and then the post grid if the account allows it; further pages load as the grid is
 * scrolled, and stories load on demand. Each request is an OkHttp callback that parses JSON with
 * Gson off the UI thread and posts a Runnable to the UI thread. The chain runs from lookup to
 * handleUserSearch, then to showProfile, then to the follow-state check, then to replaceFeed, and
 * later to appendFeed. Selected posts download through ForegroundService or through
 * MediaDownloader and a shared dialog, and SharedPreferences counters decide when an in-house ad
 * is bound or a refresh is asked for.
 */
package cybetor.viddownloader;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.IxbeNex.MediaGridAdapter;
import com.IxbeNex.NpaGridLayoutManager;
import com.IxbeNex.PicsAdapter;
import com.IxbeNex.SpacingDecoration;
import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import com.listeners.SelectionListener;
import com.transform.CircleTransform;
import uk.co.senab.photoview.PhotoView;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;
import me.imid.swipebacklayout.lib.SwipeBackLayout;
import com.tablayout.ShineButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.data.DownloadItem;
import app.data.DownloadSource;
import app.data.FeedResponse;
import app.data.UserListResponse;
import app.data.ForegroundService;
import app.data.FriendshipStatus;
import app.data.InstagramApi;
import app.data.Media;
import app.data.MediaCandidates;
import app.data.MediaDownloader;
import app.data.MediaItem;
import app.data.MediaSourceType;
import app.data.MediaVersions;
import app.data.NativeAd;
import app.data.RepostUtils;
import app.data.NativeAdDatabase;
import app.data.Story;
import app.data.TextWrapper;
import app.data.UrlWrapper;
import app.data.UserProfile;
import app.data.UserStatusResponse;
import app.data.VideoVersion;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class ProfileDetailAct extends SwipeBackActivity implements View.OnClickListener, PicsAdapter.ItemClickListener {
	/**
	 * Backing list of the grid. replaceFeed swaps in a new list and appendFeed adds to the current
	 * one. onItemClick indexes into it with adapter positions.
	 */
	ArrayList<MediaItem> posts = new ArrayList<>();
	/**
	 * Null when the screen is opened by id, until showProfile stores the server's username. When
	 * opened by name, it holds the searched name until then.
	 */
	String username = null;
	TextView loadingText, postCountView, followsCountView, followersCountView, fullNameView, bioView;
	ImageView profilePicView;
	CircularProgressBar feedLoading, storiesLoading;
	ImageButton storiesButton;
	RecyclerView recyclerView;
	MediaGridAdapter postsAdapter;
	View downloadButton;
	Button followButton;
	SmoothProgressBar topProgress;
	/**
	 * nextPageCursor is the feed's next max id, and a null value stops the scroll listener from
	 * paging. userId stays null until the intent or the lookup supplies it, and the click handlers
	 * refuse to act while it is null.
	 */
	String nextPageCursor, userId, profilePicUrl, hdProfilePicUrl;
	/**
	 * loadingMore blocks the scroll listener from sending a second page request while one is
	 * pending. isPrivate starts true and is replaced once the follow state arrives.
	 */
	boolean isLoadingFeed, loadingMore, isPrivate = true;
	SwipeRefreshLayout swipeRefresh;
	Dialog downloadDialog;
	/**
	 * True only after the HD picture has been drawn in the photo dialog. Save then writes the
	 * image itself instead of starting a download.
	 */
	boolean hdPhotoLoaded;
	// retry counters for the network callbacks below
	private int userInfoRetries, userLookupParseRetries, feedParseRetries, moreFeedParseRetries, storiesParseRetries,
			userInfoParseRetries, userLookupRetries,
			feedRetries, moreFeedRetries, storiesRetries;
	/**
	 * Prefix for the intent extras that pass the stories button's on-screen bounds and the
	 * orientation to StoryViewAct.
	 */
	private final String animExtraPrefix = "ANIM";
	/**
	 * The button's own label is the follow state, and this handler branches on it. "Follow" sends
	 * a follow request, and "Requested" or "Following" asks for confirmation and then sends an
	 * unfollow request. Each branch changes the label before the request and restores it on
	 * failure.
	 */
	private View.OnClickListener followClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View button) {
			// Concatenating with "" turns the CharSequence label into a String for the equals
			// checks below.
			String text = "" + ((Button) button).getText();
			if (text.equals("Follow")) {
				// The label changes before the request returns. On a private account it reads
				// "Requested" and on a public one "Following". A network failure puts "Follow"
				// back.
				followButton.setText(isPrivate ? "Requested" : "Following");
				InstagramApi.instance.postFollow(userId, new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						if (!isActivityGone())
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadingText.setText("Failed to send request!");
									Toast.makeText(getApplicationContext(), "Retry", Toast.LENGTH_SHORT).show();
									followButton.setText("Follow");
								}
							});
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						// Only a successful status reaches the UI, and only a private account gets
						// a message. A public account keeps the label set above and no text
						// changes.
						if (!isActivityGone() && response.isSuccessful())
							runOnUiThread(new Runnable() {
								public void run() {
									if (loadingText != null && followButton != null) {
										if (isPrivate)
											loadingText.setText("Request has been sent!\nYou can see their posts when they accept your request.");
									}
								}
							});
					}
				});
			} else if (text.equals("Requested") || text.equals("Following")) {
				// Captured so the failure path can restore the exact label and the messages can
				// name the right action.
				final boolean isFollowing = text.equals("Following");
				DialogHelper.showConfirmDialog(ProfileDetailAct.this, isFollowing ? "Unfollow user " + username + "?" : "Cancel follow request?", new DialogHelper.OnConfirmListener() {
					@Override
					public void onConfirm() {
						followButton.setText("Follow");
						// The label is already back to "Follow" here. A failure puts back the
						// state it came from.
						InstagramApi.instance.postUnfollow(userId, new Callback() {
							@Override
							public void onFailure(Call call, IOException e) {
								if (!isActivityGone())
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (loadingText != null && followButton != null) {
												loadingText.setText(isFollowing ? "Failed to unfollow!" : "Failed to cancel request!");
												if (getApplicationContext() != null)
													Toast.makeText(getApplicationContext(), "Retry", Toast.LENGTH_SHORT).show();
												followButton.setText(isFollowing ? "Following" : "Requested");
											}
										}
									});
							}

							@Override
							public void onResponse(Call call, Response response) throws IOException {
								if (!isActivityGone())
									runOnUiThread(new Runnable() {
										public void run() {
											if (loadingText != null && followButton != null) {
												loadingText.setText(isFollowing ? "Unfollowed!" : "Follow Request has been cancelled!");
											}
										}
									});
							}
						});
					}
				});

			}
		}
	};
	/**
	 * hasUserId records whether the intent carried an id. adsHidden comes from the "hideAd"
	 * preference and gates ad loading, the Select All menu action and the downloader call.
	 */
	boolean hasUserId, adsHidden;
	SharedPreferences prefs;
	/**
	 * One editor shared by every counter write in this class. Each write is committed at once.
	 */
	SharedPreferences.Editor prefsEditor;
	private View downloadingView, finishedView;
	NativeAdDatabase adLoader;
	/**
	 * adShowInterval comes from "showAdAfter" (default 1) and drives countAdImpression. adIndex is
	 * the rotating position in nativeAds, kept under "adCount". nativeAdAfter comes from
	 * "showMyNativeAdAfter" (default 3) and sets the threshold in updateNativeAdCount.
	 */
	int adShowInterval, adIndex, nativeAdAfter;
	ArrayList<NativeAd> nativeAds;
	RelativeLayout adContainer;
	/**
	 * Set only by bindNativeAd, and reset at the start of each updateNativeAdCount call.
	 */
	boolean adShown;
	String adLink;
	MenuItem selectAllItem;
	/**
	 * pendingStories hands the parsed stories to StoryViewAct through a static field and is set
	 * just before that activity starts. activeInstance points at the live screen from onCreate
	 * until onDestroy.
	 */
	public static Story pendingStories;
	public static ProfileDetailAct activeInstance;
	/**
	 * Written from the friendship callback's thread when its runnable is built, and copied into
	 * every MediaItem made afterwards.
	 */
	FriendshipStatus followStatus;

	/**
	 * Opens a square zoomable dialog for the profile picture, loading the small URL first and then
	 * the HD one. Save has two routes. If the HD image is already shown, a background thread
	 * fetches it through Picasso and writes a JPEG into the public Pictures folder under the app's
	 * directory name, and any exception falls back to downloadProfilePhoto. Otherwise the dialog
	 * closes and downloadProfilePhoto runs directly.
	 */
	private void showProfilePhotoDialog(final String fileBaseName, final String hdUrl) {
		hdPhotoLoaded = false;
		final Dialog dialog = new Dialog(ProfileDetailAct.this, R.style.CustomDialogTheme);
		final LayoutInflater inflater = getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.dialogprofpic, null);
		dialog.setContentView(dialogView);
		final PhotoView photoView = (PhotoView) dialogView.findViewById(R.id.ivHdProfilePic);
		final View progressWheel = dialogView.findViewById(R.id.progressWheel1);
		// The photo fills the screen width less 20 pixels on both sides of the square. With
		// screenWidth 1080 the view is 1060 by 1060.
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(RepostUtils.screenWidth - 20, RepostUtils.screenWidth - 20);
		photoView.setLayoutParams(frameParams);
		// show the small picture first, then swap in the HD one
		com.squareup.picasso.Picasso.with(getApplicationContext()).load(profilePicUrl).noFade().into(photoView, new com.squareup.picasso.Callback() {
			@Override
			public void onSuccess() {
				// Requested only inside the preview's success callback. If the small picture
				// fails, the HD one is never loaded, hdPhotoLoaded stays false, and Save falls
				// through to the downloader.
				com.squareup.picasso.Picasso.with(getApplicationContext()).load(hdUrl).noPlaceholder().into(photoView, new com.squareup.picasso.Callback() {
					@Override
					public void onSuccess() {
						progressWheel.setVisibility(View.GONE);
						hdPhotoLoaded = true;
					}

					@Override
					public void onError() {
						progressWheel.setVisibility(View.GONE);
					}
				});
			}

			@Override
			public void onError() {
				progressWheel.setVisibility(View.GONE);
			}
		});
		dialogView.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (hdPhotoLoaded) {
					// Picasso's synchronous get() may not run on the main thread, so the save runs
					// on its own thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/"
										+ getResources().getString(R.string.dirname);
								Bitmap image = com.squareup.picasso.Picasso.with(getApplicationContext()).load(hdUrl).get();
								// JPEG quality 100 to Pictures/<dirname>/<fileBaseName>.jpg. For
								// base name "123_45" the file is "123_45.jpg", and the same File
								// path is then registered with the media store.
								image.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(new File(path + "/" + fileBaseName + ".jpg")));
								RepostUtils.registerMedia(getApplicationContext(), new File(path + "/" + fileBaseName + ".jpg"), "image/*");
							} catch (Exception exception) {
								// A failure on the worker thread is handed back to the UI thread,
								// because downloadProfilePhoto touches views and dialogs.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										downloadProfilePhoto(fileBaseName, hdUrl);
									}
								});
							}
						}
					}).start();
					// The dialog closes and the snackbar appears at once, without waiting for the
					// thread. A later failure still reaches the download fallback.
					dialog.dismiss();
					final Snackbar snackbar = Snackbar.make(recyclerView, "Profile photo has been saved to Gallery", Snackbar.LENGTH_LONG);
					snackbar.setAction("VIEW SAVED", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							snackbar.dismiss();
							startActivity(new Intent(getApplicationContext(), DownloadsAct.class));
						}
					});
					snackbar.setActionTextColor(Color.YELLOW);
					snackbar.show();
				} else {
					// No HD image is on screen yet, so the download path fetches hdUrl itself.
					dialog.dismiss();
					downloadProfilePhoto(fileBaseName, hdUrl);
				}
			}
		});
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this activity lives. onDestroy clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		setContentView(R.layout.profileinfolayout);
		getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		activeInstance = this;
		getSupportActionBar().setElevation(6.0f);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.arrow_back_black);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		adShowInterval = prefs.getInt("showAdAfter", 1);
		nativeAdAfter = prefs.getInt("showMyNativeAdAfter", 3);
		adsHidden = prefs.getBoolean("hideAd", false);
		// nativeAds stays null when ads are hidden, and bindNativeAd checks for that.
		if (!adsHidden) {
			adLoader = NativeAdDatabase.getInstance(ProfileDetailAct.this);
			nativeAds = adLoader.getAds(getPackageManager());
		}
		followButton = (Button) findViewById(R.id.btnFollow);
		followButton.setOnClickListener(followClickListener);
		fullNameView = (TextView) findViewById(R.id.tvFullName);
		bioView = (TextView) findViewById(R.id.tvBio);
		// Restores the ad rotation position so it carries on across launches.
		adIndex = prefs.getInt("adCount", 0);
		final LayoutInflater inflater = getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.dialogdownloading, null);
		// One dialog is reused for every in-screen download and is not cancelable, so it closes
		// through its buttons or the downloader. Each dismissal advances the native-ad counter,
		// which may bind the next ad, and hides the ad area.
		downloadDialog = new Dialog(ProfileDetailAct.this, R.style.CustomDialogTheme);
		downloadDialog.setContentView(dialogView);
		downloadDialog.setCancelable(false);
		downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				updateNativeAdCount();
				adContainer.setVisibility(View.GONE);
			}
		});
		downloadingView = dialogView.findViewById(R.id.llDownloading);
		finishedView = dialogView.findViewById(R.id.llFinished);
		adContainer = (RelativeLayout) dialogView.findViewById(R.id.llAd);
		dialogView.findViewById(R.id.btnDone).setOnClickListener(this);
		dialogView.findViewById(R.id.btnView).setOnClickListener(this);
		downloadButton = findViewById(R.id.btn_download);
		topProgress = (SmoothProgressBar) findViewById(R.id.google_now);
		storiesLoading = (CircularProgressBar) findViewById(R.id.storyLoading);
		// An id extra skips the username search. Otherwise username is used for the lookup request
		// further down.
		if (getIntent().hasExtra("userId")) {
			hasUserId = true;
			userId = getIntent().getStringExtra("userId");
		} else {
			hasUserId = false;
			userId = null;
			username = getIntent().getStringExtra("username");
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		loadingText = (TextView) findViewById(R.id.tvLoading);
		loadingText.setTypeface(RepostUtils.typeface);
		feedLoading = (CircularProgressBar) findViewById(R.id.pbLoading);
		postCountView = (TextView) findViewById(R.id.tvPostCount);
		followsCountView = (TextView) findViewById(R.id.tvFollowsCount);
		followersCountView = (TextView) findViewById(R.id.tvFollowersCount);
		profilePicView = (ImageView) findViewById(R.id.ivProfile);
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		postsAdapter = new MediaGridAdapter(getApplicationContext(), posts);
		postsAdapter.setOnItemClickListener(this);
		// The adapter reports whether selection mode is on, and the Select All menu item follows
		// it. selectAllItem is assigned in onCreateOptionsMenu.
		postsAdapter.setSelectionListener(new SelectionListener() {
			@Override
			public void onSelectionChanged(boolean visible) {
				selectAllItem.setVisible(visible);
			}
		});
		recyclerView.addItemDecoration(new SpacingDecoration(5));
		// Three columns with 5-pixel spacing.
		final NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(getApplicationContext(), 3);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(postsAdapter);
		recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// load the next page once the last item is on screen
				if (layoutManager.getChildCount() > 0 && !loadingMore && nextPageCursor != null) {
					// The last attached child is the bottom-most visible cell. With 30 items, a
					// child at adapter position 29 means the end is on screen and the next page is
					// requested.
					int lastPos = layoutManager.getChildCount() - 1;
					View lastView = layoutManager.getChildAt(lastPos);
					boolean lastItemDisplaying = layoutManager.getPosition(lastView) == postsAdapter.getItemCount() - 1;
					if (lastItemDisplaying) {
						// Set before the request so later scroll events don't enqueue the same
						// page again. appendFeed or the give-up path clears it.
						loadingMore = true;
						isLoadingFeed = true;
						feedLoading.setVisibility(View.VISIBLE);
						// The page cursor is URL-encoded and appended to the id before the URL is
						// built. For example, id "123" and cursor "a b" give
						// getUserFeedUrl("123?max_id=a%20b").
						MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder()
								.url(InstagramApi.instance.getUserFeedUrl(userId + "?max_id=" + InstagramApi.instance.encodeUrl(nextPageCursor))).get().build())).enqueue(new FeedMoreCallback());
					}
				}
			}
		});
		// Downloads the selected posts. When the "hideDialog" preference is on, they are queued in
		// ForegroundService. Otherwise MediaDownloader runs with the shared dialog. With nothing
		// selected, a hint snackbar is shown.
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (postsAdapter != null) {
					final ArrayList<MediaItem> selected = postsAdapter.getSelectedItems();
					if (selected.size() > 0) {
						if (prefs.getBoolean("hideDialog", false)) {
							Intent intent = new Intent(ProfileDetailAct.this, ForegroundService.class);
							intent.setAction("cybetor.viddownloader.foregroundservice.action.startforeground");
							ArrayList<DownloadItem> downloadItems = new ArrayList<>();
							for (MediaItem mediaItem : selected) {
								// Only mediaType 1 sends videoUrl. Photos and albums send
								// mediaUrl.
								DownloadItem item = mediaItem.mediaType == 1 ? new DownloadItem(mediaItem.videoUrl, mediaItem.fileName, true)
										: new DownloadItem(mediaItem.mediaUrl, mediaItem.fileName, false);
								downloadItems.add(item);
							}
							intent.putExtra("listSources", downloadItems);
							startService(intent);
							// The snackbar text depends on whether the service is already running
							// when the intent is sent.
							Snackbar.make(recyclerView, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Snackbar.LENGTH_SHORT).show();
						} else {
							// onSuccess switches the dialog from its downloading panel to its
							// finished panel. onFinished reports either a cancel or a connection
							// error. onBackground reports a move to the background queue.
							final MediaDownloader.DownloadListener downloadListener = new MediaDownloader.DownloadListener() {
								@Override
								public void onSuccess() {
									finishedView.setVisibility(View.VISIBLE);
									downloadingView.setVisibility(View.GONE);
								}

								@Override
								public void onFinished(boolean cancelled) {
									if (cancelled)
										Snackbar.make(recyclerView, "Download Cancelled", Snackbar.LENGTH_SHORT).show();
									else
										Snackbar.make(recyclerView, "Connection Error, Try again", Snackbar.LENGTH_SHORT).show();
								}

								@Override
								public void onBackground() {
									final String message = ForegroundService.isRunning ? "Added to download queue"
											: "Downloading in background";
									Snackbar.make(recyclerView, message, Snackbar.LENGTH_SHORT).show();
								}
							};
							final MediaDownloader downloader = new MediaDownloader(ProfileDetailAct.this, downloadListener);
							// The dialog is reused, so both panels are reset to the downloading
							// state before each run.
							finishedView.setVisibility(View.GONE);
							downloadingView.setVisibility(View.VISIBLE);
							downloader.startDownload(selected, adsHidden, downloadDialog);
							// adShown is set only by a successful bindNativeAd, in
							// updateNativeAdCount.
							if (adShown)
								showNativeAd();
						}
						// Selection is cleared on both paths once the items have been handed off.
						postsAdapter.clearSelection();
					} else
						Snackbar.make(recyclerView, "No posts are selected. Long Press & Select Multiple posts to Download.", Snackbar.LENGTH_LONG).show();
				} else
					Snackbar.make(recyclerView, "No posts are selected. Long Press & Select Multiple posts to Download.", Snackbar.LENGTH_LONG).show();
			}
		});
		// First link of the request chain. A known id fetches user info directly. A name is
		// searched first, and handleUserSearch then fetches the info.
		if (userId != null) {
			MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder()
					.url(InstagramApi.instance.getUserInfoUrl(userId)).get().build()))
					.enqueue(new UserCallback());
		} else
			MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder()
					.url(InstagramApi.instance.getUserByNameUrl(username)).get().build()))
					.enqueue(new UserLookupCallback());
		// Stays visible until showProfile or a user-request give-up path hides it.
		topProgress.setVisibility(View.VISIBLE);
		// Followers and following both open ViewLikesAct with the id and a flag naming which list
		// to show.
		findViewById(R.id.llFollowers).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (userId == null)
					Toast.makeText(getApplicationContext(), "Please wait for user details", Toast.LENGTH_SHORT).show();
				else {
					Intent intent = new Intent(getApplicationContext(), ViewLikesAct.class);
					intent.putExtra("fromFollowers", true);
					intent.putExtra("userId", userId);
					startActivity(intent);
				}
			}
		});
		findViewById(R.id.llFollowing).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (userId == null)
					Toast.makeText(getApplicationContext(), "Please wait for user details", Toast.LENGTH_SHORT).show();
				else {
					Intent intent = new Intent(getApplicationContext(), ViewLikesAct.class);
					intent.putExtra("fromFollowing", true);
					intent.putExtra("userId", userId);
					startActivity(intent);
				}
			}
		});
		// Opens TagAct for posts the user is tagged in, and counts the visit as an ad impression.
		findViewById(R.id.btnTagged).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (userId == null)
					Toast.makeText(getApplicationContext(), "Please wait for user details", Toast.LENGTH_SHORT).show();
				else {
					Intent intent = new Intent(ProfileDetailAct.this, TagAct.class);
					intent.putExtra("isTagged", true);
					intent.putExtra("pk", userId);
					intent.putExtra("userName", username);
					startActivity(intent);
					countAdImpression();
				}
			}
		});
		storiesButton = (ImageButton) findViewById(R.id.btnStories);
		storiesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadStories();
			}
		});
		// Runs once at start so an ad can already be bound when the first download dialog opens.
		updateNativeAdCount();
	}

	/**
	 * Takes the first user in the search result as the profile and stores its pk as userId. For pk
	 * 123 this is "123". The user-info request follows. An empty result only shows a toast, and
	 * the top progress bar stays visible.
	 */
	private void handleUserSearch(UserListResponse result) {
		if (!result.getUsers().isEmpty()) {
			userId = "" + result.getUsers().get(0).getPk();
			if (MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null)
				MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder()
						.url(InstagramApi.instance.getUserInfoUrl(userId)).get().build()))
						.enqueue(new UserCallback());
		} else {
			if (getApplicationContext() != null)
				Toast.makeText(getApplicationContext(), "No User found", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Re-enables the stories button that loadStories disabled. With at least one item, the
	 * response goes to the static pendingStories and StoryViewAct starts with the button's screen
	 * bounds and orientation under the "ANIM." extras, plus position -1. A null or empty item list
	 * only shows a toast.
	 */
	private void openStories(final Story storiesResponse) {
		if (storiesLoading != null && storiesButton != null) {
			storiesLoading.setVisibility(View.GONE);
			storiesButton.setClickable(true);
			List<Media> items = storiesResponse.getItems();
			if (items != null && !items.isEmpty()) {
				pendingStories = storiesResponse;
				Intent intent = new Intent(getApplicationContext(), StoryViewAct.class);
				int[] screenLocation = new int[2];
				storiesButton.getLocationOnScreen(screenLocation);
				int orientation = getResources().getConfiguration().orientation;
				intent.putExtra(animExtraPrefix + ".orientation", orientation)
						.putExtra(animExtraPrefix + ".left", screenLocation[0])
						.putExtra(animExtraPrefix + ".top", screenLocation[1])
						.putExtra(animExtraPrefix + ".width", storiesButton.getWidth())
						.putExtra(animExtraPrefix + ".height", storiesButton.getHeight())
						.putExtra("position", -1);
				startActivity(intent);
				// Passing 0 and 0 turns off the default window transition for this start.
				overridePendingTransition(0, 0);
			} else if (getApplicationContext() != null)
				Toast.makeText(getApplicationContext(), "No Stories found from this user", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Fills the header from the user-info response and stops the top progress bar. It also wires
	 * pull-to-refresh and requests the follow state, which decides whether the feed loads. The HD
	 * picture URL is read last, and only if one is found does tapping the avatar open the photo
	 * dialog.
	 */
	private void showProfile(final UserStatusResponse result) {
		profilePicUrl = result.getUser().getProfilePicUrl();
		com.squareup.picasso.Picasso.with(getApplicationContext()).load(profilePicUrl).placeholder(R.drawable.user_blank)
				.transform(new CircleTransform()).into(profilePicView, new com.squareup.picasso.Callback() {
			@Override
			public void onSuccess() {
				// The hint dialog shows once per install. "dpHint" is written false right after
				// the first successful avatar load. The BadTokenException catch covers the case
				// where the window is gone when the image callback fires.
				final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				try {
					if (sharedPrefs.getBoolean("dpHint", true)) {
						DialogHelper.showHintDialog(ProfileDetailAct.this, MediaSourceType.TYPE_DP);
						final SharedPreferences.Editor editor = sharedPrefs.edit();
						editor.putBoolean("dpHint", false);
						editor.commit();
					}
				} catch (WindowManager.BadTokenException ignored) {
				}
			}

			@Override
			public void onError() {

			}
		});
		final UserProfile user = result.getUser();
		username = user.getUsername();
		getSupportActionBar().setTitle("" + username);
		fullNameView.setText("" + user.fullName);
		// A null bio, or one made only of whitespace, hides the view completely.
		if (user.biography == null || user.biography.trim().length() <= 0)
			bioView.setVisibility(View.GONE);
		else {
			bioView.setTypeface(RepostUtils.typeface);
			bioView.setText("" + user.biography);
		}
		postCountView.setText("" + RepostUtils.formatCount(user.getMediaCount(), 0));
		followersCountView.setText("" + RepostUtils.formatCount(user.getFollowerCount(), 0));
		followsCountView.setText("" + RepostUtils.formatCount(user.getFollowingCount(), 0));
		topProgress.setVisibility(View.GONE);
		isLoadingFeed = false;
		feedLoading.setVisibility(View.GONE);
		// Pull-to-refresh is wired only once a profile has loaded. replaceFeed null-checks
		// swipeRefresh for the earlier case.
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadFeed();
			}
		});
		// userId is known by now. The follow-state answer decides, in FollowStateRunnable, whether
		// loadFeed is called.
		MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder()
				.url(InstagramApi.instance.getFriendshipStatusUrl(userId)).get().build())).enqueue(new FriendshipStatusCallback());
		try {
			// The HD info is read as a Map with a "url" key. Any failure, such as a different type
			// or a null map, is swallowed, hdProfilePicUrl keeps its previous value, and no tap
			// listener is set.
			hdProfilePicUrl = (String) ((java.util.Map) user.getHdProfilePicInfo()).get("url");
		} catch (Exception ignored) {
		}
		if (hdProfilePicUrl != null) {
			profilePicView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The file base name is pk, an underscore and a random number from 0 to 999,
					// such as "123_45". Repeated saves of one picture therefore usually get
					// different names.
					showProfilePhotoDialog(user.pk + "_" + new Random().nextInt(1000), hdProfilePicUrl);
				}
			});
		}
	}

	/**
	 * Turns a first-page response into MediaItems and replaces the whole grid. Any exception while
	 * building leaves the old posts on screen. The progress indicators, empty-state text and
	 * refresh spinner are still reset after the try block.
	 */
	private void replaceFeed(final FeedResponse feed) {
		if (topProgress != null && feedLoading != null && postsAdapter != null) {
			try {
				// Stored before the items are built, so the cursor changes even if the loop below
				// throws.
				nextPageCursor = feed.getNextMaxId();
				MediaItem mediaItem;
				ArrayList<MediaItem> items = new ArrayList<>();
				List<Media> mediaList = new ArrayList<>();
				// Both item lists of the response are shown, getItems() first and then
				// getRankedItems().
				mediaList.addAll(feed.getItems());
				mediaList.addAll(feed.getRankedItems());
				for (Media post : mediaList) {
					MediaCandidates candidates = post.getImageVersions();
					boolean isAlbum = false;
					List<MediaVersions> albums = post.getCarouselMedia();
					// An album takes its cover image versions from the first carousel entry.
					if (albums != null) {
						isAlbum = true;
						candidates = albums.get(0).getImageVersions();
					}
					if (candidates != null) {
						// Candidate 0 is used as the image URL and the last candidate as its
						// thumbnail. An empty candidate list throws, and the catch
						// below keeps the previous posts.
						UrlWrapper imageUrl = candidates.getCandidates().get(0);
						UrlWrapper thumbImageUrl = candidates.getCandidates().get(candidates.getCandidates().size() - 1);
						List<VideoVersion> videoVersions = post.getVideoVersions();
						if (videoVersions.size() > 0) {
							mediaItem = new MediaItem(imageUrl.getUrl(), thumbImageUrl.getUrl(), videoVersions.get(0).getUrl());
							// Only posts with video versions get type 1. Photos keep whatever
							// mediaType MediaItem starts with, and onItemClick opens
							// PhotoDetailsAct only for 0.
							mediaItem.mediaType = 1;
							// For user "alice" and code "Bx1" the name is "alice___Bx1___.mp4",
							// and the photo branch gives "alice___Bx1___.jpg".
							mediaItem.fileName = post.getUser().getUsername() + "___" + post.getCode() + "___.mp4";
							// The width and height are turned into a String and then parsed, so
							// this accepts whatever numeric type the getters return, as long as it
							// prints as an integer.
							mediaItem.videoWidth = Integer.parseInt(videoVersions.get(0).getWidth() + "");
							mediaItem.videoHeight = Integer.parseInt(videoVersions.get(0).getHeight() + "");
						} else {
							mediaItem = new MediaItem(imageUrl.getUrl(), thumbImageUrl.getUrl(), null);
							mediaItem.fileName = post.getUser().getUsername() + "___" + post.getCode() + "___.jpg";
						}
						TextWrapper caption = post.getCaption();
						mediaItem.caption = caption != null ? caption.getText() : "";
						mediaItem.likeCount = post.getLikeCount() + "";
						mediaItem.takenAt = post.getTakenAt();
						mediaItem.commentCount = post.getCommentCount() + "";
						mediaItem.fullName = post.getUser().fullName;
						mediaItem.username = post.getUser().getUsername();
						mediaItem.profilePicUrl = post.getUser().getProfilePicUrl();
						mediaItem.userId = post.getUser().getPk();
						mediaItem.viewCount = post.getViewCount();
						mediaItem.location = post.getLocationName();
						mediaItem.mediaId = post.getId();
						mediaItem.isAlbum = isAlbum;
						// The status set by FollowStateRunnable travels with each post to the
						// detail screens.
						mediaItem.friendshipStatus = followStatus;
						if (isAlbum) {
							// Albums always end as type 8, overriding the video type set above,
							// and get one DownloadSource per carousel entry.
							mediaItem.mediaType = 8;
							mediaItem.carouselMedia = new ArrayList<>();
							int imageCount = 0;
							for (MediaVersions albumVersion : albums) {
								imageCount++;
								// An album entry counts as a video when its video list is
								// non-null. The top-level check above looks at the list's size
								// instead.
								boolean isVideo = albumVersion.getVideoVersions() != null;
								final List<UrlWrapper> urlList = albumVersion.getImageVersions().getCandidates();
								// Entries use single underscores and a 1-based index, so the first
								// and second entries of "alice"/"Bx1" become "alice_Bx1_1.jpg" and
								// "alice_Bx1_2.mp4".
								DownloadSource sourceItem = new DownloadSource(urlList.get(0).getUrl(), urlList.get(urlList.size() - 1).getUrl(), isVideo, post.getUser().getUsername() + "_" + post.getCode() + "_" + imageCount + (isVideo ? ".mp4" : ".jpg"));
								if (isVideo)
									sourceItem.videoUrl = albumVersion.getVideoVersions().get(0).getUrl();
								mediaItem.carouselMedia.add(sourceItem);
							}
						}
						items.add(mediaItem);
					}
				}
				// The field now refers to the new list, so onItemClick indexes the same items the
				// adapter was given.
				posts = items;
				postsAdapter.setItems(posts);
				loadingMore = false;
			} catch (Exception ignored) {
			}
			topProgress.setVisibility(View.GONE);
			isLoadingFeed = false;
			feedLoading.setVisibility(View.GONE);
			updateEmptyState();
			if (swipeRefresh != null)
				swipeRefresh.setRefreshing(false);
		}
	}

	private void downloadProfilePhoto(final String baseName, final String hdUrl) {
		if (prefs.getBoolean("hideDialog", false)) {
			Intent intent = new Intent(ProfileDetailAct.this, ForegroundService.class);
			intent.setAction("cybetor.viddownloader.foregroundservice.action.startforeground");
			final ArrayList<DownloadItem> sources = new ArrayList<>();
			sources.add(new DownloadItem(hdUrl, baseName + ".jpg", false));
			intent.putExtra("listSources", sources);
			startService(intent);
			Toast.makeText(ProfileDetailAct.this, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Toast.LENGTH_SHORT).show();
		} else {
			final MediaDownloader.DownloadListener downloadListener = new MediaDownloader.DownloadListener() {
				@Override
				public void onSuccess() {
					final Snackbar snackbar = Snackbar.make(recyclerView, "Profile photo has been saved to Gallery", Snackbar.LENGTH_LONG);
					snackbar.setAction("VIEW SAVED", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							snackbar.dismiss();
							startActivity(new Intent(getApplicationContext(), DownloadsAct.class));
						}
					});
					snackbar.show();
				}

				@Override
				public void onFinished(boolean cancelled) {
					if (cancelled)
						Snackbar.make(recyclerView, "Download Cancelled", Snackbar.LENGTH_SHORT).show();
					else
						Snackbar.make(recyclerView, "Connection Error, Try again", Snackbar.LENGTH_SHORT).show();
				}

				@Override
				public void onBackground() {
					final String message = ForegroundService.isRunning ? "Added to download queue"
							: "Downloading in background";
					Snackbar.make(recyclerView, message, Snackbar.LENGTH_SHORT).show();
				}
			};
			final MediaDownloader downloader = new MediaDownloader(ProfileDetailAct.this, downloadListener);
			final MediaItem photoItem = new MediaItem(hdUrl, null, null);
			photoItem.fileName = baseName + ".jpg";
			ArrayList<MediaItem> items = new ArrayList<>();
			items.add(photoItem);
			downloader.setDismissOnComplete(true);
			downloader.startDownload(items, adsHidden, downloadDialog);
		}
	}

	/**
	 * Builds items with the same mapping as replaceFeed and adds them after the existing posts, so
	 * positions already on screen keep their index. The adapter's select-all state is then reset
	 * and a full data change is notified. This method does not touch the top progress bar or the
	 * empty-state text.
	 */
	private void appendFeed(final FeedResponse feed) {
		if (feedLoading != null && postsAdapter != null && posts != null) {
			nextPageCursor = feed.getNextMaxId();
			MediaItem mediaItem;
			ArrayList<MediaItem> items = new ArrayList<>();
			List<Media> mediaList = new ArrayList<>();
			mediaList.addAll(feed.getItems());
			mediaList.addAll(feed.getRankedItems());
			for (Media post : mediaList) {
				MediaCandidates candidates = post.getImageVersions();
				boolean isAlbum = false;
				List<MediaVersions> albums = post.getCarouselMedia();
				if (albums != null) {
					isAlbum = true;
					candidates = albums.get(0).getImageVersions();
				}
				if (candidates != null) {
					UrlWrapper imageUrl = candidates.getCandidates().get(0);
					UrlWrapper thumbImageUrl = candidates.getCandidates().get(candidates.getCandidates().size() - 1);
					List<VideoVersion> videoVersions = post.getVideoVersions();
					if (videoVersions.size() > 0) {
						mediaItem = new MediaItem(imageUrl.getUrl(), thumbImageUrl.getUrl(), videoVersions.get(0).getUrl());
						mediaItem.mediaType = 1;
						mediaItem.fileName = post.getUser().getUsername() + "___" + post.getCode() + "___.mp4";
						mediaItem.videoWidth = Integer.parseInt(videoVersions.get(0).getWidth() + "");
						mediaItem.videoHeight = Integer.parseInt(videoVersions.get(0).getHeight() + "");
					} else {
						mediaItem = new MediaItem(imageUrl.getUrl(), thumbImageUrl.getUrl(), null);
						mediaItem.fileName = post.getUser().getUsername() + "___" + post.getCode() + "___.jpg";
					}
					TextWrapper caption = post.getCaption();
					mediaItem.caption = caption != null ? caption.getText() : "";
					mediaItem.likeCount = post.getLikeCount() + "";
					mediaItem.takenAt = post.getTakenAt();
					mediaItem.commentCount = post.getCommentCount() + "";
					mediaItem.fullName = post.getUser().fullName;
					mediaItem.username = post.getUser().getUsername();
					mediaItem.profilePicUrl = post.getUser().getProfilePicUrl();
					mediaItem.userId = post.getUser().getPk();
					mediaItem.viewCount = post.getViewCount();
					mediaItem.location = post.getLocationName();
					mediaItem.mediaId = post.getId();
					mediaItem.isAlbum = isAlbum;
					mediaItem.friendshipStatus = followStatus;
					if (isAlbum) {
						mediaItem.mediaType = 8;
						mediaItem.carouselMedia = new ArrayList<>();
						int imageCount = 0;
						for (MediaVersions albumVersion : albums) {
							imageCount++;
							boolean isVideo = albumVersion.getVideoVersions() != null;
							final List<UrlWrapper> urlList = albumVersion.getImageVersions().getCandidates();
							DownloadSource sourceItem = new DownloadSource(urlList.get(0).getUrl(), urlList.get(urlList.size() - 1).getUrl(), isVideo, post.getUser().getUsername() + "_" + post.getCode() + "_" + imageCount + (isVideo ? ".mp4" : ".jpg"));
							if (isVideo)
								sourceItem.videoUrl = albumVersion.getVideoVersions().get(0).getUrl();
							mediaItem.carouselMedia.add(sourceItem);
						}
					}
					items.add(mediaItem);
				}
			}
			posts.addAll(items);
			loadingMore = false;
			postsAdapter.resetSelectAllState();
			postsAdapter.notifyDataSetChanged();
			feedLoading.setVisibility(View.GONE);
		}
	}

	/**
	 * Requests the first feed page, with no max_id, and shows both progress indicators. Nothing
	 * happens while userId is null or the shared HTTP client is missing. FeedCallback delivers the
	 * result to replaceFeed.
	 */
	private void loadFeed() {
		if (topProgress != null && feedLoading != null && MyApplication.getInstance() != null
				&& MyApplication.getInstance().getHttpClient() != null && userId != null) {
			topProgress.setVisibility(View.VISIBLE);
			isLoadingFeed = true;
			feedLoading.setVisibility(View.VISIBLE);
			MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder()
					.url(InstagramApi.instance.getUserFeedUrl(userId)).get().build()))
					.enqueue(new FeedCallback());
		}
	}

	/**
	 * Shows "No Items" and hides the download button when the list is empty. With at least one
	 * post, the text is hidden and the button shown.
	 */
	private void updateEmptyState() {
		if (loadingText != null && downloadButton != null) {
			if (posts.size() > 0) {
				loadingText.setVisibility(View.GONE);
				downloadButton.setVisibility(View.VISIBLE);
			} else {
				loadingText.setText("No Items");
				loadingText.setVisibility(View.VISIBLE);
				downloadButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The stories button is disabled while the request runs so repeated taps don't stack requests.
	 * openStories or the give-up path enables it again.
	 */
	private void loadStories() {
		if (userId == null) {
			Toast.makeText(getApplicationContext(), "Please wait for user details", Toast.LENGTH_SHORT).show();
		} else {
			storiesButton.setClickable(false);
			storiesLoading.setVisibility(View.VISIBLE);
			MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder()
					.url(InstagramApi.instance.getUserStoryUrl(userId)).get().build())).enqueue(new StoriesCallback());
		}
	}

	/**
	 * Counts download-dialog cycles in "nativeAdCount". An ad is bound only when the stored count
	 * is above nativeAdAfter, and the count restarts only if binding worked. With nativeAdAfter 3,
	 * the calls store 1, 2, 3 and 4, the fifth call binds and stores 1, and every fourth call
	 * after that binds again. With no ads, the count keeps rising.
	 */
	private void updateNativeAdCount() {
		if (!adsHidden) {
			adShown = false;
			int adCount = prefs.getInt("nativeAdCount", 0);
			if (adCount > nativeAdAfter)
				if (bindNativeAd())
					adCount = 0;
			prefsEditor.putInt("nativeAdCount", ++adCount);
			prefsEditor.commit();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private boolean isActivityGone() {
		// isDestroyed exists only from API 17. Older devices fall back to isFinishing.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? isDestroyed() : isFinishing();
	}

	/**
	 * Moves to the next ad in the rotation and inflates it into the dialog's ad area, filling
	 * title, text, button label, icon and image. It returns false only when there are no ads
	 * loaded.
	 */
	private boolean bindNativeAd() {
		if (nativeAds != null && nativeAds.size() > 0) {
			// When the index wraps to 0, it is not saved. With 3 ads and adIndex 2, the next call
			// shows ad 0 while "adCount" stays 2, so the next launch resumes from 2 and wraps
			// again.
			adIndex++;
			if (adIndex >= nativeAds.size())
				adIndex = 0;
			else {
				prefsEditor.putInt("adCount", adIndex);
				prefsEditor.commit();
			}
			final NativeAd nativeAd = nativeAds.get(adIndex);
			final String adImgUrl = nativeAd.imageUrl;
			adLink = nativeAd.link;
			adContainer.setBackgroundColor(Color.TRANSPARENT);
			adContainer.removeAllViews();
			final View adContent = LayoutInflater.from(ProfileDetailAct.this).inflate(R.layout.rawmynative, adContainer, false);
			adContainer.addView(adContent);
			adContent.findViewById(R.id.btnHide).setOnClickListener(this);
			final ImageView ivImage = (ImageView) adContent.findViewById(R.id.ivAd);
			final ImageView ivIcon = (ImageView) adContent.findViewById(R.id.ivAdIcon);
			final TextView tvAppName = (TextView) adContent.findViewById(R.id.tvAppName);
			final TextView tvDesc = (TextView) adContent.findViewById(R.id.tvDesc);
			tvAppName.setText(nativeAd.title);
			tvDesc.setText(nativeAd.description);
			final ShineButton install = (ShineButton) adContent.findViewById(R.id.btnInstall);
			install.setOnClickListener(this);
			tvAppName.setTypeface(RepostUtils.typeface);
			tvDesc.setTypeface(RepostUtils.typeface);
			install.setText(nativeAd.buttonText);
			com.squareup.picasso.Picasso.with(getApplicationContext()).load(nativeAd.iconUrl).into(ivIcon);
			com.squareup.picasso.Picasso.with(getApplicationContext()).load(adImgUrl).into(ivImage);
			// The labels "Read more", "Visit" and "Sign up" are compared ignoring case. For those,
			// only the button reacts. For any other label, the whole area also opens the store
			// listing through onClick.
			if (!nativeAd.buttonText.equalsIgnoreCase("Read more") && !nativeAd.buttonText.equalsIgnoreCase("Visit") && !nativeAd.buttonText.equalsIgnoreCase("Sign up")) {
				adContainer.setOnClickListener(this);
			}
			adShown = true;
			return true;
		}
		return false;
	}

	/**
	 * Hands the tapped item to the detail screen through the static RepostUtils.selectedItem. Type
	 * 8 opens the album screen, 0 the photo screen, and any other type the movie screen. Each open
	 * counts as an ad impression.
	 */
	@Override
	public void onItemClick(View v, int position) {
		final MediaItem item = posts.get(position);
		RepostUtils.selectedItem = item;
		Intent intent = new Intent();
		if (item.mediaType == 8)
			intent.setClass(getApplicationContext(), AlbumDetailsAct.class);
		else if (item.mediaType == 0)
			intent.setClass(getApplicationContext(), PhotoDetailsAct.class);
		else
			intent.setClass(getApplicationContext(), MovieDetailsAct.class);
		startActivity(intent);
		countAdImpression();
	}

	@Override
	public void finish() {
		super.finish();
		// Every finish, including the give-up paths in the callbacks, leaves with the slide-right
		// animation.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * "adShowCount" rises by one per call until it reaches adShowInterval. The next call resets it
	 * to 0 and asks the application to refresh its ad. With the default interval of 1, the stored
	 * values go 1, then 0 with a refresh, so a refresh happens on every second call.
	 */
	public void countAdImpression() {
		int count = prefs.getInt("adShowCount", 0);
		if (count < adShowInterval) {
			count++;
			prefsEditor.putInt("adShowCount", count);
			prefsEditor.commit();
		} else {
			prefsEditor.putInt("adShowCount", 0);
			prefsEditor.commit();
			MyApplication.getInstance().refreshAd(getApplicationContext());
		}
	}

	/**
	 * Collapses the ad area to zero height and drops its views. A later bindNativeAd inflates
	 * fresh content.
	 */
	public void hideNativeAd() {
		adContainer.getLayoutParams().height = 0;
		adContainer.requestLayout();
		adContainer.setBackgroundResource(R.drawable.shape_transparent);
		adContainer.setVisibility(View.GONE);
		adContainer.removeAllViews();
	}

	/**
	 * Grows the ad area's height from 0 to the screen width less the dialog_height_margin
	 * dimension over 100 ms. With screenWidth 1080 and a 120-pixel margin, the height is 480 at
	 * interpolated time 0.5 and 960 at the end.
	 */
	public void showNativeAd() {
		if (adContainer != null) {
			Animation growAnimation = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					// The check stops the frames from resizing views once the activity is gone.
					if (!isActivityGone()) {
						adContainer.getLayoutParams().height = (int) ((RepostUtils.screenWidth - getResources().getDimension(R.dimen.dialog_height_margin)) * interpolatedTime);
						adContainer.requestLayout();
					}
				}

				@Override
				public boolean willChangeBounds() {
					return true;
				}
			};
			growAnimation.setDuration(100);
			adContainer.startAnimation(growAnimation);
			adContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		if (postsAdapter == null) {
			try {
				super.onBackPressed();
			} catch (IllegalStateException ignored) {
				finish();
			}
		} else if (postsAdapter.checkVisibility == View.GONE) {
			try {
				super.onBackPressed();
			} catch (IllegalStateException ignored) {
				finish();
			}
		} else
			postsAdapter.clearSelection();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnHide:
				hideNativeAd();
				break;
			case R.id.btnDone:
				downloadDialog.dismiss();
				adContainer.setVisibility(View.GONE);
				DialogHelper.showCustomRateDialog(this, prefs);
				break;
			case R.id.btnInstall:
			case R.id.llAd:
				downloadDialog.dismiss();
				adContainer.setVisibility(View.GONE);
				// A Button labeled "Read more", "Visit" or "Sign up" opens adLink as a VIEW
				// intent. Any other ad click opens the store listing for the id taken from adLink.
				if (view instanceof Button) {
					String buttonText = ((Button) view).getText().toString();
					if (buttonText.equalsIgnoreCase("Read more") || buttonText.equalsIgnoreCase("Visit")
							|| buttonText.equalsIgnoreCase("Sign up")) {
						startActivity(new Intent("android.intent.action.VIEW", Uri.parse(adLink)));
						// This break leaves the switch, so the store listing below is skipped.
						break;
					}
				}
				RepostUtils.openStoreListing(this, RepostUtils.extractId(adLink));
				break;
			case R.id.btnView:
				downloadDialog.dismiss();
				adContainer.setVisibility(View.GONE);
				startActivity(new Intent(getApplicationContext(), DownloadsAct.class));
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The Select All icon shows its pro variant while ads are not hidden.
		getMenuInflater().inflate(R.menu.menu_hashtags, menu);
		selectAllItem = menu.findItem(R.id.action_selectall);
		if (!adsHidden)
			selectAllItem.setIcon(R.drawable.select_all_pro);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Clears the static reference so it does not keep pointing at a destroyed screen.
		activeInstance = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			onBackPressed();
		else if (item.getItemId() == R.id.action_selectall) {
			if (!adsHidden) {
				DialogHelper.showProDialog(this);
				return true;
			}
			postsAdapter.toggleSelectAll();
		} else if (item.getItemId() == R.id.action_saved)
			startActivity(new Intent(getApplicationContext(), DownloadsAct.class));
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Callback for the first feed page. A network failure or a JSON syntax error waits one second
	 * and calls loadFeed again, for at most three retries per counter. After that the spinner
	 * stops and a toast is shown. A parsed response goes to replaceFeed on the UI thread.
	 */
	class FeedCallback implements Callback {
		@Override
		public void onFailure(Call call, IOException e) {
			// OkHttp calls back on a thread without a Looper, and a plain Handler needs one, so
			// the delay is scheduled from the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							feedRetries++;
							if (feedRetries < 4)
								loadFeed();
							else if (feedLoading != null) {
								feedLoading.setVisibility(View.GONE);
								isLoadingFeed = false;
								loadingMore = false;
								if (getApplicationContext() != null)
									Toast.makeText(getApplicationContext(), "No feed data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
							}
						}
					}, 1000);
				}
			});
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			// Any response resets the network-failure counter. Parse failures have their own
			// counter, reset after a successful parse.
			feedRetries = 0;
			FeedResponse result = null;
			try {
				result = new com.google.gson.Gson().fromJson(response.body().string(), FeedResponse.class);
				feedParseRetries = 0;
			} catch (com.google.gson.JsonSyntaxException ignored) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								feedParseRetries++;
								if (feedParseRetries < 4)
									loadFeed();
								else if (feedLoading != null) {
									feedLoading.setVisibility(View.GONE);
									isLoadingFeed = false;
									loadingMore = false;
									if (getApplicationContext() != null)
										Toast.makeText(getApplicationContext(), "No feed data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
								}
							}
						}, 1000);
					}
				});
			}
			// When Gson returns null, as it does for an empty body, nothing further happens and no
			// retry is made.
			if (result != null)
				runOnUiThread(new FeedRunnable(result));
		}

		class FeedRunnable implements Runnable {
			/**
			 * Holds the parsed feed so it can be handed to replaceFeed on the UI thread.
			 */
			final FeedResponse feed;

			FeedRunnable(FeedResponse feed) {
				this.feed = feed;
			}

			@Override
			public void run() {
				replaceFeed(feed);
			}
		}
	}

	/**
	 * Callback for later pages. Retries rebuild the paged URL from the current nextPageCursor
	 * instead of calling loadFeed, which would request the first page. Success goes to appendFeed,
	 * and the give-up path clears loadingMore so scrolling can ask again.
	 */
	class FeedMoreCallback implements Callback {
		@Override
		public void onFailure(Call call, IOException e) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							moreFeedRetries++;
							if (moreFeedRetries < 4) {
								if (MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null)
									MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder()
											.url(InstagramApi.instance.getUserFeedUrl(userId + "?max_id=" + InstagramApi.instance.encodeUrl(nextPageCursor))).get().build())).enqueue(new FeedMoreCallback());
							} else if (feedLoading != null) {
								feedLoading.setVisibility(View.GONE);
								isLoadingFeed = false;
								loadingMore = false;
								if (getApplicationContext() != null)
									Toast.makeText(getApplicationContext(), "No more feeds retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
							}
						}
					}, 1000);
				}
			});
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			// Resets only the network-failure counter. The parse counter is reset once Gson
			// succeeds.
			moreFeedRetries = 0;
			FeedResponse result = null;
			try {
				result = new com.google.gson.Gson().fromJson(response.body().string(), FeedResponse.class);
				moreFeedParseRetries = 0;
			} catch (com.google.gson.JsonSyntaxException ignored) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								moreFeedParseRetries++;
								if (moreFeedParseRetries < 4) {
									MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder()
											.url(InstagramApi.instance.getUserFeedUrl(userId + "?max_id=" + InstagramApi.instance.encodeUrl(nextPageCursor))).get().build())).enqueue(new FeedMoreCallback());
								} else if (feedLoading != null) {
									feedLoading.setVisibility(View.GONE);
									isLoadingFeed = false;
									loadingMore = false;
									if (getApplicationContext() != null)
										Toast.makeText(getApplicationContext(), "No more feeds retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
								}
							}
						}, 1000);
					}
				});
			}
			if (result != null)
				runOnUiThread(new FeedMoreRunnable(result));
		}

		class FeedMoreRunnable implements Runnable {
			final FeedResponse feed;

			FeedMoreRunnable(FeedResponse feed) {
				this.feed = feed;
			}

			@Override
			public void run() {
				appendFeed(feed);
			}
		}
	}

	/**
	 * Callback for the username search. Failures and parse errors retry the same name after one
	 * second, for at most three retries per counter. The give-up path hides the top progress bar,
	 * shows a toast and finishes the screen. Only a response whose status is "ok" reaches
	 * handleUserSearch.
	 */
	class UserLookupCallback implements Callback {
		@Override
		public void onFailure(Call call, IOException e) {
			// No retry is scheduled once the activity is gone.
			if (!isActivityGone())
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								userLookupRetries++;
								if (userLookupRetries < 4) {
									if (MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null)
										MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder()
												.url(InstagramApi.instance.getUserByNameUrl(username)).get().build()))
												.enqueue(new UserLookupCallback());
								} else if (topProgress != null) {
									topProgress.setVisibility(View.GONE);
									isLoadingFeed = false;
									loadingMore = false;
									if (getApplicationContext() != null)
										Toast.makeText(getApplicationContext(), "No data retrieved. Please check internet and try again", Toast.LENGTH_LONG).show();
									finish();
								}
							}
						}, 1000);
					}
				});
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			userLookupRetries = 0;
			UserListResponse result = null;
			try {
				result = new com.google.gson.Gson().fromJson(response.body().string(), UserListResponse.class);
				userLookupParseRetries = 0;
			} catch (NullPointerException | com.google.gson.JsonSyntaxException | IllegalStateException ignored) {
				if (isActivityGone())
					return;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								userLookupParseRetries++;
								if (userLookupParseRetries < 4) {
									MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder()
											.url(InstagramApi.instance.getUserByNameUrl(username)).get().build()))
											.enqueue(new UserLookupCallback());
								} else if (topProgress != null) {
									topProgress.setVisibility(View.GONE);
									isLoadingFeed = false;
									loadingMore = false;
									if (getApplicationContext() != null)
										Toast.makeText(getApplicationContext(), "No data retrieved. Please check internet and try again", Toast.LENGTH_LONG).show();
									finish();
								}
							}
						}, 1000);
					}
				});
			}
			if (result != null && result.getStatus().equals("ok"))
				runOnUiThread(new UserLookupRunnable(result));
		}

		class UserLookupRunnable implements Runnable {
			final UserListResponse result;

			UserLookupRunnable(UserListResponse result) {
				this.result = result;
			}

			@Override
			public void run() {
				handleUserSearch(result);
			}
		}
	}

	/**
	 * Callback for user info, built like the lookup callback. It retries the same userId after one
	 * second, for at most three retries per counter, finishes the screen on give-up, and passes
	 * "ok" responses to showProfile.
	 */
	class UserCallback implements Callback {
		@Override
		public void onFailure(Call call, IOException e) {
			if (!isActivityGone())
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								userInfoRetries++;
								if (userInfoRetries < 4) {
									if (MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null)
										MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder()
												.url(InstagramApi.instance.getUserInfoUrl(userId)).get().build()))
												.enqueue(new UserCallback());
								} else if (topProgress != null) {
									topProgress.setVisibility(View.GONE);
									isLoadingFeed = false;
									loadingMore = false;
									if (getApplicationContext() != null)
										Toast.makeText(getApplicationContext(), "No data retrieved. Please check internet connection and try again", Toast.LENGTH_LONG).show();
									finish();
								}
							}
						}, 1000);
					}
				});
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			userInfoRetries = 0;
			UserStatusResponse result = null;
			try {
				result = new com.google.gson.Gson().fromJson(response.body().string(), UserStatusResponse.class);
				userInfoParseRetries = 0;
			} catch (com.google.gson.JsonSyntaxException | IllegalStateException ignored) {
				if (isActivityGone())
					return;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								userInfoParseRetries++;
								if (userInfoParseRetries < 4) {
									if (MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null)
										MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder()
												.url(InstagramApi.instance.getUserInfoUrl(userId)).get().build()))
												.enqueue(new UserCallback());
								} else if (topProgress != null) {
									topProgress.setVisibility(View.GONE);
									isLoadingFeed = false;
									loadingMore = false;
									if (getApplicationContext() != null)
										Toast.makeText(getApplicationContext(), "No data retrieved. Please check internet connection and try again", Toast.LENGTH_LONG).show();
									finish();
								}
							}
						}, 1000);
					}
				});
			}
			if (result != null && result.getStatus().equals("ok"))
				runOnUiThread(new ProfileRunnable(result));
		}

		class ProfileRunnable implements Runnable {
			final UserStatusResponse status;

			ProfileRunnable(UserStatusResponse status) {
				this.status = status;
			}

			@Override
			public void run() {
				showProfile(status);
			}
		}
	}

	/**
	 * Callback for the follow-state request. A network failure is ignored, which leaves the button
	 * and feed untouched, so posts then load only through pull-to-refresh. A parse failure passes
	 * null, and showFollowState ignores it.
	 */
	class FriendshipStatusCallback implements Callback {
		@Override
		public void onFailure(Call call, IOException e) {

		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			FriendshipStatus status;
			try {
				status = new com.google.gson.Gson().fromJson(response.body().string(), FriendshipStatus.class);
			} catch (com.google.gson.JsonSyntaxException | IllegalStateException ignored) {
				status = null;
			}
			if (!isActivityGone())
				runOnUiThread(new FollowStateRunnable(status));
		}

		class FollowStateRunnable implements Runnable {
			/**
			 * The constructor runs on the OkHttp thread and writes the activity's followStatus
			 * field, so the field is set before the runnable is posted. run() then reads that
			 * field.
			 */
			FollowStateRunnable(FriendshipStatus status) {
				followStatus = status;
			}

			/**
			 * Sets the button label and decides whether the feed loads. Following an account
			 * always loads its feed. A public account loads whether or not a request is pending. A
			 * private account without a follow shows a message instead of posts.
			 */
			private void showFollowState(FriendshipStatus status) {
				if (status != null && followButton != null && loadingText != null && getApplicationContext() != null) {
					// isPrivate holds the server's private flag as it stands. True means
					// private, so the feed loads only when it is false. The Follow handler
					// also reads it to choose between "Requested" and "Following".
					isPrivate = status.isPrivate();
					if (status.isFollowing()) {
						followButton.setText("Following");
						loadingText.setText("Loading posts..");
						loadFeed();
					} else {
						boolean requested = false;
						if (status.isOutgoingRequest()) {
							followButton.setText("Requested");
							requested = true;
						} else
							followButton.setText("Follow");
						// For example, a private account with an outgoing request shows
						// "Requested" and "Private Profile" followed by the text about waiting for
						// acceptance.
						if (!isPrivate)
							loadFeed();
						else
							loadingText.setText("Private Profile\n" + (requested ? "You can see posts when they accept your request" : "You can follow user on Instagram to view their stuff"));
					}
				}
			}

			@Override
			public void run() {
				showFollowState(followStatus);
			}
		}
	}

	/**
	 * Callback for the stories request. Failures and parse errors wait one second and call
	 * loadStories again, for at most three retries per counter. Giving up re-enables the button,
	 * hides the spinner and shows a toast. A parsed story opens through openStories on the UI
	 * thread.
	 */
	class StoriesCallback implements Callback {
		@Override
		public void onFailure(Call call, IOException e) {
			if (!isActivityGone()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								storiesRetries++;
								if (storiesRetries < 4)
									loadStories();
								else if (!(storiesLoading == null || storiesButton == null)) {
									storiesLoading.setVisibility(View.GONE);
									storiesButton.setClickable(true);
									if (getApplicationContext() != null)
										Toast.makeText(getApplicationContext(), "Unable to fetch stories", Toast.LENGTH_LONG).show();
								}
							}
						}, 1000);
					}
				});
			}
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			// Any response resets the network counter, and a successful parse resets the parse
			// counter.
			storiesRetries = 0;
			Story result = null;
			try {
				result = new com.google.gson.Gson().fromJson(response.body().string(), Story.class);
				storiesParseRetries = 0;
			} catch (com.google.gson.JsonSyntaxException ignored) {
				if (isActivityGone())
					return;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								storiesParseRetries++;
								if (storiesParseRetries < 4)
									loadStories();
								else {
									storiesLoading.setVisibility(View.GONE);
									storiesButton.setClickable(true);
									Toast.makeText(getApplicationContext(), "error fetching stories", Toast.LENGTH_LONG).show();
								}
							}
						}, 1000);
					}
				});
			}
			if (result != null)
				runOnUiThread(new StoriesRunnable(result));
		}

		class StoriesRunnable implements Runnable {
			final Story story;

			StoriesRunnable(Story story) {
				this.story = story;
			}

			@Override
			public void run() {
				// Any exception from openStories is caught and printed, so the UI thread keeps
				// running.
				try {
					openStories(story);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
