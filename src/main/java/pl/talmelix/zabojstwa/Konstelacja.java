/*
 * Builds and plays a timed sky effect: stars leave the player figure's joints, arc into a posed
 * constellation, get joined by lines, and fade while the nick appears letter by letter. `start`
 * runs once. It measures joint positions on a standing and a posed player model, precomputes every
 * star's flight and fade times plus the line and background data, and stores them in a `Stan` in
 * `p.stan`. `tick` then fires one-shot sounds keyed to elapsed milliseconds. `rysuj` draws each
 * frame in layers, using camera-relative positions derived from that shared state and the camera's
 * right, up and forward vectors.
 */
package pl.talmelix.zabojstwa;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import pl.talmelix.muzyka.Napis;
import pl.talmelix.muzyka.NapisSwiat;
import pl.talmelix.render.Bufory;

/**
 * Konstelacja na niebie: 18 gwiazd wylatuje ze stawów postaci gracza, przylatuje łukiem na niebo,
 * układa się w figurę z szeroko rozłożonymi ramionami, łączy się liniami i gaśnie.
 * Obok figury wschodzi nick, litera po literze.
 */
final class Konstelacja {
  /**
   * Total length of the effect in milliseconds; every other time constant here is measured from
   * the same zero.
   */
  static final long ZYCIE = 5800;

  /**
   * Millisecond marks: first fade-in end and base departure, nick start, line fade, nick fade, and
   * the base moment stars begin to fade.
   */
  private static final long ZAPALA_DO = 300, ODLOT_OD = 300, NAPIS_OD = 2250, LINIE_GASNA_OD = 4300,
      NAPIS_GASNIE_OD = 4700, GASNIE_OD = 4550;
  /**
   * Distance of the figure centre from the camera in blocks, its elevation in degrees, and the
   * figure's height in blocks after scaling.
   */
  private static final float ODL = 22.0f, WZNIESIENIE = 21.5f, WYS = 8.6f;
  private static final int BIEL = 0xF6F9FF, BLEKIT = 0xA6C6FF, LINIA = 0xC2D8FF, GRANAT = 0x0A1230,
      NIEBO_NOCA = 0x1A2A66;

  // Indeksy gwiazd-stawów postaci.
  private static final int G_LG = 0, G_PG = 1, G_PD = 2, G_LD = 3, // głowa (cztery narożniki)
      SZYJA = 4, BARK_P = 5, BARK_L = 6, LOKIEC_P = 7, LOKIEC_L = 8, DLON_P = 9, DLON_L = 10,
      MIEDNICA = 11, BIODRO_P = 12, BIODRO_L = 13, KOLANO_P = 14, KOLANO_L = 15, STOPA_P = 16,
      STOPA_L = 17, ILE = 18;

  // Linie: {a, b}; b=-1 = linia do brody (środek dolnej krawędzi głowy).
  private static final int[][] LINIE = {
      {G_LG, G_PG}, {G_PG, G_PD}, {G_PD, G_LD}, {G_LD, G_LG}, // kontur głowy
      {SZYJA, -1}, // szyja do brody
      {SZYJA, BARK_P}, {SZYJA, BARK_L}, {BARK_P, LOKIEC_P}, {LOKIEC_P, DLON_P}, {BARK_L, LOKIEC_L}, {LOKIEC_L, DLON_L}, {SZYJA, MIEDNICA}, // ramiona i tułów
      {MIEDNICA, BIODRO_P}, {MIEDNICA, BIODRO_L}, {BIODRO_P, KOLANO_P}, {KOLANO_P, STOPA_P}, {BIODRO_L, KOLANO_L}, {KOLANO_L, STOPA_L}}; // nogi
  // Jaśniejsze: górne narożniki głowy, dłonie i stopy.
  private static final int[] JASNE = {G_LG, G_PG, DLON_P, DLON_L, STOPA_P, STOPA_L};

  /**
   * Height of the nick's glyphs in blocks.
   */
  private static final float NAPIS_WYS = 0.95f;

