/*
 * Keeps the local player's outfit in sync over the relay and answers, for any rendered avatar,
 * which catalogue items it wears. tick builds a signature from the nick, the outfit and the ear
 * colour, and sends only when it differs from the last one sent; odnow clears it to force a
 * resend. Avatars are resolved in a fixed order, GUI preview, then own player, then other present
 * player. Preview avatars get stable negative ids from idPodgladu, and podglad maps them back to
 * the previewed item.
 */
package pl.talmelix.kosmetyki;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.player.Player;

import pl.talmelix.Dostep;
import pl.talmelix.Jezyk;
import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.ping.Obecni;
import pl.talmelix.ping.Przekaznik;

/**
 * Kosmetyki: rozsyłanie własnego stroju przez przekaźnik, lista rzeczy noszonych
 * przez rysowanego gracza oraz awatary podglądu w GUI.
 */
public final class Kosmetyki {

    private Kosmetyki() {}

    /** Co poszło ostatnio — by nie wysyłać tego samego ponownie. */
    private static String wyslane;

    public static void tick() {
        Przekaznik p = TalmelixClient.przekaznik;
        // Without a connected relay the signature is dropped, so the outfit is sent again after
        // reconnecting.
        if (p == null || !p.polaczony()) { wyslane = null; return; }
        Konfig k = TalmelixClient.konfig;

        Map<String, String> stroj = Szafa.moj();
        // Wariant uszu z pierwszej noszonej rzeczy, która go ma.
        String uszy = Szafa.wariantUszu(Szafa.pierwsza(Szafa.noszone(), id -> Szafa.wariantUszu(id) != null));
        String nick = Minecraft.getInstance().getUser().getName();
        String moje = nick + "|" + stroj + "|" + k.uszyKolor;
        // An unchanged signature skips sending, so the relay gets one message per change rather
        // than one per tick.
        if (moje.equals(wyslane)) return;
        wyslane = moje;
        p.wyslijKosmetyki(nick, stroj, uszy, k.uszyKolor);
    }

    /** Obecny gracz odpowiadający rysowanemu awatarowi; null bez dostępu lub gdy to nie gracz. */
    public static Obecni.Gracz gracz(AvatarRenderState s) {
        Minecraft mc = Minecraft.getInstance();
        // Blocked access or no loaded level gives null, which noszone and KatalogWarstwa treat as
        // nothing to draw.
        if (Dostep.zablokowany() || mc.level == null) return null;
        if (mc.level.getEntity(s.id) instanceof Player p)
            return Obecni.gracz(p.getGameProfile().name());
        return null;
    }

    /**
     * Rzeczy noszone przez rysowany awatar: podglądana rzecz w GUI, moja szafa
     * albo strój innego gracza.
     */
    public static List<String> noszone(AvatarRenderState s) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return List.of();
        String podglad = podglad(s);
        // A preview avatar wears exactly its previewed item. Next come the own wardrobe and then
        // another player's outfit, and an unknown player gives an empty list.
        if (podglad != null) return List.of(podglad);
        if (s.id == mc.player.getId()) return Szafa.noszone();
        Obecni.Gracz g = gracz(s);
        return g == null ? List.of() : Szafa.noszone(g.stroj());
    }

    /** Lista noszonych rzeczy do dopisania obok nicku; "" gdy nic. */
    public static String opisStroju(Obecni.Gracz g) {
        List<String> nazwy = new ArrayList<>();
        for (String id : Szafa.noszone(g.stroj())) nazwy.add(Szafa.rzecz(id).nazwa());
        // The ears label appears only when no items are worn and the player has an ear variant.
        if (nazwy.isEmpty() && g.uszy() != null) nazwy.add(Jezyk.t("cmd.uszy"));
        // Example: items named A and B give " · A, B", with the leading separator ready to append
        // after the nick.
        return nazwy.isEmpty() ? "" : " · " + String.join(", ", nazwy);
    }

    // --- podgląd w GUI ---------------------------------------------------------------------

    /** Ujemne id awatara podglądu → podglądana rzecz. */
    private static final Map<Integer, String> PODGLAD = new ConcurrentHashMap<>();
    /**
     * Accessed only inside the synchronized idPodgladu. PODGLAD is a concurrent map because
     * podglad also reads it without the lock.
     */
    private static final Map<String, Integer> ID_PODGLADU = new HashMap<>();

    /**
     * Id awatara podglądu dla rzeczy — ujemne, od -1000 w dół, stałe dla danej rzeczy.
     */
    public static synchronized int idPodgladu(String rzecz) {
        return ID_PODGLADU.computeIfAbsent(rzecz, r -> {
            // Ids count down with the map size, so the first item gets -1000 and the second -1001.
            // computeIfAbsent returns the stored id on later calls for the same item.
            int id = -1000 - ID_PODGLADU.size();
            PODGLAD.put(id, r);
            return id;
        });
    }

    /** Rzecz podglądana przez ten awatar w GUI albo null. */
    public static String podglad(AvatarRenderState s) {
        // Only negative ids are looked up, and a negative id with no registered item also gives
        // null.
        return s.id < 0 ? PODGLAD.get(s.id) : null;
    }

    /** Wymusza ponowne wysłanie stroju przy następnym tiku. */
    public static void odnow() {
        // Clearing the signature makes the next tick's comparison fail, so the current outfit is
        // sent even if unchanged.
        wyslane = null;
    }
}
