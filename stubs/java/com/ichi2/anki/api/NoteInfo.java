// Stand-in for AnkiDroid's API (AnkiDroid is another app, not on Maven Central): only the members this app calls.
package com.ichi2.anki.api;

import java.util.Set;

/** A note as the host reports it: its id, its key (the first field), its fields and tags. */
public class NoteInfo {
    private final long id;
    private final String[] fields;
    private final Set<String> tags;

    NoteInfo(long id, String[] fields, Set<String> tags) {
        this.id = id;
        this.fields = fields;
        this.tags = tags;
    }

    public long getId() { return id; }

    public String getKey() { return fields.length > 0 ? fields[0] : ""; }

    public String[] getFields() { return fields.clone(); }

    public Set<String> getTags() { return tags; }
}
