/*
 * Abstract content provider base that keeps one Boolean flag per thread.
 */
package cloud.torviria.mahmudshahatanwer;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
