package com.moulberry.flashback.action;

import com.moulberry.flashback.compat.simple_voice_chat.ActionSimpleVoiceChatSound;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;

/** Stand-in for Flashback's action registry; the voice chat action is there only with Simple Voice Chat. */
public final class ActionRegistry {

    public static final Action NEXT_TICK = new Action(Identifier.fromNamespaceAndPath("flashback", "action/next_tick"));
    public static final Action LEVEL_CHUNK_CACHED =
            new Action(Identifier.fromNamespaceAndPath("flashback", "action/level_chunk_cached"));
    /**
     * Holds just these two and the optional voice chat action, while Flashback registers many more
     * kinds of action.
     */
    private static final List<Action> ACTIONS = new ArrayList<>(List.of(NEXT_TICK, LEVEL_CHUNK_CACHED));

    static {
        if (FabricLoader.getInstance().isModLoaded("voicechat")) ACTIONS.add(ActionSimpleVoiceChatSound.INSTANCE);
    }

    private ActionRegistry() {}

    public static List<Action> getActions() {
        return ACTIONS;
    }

    public static Action getAction(Identifier name) {
        return ACTIONS.stream().filter(a -> a.name().equals(name)).findFirst().orElse(null);
    }
}
