/*
 * Binds UserProfile entries to rows that show an avatar, username, full name, a verified badge and
 * a follow button. A row tap goes to the listener set through setListener. The follow button
 * builds a FollowClickListener from the user's friendship status, username and pk, then hands the
 * click to it. setUsers swaps the list without notifying, so callers follow it with refresh to
 * redraw.
 */
package com.IxbeNex;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.brileza.FrA;
import com.listeners.FollowClickListener;
import com.transform.CircleTransform;

import java.util.ArrayList;

import app.data.UserProfile;
import app.data.RepostUtils;

import cybetor.viddownloader.R;

/**
 * Lists UserProfile rows with avatar, names, verified badge and a follow button that reflects the
 * friendship status.
 */
public class UsersAdapter extends RecyclerView.Adapter {
    Context context;
    ArrayList<UserProfile> users;
    LayoutInflater inflater;
    PicsAdapter.ItemClickListener listener;

    public UsersAdapter(Context context, ArrayList<UserProfile> userList){
        this.context=context;
        users =userList;
        inflater= LayoutInflater.from(context);
    }

    @Override
    public int getItemCount(){

        return users.size();
    }


    @Override
    public long getItemId(int i) {

        // The position serves as the id, so an id only identifies a row while the list stays the
        // same.
        return i;
    }

    public void setListener(PicsAdapter.ItemClickListener listener) {
        this.listener = listener;
    }

    public void setUsers(ArrayList<UserProfile> users) {
        // No rebind happens here; call refresh once the new list should be shown.
        this.users = users;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((UserViewHolder) holder, position);
    }

    public void bindItem(UserViewHolder holder, int position) {
        UserProfile user = users.get(position);

        // The avatar is fitted to the view's size and passed through CircleTransform.
        Picasso.with(context).load(user.profilePicUrl).transform(new CircleTransform()).fit().into(holder.avatar);
        // Concatenating with an empty string turns a null field into the text "null" instead of
        // passing null to setText.
        holder.usernameText.setText(user.username + "");
        holder.fullNameText.setText(user.fullName + "");
        // A null friendship status hides the button. Otherwise following wins over a pending
        // request: isFollowing gives "Following", then isOutgoingRequest gives "Requested", and
        // anything else gives "Follow".
        if (user.getFriendshipStatus()!=null) {
            holder.followButton.setVisibility(View.VISIBLE);
            holder.followButton.setText(
                    user.getFriendshipStatus().isFollowing()?
                            "Following":
                            user.getFriendshipStatus().isOutgoingRequest()?"Requested":"Follow"
            );
        }else{holder.followButton.setVisibility(View.GONE);}

        holder.verifiedBadge.setVisibility(user.isVerified()?View.VISIBLE:View.GONE);

        // Both tags back the click handlers when getAdapterPosition() is negative.
        holder.itemView.setTag(position);
        holder.followButton.setTag(position);
    }

    // create a new view ViewHolder

    public UserViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so LayoutInflater does not turn the root's layout_ attributes
        // into LayoutParams.
        return new UserViewHolder(inflater.inflate(R.layout.raw_s_user, null));
    }
    class UserViewHolder extends RecyclerView.ViewHolder{
        TextView usernameText;
        TextView fullNameText;
        TextView followButton;
        ImageView verifiedBadge;
        ImageView avatar;

        public UserViewHolder (View itemView){
            super(itemView);

            avatar=itemView.findViewById(R.id.ivUserIcon);
            verifiedBadge=itemView.findViewById(R.id.ivVerified);
            usernameText=(TextView) itemView.findViewById(R.id.tvUserName);
            fullNameText=(TextView) itemView.findViewById(R.id.tvFullName);
            followButton=(TextView) itemView.findViewById(R.id.tvFollow);

            // Both name fields use the shared RepostUtils typeface.
            fullNameText.setTypeface(RepostUtils.typeface);
            usernameText.setTypeface(RepostUtils.typeface);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position= getAdapterPosition();
                    // listener must be set through setListener before the first tap.
                    if(position<0)position=(int) itemView.getTag();
                    listener.onItemClick(v, position);
                }
            });


            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position= getAdapterPosition();
                    if(position<0)position= (int) followButton.getTag();

                    // A new FollowClickListener is built on every tap from the current user data
                    // and FrA.instance, and it receives the same view v.
                    UserProfile user = users.get(position);
                    new FollowClickListener(FrA.instance,user.getFriendshipStatus
                            (), user.getUsername(), user.getPk()).onClick(v);
                }
            });
        }


    }
}
