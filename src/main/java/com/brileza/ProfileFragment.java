/*
 * Builds and drives the signed-in user's profile screen. onCreateView inflates the layout once,
 * wires the click handlers, starts the profile request and puts a FeedFragment in the tab
 * container. Profile and stories requests go through the shared OkHttp client asynchronously.
 * Their callbacks parse JSON with Gson, move to the UI thread to bind views or open the story
 * viewer, and on a network or parse failure retry after one second, up to three times per counter.
 * The tab icons swap the child fragment held in currentTab, and downloadSelected and
 * toggleSelectAll forward to that fragment. Tapping the picture opens a zoomable dialog whose save
 * button writes the HD image itself or falls back to downloadProfilePic.
 */
package com.brileza;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import uk.co.senab.photoview.PhotoView;
import com.transform.CircleTransform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.data.AuthStorage;
import app.data.DownloadItem;
import app.data.ForegroundService;
import app.data.InstagramApi;
import app.data.Media;
import app.data.MediaDownloader;
import app.data.MediaItem;
import app.data.RepostUtils;
import app.data.Story;
import app.data.UserProfile;
import app.data.UserStatusResponse;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import cybetor.viddownloader.CollectionsProgram;
import cybetor.viddownloader.DialogHelper;
import cybetor.viddownloader.DownloadsAct;
import cybetor.viddownloader.MyApplication;
import cybetor.viddownloader.ProfileDetailAct;
import cybetor.viddownloader.R;
import cybetor.viddownloader.StoryViewAct;
import cybetor.viddownloader.ViewLikesAct;

/**
 * Profile screen: header counts, picture and bio, a stories button, and a tab area switching
 * between feed and tagged child fragments. The static field holds the instance last set in
 * onCreate(Bundle).
 */