  // Gwiazda: pozycja w figurze (fx, fy), punkt startu oraz parametry lotu i migotania.
  private record Gwiazda(float fx, float fy, Vec3 start, long odlot, long lot, float jasnosc, float faza,
      float czest, float lukBok, float lukGora, long gasnie) {
    /**
     * Moment the star reaches its place in the figure; lines and sounds are timed from it.
     */
    long przylot() { return odlot + lot; }
  }

  /**
   * A skeleton line from star a to star b (or to the chin when b is -1), starting to grow at od
   * milliseconds.
   */
  private record Linia(int a, int b, long od) {}
  /**
   * A faint background point at figure offset (fx, fy), with radius r and a twinkle phase.
   */
  private record Tlo(float fx, float fy, float r, float faza) {}

  /**
   * Per-effect state built once by start and cast back from p.stan by tick and rysuj; everything
   * in it is read-only afterwards.
   */
  private static final class Stan {
    final List<Gwiazda> gwiazdy = new ArrayList<>();
    final List<Linia> linie = new ArrayList<>();
    final List<Tlo> tlo = new ArrayList<>();
    float kx, kz; // poziomy kierunek od kamery ku konstelacji
    float prawyBrzeg, napisY, brodaX, brodaY;
    /**
     * Latest moment any line finishes growing; tick plays the closing resonance at this time.
     */
    long koniecLinii;
  }

  private Konstelacja() {}

