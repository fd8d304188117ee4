/*
 * Handles the page's file requests. execute opens the system file picker, and the static helpers
 * turn a file: or content: URI into a local path. For a content URI, getPath first asks the
 * provider for a DATA column path. Failing that, it copies the stream into the app's cache
 * directory under the display name, so the caller gets a path either way, or null on failure.
 * getFileSize builds on getRealFilePath, which passes plain paths through unchanged.
 */
package com.runner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class FileUtils
{
    public String execute(String action, JSONArray args) throws JSONException
    {
        // The three args are kept on app before the picker opens, because the result arrives later
        // in a separate callback. A missing arg makes args.get throw JSONException.
        if (action.equals("fileChooser"))
        {
            // O retorno chega em app.onActivityResult (Consts.FILE_SELECT_CODE) e vai para GetFileChooser
            app.ChooserSucess = args.get(0).toString();
            app.Chooserfail = args.get(1).toString();
            app.ChooserFormGuid = args.get(2).toString();

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            ((Activity) app.contexto).startActivityForResult(Intent.createChooser(intent, "Selecione um arquivo"), Consts.FILE_SELECT_CODE);
        }
        // execute always answers null: the picked file is reported asynchronously, and other
        // actions do nothing.
        return null;
    }

    // Caminho do arquivo de uma URI file: ou content: (sem caminho no provedor, copia para o cache do app)
    public static String getPath(Context context, Uri uri)
    {
        if (uri == null)
            return null;
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        if (!"content".equalsIgnoreCase(uri.getScheme()))
            return null;

        // This is the fallback file name when the provider gives no display name.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null))
        {
            if (cursor != null && cursor.moveToFirst())
            {
                int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // A provider path is returned as is, without copying. DISPLAY_NAME only replaces
                // the fallback name.
                if (data >= 0 && cursor.getString(data) != null)
                    return cursor.getString(data);
                int display = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (display >= 0 && cursor.getString(display) != null)
                    name = cursor.getString(display);
            }
        }
        catch (Exception e)
        {
            // A failed query is only logged; the copy below is still tried with the last path
            // segment as the name.
            Log.d("FileUtils", "Erro ao consultar " + uri + ": " + e.getMessage());
        }

        // getName keeps only the last component, so a name "a/b.pdf" is written as b.pdf in the
        // cache dir. FileOutputStream overwrites an earlier copy with the same name.
        File file = new File(context.getCacheDir(), new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file))
        {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; )
                out.write(buffer, 0, read);
            return file.getAbsolutePath();
        }
        catch (Exception e)
        {
            Log.d("FileUtils", "Erro ao copiar " + uri + ": " + e.getMessage());
            // Any read or write error yields null, which getFileSize turns into 0.
            return null;
        }
    }

    // Caminho real de um caminho ou URI (file:, content:)
    public static String getRealFilePath(String path)
    {
        if (path != null && (path.startsWith("file:") || path.startsWith("content:")))
            return getPath(app.contexto, Uri.parse(path));
        return path;
    }

    // Tamanho em bytes do arquivo indicado por um caminho ou URI
    public static long getFileSize(String path)
    {
        String realPath = getRealFilePath(path);
        // A file that does not exist also gives 0, since File.length returns 0 for it.
        return realPath == null ? 0 : new File(realPath).length();
    }
}
