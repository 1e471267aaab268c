/*
 * Each grid cell is a plain list row whose text comes from a string resource named after the
 * page's simple class name. A tap passes a URI built from that same name to IntentUtils.tryOpenUri
 * instead of starting the class directly. The names array is read once in onCreate and shared by
 * the adapter's count and bind steps.
 */
package com.mivorio.dev137436.app238949;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The home page, "activity_000": a grid of the app's pages, listed by class name in
 * R.array.activity_000_classes, each shown by its title. A tap opens the page.
 */
public class Activity000 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_000);
        // Declared final so the anonymous adapter below can capture it.
        final String[] pages = getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView grid = (RecyclerView) findViewById(R.id.recycler);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // ViewHolder is abstract, hence the empty anonymous subclass; attachToRoot is
                // false because RecyclerView attaches the row itself.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                // For "com.example.Activity001", lastIndexOf gives the last dot, so page is
                // "Activity001" and the title resource is "Activity001_activity_title"; with no
                // dot, -1 + 1 keeps the whole string.
                final String page = pages[position].substring(pages[position].lastIndexOf('.') + 1);
                ((TextView) holder.itemView).setText(getResources().getIdentifier(
                        page + "_activity_title", "string", getPackageName()));
                // Rows are recycled, so the listener is set again on every bind to capture the
                // current page.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        IntentUtils.tryOpenUri(Activity000.this, Uri.parse("mivorio://" + page));
                    }
                });
            }

            @Override
            public int getItemCount() {
                return pages.length;
            }
        });
    }
}
