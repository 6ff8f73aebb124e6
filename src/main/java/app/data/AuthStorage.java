/*
 * Persists the login fields as strings in a private SharedPreferences file, writing through one
 * Editor created in the constructor and committing synchronously after each batch of puts.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;

public class AuthStorage {
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;

    public AuthStorage(Context context){
        preferences = context.getSharedPreferences("Instagram_Preferences", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * Putting a null value removes that key, so the matching getters then return their null
     * default.
     */
    public void clear(){
        editor.putString("id", null);
        editor.putString("name", null);
        editor.putString("access_token", null);
        editor.putString("username", null);
        editor.commit();
    }

    /**
     * commit writes before returning, so an AuthManager created right after this call sees the
     * saved token.
     */
    public void saveCredentials(String accessToken, String id, String username, String name, String imgUrl){
        editor.putString("id", id);
        editor.putString("name", name);
        editor.putString("access_token", accessToken);
        editor.putString("username", username);
        editor.putString("imgurl", imgUrl);
        editor.commit();
    }

    /**
     * Each getter returns null when its key was never saved or has been cleared.
     */
    public String getUsername(){
        return preferences.getString("username", null);
    }

    public String getImageUrl(){
        return preferences.getString("imgurl", null);
    }

    public String getId(){
        return preferences.getString("id", null);
    }

    public String getName(){
        return preferences.getString("name", null);
    }

    public String getAccessToken() {
        return preferences.getString("access_token", null);
    }
}
