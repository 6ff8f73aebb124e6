/*
 * Shows the start screen and, on creation, sends an asynchronous request whose reply goes to
 * DialogHelper.VersionCheckCallback. Its two buttons open HelpActivity, with a slide transition
 * and an ad refresh, or LA, with a shared-element transition. The static instance field gives
 * other code a handle on the live screen.
 */
package cybetor.viddownloader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.Button;

import com.belsatix.A.HelpActivity;

import app.data.InstagramApi;

import okhttp3.Request;

/**
 * Holds the most recently created instance; it is set in onCreate and cleared when that instance
 * is destroyed.
 */
public class Start_Activity extends android.support.v7.app.AppCompatActivity {
	public static Start_Activity instance;
	/**
	 * finish() runs before super.onBackPressed(), so overridePendingTransition(0, 0) applies to
	 * this exit and no closing animation plays.
	 */
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, 0);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// The identity check keeps a newer instance, set in its own onCreate before this one is
		// destroyed, from being cleared.
		if (instance == this) instance = null;
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_layout);
		instance = Start_Activity.this;
		// The URL is the decoded base URL followed by the encoded package name. OkHttp runs the
		// callback on a background thread, and the callback is given this activity.
		MyApplication.getInstance().getHttpClient()	.newCall(new Request.Builder()
				.url(InstagramApi.instance.getDecodedBaseUrl()+ InstagramApi.instance.encodeUrl(Start_Activity.this.getPackageName()))
				.get()
				.build()
		).enqueue(new DialogHelper.VersionCheckCallback(Start_Activity.this));
		Button btnWithoutLogin = (Button) findViewById(R.id.without_login);
		Button btnLogin = (Button) findViewById(R.id.btn_Login);
		btnWithoutLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(getApplicationContext(), HelpActivity.class));
				Start_Activity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				// The ad refresh uses the application context, so it does not depend on this
				// activity staying alive.
				MyApplication.getInstance().refreshAd(getApplicationContext());
			}
		});

		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The names "profile" and "text" must match the transition names in LA's layout,
				// or the shared-element animation has nothing to pair with.
				Pair logoPair = Pair.create(Start_Activity.this.findViewById(R.id.ivLogo),"profile");
				Pair textPair = Pair.create(Start_Activity.this.findViewById(R.id.text),"text");

				android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(Start_Activity.this, logoPair, textPair);
				Start_Activity.this.startActivity(new Intent(getApplicationContext(), LA.class), options.toBundle());
			}
		});
	}
}
