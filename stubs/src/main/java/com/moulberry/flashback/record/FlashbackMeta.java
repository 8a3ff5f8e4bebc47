package com.moulberry.flashback.record;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.UUID;

/** Stand-in for Flashback's replay metadata (metadata.json): its chunks in order, markers by tick, length and name. */
public class FlashbackMeta {

    private static final Gson GSON = new Gson();

    public UUID replayIdentifier = UUID.randomUUID();
    public String name = "Unnamed";
    public int totalTicks;
    public LinkedHashMap<String, FlashbackChunkMeta> chunks = new LinkedHashMap<>();
    public TreeMap<Integer, ReplayMarker> replayMarkers = new TreeMap<>();

    public JsonObject toJson() {
        return GSON.toJsonTree(this).getAsJsonObject();
    }

    public static FlashbackMeta fromJson(JsonObject json) {
        return GSON.fromJson(json, FlashbackMeta.class);
    }
}
