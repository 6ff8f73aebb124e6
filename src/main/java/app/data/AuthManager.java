/*
 * Reads the stored access token once at construction and answers login state from that cached
 * copy; logout rereads storage and wipes the stored fields only when a token is present.
 */
package app.data;

import android.content.Context;

public class AuthManager {
    private String accessToken;
    private AuthStorage storage;

    public AuthManager(Context context){
        storage = new AuthStorage(context);
        accessToken = storage.getAccessToken();
    }

    public boolean isLoggedIn(){
        return accessToken != null;
    }

    public String getUsername(){
        return storage.getUsername();
    }

    public void logout() {
        accessToken = storage.getAccessToken();
        if (accessToken != null) {
            storage.clear();
            accessToken = null;
        }
    }
}
