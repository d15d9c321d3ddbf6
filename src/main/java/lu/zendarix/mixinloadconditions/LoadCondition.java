package lu.zendarix.mixinloadconditions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Applies a mixin only when the named mod is loaded. Read from the mixin's class file by {@link LoadConditionPlugin},
 * which Mixin asks before it applies each mixin of the config.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface LoadCondition {
    /** The mod id that must be loaded. */
    String loadIf();
}
