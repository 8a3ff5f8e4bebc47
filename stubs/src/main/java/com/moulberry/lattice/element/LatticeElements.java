package com.moulberry.lattice.element;

import com.moulberry.lattice.annotation.LatticeOption;
import com.moulberry.lattice.annotation.constraint.LatticeIntRange;
import com.moulberry.lattice.annotation.constraint.LatticeShowIf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Stand-in for Lattice's elements: a category of options read from an object's annotations, and its subcategories. */
public class LatticeElements {

    public final Component title;
    public final List<Option> options = new ArrayList<>();
    public final List<LatticeElements> subcategories = new ArrayList<>();

    private LatticeElements(Component title) {
        this.title = title;
    }

    public static LatticeElements fromAnnotations(Component title, Object object) {
        LatticeElements elements = new LatticeElements(title);
        // Adds options from the object's own public fields only and never fills subcategories,
        // unlike Lattice, which also builds nested categories from fields marked as categories.
        for (Field field : object.getClass().getFields()) {
            LatticeOption option = field.getAnnotation(LatticeOption.class);
            if (option != null) elements.options.add(new Option(object, field, option));
        }
        return elements;
    }

    /** One option: a field of the live object. */
    public record Option(Object owner, Field field, LatticeOption option) {

        public String title() {
            return Component.translatable(option.title()).getString();
        }

        public boolean visible() {
            LatticeShowIf showIf = field.getAnnotation(LatticeShowIf.class);
            try {
                return showIf == null || (boolean) owner.getClass().getMethod(showIf.function()).invoke(owner);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        public Object value() throws IllegalAccessException {
            return field.get(owner);
        }

        /** Sets the field from typed text; an int is kept within its range's clamps. */
        public void set(String text) throws IllegalAccessException {
            LatticeIntRange range = field.getAnnotation(LatticeIntRange.class);
            if (field.getType() == int.class) {
                int value = Integer.parseInt(text.trim());
                field.setInt(owner, range == null ? value : Math.clamp(value, range.clampMin(), range.clampMax()));
            } else if (field.getType() == boolean.class) {
                field.setBoolean(owner, Boolean.parseBoolean(text.trim()));
            } else {
                field.set(owner, text);
            }
        }

        @Override
        public String toString() {
            LatticeIntRange range = field.getAnnotation(LatticeIntRange.class);
            try {
                return title() + " [" + field.getName() + "] = " + value()
                        + (range == null ? "" : " (" + range.min() + "-" + range.max() + ")")
                        + " - " + Component.translatable(option.description()).getString();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
