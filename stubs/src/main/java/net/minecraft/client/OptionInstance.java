// Stand-in for Minecraft's net.minecraft.client.OptionInstance: one option value
package net.minecraft.client;

public class OptionInstance<T> {
    private final T wartosc;

    public OptionInstance(T wartosc) { this.wartosc = wartosc; }

    public T get() { return wartosc; }
}
