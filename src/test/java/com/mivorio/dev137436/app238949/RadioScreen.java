package com.mivorio.dev137436.app238949;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A radio screen driven as a user drives it: opened from the home page, rows found by their
 * titles, long-pressed, and their context menu items picked; dialogs read as the user sees them.
 */
class RadioScreen {
    final AndroidHost host;
    final Activity activity;
    private final RecyclerView rows;

    RadioScreen(String page) {
        this(new AndroidHost(), page);
    }

    private RadioScreen(AndroidHost host, String page) {
        this(host, host.open(page).get());
    }

    /** The screen, opened on the host, once its list shows. */
    RadioScreen(AndroidHost host, Activity activity) {
        this.host = host;
        this.activity = activity;
        rows = (RecyclerView) activity.findViewById(R.id.recycler);
        host.waitFor("the list of " + activity, 10000, () -> rows.getAdapter().getItemCount() > 0);
    }

    /** The list position of the row with the title. */
    int index(String title) {
        PlaylistAdapter adapter = (PlaylistAdapter) rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (title.equals(adapter.getItem(i).title)) {
                return i;
            }
        }
        throw new AssertionError("No row " + title);
    }

    /** The row showing the title, scrolled into view. */
    View row(String title) {
        int i = index(title);
        rows.scrollToPosition(i);
        host.deliver();
        return rows.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Long-presses the row and returns the labels of its context menu. */
    List<String> menu(String title) {
        row(title).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            labels.add(menu.getItemAtPosition(i).toString());
        }
        return labels;
    }

    /** Long-presses the row and picks the context menu item with the label. */
    void choose(String title, String label) {
        int i = menu(title).indexOf(label);
        if (i < 0) {
            throw new AssertionError("No menu item " + label + " for " + title);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
    }

    /** Waits for the track info dialog and returns its visible texts, one a line. */
    String trackInfo() {
        host.waitFor("the track info", 10000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder texts = new StringBuilder();
        collect(dialog.findViewById(R.id.scrollview), texts);
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Android prepares a managed dialog each time it shows it; Robolectric only when it creates
        // it, so the dialog is dropped to have the next showDialog prepare it afresh.
        activity.removeDialog(2);
        host.settle();
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
