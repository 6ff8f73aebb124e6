/*
 * Runs a four-digit PIN keypad whose mode comes from the boolean extras fromSet, fromReset and
 * fromDisable: unlock (none set), which finishes and starts FrA; set a new PIN; verify the old PIN
 * and then set a new one; or verify the PIN and turn the lock off. Each digit tap appends to input
 * and calls addDot, which draws a dot and, once input reaches four characters, calls checkPin.
 * checkPin compares input against the password read from default shared preferences, writes
 * password and isPin when a PIN is set or removed, and finishes. A wrong entry clears input and
 * dots with a shake and a vibration. Outside set mode a fingerprint helper can replace the typed
 * PIN with the same outcomes, and a forgot-PIN dialog can log out and clear the stored account,
 * cookies and PIN.
 */
package cybetor.viddownloader;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brileza.FrA;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;

import app.data.AccountStore;
import app.data.AuthManager;
import app.data.RepostUtils;

public class LockActivity extends AppCompatActivity
{

    /**
     * First of the two entries in set mode; the second entry must equal it before it is saved, and
     * a mismatch empties it.
     */
    String firstPin;
    /**
     * Digits typed so far. It is emptied after every failed or intermediate check, on a long press
     * of delete, and again when the shake animation ends, so each check sees exactly the four
     * newest digits.
     */
    String input = "";
    /**
     * Only the ten keys rl0 to rl9 are wired to this listener; each appends its own digit, and
     * addDot then draws the dot and triggers the check on the fourth digit.
     */
    View.OnClickListener digitListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            switch (view.getId())
            {
            default:
                break;
            case R.id.rl0:
                input = (input + "0");
                break;
            case R.id.rl1:
                input = (input + "1");
                break;
            case R.id.rl2:
                input = (input + "2");
                break;
            case R.id.rl3:
                input = (input + "3");
                break;
            case R.id.rl4:
                input = (input + "4");
                break;
            case R.id.rl5:
                input = (input + "5");
                break;
            case R.id.rl6:
                input = (input + "6");
                break;
            case R.id.rl7:
                input = (input + "7");
                break;
            case R.id.rl8:
                input = (input + "8");
                break;
            case R.id.rl9:
                input = (input + "9");
            }
            addDot();
        }
    };

    /**
     * Sends the home key through onBackPressed, so it closes the screen with no transition
     * animation.
     */
    View.OnClickListener homeListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            onBackPressed();
        }
    };

    LinearLayout dotsContainer, mainLayout;

    private FingerprintHelper fingerprintHelper;
    ImageView fingerImage;
    public TextView forgetText;
    /**
     * Mode flags from the starting intent. A verified old PIN in reset mode flips fromReset off
     * and fromSet on, so the same activity then collects the new PIN.
     */
    boolean fromSet, fromReset, fromDisable;
    /**
     * True while the second, confirming entry of a new PIN is expected.
     */
    boolean confirmingNewPin;
    /**
     * Pixel sizes for one dot and its side margin, computed in onCreate from 8 dp and 4 dp.
     */
    int dotSize, dotMargin;
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    Vibrator vibrator;
    Animation shakeAnimation;
    TextView numLimitText;
    /**
     * Read once in onCreate with "000" as default, and not re-read after this activity writes the
     * preference.
     */
    String savedPassword;
    private AdView adView;
    /**
     * True when the "hideAd" preference is set; adView then stays null and the lifecycle methods
     * skip it.
     */
    private boolean adHidden;

    /**
     * Scales by densityDpi / 160, the baseline density; at 480 dpi, 8 dp gives 8 × 3 = 24 px.
     * Callers cast the result to int, which drops any fraction.
     */
    private float dpToPx(float dp, Context ctx)
    {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / 160.0f);
    }


    /**
     * Called only from addDot once input has four characters. The branches are tried in order:
     * confirmation of a new PIN, reset (old PIN check), unlock or disable, and finally the first
     * entry of a new PIN.
     */
    private void checkPin()
    {
        if (confirmingNewPin)
        {
            if (input.equals(firstPin))
            {
                // commit writes synchronously, so the values are stored before RESULT_OK reaches
                // the caller and the activity finishes.
                editor.putString("password", input);
                editor.putBoolean("isPin", true);
                editor.commit();
                setResult(RESULT_OK);
                finish();
            }
            else
            {
                // A mismatch restarts the whole set flow: firstPin is emptied and confirmingNewPin
                // cleared, so the next four digits count as a new first entry.
                Toast.makeText(this, "Repeat pin didn't matched", Toast.LENGTH_SHORT).show();
                input = "";


                mainLayout.startAnimation(shakeAnimation);

                dotsContainer.removeAllViews();
                vibrator.vibrate(300);

                numLimitText.setText("Set 4 digit pin");
                firstPin = "";
                confirmingNewPin = false;
            }
        }
        else
        {
            if (fromReset)
            {
                // The old PIN matched: the activity switches into set mode in place and hides the
                // fingerprint image, since set mode takes only typed digits.
                if (input.equals(savedPassword))
                {
                    fromReset = false;
                    fromSet = true;
                    input = "";
                    numLimitText.setText("Enter new pin");
                    dotsContainer.removeAllViews();

                    fingerImage.setVisibility(View.GONE);

                }
                else
                {
                    input = "";

                    mainLayout.startAnimation(shakeAnimation);
                    dotsContainer.startAnimation(shakeAnimation);
                    dotsContainer.removeAllViews();
                    vibrator.vibrate(300);
                }
            }
            else
            {
                // Unlock or disable mode: the typed PIN must equal the stored one.
                if (!fromSet)
                {
                    if (input.equals(savedPassword))
                    {
                        if (fromDisable)
                        {
                            // Turning the lock off writes password "000" and isPin false, the same
                            // values the fingerprint disable path and the forgot-PIN dialog write.
                            editor.putString("password", "000");
                            editor.putBoolean("isPin", false);
                            editor.commit();
                            setResult(RESULT_OK);
                            finish();
                        }
                        else
                        {
                            // finish comes before startActivity, and overridePendingTransition
                            // after it so the fade applies to the switch into FrA.
                            finish();


                            startActivity(new Intent(getApplicationContext(), FrA.class));
                            overridePendingTransition(R.anim.fade_in, R.anim.a_fade_o);
                        }
                    }
                    else
                    {
                        input = "";
                        mainLayout.startAnimation(shakeAnimation);
                        dotsContainer.startAnimation(shakeAnimation);

                        dotsContainer.removeAllViews();
                        vibrator.vibrate(300);
                    }
                }
                else
                {
                    // First entry in set mode: it is kept in firstPin, the prompt changes to
                    // "Repeat pin", and the next four digits are compared against it.
                    firstPin = input;
                    input = "";
                    numLimitText.setText("Repeat pin");
                    confirmingNewPin = true;
                    dotsContainer.removeAllViews();
                }
            }
        }
    }

    /**
     * Shown from forgetText in set and reset modes; its only button dismisses the dialog.
     */
    public void showPinHintDialog(View view)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        builder.setTitle("App Protector Hint");
        builder.setMessage(getResources().getString(R.string.pin_reset_text));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


    /**
     * Each dot is an ImageView wrapped in a FrameLayout of dotSize × dotSize with dotMargin on the
     * sides and 2 px above and below; removeDot relies on that FrameLayout wrapper when it casts
     * the last child. Every call vibrates for 30 ms.
     */
    void addDot()
    {
        ImageView circle = new ImageView(getApplicationContext());


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
        params.setMargins(dotMargin, 2, dotMargin, 2);

        FrameLayout frame = new FrameLayout(getApplicationContext());
        frame.setLayoutParams(params);
        circle.setBackgroundResource(R.drawable.lock_screen_dot);
        frame.addView(circle);
        vibrator.vibrate(30);
        // Taps one to three leave input shorter than four digits and only add a dot. The fourth
        // tap adds the last dot and runs the check. The trigger follows the length of input, not
        // the dot count, which still holds a dot whose removal animation is running.
        if (input.length() < 4)
        {
            dotsContainer.addView(frame);
            circle.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.a_circle_insert));
        }
        else
        {
            dotsContainer.addView(frame);
            circle.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.a_circle_insert));
            // Every checkPin branch that leaves the activity open clears or rebuilds the dots, so
            // the fourth dot is replaced right after it is drawn.
            checkPin();
        }
    }

    /**
     * Reads the mode extras and preferences, wires the keypad, prepares the shared shake
     * animation, and starts fingerprint listening unless the activity is in set mode.
     */
    @Override
    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lk_layout);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        //initialize ad
        adHidden = prefs.getBoolean("hideAd", false);
        if (!adHidden)
        {
            adView = (AdView) findViewById(R.id.adView);
            adView.loadAd(new AdRequest.Builder().build());
        }


        // All three extras default to false, so a launch without them is unlock mode.
        fromSet = getIntent().getBooleanExtra("fromSet", false);
        fromReset = getIntent().getBooleanExtra("fromReset", false);
        fromDisable = getIntent().getBooleanExtra("fromDisable", false);

        dotSize = (int) dpToPx(8, getApplicationContext());
        dotMargin = (int) dpToPx(4, getApplicationContext());

        ((TextView) findViewById(R.id.textView1)).setTypeface(RepostUtils.typeface);
        ((TextView) findViewById(R.id.textView2)).setTypeface(RepostUtils.typeface);
        ((TextView) findViewById(R.id.textView3)).setTypeface(RepostUtils.typeface);
        ((TextView) findViewById(R.id.textView4)).setTypeface(RepostUtils.typeface);
        ((TextView) findViewById(R.id.textView5)).setTypeface(RepostUtils.typeface);
        ((TextView) findViewById(R.id.textView6)).setTypeface(RepostUtils.typeface);
        ((TextView) findViewById(R.id.textView7)).setTypeface(RepostUtils.typeface);
        ((TextView) findViewById(R.id.textView8)).setTypeface(RepostUtils.typeface);
        ((TextView) findViewById(R.id.textView9)).setTypeface(RepostUtils.typeface);
        ((TextView) findViewById(R.id.textView0)).setTypeface(RepostUtils.typeface);


        forgetText = (TextView) findViewById(R.id.tvForget);

        dotsContainer = (LinearLayout) findViewById(R.id.ll_dots);
        fingerImage = (ImageView) findViewById(R.id.ivFinger);
        mainLayout = (LinearLayout) findViewById(R.id.ll_main);

        numLimitText = (TextView) findViewById(R.id.tvNumLimit);
        // Reset mode asks for the old PIN here; the later prompt text is applied only when not in
        // reset mode, so this text stays.
        if (fromReset) numLimitText.setText(getResources().getString(R.string.old_pass_please));
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        savedPassword = prefs.getString("password", "000");

        findViewById(R.id.rl0).setOnClickListener(digitListener);
        findViewById(R.id.rl1).setOnClickListener(digitListener);
        findViewById(R.id.rl2).setOnClickListener(digitListener);
        findViewById(R.id.rl3).setOnClickListener(digitListener);
        findViewById(R.id.rl4).setOnClickListener(digitListener);
        findViewById(R.id.rl5).setOnClickListener(digitListener);
        findViewById(R.id.rl6).setOnClickListener(digitListener);
        findViewById(R.id.rl7).setOnClickListener(digitListener);
        findViewById(R.id.rl8).setOnClickListener(digitListener);
        findViewById(R.id.rl9).setOnClickListener(digitListener);
        findViewById(R.id.rlHome).setOnClickListener(homeListener);
        findViewById(R.id.rlDelete).setOnClickListener(deleteListener);

        // A long press on delete empties input and all dots at once; returning false leaves the
        // event unconsumed.
        findViewById(R.id.rlDelete).setOnLongClickListener(new View.OnLongClickListener()
        {
            public boolean onLongClick(View view)
            {
                input = "";
                dotsContainer.removeAllViews();
                return false;
            }
        });
        // Each key gets its own ViewTouchAnimator as touch listener, separate from its click
        // listener.
        findViewById(R.id.rl0).setOnTouchListener(new ViewTouchAnimator(getApplicationContext()));
        findViewById(R.id.rl1).setOnTouchListener(new ViewTouchAnimator(getApplicationContext()));
        findViewById(R.id.rl2).setOnTouchListener(new ViewTouchAnimator(getApplicationContext()));
        findViewById(R.id.rl3).setOnTouchListener(new ViewTouchAnimator(getApplicationContext()));
        findViewById(R.id.rl4).setOnTouchListener(new ViewTouchAnimator(getApplicationContext()));
        findViewById(R.id.rl5).setOnTouchListener(new ViewTouchAnimator(getApplicationContext()));
        findViewById(R.id.rl6).setOnTouchListener(new ViewTouchAnimator(getApplicationContext()));
        findViewById(R.id.rl7).setOnTouchListener(new ViewTouchAnimator(getApplicationContext()));
        findViewById(R.id.rl8).setOnTouchListener(new ViewTouchAnimator(getApplicationContext()));
        findViewById(R.id.rl9).setOnTouchListener(new ViewTouchAnimator(getApplicationContext()));
        findViewById(R.id.rlHome).setOnTouchListener(new ViewTouchAnimator(getApplicationContext()));
        findViewById(R.id.rlDelete).setOnTouchListener(new ViewTouchAnimator(getApplicationContext()));
        // One shake animation instance is started on both mainLayout and dotsContainer in the
        // failure paths.
        shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.wrong_shake);
        shakeAnimation.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            // Dots and input are cleared again when the shake ends, in addition to the immediate
            // removeAllViews in each failure path, so digits typed during the shake are dropped
            // with their dots.
            @Override
            public void onAnimationEnd(Animation animation)
            {
                input = "";
                dotsContainer.removeAllViews();
            }
        });

        forgetText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {

                {
                    // In set and reset modes the link shows only the PIN hint; in unlock and
                    // disable modes it offers the log-out dialog.
                    if (fromSet || fromReset)
                    {
                        showPinHintDialog(v);
                    }
                    else
                    {
                        showForgotPinDialog(v);
                    }
                }

            }
        });

        // Fingerprint entry is offered in unlock, reset and disable modes, never while a new PIN
        // is being set.
        if (fromSet == false)
        {
            if (!fromReset) numLimitText.setText("Enter Your Pin Code");
            try
            {
                // The helper is created only on API 23 or higher; any exception from creating,
                // starting or querying it is swallowed, leaving only the keypad and the forgot
                // link.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                {
                    fingerprintHelper = FingerprintHelper.create(LockActivity.this, new FingerprintListeners.FingerprintCallback()
                    {

                        @Override
                        public void onSuccess(FingerprintManager.CryptoObject cryptoObject)
                        {
                            // The outcomes mirror a correct typed PIN in checkPin: disable clears
                            // the PIN, reset moves into set mode, unlock opens FrA. The fromSet
                            // test means a fingerprint read after reset has switched into set mode
                            // does nothing.
                            fingerImage.setImageResource(R.drawable.finger_press);
                            if (fromDisable)
                            {
                                editor.putString("password", "000");
                                editor.putBoolean("isPin", false);
                                editor.commit();
                                setResult(RESULT_OK);
                                finish();
                            }
                            else if (fromReset)
                            {
                                fromReset = false;
                                fromSet = true;
                                input = "";
                                numLimitText.setText("Enter new pin");
                                dotsContainer.removeAllViews();

                                fingerImage.setVisibility(View.GONE);

                            }
                            else
                            {

                                if (!fromSet)
                                {
                                    finish();
                                    startActivity(new Intent(getApplicationContext(), FrA.class));
                                    overridePendingTransition(R.anim.fade_in, R.anim.a_fade_o);
                                }

                            }

                        }

                        @Override
                        public void onFailure()
                        {

                        }

                        @Override
                        public void onCancel()
                        {
                        }

                        @Override
                        public void onScanStart()
                        {
                        }

                        @Override
                        public void onError(int errMsgId, String subMsg)
                        {
                            // Errors only vibrate for 200 ms; failures, cancels and scan starts
                            // are ignored.
                            vibrator.vibrate(200);
                        }
                    });
                }

                fingerprintHelper.start();
                // When fingerprint entry is available the finger image is shown and the forgot
                // link hidden.
                if (fingerprintHelper.isAvailable(getApplicationContext()))
                {
                    fingerImage.setVisibility(View.VISIBLE);
                    forgetText.setVisibility(View.GONE);
                }
            }
            catch (Exception e)
            {

            }
        }
        else
        {
            // Set mode relabels the link; its click shows the hint dialog.
            forgetText.setText("What if forgot Pin?");
        }
    }

    /**
     * replaceFirst(".$", "") drops the last character, so "123" becomes "12" and an empty input
     * stays empty; removeDot then animates the last dot away.
     */
    View.OnClickListener deleteListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            input = input.replaceFirst(".$", "");
            removeDot();
        }
    };

    /**
     * finish runs first with a zero transition so the screen closes without an animation, then the
     * default back handling runs.
     */
    @Override
    public void onBackPressed()
    {
        finish();
        overridePendingTransition(0, 0);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // Both objects may be null, the helper when fingerprint setup did not run, the ad view
        // when ads are hidden.
        if (fingerprintHelper != null) fingerprintHelper.release();
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        if (adView != null) adView.resume();
        super.onResume();
    }


    /**
     * Log Out clears AccountStore, logs out through AuthManager, clears the persisted cookie jar,
     * resets the PIN preferences to "000" and isPin false, asks FrA.instance to closeAndExit
     * (ignoring any exception), then finishes and starts LA. Cancel only closes the dialog.
     */
    public void showForgotPinDialog(View view)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.CustomAlertDialogTheme);
        builder.setTitle("Pin Forgotten ?");
        builder.setMessage(getResources().getString(R.string.forgot_pin_text));
        builder.setPositiveButton("Log Out", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                AuthManager authManager = new AuthManager(LockActivity.this);
                new AccountStore(getApplicationContext()).clearAll();
                authManager.logout();

                new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(LockActivity.this)).clear();

                editor.putBoolean("isPin", false);
                editor.putString("password", "000");
                editor.commit();


                try
                {
                    if (FrA.instance != null)
                    {
                        FrA.instance.closeAndExit();
                    }
                }
                catch (Exception e)
                {
                }
                finish();


                Intent intent = new Intent(LockActivity.this, LA.class);
                startActivity(intent);

            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        builder.create().show();
    }

    /**
     * Takes the last FrameLayout in dotsContainer, plays the remove animation on its dot, and
     * detaches the frame only when that animation ends, so for a short time the dot count exceeds
     * input's length. With no dots, getChildAt(-1) returns null and the resulting exception is
     * caught, so the call does nothing.
     */
    void removeDot()
    {
        try
        {
            final FrameLayout lastDot = (FrameLayout) dotsContainer.getChildAt(dotsContainer.getChildCount() - 1);
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.a_circle_remove);
            lastDot.getChildAt(0).startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener()
            {

                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    dotsContainer.removeView(lastDot);
                }
            });

        }
        catch (Exception e)
        {
        }
    }
}
