// Stand-in for AnkiDroid's AddContentApi (AnkiDroid is another app, not on Maven Central): only the members this
// app calls, answered from the in-memory AnkiStore. A null or empty answer means what it means in the real API.
package com.ichi2.anki.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AddContentApi {
    static final String PACKAGE = "com.ichi2.anki";
    static final String PERMISSION = "com.ichi2.anki.permission.READ_WRITE_DATABASE";

    private final Context context;

    public AddContentApi(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** "com.ichi2.anki" when AnkiDroid is installed, else null. */
    public static String getAnkiDroidPackageName(Context context) {
        try {
            // This stub looks up one fixed package name, while the library resolves the AnkiDroid
            // content provider and returns whichever package serves it.
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return PACKAGE;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The store when AnkiDroid is there, null when it is not; without the permission the host refuses. */
    private AnkiStore host() {
        if (getAnkiDroidPackageName(context) == null) return null;
        if (context.checkCallingOrSelfPermission(PERMISSION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("Permission denial: requires " + PERMISSION);
        return AnkiStore.get();
    }

    public Map<Long, String> getModelList(int minNumFields) {
        AnkiStore s = host();
        if (s == null) return null;
        Map<Long, String> out = new LinkedHashMap<>();
        for (AnkiStore.Model m : s.models()) if (m.fields.length >= minNumFields) out.put(m.id, m.name);
        return out;
    }

    public Map<Long, String> getDeckList() {
        AnkiStore s = host();
        return s == null ? null : s.decks();
    }

    public String[] getFieldList(long modelId) {
        AnkiStore s = host();
        AnkiStore.Model m = s == null ? null : s.model(modelId);
        return m == null ? null : m.fields.clone();
    }

    /** The notes of the note type whose first field equals key. */
    public List<NoteInfo> findDuplicateNotes(long mid, String key) {
        AnkiStore s = host();
        if (s == null) return null;
        List<NoteInfo> out = new ArrayList<>();
        for (AnkiStore.Note n : s.notes())
            if (n.modelId == mid && n.fields.length > 0 && n.fields[0].equals(key))
                out.add(new NoteInfo(n.id, n.fields, n.tags));
        return out;
    }

    /** Copies the file behind uri into the media store; "image" gives an img tag, "audio" a sound tag, any other kind null. */
    public String addMediaFromUri(Uri fileUri, String preferredName, String mimeType) {
        AnkiStore s = host();
        if (s == null) return null;
        if (!"image".equals(mimeType) && !"audio".equals(mimeType)) return null;
        byte[] data;
        try (InputStream in = context.getContentResolver().openInputStream(fileUri)) {
            if (in == null) return null;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            data = buf.toByteArray();
        } catch (IOException e) {
            return null;
        }
        String name = s.addMedia(preferredName, data);
        return "image".equals(mimeType) ? "<img src=\"" + name + "\" />" : "[sound:" + name + "]";
    }

    public Long addNote(long modelId, long deckId, String[] fields, Set<String> tags) {
        AnkiStore s = host();
        return s == null ? null : s.addNote(modelId, deckId, fields, tags);
    }

    public Long addNewDeck(String deckName) {
        AnkiStore s = host();
        return s == null ? null : s.addDeck(deckName);
    }

    public Long addNewCustomModel(String name, String[] fields, String[] cards, String[] qfmt, String[] afmt,
                                  String css, Long did, Integer sortf) {
        AnkiStore s = host();
        // This stub ignores cards, qfmt, afmt, did and sortf, while the real call uses them to
        // build the card templates' question and answer formats and to set the default deck and
        // sort field.
        return s == null ? null : s.addModel(name, fields, cards, css);
    }
}
