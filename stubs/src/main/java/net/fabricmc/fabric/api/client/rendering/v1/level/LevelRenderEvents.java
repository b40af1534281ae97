// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents: points in a world frame.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    /** Start of the main world pass. */
    public static final Event<StartMain> START_MAIN = new Event<>(list -> ctx -> {
        for (StartMain l : list) l.startMain(ctx);
    });
    /** While the frame's draws are collected. */
    public static final Event<CollectSubmits> COLLECT_SUBMITS = new Event<>(list -> ctx -> {
        for (CollectSubmits l : list) l.collectSubmits(ctx);
    });
    /** End of the main world pass. */
    public static final Event<EndMain> END_MAIN = new Event<>(list -> ctx -> {
        for (EndMain l : list) l.endMain(ctx);
    });

    private LevelRenderEvents() {
    }

    @FunctionalInterface
    public interface StartMain {
        void startMain(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface EndMain {
        void endMain(LevelRenderContext context);
    }
}
