/*
 * Shows a help screen whose single button reads the clipboard and opens the post list. The first
 * clip item's text is trimmed and must be an http or https URL. When it is not, a toast explains
 * the missing step and the list opens without the link.
 */
package com.belsatix.A;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Toast;

import cybetor.viddownloader.R;

/**
 * Tells how to repost: copy a post's link in the photo app, then open it here. The copied link
 * goes to PostListActivity as the "Path" extra.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_layout);
        findViewById(R.id.btnRepostLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCopiedLink();
            }
        });
    }

    private void openCopiedLink() {
        ClipData clip = ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // An empty clip gives null here. So does an item that holds only a URI or an intent,
        // because its text is null. Both cases count as no link.
        CharSequence link = clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0).getText() : null;
        Intent intent = new Intent(this, PostListActivity.class);
        if (link == null || !URLUtil.isNetworkUrl(link.toString().trim())) {
            // No link to fetch: the list opens with the saved posts only.
            Toast.makeText(this, "Nothing copied. Copy a post's link in Instagram first.", Toast.LENGTH_LONG).show();
        } else {
            intent.putExtra("Path", link.toString().trim());
        }
        // This runs in both branches, so every tap opens the list.
        startActivity(intent);
    }
}
