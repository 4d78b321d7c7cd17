package com.renmeTro.util;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Runs loadInBackground on the loader thread, keeps the result and hands it to the callbacks;
 * a started loader with a result delivers it again without loading.
 */
public abstract class SimpleResultLoader<D> extends AsyncTaskLoader<D> {
	private D mResult;

	public SimpleResultLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(D result) {
		if (isReset()) {
			return;
		}
		mResult = result;
		if (isStarted()) {
			super.deliverResult(result);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mResult != null) {
			deliverResult(mResult);
		}
		if (takeContentChanged() || mResult == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		mResult = null;
	}
}
