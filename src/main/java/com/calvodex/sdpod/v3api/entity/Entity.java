/*
 * Maps the three note entity names to fixed instances that hold the table their rows sit in, so
 * callers can read note columns from a DataObject by entity; each name has exactly one instance.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.Map;

/**
 * The note entities of the v3 API, each with the table its rows have in a notes DataObject.
 */
public final class Entity {
    /**
     * Map.of is immutable and its get throws NullPointerException for a null key, so
     * getByName(null) fails before its own check.
     */
    private static final Map<String, Entity> ENTITIES = Map.of(
            "request_note", new Entity("RequestNotes"),
            "problem_note", new Entity("ProblemNotes"),
            "change_note", new Entity("ChangeNotes"));

    private final String tableName;

    private Entity(String tableName) {
        this.tableName = tableName;
    }

    /** Throws IllegalArgumentException for a name that is no note entity. */
    public static Entity getByName(String name) {
        Entity entity = ENTITIES.get(name);
        if (entity == null) {
            throw new IllegalArgumentException("Unknown entity: " + name);
        }
        return entity;
    }

    public String getTableName() {
        return tableName;
    }
}
