/*
 * Abstract ContentProvider base that keeps a per-thread Boolean named inTransaction.
 */
package com.mivorio.dev137436.app238949;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
	
}
