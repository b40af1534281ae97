// Stand-in for the Fabric loader's global property service for Mixin: named values shared by Mixin and MixinExtras in this JVM
package net.fabricmc.loader.impl.launch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

/** Tablica wartości Mixina (wersja, konfiguracje, usługa MixinExtras) na czas działania JVM. */
public final class WlasciwosciMixin implements IGlobalPropertyService {
    private final Map<IPropertyKey, Object> wartosci = new ConcurrentHashMap<>();

    private record Klucz(String nazwa) implements IPropertyKey {
    }

    @Override
    public IPropertyKey resolveKey(String nazwa) {
        return new Klucz(nazwa);
    }

    @Override
    public <T> T getProperty(IPropertyKey klucz) {
        return getProperty(klucz, null);
    }

    @Override
    public void setProperty(IPropertyKey klucz, Object wartosc) {
        if (wartosc == null) wartosci.remove(klucz);
        else wartosci.put(klucz, wartosc);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey klucz, T domyslna) {
        return (T) wartosci.getOrDefault(klucz, domyslna);
    }

    @Override
    public String getPropertyString(IPropertyKey klucz, String domyslna) {
        Object w = wartosci.get(klucz);
        return w != null ? w.toString() : domyslna;
    }
}