  /**
   * The same random source p.los drives every star's timing, arc and twinkle, so results repeat
   * for a given source state.
   */
  static void start(Minecraft mc, Przemiany.Pojawienie p) {
    Stan s = new Stan();
    Random los = p.los;

    // --- punkty startu gwiazd = stawy stojącej postaci ---
    PlayerSkin skin = EfektySwiat.skin(mc, p.nick);
    PlayerModel model = Przemiany.model(mc, skin);
    // Joint positions of the unposed model, in model space; after the body transform they become
    // the stars' world start points.
    Vector3f[] stoi = stawy(model);
    Matrix4f cialo = Przemiany.macierzCiala(p.poz, p.yaw);
    // poza figury: ręce szeroko, nogi rozstawione, głowa przechylona
    model.rightArm.zRot = 2.25f; model.rightArm.xRot = -0.15f;
    model.leftArm.zRot = -1.95f; model.leftArm.xRot = 0.10f;
    model.rightLeg.zRot = 0.30f; model.leftLeg.zRot = -0.22f;
    model.head.zRot = 0.14f; model.head.y -= 1.6f;
    Vector3f[] figura = stawy(model);
    // Restores every part's initial pose after the second measurement, so the figure pose is not
    // left on the model.
    for (ModelPart c : model.allParts()) c.resetPose();

    // --- współrzędne figury na niebie (X w prawo, Y w górę), przeskalowane do wysokości WYS ---
    float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
    for (Vector3f f : figura) {
      minX = Math.min(minX, f.x); maxX = Math.max(maxX, f.x);
      // Model Y grows downward, so it is negated to get sky coordinates where Y points up.
      minY = Math.min(minY, -f.y); maxY = Math.max(maxY, -f.y);
    }
    // Scales the figure's vertical extent to WYS; the 0.5 floor keeps a nearly flat figure from
    // blowing up the scale.
    float skala = WYS / Math.max(0.5f, maxY - minY);
    float sx = (minX + maxX) / 2, sy = (minY + maxY) / 2;
    for (int i = 0; i < ILE; i++) {
      float fx = (figura[i].x - sx) * skala, fy = (-figura[i].y - sy) * skala;
      Vector3f w = cialo.transformPosition(new Vector3f(stoi[i]));
      float wys = -stoi[i].y;
      // Higher joints leave earlier: with wys = 1.0 the base is 300 + 170 = 470 ms, plus up to 110
      // ms of jitter; each unit of height moves departure 170 ms earlier.
      long odlot = ODLOT_OD + (long) ((2.0f - wys) * 170) + (long) (los.nextFloat() * 110);
      boolean jasna = false;
      // Marks the six joints listed in JASNE, which get a base brightness near 1.12 instead of
      // 0.82.
      for (int j : JASNE) jasna |= j == i;
      s.gwiazdy.add(new Gwiazda(fx, fy,
          new Vec3(w.x, w.y, w.z), odlot, 880 + (long) (los.nextFloat() * 380),
          (jasna ? 1.12f : 0.82f) + 0.14f * (los.nextFloat() - 0.5f), los.nextFloat() * 6.3f,
          0.0035f + 0.0055f * los.nextFloat(), (los.nextFloat() - 0.5f) * 5f, 3f + 3f * los.nextFloat(),
          GASNIE_OD + (long) (los.nextFloat() * 900)));
    }
    // Right edge of the scaled figure relative to its centre; the nick is placed 1.6 blocks past
    // it.
    s.prawyBrzeg = (maxX - sx) * skala;
    s.napisY = 1.5480001f;
    Gwiazda gd = s.gwiazdy.get(G_PD), ld = s.gwiazdy.get(G_LD); // dolne narożniki głowy
    // The chin is the midpoint of the two lower head corners; lines with b = -1 end here.
    s.brodaX = (gd.fx() + ld.fx()) / 2;
    s.brodaY = (gd.fy() + ld.fy()) / 2;
    long koniec = 0;
    for (int i = 0; i < LINIE.length; i++) {
      int a = LINIE[i][0], b = LINIE[i][1];
      // A line waits until both of its stars have landed, then adds 90 ms plus 55 ms per list
      // index. For example, arrivals of 1500 and 1700 at index 5 give 1700 + 90 + 275 = 2065 ms,
      // and growing finishes at 2445.
      long od = Math.max(s.gwiazdy.get(a).przylot(), b >= 0 ? s.gwiazdy.get(b).przylot() : 0) + 90 + i * 55L;
      s.linie.add(new Linia(a, b, od));
      koniec = Math.max(koniec, od + 380);
    }
    s.koniecLinii = koniec;
    // mgławica tła: losowy dysk z bladymi punktami
    for (int i = 0; i < 34; i++) {
      double k = los.nextFloat() * Math.PI * 2;
      // Taking the square root of a uniform value spreads points evenly over the disc instead of
      // crowding the centre; the disc is then stretched into an 8.33 by 6.5 ellipse.
      float r = (float) Math.sqrt(los.nextFloat());
      s.tlo.add(new Tlo((float) Math.cos(k) * r * 8.332001f, (float) Math.sin(k) * r * 6.5f,
          0.04f + 0.05f * los.nextFloat(), los.nextFloat() * 6.3f));
    }
    // kierunek nieba: od kamery ku miejscu pojawienia się
    double dx = p.poz.x - p.kamera.x, dz = p.poz.z - p.kamera.z, d = Math.sqrt(dx * dx + dz * dz);
    // When the spawn point is under 1.5 blocks from the camera horizontally, that direction is
    // unstable, so the player's look direction is used instead.
    if (d < 1.5) { // zbyt blisko: kierunek spojrzenia gracza
      Vec3 patrz = mc.player != null ? mc.player.getLookAngle() : new Vec3(0, 0, 1);
      dx = patrz.x; dz = patrz.z; d = Math.sqrt(dx * dx + dz * dz);
      // A look straight up or down has no horizontal part; +Z is the final fallback so the
      // division below never hits zero.
      if (d < 0.001) { dx = 0; dz = 1; d = 1; }
    }
    s.kx = (float) (dx / d);
    s.kz = (float) (dz / d);
    p.stan = s;
  }

  /** Pierwsza kostka części modelu wraz z jej pozą. */
  private static final class Kostka {
    /**
     * Pose matrix of the part at the moment the first cube was visited.
     */
    final Matrix4f m;
    final float x0, y0, z0, x1, y1, z1; // granice kostki w pikselach modelu
    Kostka(Matrix4f m, float x0, float y0, float z0, float x1, float y1, float z1) {
      this.m = m; this.x0 = x0; this.y0 = y0; this.z0 = z0; this.x1 = x1; this.y1 = y1; this.z1 = z1;
    }
    /** Punkt we współrzędnych kostki (u, v, w: 0..1 wzdłuż X, Y, Z). */
    Vector3f p(float u, float v, float w) {
      // Cube bounds are in model pixels; dividing by 16 converts them to blocks before the pose
      // matrix is applied.
      return m.transformPosition(new Vector3f(
          (x0 + (x1 - x0) * u) / 16, (y0 + (y1 - y0) * v) / 16, (z0 + (z1 - z0) * w) / 16));
    }
  }

