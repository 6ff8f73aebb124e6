/*
 * Fills drawer rows from a list of NavItem entries, and each row shows the item's icon resource
 * and its title in the row layout passed to the constructor. Rows are reused: a new row is
 * inflated once with a DrawerViewHolder stored as its tag. Later calls read that holder back from
 * the tag instead of looking up the views again.
 */
package com.IxbeNex;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.data.RepostUtils;

import cybetor.viddownloader.R;

public class DrawerItemAdapter extends ArrayAdapter {

    Context context;
    List items;
    int layoutResID;

    public DrawerItemAdapter(Context context,int layoutResourceID,List listItems) {

        super(context, layoutResourceID, listItems);
        this.context = context;
        items = listItems;
        layoutResID = layoutResourceID;

    }

    @Override
    public View getView (int position,View view,ViewGroup parent){

        DrawerViewHolder drawerHolder;
        View rowView = view;

        if(rowView == null){

            // The context is cast to Activity to get its inflater, so this adapter expects to be
            // built with an Activity context.
            LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
            drawerHolder = new DrawerViewHolder();
            rowView = layoutInflater.inflate(layoutResID,parent,false);
            drawerHolder.titleView = (TextView)rowView.findViewById(R.id.drawer_item_name);
            drawerHolder.titleView.setTypeface(RepostUtils.typeface);
            drawerHolder.iconView = (ImageView)rowView
                    .findViewById(R.id.drawer_item_icon);

            rowView.setTag(drawerHolder);

        } else {

            drawerHolder = (DrawerViewHolder) rowView.getTag();

        }

        // Each list entry is cast to NavItem, so the list passed in must hold only NavItem
        // objects.
        NavItem navDrawerItem = (NavItem)items.get(position);
        drawerHolder.iconView.setImageDrawable(rowView.getResources()
                .getDrawable(navDrawerItem.getIconRes()));
        drawerHolder.titleView.setText(navDrawerItem.getTitle());

        return rowView;
    }

    private static class DrawerViewHolder {
        TextView titleView;
        ImageView iconView;
    }
}
