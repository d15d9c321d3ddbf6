// Stand-in for Minecraft's ComponentSerialization: the codecs of chat text ("text"/"translate"+"with", "extra", style keys).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(write(input, ops));
        }

        @Override
        public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(Pair.of(read(input, ops), ops.empty()));
            } catch (IllegalArgumentException e) {
                return DataResult.error(e::getMessage);
            }
        }
    };

    /** The text crosses the network as NBT written by CODEC. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
            (buf, component) -> buf.writeNbt(CODEC.encodeStart(buf.registryAccess().createSerializationContext(NbtOps.INSTANCE), component).getOrThrow()),
            buf -> CODEC.parse(buf.registryAccess().createSerializationContext(NbtOps.INSTANCE), (Tag) buf.readNbt()).getOrThrow());

    private ComponentSerialization() {
    }

    /**
     * A plain literal with no siblings and no style is still written as a map holding only "text"
     * here, whereas Minecraft writes such a text as a bare string.
     */
    private static <T> T write(Component component, DynamicOps<T> ops) {
        Map<String, T> map = new LinkedHashMap<>();
        if (component instanceof MutableComponent m && m.key != null) {
            map.put("translate", ops.createString(m.key));
            if (m.args.length > 0) {
                List<T> args = new ArrayList<>();
                for (Object arg : m.args) args.add(writeArg(arg, ops));
                map.put("with", ops.createList(args.stream()));
            }
        } else {
            map.put("text", ops.createString(component instanceof MutableComponent m && m.literal != null ? m.literal : component.plainCopy().getString()));
        }
        if (!component.getSiblings().isEmpty()) {
            List<T> extra = new ArrayList<>();
            for (Component sibling : component.getSiblings()) extra.add(write(sibling, ops));
            map.put("extra", ops.createList(extra.stream()));
        }
        Style style = component.getStyle();
        if (style.getColor() != null) map.put("color", ops.createString(style.getColor().serialize()));
        // Only true is written, so an explicit false, which Style keeps apart from unset, is lost
        // here; Minecraft writes a false flag as well.
        if (style.isBold()) map.put("bold", ops.createBoolean(true));
        if (style.isItalic()) map.put("italic", ops.createBoolean(true));
        if (style.isUnderlined()) map.put("underlined", ops.createBoolean(true));
        if (style.isStrikethrough()) map.put("strikethrough", ops.createBoolean(true));
        if (style.isObfuscated()) map.put("obfuscated", ops.createBoolean(true));
        ClickEvent click = style.getClickEvent();
        if (click != null) {
            T event = ops.emptyMap();
            event = ops.mergeToMap(event, ops.createString("action"), ops.createString(click.getAction().getSerializedName())).getOrThrow();
            event = ops.mergeToMap(event, ops.createString("value"), ops.createString(click.getValue())).getOrThrow();
            map.put("clickEvent", event);
        }
        T out = ops.emptyMap();
        for (Map.Entry<String, T> e : map.entrySet()) out = ops.mergeToMap(out, ops.createString(e.getKey()), e.getValue()).getOrThrow();
        return out;
    }

    /** A text argument is written as text, a number as a number, anything else as its string. */
    private static <T> T writeArg(Object arg, DynamicOps<T> ops) {
        return switch (arg) {
            case Component c -> write(c, ops);
            case Integer i -> ops.createInt(i);
            case Long l -> ops.createLong(l);
            case Short v -> ops.createShort(v);
            case Byte v -> ops.createByte(v);
            case Float f -> ops.createFloat(f);
            case Double d -> ops.createDouble(d);
            default -> ops.createString(String.valueOf(arg));
        };
    }

    private static <T> Map<String, T> fields(T input, DynamicOps<T> ops) {
        Map<String, T> map = new LinkedHashMap<>();
        ops.getMapValues(input).getOrThrow(IllegalArgumentException::new)
                .forEach(p -> map.put(ops.getStringValue(p.getFirst()).getOrThrow(IllegalArgumentException::new), p.getSecond()));
        return map;
    }

    private static <T> MutableComponent read(T input, DynamicOps<T> ops) {
        DataResult<String> plain = ops.getStringValue(input);
        // Input must be a string or a map here; a list, which Minecraft reads as a first text
        // followed by its siblings, fails in fields and decode turns that into an error result.
        if (plain.isSuccess()) return Component.literal(plain.getOrThrow());
        Map<String, T> map = fields(input, ops);
        MutableComponent out;
        if (map.containsKey("translate")) {
            String key = ops.getStringValue(map.get("translate")).getOrThrow(IllegalArgumentException::new);
            List<Object> args = new ArrayList<>();
            if (map.containsKey("with")) {
                ops.getStream(map.get("with")).getOrThrow(IllegalArgumentException::new).forEach(arg -> {
                    DataResult<String> s = ops.getStringValue(arg);
                    DataResult<Number> n = ops.getNumberValue(arg);
                    args.add(s.isSuccess() ? s.getOrThrow() : n.isSuccess() ? n.getOrThrow() : read(arg, ops));
                });
            }
            out = Component.translatable(key, args.toArray());
        } else {
            out = Component.literal(map.containsKey("text") ? ops.getStringValue(map.get("text")).getOrThrow(IllegalArgumentException::new) : "");
        }
        if (map.containsKey("extra")) {
            ops.getStream(map.get("extra")).getOrThrow(IllegalArgumentException::new).forEach(e -> out.append(read(e, ops)));
        }
        // Only colour, the five formats and clickEvent are read; the font, insertion and
        // hoverEvent keys that Minecraft reads are ignored.
        Style style = Style.EMPTY;
        if (map.containsKey("color")) style = style.withColor(TextColor.parseColor(ops.getStringValue(map.get("color")).getOrThrow(IllegalArgumentException::new)));
        if (flag(map, "bold", ops)) style = style.withBold(true);
        if (flag(map, "italic", ops)) style = style.withItalic(true);
        if (flag(map, "underlined", ops)) style = style.withUnderlined(true);
        if (flag(map, "strikethrough", ops)) style = style.withStrikethrough(true);
        if (flag(map, "obfuscated", ops)) style = style.withObfuscated(true);
        if (map.containsKey("clickEvent")) {
            Map<String, T> event = fields(map.get("clickEvent"), ops);
            String action = ops.getStringValue(event.get("action")).getOrThrow(IllegalArgumentException::new);
            String value = ops.getStringValue(event.get("value")).getOrThrow(IllegalArgumentException::new);
            style = style.withClickEvent(new ClickEvent(ClickEvent.Action.valueOf(action.toUpperCase(java.util.Locale.ROOT)), value));
        }
        return out.setStyle(style);
    }

    private static <T> boolean flag(Map<String, T> map, String key, DynamicOps<T> ops) {
        return map.containsKey(key) && ops.getBooleanValue(map.get(key)).result().orElse(false);
    }
}
