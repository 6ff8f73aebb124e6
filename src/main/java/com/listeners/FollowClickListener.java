/*
 * Handles a tap on a user's follow text by changing the shared FriendshipStatus and the label
 * first, then sending the follow or unfollow request. The request's callback puts back the state
 * captured before the tap if the call fails or the server answers with a non-success code.
 */
package com.listeners;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brileza.FrA;

import java.io.IOException;

import app.data.FriendshipStatus;
import app.data.InstagramApi;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * The follow text of a user row. "Follow" follows (a private account gives "Requested");
 * "Following" or "Requested" undoes it. Text and status change at once; a failed request puts
 * them back.
 */
public class FollowClickListener implements View.OnClickListener {
    FrA activity;
    FriendshipStatus status;
    String username;
    String pk;

    public FollowClickListener(FrA activity, FriendshipStatus status, String username, String pk) {
        this.activity = activity;
        this.status = status;
        this.username = username;
        this.pk = pk;
    }

    @Override
    public void onClick(View v) {
        final TextView followText = (TextView) v;
        // The state before the tap is captured in finals so restore() can put back exactly that,
        // whichever branch runs below.
        final boolean wasFollowing = status.isFollowing();
        final boolean wasRequested = status.isOutgoingRequest();
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                restore();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is never read, so the response is closed at once, and only the status
                // code decides whether to roll back.
                response.close();
                if (!response.isSuccessful()) {
                    restore();
                }
            }

            void restore() {
                // OkHttp callbacks may run off the main thread, so the status, label and toast are
                // changed through runOnUiThread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        status.setFollowing(wasFollowing);
                        status.setOutgoingRequest(wasRequested);
                        followText.setText(wasFollowing ? "Following" : wasRequested ? "Requested" : "Follow");
                        Toast.makeText(activity, "Failed to update " + username + ", Retry", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
        // Both an accepted follow and a pending request count as followed, so either one is undone
        // and the label returns to Follow.
        if (wasFollowing || wasRequested) {
            status.setFollowing(false);
            status.setOutgoingRequest(false);
            followText.setText("Follow");
            InstagramApi.instance.postUnfollow(pk, callback);
        } else {
            // Example: for a private account isPrivate is true, so following stays false, the
            // outgoing request becomes true and the label reads Requested.
            status.setFollowing(!status.isPrivate());
            status.setOutgoingRequest(status.isPrivate());
            followText.setText(status.isPrivate() ? "Requested" : "Following");
            InstagramApi.instance.postFollow(pk, callback);
        }
    }
}
