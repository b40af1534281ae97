// Stand-in for Minecraft's net.minecraft.world.scores.criteria.ObjectiveCriteria: what an objective counts and how it is drawn.
package net.minecraft.world.scores.criteria;

public final class ObjectiveCriteria {
    public static final ObjectiveCriteria DUMMY = new ObjectiveCriteria("dummy", RenderType.INTEGER);
    public static final ObjectiveCriteria HEALTH = new ObjectiveCriteria("health", RenderType.HEARTS);

    private final String nazwa;
    private final RenderType renderType;

    private ObjectiveCriteria(String nazwa, RenderType renderType) {
        this.nazwa = nazwa;
        this.renderType = renderType;
    }

    @Override
    public String toString() {
        return nazwa;
    }

    public enum RenderType {
        INTEGER, HEARTS
    }
}
