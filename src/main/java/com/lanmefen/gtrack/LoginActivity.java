/*
 * Collects credentials, authenticates them through Network and opens BrowserActivity once a
 * session is valid. A click on the login button runs its checks in order: non-empty username,
 * device connectivity, server reachability, then Network.login. On success the account and session
 * are saved, the Firebase token is sent, the home page is cached and BrowserActivity is started.
 * onStart first tries to skip the form: it either restores the saved session and opens the browser
 * directly, or fills the fields with stored credentials and clicks the button itself. The static
 * notification bundle carries a notification's url over to BrowserActivity, which clears it after
 * use.
 */
package com.lanmefen.gtrack;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmefen.gtrack.classes.DSHelper;
import com.lanmefen.gtrack.classes.Network;
import com.lanmefen.gtrack.classes.utils.LFTools;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Locale;

public class LoginActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by every instance. While it is true, further clicks, including the
     * automatic one from onStart, return at once. It is set just before the reachability check and
     * reset on both paths that end an attempt: an unreachable server or a completed login request.
     */
    private static boolean isAuthenticating = false;
    /**
     * Bundle taken from the NOTIFICATION extra in onStart, and only when a restored session is
     * used; BrowserActivity reads its url and sets the field back to null.
     */
    public static Bundle notification = null;

    Button login_button;
    ImageView login_imageView1, login_imageView2;
    EditText login_editText1, login_editText2;
    TextView login_textView1, login_textView2;
    LinearLayout login_linearLayout1, login_linearLayout2;
    ScrollView login_scrollView;
    FrameLayout login_frameLayout;

    /**
     * Created once and reused for every attempt; between attempts it is only hidden.
     */
    private ProgressDialog progressDialog;


    // Lifecycle methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);


        // UI elements
        login_frameLayout = (FrameLayout)findViewById(R.id.login_frameLayout);
        login_scrollView = (ScrollView)findViewById(R.id.login_scrollView);
        login_linearLayout1 = (LinearLayout)findViewById(R.id.login_linearLayout1);
        login_imageView1 = (ImageView)findViewById(R.id.login_imageView1);
        login_textView1 = (TextView)findViewById(R.id.login_textView1);
        login_editText1 = (EditText)findViewById(R.id.login_editText1);
        login_editText2 = (EditText)findViewById(R.id.login_editText2);
        login_button = (Button)findViewById(R.id.login_button);
        login_imageView2 = (ImageView)findViewById(R.id.login_imageView2);
        login_linearLayout2 = (LinearLayout)findViewById(R.id.login_linearLayout2);
        login_textView2 = (TextView)findViewById(R.id.login_textView2);

        // login button
        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isAuthenticating) {
                    return;
                }

                // data
                final String user = login_editText1.getText().toString();
                // Only the username is checked for emptiness; the password is passed on as typed,
                // even when empty.
                final String pass = login_editText2.getText().toString();
                // verify login fields
                if(LFTools.Strings.empty(user)) {
                    // Each dialog in this class is shown only while the activity is not finishing,
                    // so none is attached to an activity that is going away.
                    if(!isFinishing()) new AlertDialog.Builder(LoginActivity.this)
                            .setTitle(R.string.app_name)
                            .setMessage("Il nome utente non può essere vuoto!")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    // verify connection requirements
                    if(!Network.hasConnectivity(LoginActivity.this)) {
                        if(!isFinishing()) new AlertDialog.Builder(LoginActivity.this)
                            .setTitle(R.string.app_name)
                            .setMessage("Nessuna connessione dati attiva!")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setNeutralButton("Apri impostazioni", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Opens the system settings screen; the attempt is not retried
                                    // when the user comes back.
                                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                                }
                            }).show();
                    } else {
                        // show progress dialog
                        progressDialog.setMessage("Accesso in corso");
                        // Because the dialog is not cancelable, it stays up until the request ends
                        // and hides it.
                        progressDialog.show();

                        // mark authentication status
                        isAuthenticating = true;

                        // login with response checking
                        Network.checkReachabilityAsync(new Network.ReachabilityCallback() {
                            @Override
                            public void finished(boolean reachable) {
                                // Nothing is sent. Both the flag and the progress dialog are reset
                                // so the user can try again.
                                if(!reachable) {
                                    if(!isFinishing()) new AlertDialog.Builder(LoginActivity.this)
                                        .setTitle(R.string.app_name)
                                        .setMessage("Impossibile stabilire una connessione con il sever remoto.\nVerifica che la connessione dati in uso abbia accesso ad internet prima di continuare.")
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).setNeutralButton("Apri impostazioni", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                startActivity(new Intent(Settings.ACTION_SETTINGS));
                                            }
                                        })
                                        .show();

                                    // restore authentication status
                                    isAuthenticating = false;
                                    progressDialog.hide();
                                } else Network.login(new Network.StringResponseHandler() {
                                    @Override
                                    public void onComplete(boolean ok, String response, Exception error) {
                                        // restore authentication status
                                        isAuthenticating = false;
                                        // The flag is reset before the response is examined, so a
                                        // failure dialog never leaves the button blocked.
                                        progressDialog.hide();

                                        // check response
                                        if(ok) {
                                            // parse
                                            DSHelper.ResponseObject responseObject = new DSHelper.ResponseObject(response);
                                            // Read up front because the failure branch shows them
                                            // as "ErrorDS (ErrorID)".
                                            int ErrorID = responseObject.getErrorID();
                                            String ErrorDS = responseObject.getErrorDS();
                                            // negotiate
                                            if(responseObject.isOk()) {
                                                // cache credentials and session for later use
                                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                                                // Stored credentials let a later onStart log in by
                                                // itself when no saved session can be restored.
                                                Network.saveAccount(preferences, user, pass);
                                                Network.saveCurrentSession(preferences);
                                                // send notification token
                                                final String token = FirebaseInstanceId.getInstance().getToken();
                                                // An empty token skips the call. The request is not
                                                // awaited: its reply only prints SYNC OK or SYNC
                                                // FAILED with the error id and text, and a failed
                                                // request shows a toast only when it carries an
                                                // exception.
                                                if(!LFTools.Strings.empty(token)) Network.token(new Network.StringResponseHandler() {
                                                    @Override
                                                    public void onComplete(boolean ok, String response, Exception error) {
                                                        if(ok) {
                                                            DSHelper.ResponseObject responseObject = new DSHelper.ResponseObject(response);
                                                            int ErrorID = responseObject.getErrorID();
                                                            String ErrorDS = responseObject.getErrorDS();
                                                            System.out.printf("Network -> token: %s\n", responseObject.isOk() ? "SYNC OK" : "SYNC FAILED " + ErrorID + " - " + ErrorDS);
                                                        } else if(!isFinishing() && error != null) Toast.makeText(LoginActivity.this, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                    }
                                                }, token);
                                                // cache home page
                                                String url = responseObject.ifset(null, "Data", "url");
                                                // The cached home page is replaced only by a
                                                // non-empty Data url from the response;
                                                // BrowserActivity loads it whenever it has no
                                                // lastURL.
                                                if(!LFTools.Strings.empty(url)) Network.setHomePage(url);
                                                // start activity
                                                Intent intent = new Intent(LoginActivity.this, BrowserActivity.class);
                                                // With SINGLE_TOP and CLEAR_TOP, a BrowserActivity
                                                // already in the task is brought forward and
                                                // receives onNewIntent instead of a second one being
                                                // created. This activity is not finished and stays
                                                // below it.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                            } else {
                                                // The session is cleared with no preferences passed,
                                                // and the server's message is shown; the stored
                                                // account is not touched on this path.
                                                Network.clearSession(null);
                                                if(!isFinishing()) new AlertDialog.Builder(LoginActivity.this)
                                                        .setTitle(R.string.app_name)
                                                        .setMessage(ErrorDS + " (" + ErrorID + ")")
                                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        }).show();
                                            }
                                        } else {
                                            // ok is false when the request itself failed, and its
                                            // exception message is shown instead of a server
                                            // message.
                                            Network.clearSession(null);
                                            if(!isFinishing()) new AlertDialog.Builder(LoginActivity.this)
                                                    .setTitle(R.string.app_name)
                                                    .setMessage(error.getLocalizedMessage())
                                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }).show();
                                        }
                                    }
                                }, user, pass);
                            }
                        });
                    }
                }
            }
        });

        // add version to bottom footer
        login_textView2.setText(String.format(Locale.US, "Copyright © 2016 Acme S.r.l. - v%s", DSHelper.getVersionString()));
    }


    // MultiDex

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }


    // Lifecycle methods

    @Override
    protected void onStart() {
        super.onStart();

        // create animation
        final Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1000);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            // When the fade ends, the layout's animation is cleared; each onStart attaches a fresh
            // one.
            public void onAnimationEnd(Animation animation) {
                // clear animation
                login_frameLayout.setAnimation(null);
            }
        });
        // The animation is attached but its start time is set to Long.MAX_VALUE, so it waits until
        // fadeIn.start() runs, either when the reachability check returns or at once when there is
        // no connectivity.
        login_frameLayout.setAnimation(fadeIn);
        fadeIn.setStartOffset(0);
        fadeIn.setStartTime(Long.MAX_VALUE);

        // automatic authentication
        if(Network.hasConnectivity(this)) Network.checkReachabilityAsync(new Network.ReachabilityCallback() {
            // The fade-in starts as soon as the check returns, whether or not the server is
            // reachable.
            @Override
            public void finished(boolean reachable) {
                // show animation
                fadeIn.start();
                // try to restore previous session
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                // Restoring runs on every start that has connectivity; isAuthenticated then
                // decides between opening the browser and trying stored credentials.
                Network.restoreLastSession(preferences);
                if(Network.isAuthenticated()) {
                    // With a restored session but an unreachable server, the user stays on this
                    // screen with a warning, and nothing is retried until the next onStart.
                    if(!reachable) {
                        if(!isFinishing()) new AlertDialog.Builder(LoginActivity.this)
                            .setTitle(R.string.app_name)
                            .setMessage("Impossibile stabilire una connessione con il sever remoto.\nVerifica che la connessione dati in uso abbia accesso ad internet prima di continuare.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setNeutralButton("Apri impostazioni", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                                }
                            })
                            .show();
                    } else {
                        // renew notification token
                        final String token = FirebaseInstanceId.getInstance().getToken();
                        // Renews the token as a manual login does; the browser is opened without
                        // waiting for the reply.
                        if(!LFTools.Strings.empty(token)) Network.token(new Network.StringResponseHandler() {
                            @Override
                            public void onComplete(boolean ok, String response, Exception error) {
                                if(ok) {
                                    DSHelper.ResponseObject responseObject = new DSHelper.ResponseObject(response);
                                    int ErrorID = responseObject.getErrorID();
                                    String ErrorDS = responseObject.getErrorDS();
                                    System.out.printf("Network -> token: %s\n", responseObject.isOk() ? "SYNC OK" : "SYNC FAILED " + ErrorID + " - " + ErrorDS);
                                } else if(!isFinishing() && error != null) Toast.makeText(LoginActivity.this, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }
                        }, token);

                        // start activity
                        Intent intent = new Intent(LoginActivity.this, BrowserActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The extra must be in the static field before BrowserActivity starts,
                        // since its onStart and onNewIntent read the url only from there.
                        if(getIntent().hasExtra("NOTIFICATION")) notification = getIntent().getBundleExtra("NOTIFICATION");
                        startActivity(intent);
                    }
                } else {
                    // get cached credentials
                    String user = Network.getAccountUsername(preferences);
                    // With no valid session, stored credentials are used only when both are
                    // non-empty. They are typed into the fields and the button is clicked, so the
                    // same checks as a manual login run again. Example: expired session, saved
                    // credentials, server down: the click repeats the reachability check, shows
                    // the unreachable dialog and resets the flag.
                    String pass = Network.getAccountPassword(preferences);
                    // attempt to log in automatically
                    if(!LFTools.Strings.empty(user) && !LFTools.Strings.empty(pass)) {
                        // populate data for log in
                        login_editText1.setText(user);
                        login_editText2.setText(pass);
                        // log in
                        login_button.performClick();
                    }
                }
            }
        });
        else fadeIn.start();
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is only hidden between attempts, so its window is released here.
        progressDialog.dismiss();
        super.onDestroy();
    }

}
