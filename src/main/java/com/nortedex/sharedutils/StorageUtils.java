package com.nortedex.sharedutils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's local library: lists kept as JSON files (Gson) in the app's private files folder.
 */
public class StorageUtils {

    /**
     * Reads a JSON array written by {@link #writeFileAsJsonToLocalLibrary}.
     *
     * @return the items, or null when the file does not exist or can't be read
     */
    public static <T> ArrayList<T> readFileFromLocalLibrary(Context context, String fileName, Class<T> itemClass) {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) return null;

        Gson gson = new Gson();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (root == null || !root.isJsonArray()) return null;

            JsonArray array = root.getAsJsonArray();
            ArrayList<T> items = new ArrayList<>(array.size());
            for (JsonElement element : array) {
                items.add(gson.fromJson(element, itemClass));
            }
            return items;
        } catch (IOException | RuntimeException e) {
            Log.i("StorageUtils", "can't read " + fileName + ": " + e);
            return null;
        }
    }

    /**
     * Writes the list as a JSON array, replacing the file.
     */
    public static void writeFileAsJsonToLocalLibrary(Context context, List<?> items, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        File tmp = new File(context.getFilesDir(), fileName + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            new Gson().toJson(items, writer);
        } catch (IOException | RuntimeException e) {
            Log.i("StorageUtils", "can't write " + fileName + ": " + e);
            tmp.delete();
            return;
        }
        if (!tmp.renameTo(file)) {
            Log.i("StorageUtils", "can't replace " + fileName);
            tmp.delete();
        }
    }
}
