/*
 * Abstract content provider base that holds a per-thread transaction flag.
 */
package com.mivorio.dev711371.app852507;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
