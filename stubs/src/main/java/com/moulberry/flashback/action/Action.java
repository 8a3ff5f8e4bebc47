package com.moulberry.flashback.action;

import net.minecraft.resources.Identifier;

/** Stand-in for a kind of Flashback replay action, known by its name. */
public class Action {

    private final Identifier name;

    public Action(Identifier name) {
        this.name = name;
    }

    public Identifier name() {
        return name;
    }
}
