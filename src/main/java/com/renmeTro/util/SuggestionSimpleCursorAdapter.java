package com.renmeTro.util;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

/**
 * The stop suggestions of the search box; a chosen suggestion fills the box with its stop id.
 */
public class SuggestionSimpleCursorAdapter extends SimpleCursorAdapter {

	public SuggestionSimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex("_id"));
	}
}
