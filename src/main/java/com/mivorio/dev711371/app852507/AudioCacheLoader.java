/*
 * Runs each request on IntentService's worker thread. It reads the serialized AudioCacheMap named
 * by FILENAME, registers it, and sends a local broadcast whose action ends in the outcome word.
 */
package com.mivorio.dev711371.app852507;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;

/**
 * Loads a saved audio cache file from the app's private files, registers it with
 * AudioCacheService under its file name, then replies LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * The outcome word is appended to this prefix to form the reply's action, for example
     * BROADCAST + "LOADED".
     */
    private static final String BROADCAST = "com.mivorio.dev711371.app852507.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** The map saved in the app's private file fileName. */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(context.getFileStreamPath(fileName)))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            // Class problems become InvalidClassException, which is an IOException, so
            // onHandleIntent reports them as ERROR.
            throw new InvalidClassException(e.getMessage());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FILENAME");
        String result;
        // FileNotFoundException and InterruptedIOException are IOException subclasses, so they are
        // caught ahead of the general IOException to keep their own results.
        try {
            AudioCacheService.registerCache(fileName, read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (IOException e) {
            result = "ERROR";
        }
        // putExtras copies every extra of the request, so a caller's own extras, such as
        // MERGE_AND_DELETE, come back unchanged.
        Intent reply = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
