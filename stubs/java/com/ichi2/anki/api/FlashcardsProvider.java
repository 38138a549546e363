// Stand-in for AnkiDroid's content provider (AnkiDroid is another app): answers
// content://com.ichi2.anki.flashcards/notes/<id>/cards from the same AnkiStore that AddContentApi writes.
package com.ichi2.anki.api;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.List;

public class FlashcardsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.ichi2.anki.flashcards";

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (getContext().checkCallingOrSelfPermission(AddContentApi.PERMISSION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("Permission denial: requires " + AddContentApi.PERMISSION);
        List<String> seg = uri.getPathSegments();
        if (seg.size() != 3 || !"notes".equals(seg.get(0)) || !"cards".equals(seg.get(2))) return null;
        long noteId;
        try { noteId = Long.parseLong(seg.get(1)); } catch (NumberFormatException e) { return null; }
        // Projection and selection are ignored and only these four columns come back, unlike
        // AnkiDroid's provider, which honours the projection and also has question and answer
        // columns.
        MatrixCursor c = new MatrixCursor(new String[]{"note_id", "ord", "card_name", "deck_id"});
        for (AnkiStore.Card card : AnkiStore.get().cardsOf(noteId))
            c.addRow(new Object[]{card.noteId, card.ord, card.name, card.deckId});
        return c;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
