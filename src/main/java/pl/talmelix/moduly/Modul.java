/*
 * Enumerates the client's modules with an icon, a default state and fixed-on or announced-off
 * flags, and decides whether each one is active. wlaczony checks in order: the access gate, admin
 * locks from BlokadyAdmina, the WIZUALIA group, the fixed flags, and only then the saved config. A
 * lock therefore always overrides the user's choice. Display text comes from language keys built
 * from the constant name, the same name BlokadyAdmina uses as the lock key.
 */
package pl.talmelix.moduly;

import pl.talmelix.Dostep;
import pl.talmelix.Jezyk;
import pl.talmelix.TalmelixClient;

/** Moduły klienta. */
public enum Modul {
    /**
     * Arguments are icon, on by default, always on and announced. PINGI and STATY are always on,
     * yet missing access or an admin lock still turns them off, because those checks come first.
     */
    PINGI    ("menu_pingi",   true,  true,  false),
    HUD_DRUZYNY("hud_serce", true, false, false),
    MUZYKA ("nuta", false, false, false),
    ZABOJSTWA ("czaszka", false, false, false),
    KILLFEED ("killfeed", true, false, false),
    CELOWNIK ("celownik", false, false, false),
    CZAT     ("menu_czat",    true,  false, false),
    ZDROWIE("zdrowie", true, false, false),
    FREELOOK ("freelook",     true,  false, false),
    FULLBRIGHT("fullbright", false, false, false),
    ZOOM ("zoom", true, false, false),
    CZAS ("czas", false, false, false),
    /**
     * Master switch for the five modules listed in wWizualiach.
     */
    WIZUALIA ("niebo", true, false, false),
        // Moduły wizualne: działają tylko przy włączonej WIZUALIA.
    ATMOSFERA ("atmosfera", false, false, false),
    NIEBO ("niebo", false, false, false),
    MGLA ("mgla", false, false, false),
    TRAFIENIA ("trafienia", false, false, false),
    SHADERY ("shadery", false, false, false),
    STATY ("enemy", true, true, false);

    public final String ikona;
    /** Czy domyślnie włączony (gdy brak w config). */
    public final boolean domyslnie;
    /** Zawsze włączony, bez przełącznika. */
    public final boolean zawsze;
    /** Moduł zapowiedziany — zawsze WYŁĄCZONY, bez przełącznika. */
    public final boolean wkrotce;

    Modul(String ikona, boolean domyslnie, boolean zawsze, boolean wkrotce) {
        this.ikona = ikona; this.domyslnie = domyslnie; this.zawsze = zawsze;
        this.wkrotce = wkrotce;
    }

    /** Nazwa wyświetlana w aktualnym języku (klucze modul.*). */
    public String nazwa() { return Jezyk.t("modul." + name()); }

    /** Opis jednolinijkowy (klucze modul.*.opis). */
    public String opis() { return Jezyk.t("modul." + name() + ".opis"); }

    /** Czy moduł jest włączony: najpierw dostęp, blokady admina i grupa
     *  WIZUALIA, potem zawsze/wkrotce, na końcu config. */
    public boolean wlaczony() {
        if (Dostep.zablokowany()) return false; // brak dostępu
        if (BlokadyAdmina.zablokowany(this)) return false; // kłódka u admina
        // WIZUALIA goes through the same checks, so locking or disabling it switches off the whole
        // visual group.
        if (wWizualiach() && !WIZUALIA.wlaczony()) return false;
        if (zawsze) return true;
        if (wkrotce) return false;
        // Saved choice by constant name; no entry falls back to the enum default.
        Boolean c = TalmelixClient.konfig.moduly.get(name());
        return c == null ? domyslnie : c;
    }

    public void przelacz() {
        if (zawsze || wkrotce) return; // ani zawsze, ani wkrotce się nie przełącza
        if (BlokadyAdmina.zablokowany(this)) return; // zablokowany przez admina
        // Saves the opposite of the effective state, not of the saved value. For example,
        // ATMOSFERA shown off because WIZUALIA is off gets saved as on.
        TalmelixClient.konfig.moduly.put(name(), !wlaczony());
        TalmelixClient.konfig.zapisz();
    }

    /** Czy moduł ma podmenu ustawień. */
    public boolean maUstawienia() {
        return this == HUD_DRUZYNY || this == MUZYKA || this == ZABOJSTWA || this == KILLFEED
            || this == CELOWNIK
            || this == CZAT || this == ZDROWIE || this == FREELOOK || this == WIZUALIA
            || this == FULLBRIGHT || this == ZOOM || this == CZAS;
    }

    /** Czy moduł należy do grupy WIZUALIA (działa tylko, gdy ona jest włączona). */
    public boolean wWizualiach() {
        return this == NIEBO || this == ATMOSFERA || this == MGLA
            || this == TRAFIENIA || this == SHADERY;
    }
}