  private static Kostka kostka(ModelPart czesc) {
    // A one-element array lets the lambda store its result; only the first cube visited is kept.
    Kostka[] k = new Kostka[1];
    czesc.visit(new PoseStack(), (poza, sciezka, nr, c) -> {
      if (k[0] == null) k[0] = new Kostka(new Matrix4f(poza.pose()), c.minX, c.minY, c.minZ,
          c.maxX, c.maxY, c.maxZ);
    });
    return k[0];
  }

  private static Vector3f[] stawy(PlayerModel m) {
    Kostka g = kostka(m.head), t = kostka(m.body), rp = kostka(m.rightArm), rl = kostka(m.leftArm),
        np = kostka(m.rightLeg), nl = kostka(m.leftLeg);
    Vector3f[] s = new Vector3f[ILE];
    // Points sit slightly inside each cube (for example 0.12 to 0.88 across the head) and always
    // on the cube's middle depth (w = 0.5).
    s[G_LG] = g.p(0.12f, 0.10f, 0.5f); s[G_PG] = g.p(0.88f, 0.10f, 0.5f);
    s[G_PD] = g.p(0.88f, 0.92f, 0.5f); s[G_LD] = g.p(0.12f, 0.92f, 0.5f);
    s[SZYJA] = t.p(0.5f, 0.02f, 0.5f);
    s[BARK_P] = rp.p(0.5f, 0.12f, 0.5f); s[BARK_L] = rl.p(0.5f, 0.12f, 0.5f);
    s[LOKIEC_P] = rp.p(0.5f, 0.52f, 0.5f); s[LOKIEC_L] = rl.p(0.5f, 0.52f, 0.5f);
    s[DLON_P] = rp.p(0.5f, 0.95f, 0.5f); s[DLON_L] = rl.p(0.5f, 0.95f, 0.5f);
    s[MIEDNICA] = t.p(0.5f, 0.86f, 0.5f);
    // The hips use 0.4 and 0.6 across the legs, pulling both points toward the body's centre line.
    s[BIODRO_P] = np.p(0.4f, 0.05f, 0.5f); s[BIODRO_L] = nl.p(0.6f, 0.05f, 0.5f);
    s[KOLANO_P] = np.p(0.5f, 0.50f, 0.5f); s[KOLANO_L] = nl.p(0.5f, 0.50f, 0.5f);
    s[STOPA_P] = np.p(0.5f, 0.97f, 0.5f); s[STOPA_L] = nl.p(0.5f, 0.97f, 0.5f);
    return s;
  }

  static void tick(Minecraft mc, Przemiany.Pojawienie p, long ms) {
    Stan s = (Stan) p.stan;
    Vec3 piers = p.poz.add(0, 1.2, 0);
    // Slot numbers passed to p.raz identify each one-shot sound: 0 at start, 1 at 450 ms, 2 to 5
    // for the chimes, 7 when the lines finish.
    if (p.raz(0, true))
      Przemiany.graj(mc, SoundEvents.ENCHANTMENT_TABLE_USE, piers, 1.0f, 1.15f);
    if (p.raz(1, ms >= 450))
      Przemiany.graj(mc, SoundEvents.AMETHYST_BLOCK_RESONATE, piers, 0.7f, 1.5f);
    // Sky sounds play 9 blocks out from the camera along the constellation's horizontal direction
    // and 5 blocks up, rather than at the spawn point.
    Vec3 niebo = mc.gameRenderer.mainCamera().position().add(s.kx * 9, 5.0, s.kz * 9);
    long[] chwile = {1300, 1550, 1800, 2050};
    for (int i = 0; i < chwile.length; i++)
      if (p.raz(2 + i, ms >= chwile[i]))
        Przemiany.graj(mc, SoundEvents.AMETHYST_BLOCK_CHIME, niebo, 0.9f, 0.85f + 0.22f * i);
    if (p.raz(7, ms >= s.koniecLinii))
      Przemiany.graj(mc, SoundEvents.AMETHYST_BLOCK_RESONATE, niebo, 0.9f, 0.75f);
  }

  // --- geometria nieba: środek figury i punkty w płaszczyźnie rozpiętej przez prawo i górę kamery ---

