package com.telrorix.video.dorisui.overlay.config;

import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * The JS overlay shown over the player from its button: its type ("side" keeps the video beside
 * it), the button's icon, and its components, each a registered RN component (or the TV X-Ray view,
 * named "tvx") with its place ("side", "bottom" or "full") and initial props.
 */
public class OverlayConfig {
    public static final String TVX = "tvx";

    private final String type;
    private final String buttonIconUrl;
    private final List<Component> components;

    public OverlayConfig(String type, String buttonIconUrl, List<Component> components) {
        this.type = type;
        this.buttonIconUrl = buttonIconUrl;
        this.components = components;
    }

    /** The TV X-Ray component's initial props, or null when there is none. */
    @Nullable
    public static Bundle getTvxConfig(@Nullable OverlayConfig config) {
        // Searched across all places, and the first TVX component in list order wins.
        Component tvx = config == null ? null : config.find(c -> TVX.equals(c.name));
        // A TVX component without props still gives an empty bundle, so null only means there is
        // no TVX component.
        return tvx == null ? null : tvx.initialProps != null ? tvx.initialProps : new Bundle();
    }

    public boolean isValid() {
        // Needs a type and at least one component. A null component list throws here instead of
        // reading as invalid.
        return type != null && !components.isEmpty();
    }

    public boolean isSide() {
        return "side".equals(type);
    }

    public String getButton() {
        return buttonIconUrl;
    }

    /** The first component placed at the given place, or null. */
    @Nullable
    public Component getComponent(String place) {
        // Matches on the component's type field, which holds its place, not on its name. A null
        // place throws.
        return find(c -> place.equals(c.type));
    }

    @Nullable
    private Component find(java.util.function.Predicate<Component> predicate) {
        // The first match in list order wins, so a later component at the same place is never
        // used.
        for (Component component : components) {
            if (predicate.test(component)) {
                return component;
            }
        }
        return null;
    }

    public static class Component {
        public final String name;
        public final String type;
        @Nullable public final Bundle initialProps;

        public Component(String name, String type, @Nullable Bundle initialProps) {
            this.name = name;
            this.type = type;
            this.initialProps = initialProps;
        }
    }
}