public class ProfileFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

	public static ProfileFragment instance;
	/**
	 * Application context taken in onCreate, used for toasts, intents, Picasso and preferences, so
	 * it outlives the activity that hosts this fragment.
	 */
	Context context;
	TextView postCountView;
	TextView followsCountView;
	TextView followersCountView;
	ImageView profileImage;
	SmoothProgressBar loadingBar;
	CircularProgressBar storiesProgress;
	CardView storiesButton;
	/**
	 * Source of the user id and stored name; loadStories refuses to start while getId() returns
	 * null.
	 */
	AuthStorage session;
	/**
	 * Cached inflated layout; onCreateView reuses it when non-null, so the listeners, the first
	 * request and the first tab are set up only once per fragment instance.
	 */
	View rootView;
	ImageView feedIcon,bookmarksIcon,tagsIcon;
	FragmentManager fragmentManager;
	/**
	 * Kept between calls; onStart treats a non-null value as the sign that a tab was already
	 * installed.
	 */
	FragmentTransaction fragmentTransaction;
	/**
	 * Child fragment shown in R.id.realtabcontent; it is re-added on every onStart and is the
	 * target of the selection actions.
	 */
	private android.support.v4.app.Fragment currentTab;
	TextView bioView;
	/**
	 * Separate counters for network failures and for JSON parse failures of the profile request;
	 * each allows three retries before it is reset to 0.
	 */
	private int profileFailCount,profileParseFailCount;
	private int storiesFailCount, storiesParseFailCount;
	/**
	 * profilePicUrl is the small picture shown in the header and loaded first in the dialog;
	 * hdPicUrl comes from the HD info map and, once set, makes the picture clickable.
	 */
	String profilePicUrl,hdPicUrl;
	/**
	 * Set true only after the HD picture finishes loading into the dialog; the save button uses it
	 * to choose between writing the file itself and calling downloadProfilePic.
	 */
	boolean profilePicLoaded;
	/**
	 * Prefix of the extras that pass the stories button's screen bounds to StoryViewAct, giving
	 * keys such as ANIM.left and ANIM.top.
	 */
	String extraPrefix="ANIM";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                                     Bundle savedInstanceState) {
		// Inflated with a null parent, so the XML root's layout params are not resolved against
		// container.
		if (rootView==null) {
			rootView = LayoutInflater.from(getActivity()).inflate(
					R.layout.profilef, null, false);
			storiesProgress = (CircularProgressBar) rootView.findViewById(R.id.progressWheel1);
			loadingBar = (SmoothProgressBar) rootView.findViewById(R.id.google_now);
			postCountView = (TextView) rootView.findViewById(R.id.tvPostCount);
			followsCountView = (TextView) rootView.findViewById(R.id.tvFollowsCount);
			followersCountView = (TextView) rootView.findViewById(R.id.tvFollowersCount);
			profileImage = (ImageView) rootView.findViewById(R.id.ivProfile);
			View followers = rootView.findViewById(R.id.llFollowers);
			followers.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ViewLikesAct.class);
					intent.putExtra("fromFollowers", true);
					intent.putExtra("userId", session.getId());
					startActivity(intent);
				}
			});
			View following = rootView.findViewById(R.id.llFollowing);
			following.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ViewLikesAct.class);
					intent.putExtra("fromFollowing", true);
					intent.putExtra("userId", session.getId());
					startActivity(intent);
				}
			});
			// Runs before storiesButton is looked up; loadProfile only needs loadingBar, which is
			// already bound above.
			loadProfile();
			storiesButton = (CardView) rootView.findViewById(R.id.btnStories);
			storiesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					loadStories();
				}
			});
			feedIcon= (ImageView) rootView.findViewById(R.id.ivFeed);
			bookmarksIcon = (ImageView) rootView.findViewById(R.id.ivBookmarks);
			tagsIcon = (ImageView) rootView.findViewById(R.id.ivTags);
			feedIcon.setOnClickListener(this);
			bookmarksIcon.setOnClickListener(this);
			tagsIcon.setOnClickListener(this);
			// The first tab is a new FeedFragment given the signed-in id under selfId, the same
			// argument onClick sets when it has to build one.
			currentTab = new FeedFragment();
			Bundle args = new Bundle();
			args.putString("selfId",session.getId());
			currentTab.setArguments(args);
			// A child manager, so the tab fragments are nested in this fragment and follow its
			// lifecycle.
			fragmentManager = getChildFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.realtabcontent,currentTab);
			fragmentTransaction.commit(); //cant switch if not commit
		}
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and before onCreateView, so context and session exist by the
		// time the views are wired; getActivity() must already be attached here.
		context =getActivity().getApplicationContext();
		session = new AuthStorage(context);
		instance=this;
		super.onCreate(savedInstanceState);
	}

	/**
	 * Handles the story request; OkHttp calls both methods off the UI thread, so all view work and
	 * the retry timer are posted to the UI thread.
	 */
	class StoriesCallback implements Callback{

		@Override
		public void onFailure(Call call, IOException e) {
			if (getActivity()!=null){
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Created on the UI thread, so the retry runs on the main looper one
						// second later.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								storiesFailCount++;
								// Three retries at most: failures one to three each retry after
								// one second, and the fourth makes the count 4, gives up, starts the
								// count again for the next tap and re-enables the button.
								if (storiesFailCount<4) {
									loadStories();
								}else {
									storiesFailCount=0;
									if (storiesButton!=null) {
										storiesButton.setClickable(true);
										storiesProgress.setVisibility(View.GONE);
										if (context!=null) {
											Toast.makeText(context, "Unable to fetch stories", Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						},1000);
					}
				});
			}
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			// A response with any HTTP status resets the network failure count; only parsing the
			// body decides the next step.
			storiesFailCount=0;
			Story stories=null;
			try {
				// Reads the whole body as a string; a JsonSyntaxException leaves stories null, so
				// nothing opens and the delayed retry below takes over.
				stories = new com.google.gson.Gson().fromJson(response.body().string(), Story.class);
				storiesParseFailCount=0;

			} catch (com.google.gson.JsonSyntaxException e) {
				if (getActivity()!=null){
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									storiesParseFailCount++;
									// Uses the same limit as network failures but its own counter:
									// parse failures one to three retry after one second, and the
									// fourth resets the counter and re-enables the button.
									if (storiesParseFailCount<4) {
										loadStories();
									}else {
										storiesParseFailCount=0;
										if (storiesButton!=null) {
											storiesProgress.setVisibility(View.GONE);
											storiesButton.setClickable(true);
											if (context!=null) {
												Toast.makeText(context, "error fetching stories",Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							},1000);
						}
					});
				}
			}
			// Null when parsing failed, in which case the delayed retry above is already
			// scheduled.
			if (stories!=null){
				if (getActivity()!=null) {
					getActivity().runOnUiThread(new OpenStoriesRunnable(stories));
				}
			}
		}
		/**
		 * Carries the parsed stories onto the UI thread; any exception from openStories is printed
		 * rather than thrown.
		 */
		class OpenStoriesRunnable implements Runnable{
			final Story stories;

			OpenStoriesRunnable(Story stories) {
				this.stories = stories;
			}

			@Override
			public void run() {
				storiesProgress.setVisibility(View.GONE);
				try {
					openStories(stories);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Re-enables the button and hides the wheel, then launches StoryViewAct or shows a toast when
	 * the list is null or empty; it does nothing once the view or activity is gone. The stories
	 * travel through the static ProfileDetailAct.pendingStories, while the intent carries the
	 * button's screen position and size plus position -1.
	 */
	private void openStories(Story stories) {
		if (storiesButton!=null && getActivity()!=null){
			if (context!=null) {
				storiesButton.setClickable(true);
				storiesProgress.setVisibility(View.GONE);
				final List<Media> items;
				items = stories.getItems();
				if (items != null && !items.isEmpty()) {
					ProfileDetailAct.pendingStories=stories;
					final Intent intent = new Intent(context, StoryViewAct.class);
					final int[] screenLocation = new int[2];
					// Fills screenLocation with the button's x and y on screen, for example {40,
					// 600}, which become the .left and .top extras.
					storiesButton.getLocationOnScreen(screenLocation);
					int orientation = getResources().getConfiguration().orientation;
					intent.putExtra(extraPrefix + ".orientation", orientation)
							.putExtra(extraPrefix + ".left", screenLocation[0])
							.putExtra(extraPrefix + ".top", screenLocation[1])
							.putExtra(extraPrefix + ".width", storiesButton.getWidth())
							.putExtra(extraPrefix + ".height", storiesButton.getHeight())
							.putExtra("position", -1);
					getActivity().startActivity(intent);
					// Disable the default activity transition
					getActivity().overridePendingTransition(0, 0);

				} else {
					Toast.makeText(context, "You don't have stories", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Without session.getId() it only shows a toast. Otherwise it shows the wheel and disables the
	 * button until a callback re-enables it, so repeated taps cannot start parallel requests.
	 */
	private void loadStories(){
		if (session.getId()==null) {
			Toast.makeText(context, "Please wait for load profile", Toast.LENGTH_SHORT).show();
		}else {
			storiesProgress.setVisibility(View.VISIBLE);
			storiesButton.setClickable(false);
			Request request = new Request.Builder()
					.url(InstagramApi.instance.getUserStoryUrl(session.getId()))
					.get()
					.build();
			// addHeaders returns a request that replaces the one just built, so the reassignment
			// is needed.
			request = InstagramApi.instance.addHeaders(request);
			MyApplication.getInstance().getHttpClient().newCall(request).enqueue(new StoriesCallback());
		}
	}


	/**
	 * Follows the same retry pattern as StoriesCallback but for the profile request, with its own
	 * counters and the loading bar in place of the stories button.
	 */
	class ProfileCallback implements Callback{

		@Override
		public void onFailure(Call call, IOException e) {
			if (getActivity()!=null){
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								profileFailCount++;
								if (profileFailCount<4) {
									// Each attempt creates a new ProfileCallback, but the counters
									// live on the fragment, so they persist across attempts.
									loadProfile();
								}else {
									profileFailCount=0;
									if (loadingBar!=null) {
										loadingBar.setVisibility(View.GONE);
										if (context!=null) {
											Toast.makeText(context, "No data retrieved."+
													" Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						},1000);
					}
				});
			}
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			// Reset on any response, so a later network failure counts again from zero.
			profileFailCount=0;
			UserStatusResponse profile = null;
			try {
				profile = new com.google.gson.Gson().fromJson(response.body().string(), UserStatusResponse.class);
				profileParseFailCount=0;
			} catch (com.google.gson.JsonSyntaxException e) {
				if (getActivity()!=null){
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									profileParseFailCount++;
									if (profileParseFailCount<4) {
										loadProfile();
									}else {
										profileParseFailCount=0;
										if (loadingBar!=null) {
											loadingBar.setVisibility(View.GONE);
											if (context!=null) {
												Toast.makeText(context, "No data retrieved."+
														" Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							},1000);
						}
					});
				}
			}
			// Only a parsed body whose status equals "ok" is bound; for any other status this
			// callback does nothing further.
			if (profile!=null && profile.getStatus().equals("ok")){
				if (getActivity()!=null) {
					getActivity().runOnUiThread(new BindProfileRunnable(profile));
				}
			}
		}

		/**
		 * Moves binding to the UI thread, where the Picasso load and the setText calls have to
		 * run.
		 */
		class BindProfileRunnable implements Runnable{
					final UserStatusResponse profile;

					BindProfileRunnable(UserStatusResponse profile) {
						this.profile = profile;
					}

					@Override
					public void run() {
						bindProfile(profile);
					}
				}
	}


	/**
	 * Fills the header from the response and is skipped when loadingBar is null, when context is
	 * missing or when FrA.instance is null. The counts go through RepostUtils.formatCount with 0
	 * as the second argument, and the bio keeps its current text when the biography is null.
	 */
	private void bindProfile(UserStatusResponse stat) {
		if (loadingBar!=null && context!=null && FrA.instance!=null){
			final UserProfile user = stat.getUser();
			profilePicUrl=user.getProfilePicUrl();
			com.squareup.picasso.Picasso.with(context).load(profilePicUrl).transform(new CircleTransform()).into(profileImage);
			FrA.instance.setActionBarTitle(user.getFullName());
			postCountView.setText(""+RepostUtils.formatCount(user.getMediaCount().longValue(),0));
			followersCountView.setText(""+RepostUtils.formatCount(user.getFollowerCount().longValue(),0));
			followsCountView.setText(""+RepostUtils.formatCount(user.getFollowingCount().longValue(),0));
			bioView = (TextView) rootView.findViewById(R.id.tvBio);
			if (user.getBiography()!=null) {
				bioView.setText(user.getBiography());
			}
			loadingBar.setVisibility(View.GONE);
			try {
				// Gson gives the HD info back untyped, so it is cast to its map form and its url
				// entry is read; any cast or null error is swallowed and hdPicUrl keeps its
				// previous value, which may be null.
				com.google.gson.internal.LinkedTreeMap hdProfilePicInfo = (com.google.gson.internal.LinkedTreeMap) user.getHdProfilePicInfo();
				hdPicUrl=(String) hdProfilePicInfo.get("url");
			}catch (Exception ignored){
			}
			// Without an HD url no listener is set, so the dialog cannot open.
			if (hdPicUrl!=null){
				profileImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The file name is the username plus a random suffix from 0 to 999, for
						// example name_427, so repeated saves rarely reuse a name.
						showProfilePicDialog(user.username+"_"+new Random().nextInt(1000),hdPicUrl);
					}
				});
			}
		}
	}


	/**
	 * Guarded on loadingBar, so a call before onCreateView does nothing; each call enqueues a new
	 * request with a new ProfileCallback, which is also how the retries run.
	 */
	public void loadProfile(){
		if (loadingBar!=null && MyApplication.getInstance()!=null && MyApplication.getInstance().getHttpClient()!=null){
			loadingBar.setVisibility(View.VISIBLE);
			Request request = new Request.Builder()
					.url(InstagramApi.instance.getUserInfoUrl(session.getId()))
					.get()
					.build();
			request = InstagramApi.instance.addHeaders(request);
			MyApplication.getInstance().getHttpClient().newCall(request).enqueue(new ProfileCallback());
		}
	}

	@Override
	public void onStart() {
		// onCreateView runs before onStart, so the replace is repeated on the first start too, and
		// every later start puts currentTab back in the container.
		if (fragmentTransaction!=null && currentTab!=null) {
			fragmentManager = getChildFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.realtabcontent, currentTab);
			fragmentTransaction.commit(); //cant switch if not commit
		}
		super.onStart();

	}

	@Override
	public void onStop() {
		try {
			// Any exception, including a null FrA.instance, is ignored so super.onStop() always runs.
			if (FrA.instance.optionsMenu!=null) {
				FrA.instance.optionsMenu.findItem(R.id.action_archived).setVisible(false);
			}
		}catch (Exception ignored){}
		super.onStop();
	}

	@Override
	public void onResume() {
		// The title falls back to "My Profile" when there is no session or no stored name, and the
		// action bar elevation is set to 0.
		FrA.instance.setActionBarTitle(""+((session!=null && session.getName()!=null)?session.getName():"My Profile"));
		FrA.instance.getSupportActionBar().setElevation(0.0F);
		// action_archived is shown while this screen is resumed, and onStop hides it again.
		if (FrA.instance.optionsMenu!=null) {
			FrA.instance.optionsMenu.findItem(R.id.action_archived).setVisible(true);
		}
		super.onResume();
	}

	/**
	 * Forwards to whichever tab is current; any other tab type, or null, is ignored.
	 */
	public void downloadSelected(){
		if (currentTab instanceof FeedFragment) {
			((FeedFragment) currentTab).downloadSelected();
		}else if(currentTab instanceof TaggedPostsFragment){
			((TaggedPostsFragment) currentTab).downloadSelected();
		}
	}

	public void toggleSelectAll(){
		if (currentTab instanceof FeedFragment) {
			((FeedFragment) currentTab).toggleSelectAll();
		}else if(currentTab instanceof TaggedPostsFragment){
			((TaggedPostsFragment) currentTab).toggleSelectAll();
		}
	}

	@Override
	public void onClick(View view) {
		// Feed and tags update the icons and pick currentTab, reusing the tab's static instance
		// when one exists. Bookmarks only opens CollectionsProgram and leaves currentTab as it is,
		// so the replace below re-applies the same tab.
		switch (view.getId()) {
			case R.id.ivFeed:
				feedIcon.setImageResource(R.drawable.all_post);
				bookmarksIcon.setImageResource(R.drawable.bookmark_unpress);
				tagsIcon.setImageResource(R.drawable.tagged_unpress);
				if (FeedFragment.instance!=null) {
					currentTab = FeedFragment.instance;
				}else {
					currentTab = new FeedFragment();
					Bundle args = new Bundle();
					args.putString("selfId", session.getId());
					currentTab.setArguments(args);
				}
				break;
			case R.id.ivTags:
				feedIcon.setImageResource(R.drawable.all_post_unpress);
				bookmarksIcon.setImageResource(R.drawable.bookmark_unpress);
				tagsIcon.setImageResource(R.drawable.tagged_press);
				if (TaggedPostsFragment.instance !=null) {
					currentTab = TaggedPostsFragment.instance;
				}else {
					currentTab = new TaggedPostsFragment();
					Bundle args = new Bundle();
					args.putString("selfId", session.getId());
					currentTab.setArguments(args);
				}
				break;
			case R.id.ivBookmarks:
				startActivity(new Intent(context, CollectionsProgram.class));
				break;
		}
		if (currentTab!=null) {
			fragmentManager = getChildFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.realtabcontent, currentTab);
			fragmentTransaction.commit(); //cant switch if not commit
		}

	}

	/**
	 * Opens a dialog in CustomDialogTheme showing the picture; name is the base of the file name
	 * and url is the HD source.
	 */
	private void showProfilePicDialog(final String name, final String url){
		profilePicLoaded=false;
		final Dialog dialog = new Dialog(getActivity(),
				R.style.CustomDialogTheme);
		final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialogprofpic,null);
		dialog.setContentView(dialogView);
		final PhotoView imageView = (PhotoView) dialogView.findViewById(R.id.ivHdProfilePic);
		final View progressWheel = dialogView.findViewById(R.id.progressWheel1);
		// Width and height are both screenWidth minus 20, e.g. 1080 gives a 1060 by 1060 view.
		imageView.setLayoutParams(new FrameLayout.LayoutParams(RepostUtils.screenWidth-20, RepostUtils.screenWidth-20));
		// Show the small picture first, then replace it with the HD one
		com.squareup.picasso.Picasso.with(context).load(profilePicUrl).noPlaceholder()
	.into(imageView, new com.squareup.picasso.Callback() {
			@Override
			public void onSuccess() {
				// The HD load starts only after the small image succeeds, so the small one stays
				// visible meanwhile; if the small load fails, the HD load never starts and the
				// wheel is hidden.
				com.squareup.picasso.Picasso.with(context).load(url).noPlaceholder().into(imageView, new com.squareup.picasso.Callback() {
					@Override
					public void onSuccess() {
						progressWheel.setVisibility(View.GONE);
						profilePicLoaded=true;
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
				// When the HD bitmap is already in the dialog the file is written here; otherwise
				// the dialog closes and downloadProfilePic handles the download.
				if (profilePicLoaded){
					// save
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// The target is the public Pictures directory plus the dirname
								// string resource; mkdirs creates any missing folders and does
								// nothing when they already exist.
								String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + getResources().getString(R.string.dirname);
								new File(path).mkdirs();
								FileOutputStream out = new FileOutputStream(new File(path+"/"+ name +".jpg"));
								// get() fetches the HD url again synchronously, and the bitmap is
								// written as JPEG at quality 100.
								com.squareup.picasso.Picasso.with(context).load(url).get().compress(Bitmap.CompressFormat.JPEG,100,
										out);
								out.close();
								RepostUtils.registerMedia(context,
										new File(path+"/"+ name +".jpg"),
										"image/*");
								if (getActivity()!=null){
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
					final Snackbar snackbar = Snackbar.make(rootView, "Profile photo has been saved to Gallery", Snackbar.LENGTH_LONG);
					snackbar.setActionTextColor(Color.YELLOW);
					snackbar.setAction("VIEW SAVED",new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							snackbar.dismiss();
							getActivity().startActivity(new Intent(context,DownloadsAct.class));
						}
					});
					snackbar.show();
										}
									});
								}
							} catch (Exception e) {
								// Any failure while writing, including storage errors, falls back
								// to downloadProfilePic on the UI thread.
								if (getActivity()!=null){
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											downloadProfilePic(name,url);
										}
									});
								}
							}
						}
					});
					thread.start();
					// The dialog closes at once, while the thread keeps running and reports
					// through a Snackbar on rootView.
					dialog.dismiss();
				}else {
					dialog.dismiss();
					downloadProfilePic(name,url);
				}
			}
		});
	dialog.show();

	}


	/**
	 * The hideDialog preference picks the path: true sends a one-item list under listSources to
	 * ForegroundService with the start-foreground action, and false runs MediaDownloader in this
	 * activity with a downloading dialog that closes on completion.
	 */
	private void downloadProfilePic(String name, String url) {
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hideDialog",false)) {
			Intent intent = new Intent(context, ForegroundService.class);
			intent
					.setAction("cybetor.viddownloader.foregroundservice.action.startforeground");
			ArrayList<DownloadItem> downloadItems = new ArrayList<>();
			downloadItems.add(new DownloadItem(url,name + ".jpg",false));
			intent.putExtra("listSources", downloadItems);
			context.startService(intent);
			// The toast text depends on ForegroundService.isRunning at the moment of the call.
			Toast.makeText(context,ForegroundService.isRunning?"Added to download queue":"Downloading in background",Toast.LENGTH_SHORT).show();
		}else {
			MediaDownloader mediaDownloader = new MediaDownloader(getActivity(), new MediaDownloader.DownloadListener() {
				@Override
				public void onSuccess() {
					if (rootView != null) {
						final Snackbar snackbar = Snackbar.make(rootView, "Profile photo has been saved to Gallery", Snackbar.LENGTH_LONG);
						snackbar.setActionTextColor(Color.YELLOW);
						snackbar.setAction("VIEW SAVED", new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								snackbar.dismiss();
								startActivity(new Intent(context, DownloadsAct.class));
							}
						});
						snackbar.show();
					}

				}

				@Override
				public void onFinished(boolean isCanceled) {

				}

				@Override
				public void onBackground() {
					Snackbar.make(rootView,
							ForegroundService.isRunning ? "Added to download queue" : "Downloading in background",
							Snackbar.LENGTH_SHORT).show();

				}
			});
			// Only the url is passed; the file name is set afterwards to name plus .jpg, so both
			// save paths name the file the same way.
			MediaItem mediaItem = new MediaItem(url, null, null);
			mediaItem.fileName = name + ".jpg";

			ArrayList<MediaItem> src = new ArrayList<>();
			src.add(mediaItem);

			mediaDownloader.setDismissOnComplete(true);
			// The second argument is the hideAd preference, which defaults to false.
			mediaDownloader.startDownload(src, PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hideAd", false), DialogHelper.createDownloadingDialog(getActivity()));
		}
	}
}