  private static Vector3f srodek(Stan s) {
    // The centre is camera-relative: about 20.47 blocks out horizontally (22 × cos 21.5°) and 8.06
    // blocks up (22 × sin 21.5°).
    double k = Math.toRadians(WZNIESIENIE);
    return new Vector3f(s.kx * (float) (ODL * Math.cos(k)), (float) (ODL * Math.sin(k)),
        s.kz * (float) (ODL * Math.cos(k)));
  }

  private static Vector3f naNiebie(Vector3f c, Vector3f prawo, Vector3f gora, float fx, float fy) {
    // Maps figure coordinates onto the plane through c spanned by the camera's right and up
    // vectors, so the figure always faces the viewer.
    return new Vector3f(c).add(prawo.x * fx + gora.x * fy, prawo.y * fx + gora.y * fy,
        prawo.z * fx + gora.z * fy);
  }

  // --- lot łukiem: kwadratowa Béziera (start → punkt kontrolny z boku i w górze → gwiazda) ---

  private static Vector3f pozycja(Gwiazda g, long ms, Vec3 kamera, Vector3f cel) {
    // The start point is made relative to the camera, matching the camera-relative targets.
    Vector3f a = new Vector3f((float) (g.start().x - kamera.x), (float) (g.start().y - kamera.y),
        (float) (g.start().z - kamera.z));
    float u = Przemiany.gladko(ms, g.odlot(), g.przylot());
    // Before departure the star stays on its joint; after arrival it snaps exactly to the target.
    if (u <= 0) return a;
    if (u >= 1) return new Vector3f(cel);
    // The control point sits a quarter of the way from start to target, raised by lukGora and
    // pushed equally along world X and Z by 0.3 × lukBok, which bends the arc.
    Vector3f k = new Vector3f(a).lerp(cel, 0.25f).add(g.lukBok() * 0.3f, g.lukGora(), g.lukBok() * 0.3f);
    float v = 1 - u;
    // Quadratic Bézier: start·v² + control·2uv + target·u².
    return new Vector3f(a).mul(v * v).add(new Vector3f(k).mul(2 * v * u)).add(new Vector3f(cel).mul(u * u));
  }

  /** Migotanie: suma dwóch sinusów. */
  private static float migot(Gwiazda g, long ms) {
    // Ranges between 0.72 and 1.00; the second wave runs 2.7 times faster to break up the regular
    // pulse.
    return 0.86f + 0.10f * (float) Math.sin(ms * g.czest() + g.faza())
        + 0.04f * (float) Math.sin(ms * g.czest() * 2.7 + g.faza() * 1.7);
  }

  private static float jasnosc(Gwiazda g, long ms) {
    // Fade-in scales with departure: for odlot = 600 it runs from 150 to 420 ms, so later stars
    // light up later.
    float zapal = Przemiany.gladko(ms, (long) (g.odlot() * 0.25f), ZAPALA_DO + (long) (g.odlot() * 0.20f));
    float gasnie = 1 - Przemiany.gladko(ms, g.gasnie() + 60, g.gasnie() + 430);
    // Fades out from gasnie + 60 to gasnie + 430 ms, after a brief flare of up to 1.7 × brightness
    // centred on gasnie.
    return zapal * gasnie * (1 + 0.7f * Przemiany.garb(ms, g.gasnie(), 70));
  }

