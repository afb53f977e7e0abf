/*
 * Turns a Uri into a File inside or outside storagePath. On Android Q and later, a file Uri maps
 * straight to its path, and a content Uri is always copied into storagePath under a unique name
 * built from an import prefix plus the provider's display name, or a random UUID. Below Q, a
 * content Uri first tries the MediaStore DATA path and falls back to streaming the content into
 * storagePath under its display name. A null Uri, an unhandled scheme or a failed copy yields
 * null.
 */
package com.syvivel.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.syvivel.common.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class UriToFileUtils {

    public static File uriToFile(Uri uri, Context context, String storagePath) {
        File audioFile = null;
        if(uri == null){
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                audioFile = new File(uri.getPath());
            } else if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                ContentResolver contentResolver = context.getContentResolver();
                // Fallback name, kept when the provider offers no display name or the query
                // throws.
                String displayName = StrUtils.format(StrUtils.get(R.string.import_prefix) + "{}", UUID.randomUUID().toString());
                try {
                    Cursor cursor = contentResolver.query(uri, null, null, null, null);
                    String realFileName = null;
                    if (cursor != null && cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (index != -1) {
                            // getFileName keeps only the last path segment, so a provider name
                            // such as "a/b/song.mp3" becomes "song.mp3"; "." or ".." become empty
                            // and count as no name.
                            realFileName = MyFileUtils.getRealFileName(getFileName(cursor.getString(index)));
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    // A name that already starts with the import prefix is used as is, so
                    // re-importing an imported file doesn't add the prefix twice.
                    if (StrUtils.isNotEmpty(realFileName)) {
                        if(realFileName.startsWith(StrUtils.get(R.string.import_prefix))){
                            displayName = realFileName;
                        } else {
                            displayName = StrUtils.format(StrUtils.get(R.string.import_prefix) + "{}", realFileName);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The extension comes from the provider's MIME type and is null when the type has
                // no known mapping.
                String filePath = MyFileUtils.getNoRepeatPath(storagePath, displayName, MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri)));
                try {
                    // The descriptor only probes read access and is closed at once by
                    // try-with-resources; a null result just logs and toasts, and the copy below
                    // still runs.
                    try (AssetFileDescriptor assetFileDescriptor = contentResolver.openAssetFileDescriptor(uri, "r")) {
                        if (assetFileDescriptor == null) {
                            ALog.e(StrUtils.get(R.string.file_no_access_permission));
                            ToastUtils.showToast(context, StrUtils.get(R.string.file_no_access_permission));
                        }
                    }
                    InputStream inputStream = contentResolver.openInputStream(uri);
                    File copiedFile = new File(filePath);
                    FileOutputStream outputStream = new FileOutputStream(copiedFile);
                    // android.os.FileUtils.copy exists only from API 29, which is why this path
                    // sits inside the Q branch.
                    FileUtils.copy(inputStream, outputStream);
                    // the copy succeeded, so the file is returned even if closing fails
                    audioFile = copiedFile;
                    try {
                        outputStream.close();
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    // When opening or copying throws, audioFile keeps its null value and null is
                    // returned.
                    e.printStackTrace();
                }
            }
        } else {
            audioFile = getFileFromUri(context, uri, storagePath);
        }
        return audioFile;
    }

    /**
     * Below Q, content Uris go through the MediaStore lookup, file Uris map to their path, and a
     * null or other scheme gives null.
     */
    private static File getFileFromUri(Context context, Uri uri, String storagePath) {
        if (uri == null || uri.getScheme() == null) {
            return null;
        }
        switch (uri.getScheme()) {
            case ContentResolver.SCHEME_CONTENT:
                return getFileFromContentUri(context, uri, storagePath);
            case ContentResolver.SCHEME_FILE:
                return new File(uri.getPath());
            default:
                break;
        }
        return null;
    }

    /**
     * Returns the existing file named by the DATA column when it exists and isn't empty, otherwise
     * a copy of the content. Any exception, including a failed query, returns null.
     */
    private static File getFileFromContentUri(Context context, Uri contentUri, String storagePath) {
        if (contentUri == null) {
            return null;
        }
        try {
            String[] projection = {
                    MediaStore.Images.Media.DATA,
                    OpenableColumns.DISPLAY_NAME
            };
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(contentUri, projection, null, null, null);
            if (cursor == null) {
                return null;
            }
            boolean hasRow = cursor.moveToFirst();
            String filePath = null;
            String dataKey = MediaStore.Images.Media.DATA;
            // Each column is read only when a row exists and the provider exposes that column,
            // since getColumnIndex returns -1 otherwise.
            if (dataKey != null && hasRow && cursor.getColumnIndex(dataKey) != -1) {
                filePath = cursor.getString(cursor.getColumnIndex(dataKey));
            }
            String fileDisplayName = null;
            String displayNameKey = OpenableColumns.DISPLAY_NAME;
            if (displayNameKey != null && hasRow && cursor.getColumnIndex(displayNameKey) != -1) {
                fileDisplayName = cursor.getString(cursor.getColumnIndex(displayNameKey));
            }
            cursor.close();
            File fileFromEditorMedia = null;
            if (!TextUtils.isEmpty(filePath)) {
                fileFromEditorMedia = new File(filePath);
            }
            // A missing DATA path, a vanished file or a zero-length file all switch to copying the
            // stream into storagePath.
            if (fileFromEditorMedia == null || !fileFromEditorMedia.exists() || fileFromEditorMedia.length() <= 0) {
                filePath = getPathFromInputStreamUri(context, contentUri, storagePath, fileDisplayName);
            }
            // If the copy failed, filePath is now null and the DATA-based File is returned
            // instead, which may be null or the empty or missing file.
            if (!TextUtils.isEmpty(filePath)) {
                return new File(filePath);
            }
            return fileFromEditorMedia;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null without opening anything when the Uri has no authority; open or copy errors are
     * logged and also give null.
     */
    private static String getPathFromInputStreamUri(Context context, Uri uri, String storagePath, String fileDisplayName) {
        InputStream inputStream = null;
        String filePath = null;
        if (uri.getAuthority() != null) {
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                File file = createTemporalFileFrom(context, inputStream, storagePath, fileDisplayName);
                filePath = file.getPath();
            } catch (Exception e) {
                ALog.e(e.toString());
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        ALog.e(e.toString());
                    }
                }
            }
        }
        return filePath;
    }

    /**
     * Copies the stream in 8 KiB chunks into storagePath, replacing any file of the same name. A
     * null display name makes the File constructor throw, and the caller logs that and returns
     * null.
     */
    private static File createTemporalFileFrom(Context context, InputStream inputStream, String storagePath, String fileDisplayName) throws IOException {
        if (inputStream != null) {
            int read;
            byte[] buffers = new byte[8 * 1024];
            File file = new File(storagePath, getFileName(fileDisplayName));
            if (file.exists()) {
                file.delete();
            }
            OutputStream outputStream = new FileOutputStream(file);
            while ((read = inputStream.read(buffers)) != -1) {
                outputStream.write(buffers, 0, read);
            }
            outputStream.flush();
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return file;
        }
        return null;
    }

    /**
     * Strips directory parts so a provider name can't place the file outside the target folder.
     * Example: "x/../y.mp3" gives "y.mp3", and ".." gives "".
     */
    private static String getFileName(String name) {
        if (name == null) {
            return null;
        }
        String fileName = new File(name).getName();
        if (".".equals(fileName) || "..".equals(fileName)) {
            return "";
        }
        return fileName;
    }
}
