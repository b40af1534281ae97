// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderType: a named render setup; the name keys the vertex counts.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
    private final String name;
    private final RenderSetup setup;

    protected RenderType(String name, RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }

    public String name() {
        return name;
    }

    public RenderSetup setup() {
        return setup;
    }

    @Override
    public String toString() {
        return setup.textures().isEmpty() ? name : name + setup.textures().values();
    }
}