  static void rysuj(PoseStack ps, Bufory bufory, Vec3 kamera, Quaternionf orientacja,
      Vector3f prawo, Vector3f gora, Vector3f przod, Przemiany.Pojawienie p, long ms) {
    Minecraft mc = Minecraft.getInstance();
    Stan s = (Stan) p.stan;
    Matrix4f baza = ps.last().pose();
    float noc = Przemiany.noc(mc), dzien = 1 - noc;
    Vector3f c = srodek(s);
    Vector3f doOka = new Vector3f(przod).negate();

    // 1) postać unosi ręce i głowę, po czym blednie i znika
    if (ms < 800) {
      PlayerSkin skin = EfektySwiat.skin(mc, p.nick);
      PlayerModel model = Przemiany.model(mc, skin);
      float e = Przemiany.gladko(ms, 0, 500);
      model.rightArm.zRot = 0.25f * e;
      model.leftArm.zRot = -0.25f * e;
      model.head.xRot = -0.35f * e;
      float a = 1 - Przemiany.gladko(ms, 250, 760);
      // Samples the real light level at the spawn block only for the first 150 ms, then switches
      // to a fixed value while the figure glows.
      int swiatlo = ms > 150 ? 15728880
          : LightCoordsUtil.getLightCoords(mc.level, BlockPos.containing(p.poz.x, p.poz.y + 1, p.poz.z));
      // The figure tint blends from white toward pale blue as the arms rise, while alpha a fades
      // it out between 250 and 760 ms.
      Przemiany.cialo(ps, bufory, kamera, p, skin, model, 0, 1f, 1f, 1f,
          EfektySwiat.argb(a, Przemiany.miesz(0xFFFFFF, 0xB8D2FF, e)), swiatlo);
    }

    // pozycje + migotanie policzone raz, używane przez kolejne warstwy
    int n = s.gwiazdy.size();
    Vector3f[] poz = new Vector3f[n], cel = new Vector3f[n];
    float[] jas = new float[n];
    for (int i = 0; i < n; i++) {
      Gwiazda g = s.gwiazdy.get(i);
      cel[i] = naNiebie(c, prawo, gora, g.fx(), g.fy());
      // Targets and current positions are computed once per frame and reused by the underlays,
      // lines, tails and star layers.
      poz[i] = pozycja(g, ms, kamera, cel[i]);
      jas[i] = jasnosc(g, ms) * migot(g, ms);
    }
    // Shared alpha for the oval and background: it rises from 800 to 1900 ms and falls from 4900
    // to 5700 ms.
    float przeslona = Przemiany.gladko(ms, 800, 1900) * (1 - Przemiany.gladko(ms, 4900, 5700));
    float linieA = 1 - Przemiany.gladko(ms, LINIE_GASNA_OD, 4900);
    float napisSzer = napisSzerokosc(mc, p.nick);

    // 2a) warstwa szkła: ciemny owal nieba za konstelacją
    VertexConsumer vc = Przemiany.szklo(bufory);
    if (przeslona > 0.004f) {
      // Widened and shifted right by fractions of the nick's width so the oval also covers the
      // text; scaling the up axis by ry/rx makes the vertical radius ry.
      float rx = 11.450001f + napisSzer * 0.45f, ry = 9.332001f;
      Vector3f sp = naNiebie(c, prawo, gora, napisSzer * 0.35f, 0);
      Przemiany.dysk(vc, baza, sp.x, sp.y, sp.z, prawo, new Vector3f(gora).mul(ry / rx), rx,
          NIEBO_NOCA, (0.12f + 0.30f * dzien) * przeslona);
    }

    // 2b) w dzień: ciemne podkłady pod gwiazdy i linie
    if (dzien > 0.05f) {
      for (int i = 0; i < n; i++) {
        if (jas[i] <= 0.01f) continue;
        Gwiazda g = s.gwiazdy.get(i);
        Przemiany.dysk(vc, baza, poz[i].x, poz[i].y, poz[i].z, prawo, gora, 0.62f * g.jasnosc(), GRANAT,
            0.32f * dzien * Math.min(1, jas[i]));
      }
      for (int i = 0; i < s.linie.size(); i++) {
        Vector3f[] ab = odcinek(s, s.linie.get(i), cel, prawo, gora, c, ms);
        if (ab == null) continue;
        Przemiany.smuga(vc, baza, ab[0], ab[1], doOka, 0.20f, GRANAT, 0.26f * dzien * linieA,
            0.26f * dzien * linieA);
      }
    }
    // 3) warstwa świecąca: mgławica, linie, gwiazdy z ogonami
    vc = Przemiany.swiatlo(bufory);
    // mgławica tła
    if (przeslona > 0.004f) {
      for (Tlo t : s.tlo) {
        float tw = 0.6f + 0.4f * (float) Math.sin(ms * 0.004 + t.faza());
        Vector3f q = naNiebie(c, prawo, gora, t.fx() + napisSzer * 0.30f, t.fy());
        Przemiany.dysk(vc, baza, q.x, q.y, q.z, prawo, gora, t.r() * 3f, BLEKIT, 0.25f * tw * przeslona);
      }
    }
    // linie szkieletu
    for (int i = 0; i < s.linie.size(); i++) {
      Linia l = s.linie.get(i);
      Vector3f[] ab = odcinek(s, l, cel, prawo, gora, c, ms);
      if (ab == null) continue;
      float a = linieA * (0.9f + 0.1f * noc);
      Przemiany.smuga(vc, baza, ab[0], ab[1], doOka, 0.22f, BLEKIT, 0.13f * a, 0.13f * a);
      Przemiany.smuga(vc, baza, ab[0], ab[1], doOka, 0.065f, LINIA, 0.7f * a, 0.7f * a);
      float g = Bestie.cz(ms, l.od(), l.od() + 380); // błysk na końcu rosnącej linii
      if (g < 1)
        Przemiany.dysk(vc, baza, ab[1].x, ab[1].y, ab[1].z, prawo, gora, 0.4f, BIEL, 0.55f * (1 - g) * linieA);
    }
    // gwiazdy w locie: smuga ogona + gwiazda
    for (int i = 0; i < n; i++) {
      Gwiazda g = s.gwiazdy.get(i);
      if (jas[i] <= 0.004f) continue;
      // ogon: ślad przez kilka wcześniejszych pozycji lotu
      if (ms > g.odlot() && ms < g.przylot() + 120) {
        Vector3f wczesniej = poz[i];
        for (int k = 1; k <= 4; k++) {
          Vector3f p2 = pozycja(g, ms - k * 45L, kamera, cel[i]);
          // Four samples 45 ms apart, with alpha stepping down by quarters from 0.5 × brightness
          // to zero at the oldest point.
          float a0 = 0.5f * (1 - (k - 1) / 4.0f) * jas[i], a1 = 0.5f * (1 - k / 4.0f) * jas[i];
          Przemiany.smuga(vc, baza, wczesniej, p2, doOka, 0.09f * g.jasnosc(), BLEKIT, a0, a1);
          wczesniej = p2;
        }
      }
      gwiazda(vc, baza, poz[i], prawo, gora, doOka, g.jasnosc(), jas[i], noc);
    }

    // 4) nick obok konstelacji, litera po literze
    napis(mc, bufory, baza, orientacja, naNiebie(c, prawo, gora, s.prawyBrzeg + 1.6f, s.napisY),
        p.nick, ms, dzien);
  }

