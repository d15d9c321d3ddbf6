// Stand-in for Minecraft's StateHolder: property values of one state, with a table to the neighbouring states so every combination is one shared instance.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    private Map<Property<?>, Map<Comparable<?>, S>> neighbours;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public <T extends Comparable<T>> S cycle(Property<T> property) {
        return setValue(property, findNextInCollection(property.getPossibleValues(), getValue(property)));
    }

    private static <T> T findNextInCollection(Collection<T> collection, T value) {
        Iterator<T> iterator = collection.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().equals(value)) {
                return iterator.hasNext() ? iterator.next() : collection.iterator().next();
            }
        }
        return iterator.next();
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public <T extends Comparable<T>> boolean hasProperty(Property<T> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        return value == null ? Optional.empty() : Optional.of(property.getValueClass().cast(value));
    }

    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        Comparable<?> current = values.get(property);
        if (current == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        return setValueInternal(property, value, current);
    }

    public <T extends Comparable<T>, V extends T> S trySetValue(Property<T> property, V value) {
        Comparable<?> current = values.get(property);
        return current == null ? self() : setValueInternal(property, value, current);
    }

    private <T extends Comparable<T>, V extends T> S setValueInternal(Property<T> property, V value, Comparable<?> current) {
        if (current.equals(value)) return self();
        S neighbour = neighbours.get(property).get(value);
        if (neighbour == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner + ", it is not an allowed value");
        }
        return neighbour;
    }

    @SuppressWarnings("unchecked")
    private S self() {
        return (S) this;
    }

    /** Links this state to every state differing in one property; called once by the StateDefinition. */
    public void populateNeighbours(Map<Map<Property<?>, Comparable<?>>, S> states) {
        if (neighbours != null) throw new IllegalStateException();
        Map<Property<?>, Map<Comparable<?>, S>> table = new HashMap<>();
        for (Property<?> property : values.keySet()) {
            Map<Comparable<?>, S> byValue = new HashMap<>();
            // Unlike Minecraft, the table here also maps each property's current value, but
            // setValueInternal returns self before it would read that entry.
            for (Comparable<?> value : property.getPossibleValues()) {
                Map<Property<?>, Comparable<?>> key = new LinkedHashMap<>(values);
                key.put(property, value);
                byValue.put(value, states.get(key));
            }
            table.put(property, byValue);
        }
        neighbours = table;
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public String toString() {
        StringBuilder builder = new StringBuilder().append(owner);
        if (!values.isEmpty()) {
            builder.append('[');
            builder.append(values.entrySet().stream()
                    .map(e -> e.getKey().getName() + "=" + ((Property) e.getKey()).getName((Comparable) e.getValue()))
                    .collect(Collectors.joining(",")));
            builder.append(']');
        }
        return builder.toString();
    }

}
