/*
 * Reads a stored sign-in account from a private SharedPreferences file through one shared
 * instance. getInstance creates that instance lazily under a static lock, and getString reads
 * preferences under a per-instance lock. getDefaultAccount reads the default-account name, then
 * looks up the key "googleSignInAccount:<name>" and parses that entry. An empty name, a missing
 * entry or a JSONException each yield null.
 */
package app.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

import util.Checks;

public class SignInAccountStore {
    private static final Lock sLk = new ReentrantLock();

    @GuardedBy("sLk") private static SignInAccountStore sInstance;

    private final Lock mLk = new ReentrantLock();
    @GuardedBy("mLk") private final SharedPreferences mPrefs;

    SignInAccountStore(Context context) {
        mPrefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    /**
     * Joins name and value with a colon, so ("googleSignInAccount", "abc") gives
     * "googleSignInAccount:abc"; a null value is appended as "null".
     */
    private static final String buildKey(String name, String value) {
        int length = String.valueOf(value).length();
        StringBuilder sb = new StringBuilder(name.length() + 1 + length);
        sb.append(name);
        sb.append(":");
        sb.append(value);
        return sb.toString();
    }

    public static SignInAccountStore getInstance(Context context) {
        Checks.checkNotNull(context);
        Lock lock = sLk;
        lock.lock();
        try {
            if (sInstance == null) {
                // Stores the application context rather than the caller's, so the static instance
                // holds no shorter-lived context.
                sInstance = new SignInAccountStore(context.getApplicationContext());
            }
            SignInAccountStore store = sInstance;
            return store;
        } finally {
            sLk.unlock();
        }
    }

    protected final String getString(String str) {
        mLk.lock();
        try {
            // Returns null when the key is absent.
            return mPrefs.getString(str, null);
        } finally {
            mLk.unlock();
        }
    }

    public GoogleSignInAccount getDefaultAccount() {
        GoogleSignInAccount account = null;
        String str = getString("defaultGoogleSignInAccount");
        // Covers both a missing default (null) and an empty stored name.
        if (!TextUtils.isEmpty(str)) {
            String string = getString(buildKey("googleSignInAccount", str));
            if (string != null) {
                try {
                    account = GoogleSignInAccount.zab(string);
                } catch (JSONException e) {
                    // unreadable entry: no account
                }
            }
        }
        return account;
    }
}