  /** Odcinek linii: startuje z gwiazdy, rośnie na oczach do celu (druga gwiazda albo broda). */
  private static Vector3f[] odcinek(Stan s, Linia l, Vector3f[] cel, Vector3f prawo, Vector3f gora,
      Vector3f c, long ms) {
    // Returns null before the line starts; after that the end point eases from star a toward b,
    // reaching it at od + 380.
    float g = EfektySwiat.easeOut(Bestie.cz(ms, l.od(), l.od() + 380));
    if (g <= 0) return null;
    Vector3f a = cel[l.a()];
    Vector3f b = l.b() >= 0 ? cel[l.b()] : naNiebie(c, prawo, gora, s.brodaX, s.brodaY);
    return new Vector3f[] {a, new Vector3f(a).lerp(b, g)};
  }

  private static void gwiazda(VertexConsumer vc, Matrix4f m, Vector3f o, Vector3f prawo, Vector3f gora,
      Vector3f doOka, float wielkosc, float a, float noc) {
    float w = wielkosc;
    // Three concentric discs (blue halo, white body, bright core) grow a little at night.
    Przemiany.dysk(vc, m, o.x, o.y, o.z, prawo, gora, (0.80f + 0.25f * noc) * w, BLEKIT, (0.20f + 0.10f * noc) * a);
    Przemiany.dysk(vc, m, o.x, o.y, o.z, prawo, gora, 0.30f * w, BIEL, 0.6f * a);
    Przemiany.dysk(vc, m, o.x, o.y, o.z, prawo, gora, 0.12f * w, 0xFFFFFF, Math.min(1, a));
    // Four rays along ±right and ±up, each fading to zero alpha at its tip; they lengthen slightly
    // as brightness rises.
    float l = 0.85f * w * (0.8f + 0.2f * a);
    Vector3f[] kier = {prawo, gora, new Vector3f(prawo).negate(), new Vector3f(gora).negate()};
    for (Vector3f k : kier) {
      Vector3f koniec = new Vector3f(o).add(k.x * l, k.y * l, k.z * l);
      Przemiany.smuga(vc, m, o, koniec, doOka, 0.04f * w, BIEL, 0.55f * a, 0f);
    }
  }

