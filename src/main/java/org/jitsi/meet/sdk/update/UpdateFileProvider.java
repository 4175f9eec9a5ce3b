package org.jitsi.meet.sdk.update;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 把更新APK以content:// Uri交给系统安装器，只读
 */
public class UpdateFileProvider extends ContentProvider {
    /**
     * The suffix after the package name must match the authority this provider is registered
     * under, or the built Uri resolves to no provider.
     */
    private static final String AUTHORITY_SUFFIX = ".updatefileprovider";

    public static Uri getUriForFile(Context context, String path) {
        return new Uri.Builder()
                .scheme("content")
                .authority(context.getPackageName() + AUTHORITY_SUFFIX)
                .path(new File(path).getAbsolutePath())
                .build();
    }

    /**
     * The Uri path is used directly as the file path, and the file is opened read-only whatever
     * mode the caller asks for.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Only openFile serves data; every other operation returns null or zero.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
