// Stand-in for AnkiDroid's collection (AnkiDroid is another app): the one in-memory store of decks, note
// types, notes, cards and media that both AddContentApi and FlashcardsProvider serve.
package com.ichi2.anki.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AnkiStore {

    public static final class Model {
        public final long id;
        public final String name;
        public final String[] fields;
        public final String[] cards;
        public final String css;
        Model(long id, String name, String[] fields, String[] cards, String css) {
            this.id = id; this.name = name; this.fields = fields; this.cards = cards; this.css = css;
        }
    }

    public static final class Note {
        public final long id;
        public final long modelId;
        public final String[] fields;
        public final Set<String> tags;
        Note(long id, long modelId, String[] fields, Set<String> tags) {
            this.id = id; this.modelId = modelId; this.fields = fields; this.tags = tags;
        }
    }

    public static final class Card {
        public final long noteId;
        public final int ord;
        public final String name;
        public final long deckId;
        Card(long noteId, int ord, String name, long deckId) {
            this.noteId = noteId; this.ord = ord; this.name = name; this.deckId = deckId;
        }
    }

    private static final AnkiStore INSTANCE = new AnkiStore();

    public static AnkiStore get() { return INSTANCE; }

    private long nextId;
    private final Map<Long, String> decks = new LinkedHashMap<>();
    private final Map<Long, Model> models = new LinkedHashMap<>();
    private final Map<Long, Note> notes = new LinkedHashMap<>();
    private final List<Card> cards = new ArrayList<>();
    private final Map<String, byte[]> media = new LinkedHashMap<>();

    private AnkiStore() { reset(); }

    /** A fresh collection: the deck "Default" (id 1) and the stock "Basic" note type. */
    public synchronized void reset() {
        // Ids here come from one counter shared by decks, note types and notes, starting at a
        // fixed value and rising by one, whereas Anki takes its ids from the creation time in
        // milliseconds.
        nextId = 1_700_000_000_000L;
        decks.clear(); models.clear(); notes.clear(); cards.clear(); media.clear();
        decks.put(1L, "Default");
        // The stock Basic here has an empty style and no question or answer formats, unlike
        // Anki's.
        addModel("Basic", new String[]{"Front", "Back"}, new String[]{"Card 1"}, "");
    }

    private long newId() { return nextId++; }

    public synchronized Map<Long, String> decks() { return new LinkedHashMap<>(decks); }

    public synchronized List<Model> models() { return new ArrayList<>(models.values()); }

    public synchronized Model model(long id) { return models.get(id); }

    public synchronized List<Note> notes() { return new ArrayList<>(notes.values()); }

    public synchronized List<Card> cardsOf(long noteId) {
        List<Card> out = new ArrayList<>();
        for (Card c : cards) if (c.noteId == noteId) out.add(c);
        return out;
    }

    public synchronized long addDeck(String name) {
        for (Map.Entry<Long, String> e : decks.entrySet()) if (e.getValue().equals(name)) return e.getKey();
        long id = newId();
        decks.put(id, name);
        return id;
    }

    public synchronized long addModel(String name, String[] fields, String[] cardNames, String css) {
        long id = newId();
        models.put(id, new Model(id, name, fields.clone(), cardNames.clone(), css));
        return id;
    }

    /** Stores the note and one card per template of its note type, all in deckId; null when either is unknown. */
    public synchronized Long addNote(long modelId, long deckId, String[] fields, Set<String> tags) {
        Model m = models.get(modelId);
        if (m == null || !decks.containsKey(deckId) || fields.length != m.fields.length) return null;
        long id = newId();
        Set<String> t = tags == null ? new LinkedHashSet<>() : new LinkedHashSet<>(tags);
        notes.put(id, new Note(id, modelId, fields.clone(), Collections.unmodifiableSet(t)));
        // One card is made for every template, whereas Anki makes no card for a template whose
        // front renders empty.
        for (int i = 0; i < m.cards.length; i++) cards.add(new Card(id, i, m.cards[i], deckId));
        return id;
    }

    /** Keeps the bytes under the preferred name, or under name-N.ext when that name is taken; returns the name used. */
    public synchronized String addMedia(String preferredName, byte[] data) {
        String name = preferredName;
        int dot = preferredName.lastIndexOf('.');
        String stem = dot > 0 ? preferredName.substring(0, dot) : preferredName;
        String ext = dot > 0 ? preferredName.substring(dot) : "";
        for (int n = 1; media.containsKey(name); n++) name = stem + "-" + n + ext;
        media.put(name, data);
        return name;
    }
}