  // --- napis gwiezdny: każda litera rysowana osobno ---

  private static FontDescription czcionka() {
    return Napis.czcionka("POCHYLA");
  }

  /** Szerokość napisu w blokach świata. */
  private static float napisSzerokosc(Minecraft mc, String nick) {
    // Divides by 9 to convert font units to blocks, matching the scale used in napis.
    return Napis.szerokosc(mc.font, nick, czcionka()) * NAPIS_WYS / 9.0f;
  }

  private static void napis(Minecraft mc, Bufory bufory, Matrix4f baza, Quaternionf orientacja,
      Vector3f o, String nick, long ms, float dzien) {
    if (ms < NAPIS_OD) return;
    // Fade-out factor for the whole nick between 4700 and 5300 ms; once it is effectively zero,
    // nothing is drawn.
    float koniec = 1 - Przemiany.gladko(ms, NAPIS_GASNIE_OD, 5300);
    if (koniec <= 0.004f) return;
    Font font = mc.font;
    FontDescription cz = czcionka();
    float skala = NAPIS_WYS / 9.0f;
    // Flips Y for text rendering and shifts it down by 4.5 font units, half of the 9-unit height,
    // so the line centres on o.
    Matrix4f m = new Matrix4f(baza).translate(o).rotate(orientacja).scale(skala, -skala, skala)
        .translate(0, -4.5f, 0);
    Matrix4f tmp = new Matrix4f();
    float ox = 0;
    NapisSwiat.Farba fa = NapisSwiat.FARBA;
    for (int i = 0; i < nick.length(); i++) {
      String z = String.valueOf(nick.charAt(i));
      // Letter i fades in over 360 ms starting 2250 + 70·i ms, so a six-letter nick is fully lit
      // by 2960 ms.
      float a = Przemiany.gladko(ms, NAPIS_OD + i * 70L, NAPIS_OD + i * 70L + 360) * koniec;
      Font.PreparedText znak = NapisSwiat.znak(font, z, cz, ox);
      // The advance happens before the skip check, so hidden letters and spaces still keep their
      // spacing.
      ox += Napis.szerokosc(font, z, cz);
      if (a <= 0.004f || z.equals(" ")) continue;
      // litera opada na swoje miejsce
      Matrix4f mi = new Matrix4f(m).translate(0, 3.0f * (1 - EfektySwiat.easeOut(a)), 0);
      if (dzien > 0.05f) {
        // The dark halo is added only in daylight; the two blue halos and the white glyph are
        // always drawn, in that order.
        fa.staly(EfektySwiat.argb(0.13f * dzien * a, GRANAT));
        pierscien(bufory, znak, mi, tmp, 10, 1.60f);
      }
      fa.staly(EfektySwiat.argb(0.075f * a, BLEKIT));
      pierscien(bufory, znak, mi, tmp, 10, 1.10f);
      fa.staly(EfektySwiat.argb(0.035f * a, BLEKIT));
      pierscien(bufory, znak, mi, tmp, 14, 2.40f);
      fa.staly(EfektySwiat.argb(a, BIEL));
      NapisSwiat.rysuj(bufory, znak, mi, false);
    }
  }

  private static void pierscien(Bufory bufory, Font.PreparedText znak, Matrix4f m, Matrix4f tmp, int ile, float r) {
    // Draws the glyph ile times, evenly spaced on a circle of radius r, to make a soft halo; tmp
    // is reset from m each time and is reused only to avoid allocation.
    for (int j = 0; j < ile; j++) {
      double k = Math.PI * 2 * j / ile;
      NapisSwiat.rysuj(bufory, znak, tmp.set(m).translate((float) Math.cos(k) * r, (float) Math.sin(k) * r, 0), false);
    }
  }
}
