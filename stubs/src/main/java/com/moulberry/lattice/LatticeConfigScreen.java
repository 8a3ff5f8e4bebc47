package com.moulberry.lattice;

import com.moulberry.lattice.element.LatticeElements;

import net.minecraft.client.gui.screens.Screen;

/**
 * Stand-in for Lattice's config screen: prints each category and its visible options, and sets an
 * option (by its field name) on the live object from `set option value`.
 */
public class LatticeConfigScreen extends Screen {

    private final LatticeElements elements;

    public LatticeConfigScreen(LatticeElements elements, Screen parent) {
        super(elements.title);
        this.elements = elements;
    }

    /**
     * Prints the options as text and takes typed commands, while Lattice's screen draws them as
     * widgets.
     */
    @Override
    public void print() {
        System.out.println("== " + title.getString() + " ==");
        print(elements, "");
    }

    private static void print(LatticeElements category, String indent) {
        System.out.println(indent + "[" + category.title.getString() + "]");
        category.options.stream().filter(LatticeElements.Option::visible).forEach(o -> System.out.println(indent + "  " + o));
        category.subcategories.forEach(c -> print(c, indent + "  "));
    }

    @Override
    public boolean command(String name, String argument) {
        if (!name.equals("set")) return false;
        String[] parts = argument.split(" ", 2);
        LatticeElements.Option option = find(elements, parts[0]);
        if (option == null || parts.length < 2) {
            System.out.println("No option " + parts[0] + " on this screen (usage: set <option> <value>)");
            return true;
        }
        try {
            option.set(parts[1]);
            print();
        } catch (IllegalAccessException | NumberFormatException e) {
            System.out.println("Can't set " + parts[0] + " to " + parts[1] + ": " + e.getMessage());
        }
        return true;
    }

    private static LatticeElements.Option find(LatticeElements category, String name) {
        for (LatticeElements.Option option : category.options) {
            if (option.visible() && option.field().getName().equalsIgnoreCase(name)) {
                return option;
            }
        }
        for (LatticeElements sub : category.subcategories) {
            LatticeElements.Option option = find(sub, name);
            if (option != null) return option;
        }
        return null;
    }
}
