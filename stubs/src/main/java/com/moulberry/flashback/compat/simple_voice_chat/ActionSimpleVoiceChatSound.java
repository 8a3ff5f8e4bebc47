package com.moulberry.flashback.compat.simple_voice_chat;

import com.moulberry.flashback.action.Action;

import net.minecraft.resources.Identifier;

/** Stand-in for Flashback's voice chat action. */
public class ActionSimpleVoiceChatSound extends Action {

    public static final ActionSimpleVoiceChatSound INSTANCE = new ActionSimpleVoiceChatSound();

    /**
     * Only gives the action its name; nothing here plays the recorded sound back in a replay, as
     * Flashback's action does.
     */
    private ActionSimpleVoiceChatSound() {
        super(Identifier.fromNamespaceAndPath("flashback", "action/simple_voice_chat_sound_optional"));
    }
}
