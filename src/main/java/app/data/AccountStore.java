/*
 * Stores user profiles in Android shared preferences. Each account name gets its own private
 * preferences file, and a separate "accounts" file indexes the names. saveUser Base64-encodes the
 * profile text into the account's file under key "user" and then records the name in the index.
 * loadUser reverses that encoding, removeAccount empties the account file and drops its index
 * entry, and listAccounts reads the index keys.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

public class AccountStore {

    Context context;
    SharedPreferences accountsPrefs;

    public AccountStore(Context context) {
        this.context = context;
        // Index file whose keys are account names; each value repeats its key, so only the keys
        // matter.
        accountsPrefs = context.getSharedPreferences("accounts", Context.MODE_PRIVATE);
    }

    public void clearAll() {
        // Empties only the index; the per-account files and their stored profiles remain, so
        // listAccounts then returns nothing while loadUser can still read old profiles.
        accountsPrefs.edit().clear().commit();
    }

    public void removeAccount(String accountName) {
        SharedPreferences sharedPref = context.getSharedPreferences(accountName, Context.MODE_PRIVATE);
        // The account's file is emptied before the index entry is removed, and each commit writes
        // synchronously.
        sharedPref.edit().clear().commit();

        accountsPrefs.edit().remove(accountName).commit();
    }

    public void saveUser(String userName, String userProfile) {
        try {
            userProfile = Base64.encodeToString(userProfile.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SharedPreferences accountPrefs = context.getSharedPreferences(userName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = accountPrefs.edit();
        editor.putString("user", userProfile);
        editor.commit();

        SharedPreferences.Editor accountsEditor = accountsPrefs.edit();
        // Storing the name as its own key means saving the same account twice still leaves a
        // single index entry.
        accountsEditor.putString(userName, userName);
        accountsEditor.commit();
    }

    public String loadUser(String userName) {
        SharedPreferences accountPrefs = context.getSharedPreferences(userName, Context.MODE_PRIVATE);
        String field = accountPrefs.getString("user", null);
        byte[] data = Base64.decode(field, Base64.DEFAULT);
        String text = null;
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text;
    }

    public ArrayList<String> listAccounts() {
        ArrayList<String> list = new ArrayList<String>();
        // The order of names is whatever the returned map yields; nothing here sorts them.
        Map<String, ?> accounts = accountsPrefs.getAll();
        for (Map.Entry<String, ?> entry : accounts.entrySet()) {
            list.add(entry.getKey());
        }
        return list;
    }
}
