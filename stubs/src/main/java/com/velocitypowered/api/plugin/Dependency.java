/* Stand-in for the Velocity API (com.velocitypowered.api), not the real one: only the members FoxGate and bStats call. */
package com.velocitypowered.api.plugin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A plugin another plugin needs, or may use. */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Dependency {
    String id();

    boolean optional() default false;
}
