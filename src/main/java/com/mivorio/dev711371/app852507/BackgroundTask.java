package com.mivorio.dev711371.app852507;

import android.os.AsyncTask;

/**
 * The base of the screens' background lookups, which they keep to cancel.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
