/*
 * Defines the six ping kinds. Each kind carries a frame colour, a text colour, an icon key, a
 * seconds value and a flag that marks commander orders. The two static arrays split the kinds
 * between the player wheel and the order wheel. Both the translated label and the name lookup work
 * from the constant name, so renaming a constant changes both.
 */
package pl.talmelix.ping;

import pl.talmelix.Jezyk;

/**
 * Rodzaje pingow: trzy pingi gracza i trzy rozkazy dowodcy, kazda grupa na osobnym kolku.
 */
public enum PingType {

	WROG(0xFFFF5A5A, 0xFFFF8A8A, "enemy", 6, false),
	BAIT(0xFFC08CFF, 0xFFD4B0FF, "bait", 1.5, false),
	POMOC(0xFF5FD38D, 0xFF8FE0B0, "help", 20, false),

	/* Rozkazy dowodcy. Sa osobna grupa i osobne kolko. */
	PUSH(0xFFF2C94C, 0xFFFFB066, "push", 15, true),
	ZBIORKA(0xFFF2C94C, 0xFFF2C94C, "rally", 20, true),
	COFKA(0xFFF2C94C, 0xFF8FD2FF, "retreat", 10, true);

	/**
	 * Each constant sits in exactly one of these arrays, and which one matches its rozkaz flag.
	 */
	public static final PingType[] KOLO_GRACZA = {WROG, BAIT, POMOC};
	public static final PingType[] KOLO_ROZKAZOW = {PUSH, ZBIORKA, COFKA};

	/** Kolor ramki. */
	public final int ramka;

	/** Kolor tekstu. */
	public final int tekst;
	public final String ikona;
	public final double sekundy;

	/**
	 * Rozkaz dowodcy. Nie idzie na to samo kolko co pingi gracza i wymaga uprawnien oficera.
	 */
	public final boolean rozkaz;

	PingType(int ramka, int tekst, String ikona, double sekundy, boolean rozkaz) {
		this.ramka = ramka;
		this.tekst = tekst;
		this.ikona = ikona;
		this.sekundy = sekundy;
		this.rozkaz = rozkaz;
	}

	/** Przetlumaczona nazwa typu. */
	public String nazwa() {
		return Jezyk.t("ping." + name());
	}

	/**
	 * Compares against name() ignoring case, so "wrog" returns WROG. An unknown or null string
	 * returns null, because equalsIgnoreCase(null) is false.
	 */
	public static PingType zNazwy(String s) {
		for (PingType t : values()) {
			if (t.name().equalsIgnoreCase(s)) {
				return t;
			}
		}
		return null;
	}
}
