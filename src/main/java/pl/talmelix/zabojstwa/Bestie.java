/*
 * Client-side scene for a player kill: a large model rises out of the ground at the victim, either
 * seizes them in its mouth and swallows them or beats them flat with a club, then sinks back down.
 * zabojstwo builds a Pojawienie, whose layout is fixed when it is built, and appends it to the
 * shared list AKTYWNE. tick then fires each one-shot sound and particle burst once, and rysuj
 * redraws the beast, the victim and the ground effects every frame. All timing is milliseconds
 * since the kill, taken from Ruch and the phase constants. The model and its textures load lazily
 * on first use and are cached per variant, and failures are remembered. ukryj and wstrzasKamery
 * read the same scene list.
 */
package pl.talmelix.zabojstwa;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import pl.talmelix.TalmelixClient;
import pl.talmelix.animacje.Animacja;
import pl.talmelix.animacje.ModelBb;
import pl.talmelix.animacje.Poza;
import pl.talmelix.kosmetyki.TeksturaHd;
import pl.talmelix.render.Bufory;

/**
 * Zabójstwo w wykonaniu bestii: T-Rex bierze ofiarę w pysk, Sahur ją tłucze o ziemię.
 */
public final class Bestie {

	/** Dźwięki wariantu. Wszystkie stockowe, z własnym strojeniem. */
	public record Dzwieki(SoundEvent pekniecie, SoundEvent dudnienie, SoundEvent klap, SoundEvent chrup, SoundEvent ryk,
			float wysokoscRyku, SoundEvent zapadanie) {}

	/** Czasy sceny (ms od startu). Każdy wariant dobiera swoje. */
	public enum Ruch {
		/**
		 * Timings for swallowing: emerge 200..950, sink 2150..2900, scene lasts 3400 and the
		 * victim is gone at 1460. These equal WYN_OD, WYN_DO, ZAP_OD, ZAP_DO and POLYK_DO, which
		 * pozaNa, pochylenie, dzwieki and ofiara use directly, so both sets must be changed
		 * together.
		 */
		ZJADA(200, 950, 2150, 2900, 3400, 1460),
		/**
		 * Timings for beating: emerge 150..600, sink 2650..3200, scene lasts 3500. The victim
		 * fades over 2150..2350, after the last hit at 1950 and before sinking.
		 */
		TLUCZE(150, 600, 2650, 3200, 3500, 2350);

		/**
		 * All in milliseconds from the kill; wysokosc, skala, dziura and rysuj read them per
		 * scene.
		 */
		final long wynOd, wynDo, zapOd, zapDo, zycie, koniecOfiary;

		Ruch(long wynOd, long wynDo, long zapOd, long zapDo, long zycie, long koniecOfiary) {
			this.wynOd = wynOd;
			this.wynDo = wynDo;
			this.zapOd = zapOd;
			this.zapDo = zapDo;
			this.zycie = zycie;
			this.koniecOfiary = koniecOfiary;
		}
	}

	/** Chwile uderzeń pałki (ms od startu). */
	static final long[] UDERZENIA = {1050, 1500, 1950};

	/**
	 * Wariant bestii: model, czasy ruchu, kości sterowane przez scenę i dźwięki.
	 */
	public record Wariant(String id, String tekst, String plik, float skala, Ruch ruch, String plakietka,
			String koscPyska,
			/** Pysk w płaszczyźnie modelu (bind pose). */
			float[] pysk,
			/** Kość ruchomej szczęki. */
			String szczeka, String glowa, String szyja, String tulow,
			/** Kość ręki z pałką. */
			String reka,
			/** Animacja spoczynkowa; null = bez animacji bazowej. */
			String spoczynek,
			/** O ile od kierunku do kamery bestia zwrócona jest bokiem. */
			float wBok, boolean zNieba, Dzwieki dzwieki) {}

	/**
	 * Scale 0.7 gives 0.7/16 blocks per model unit. The pysk point is in model units on the "head"
	 * bone. There is no arm bone, and "idle" is sampled under the scripted pose. The body is
	 * turned 58° off the line to the camera.
	 */
	public static final Wariant TREX = new Wariant("TREX", "zab.trex", "modele/primal/trex.bbmodel", 0.7f, Ruch.ZJADA, "PRIMAL", "head", new float[] {0, 51.5f, -63f},
			"jaw", "head", "neck", "torso", null, "idle", 58, false, new Dzwieki(SoundEvents.ROOTED_DIRT_BREAK, SoundEvents.RAVAGER_STEP, SoundEvents.EVOKER_FANGS_ATTACK, SoundEvents.BONE_BLOCK_BREAK,
					SoundEvents.RAVAGER_ROAR, 0.82f, SoundEvents.SUSPICIOUS_GRAVEL_BREAK));

	/**
	 * The scripted "mouth" here is the "bate" bone, so the hit point sits on the club. Jaw, head
	 * and neck are absent (-1 after lookup). There is no base animation. dudnienie and ryk are
	 * null, so graj drops those sounds.
	 */
	public static final Wariant SAHUR = new Wariant("SAHUR", "zab.sahur", "modele/sahur.bbmodel", 1.3f, Ruch.TLUCZE, null, "bate",
			// Punkt trafienia na kości pałki.
			new float[] {6.1f, 6.9f, -13.4f}, null, null, null, "chest", "right_arm", null, 74, false, new Dzwieki(SoundEvents.ROOTED_DIRT_BREAK, null, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR,
					SoundEvents.NOTE_BLOCK_BASEDRUM.value(), null, 1f, SoundEvents.SUSPICIOUS_GRAVEL_BREAK));

	/**
	 * wariant() searches this list in order for the configured id.
	 */
	public static final List<Wariant> WARIANTY = List.of(TREX, SAHUR);

	// Fazy zjadania (ms od startu).
	static final long WYN_OD = 200, WYN_DO = 950, SNAP = 1060, RYK_OD = 1250, RYK_DO = 2050, ZAP_OD = 2150, ZAP_DO = 2900;
	/**
	 * Window in which the swallowed victim shrinks to nothing; its end matches ZJADA.koniecOfiary.
	 */
	private static final long POLYK_OD = 1110, POLYK_DO = 1460;

	/**
	 * Bone indices are -1 for bones the variant names as null or the model lacks; only pysk is
	 * guaranteed ≥ 1. punktPyska is the result of model.wKosci for the pysk bone and point.
	 */
	private record Gotowy(ModelBb model, Map<String, Identifier> tekstury, Animacja spoczynek,
			int pysk, int szczeka, int glowa, int szyja, int tulow, int reka, Vector3f punktPyska) {}

	/**
	 * Cache by variant id; entries are never evicted.
	 */
	private static final Map<String, Gotowy> MODELE = new HashMap<>();
	/**
	 * Ids whose load threw once; gotowy returns null for them without retrying on every kill.
	 */
	private static final List<String> ZLE = new ArrayList<>();
	/**
	 * Scenes in start order, oldest at index 0; at most four are kept.
	 */
	private static final List<Pojawienie> AKTYWNE = new ArrayList<>();

	private Bestie() {}

	/**
	 * Wariant wybrany w konfigu albo null, gdy żaden.
	 */
	public static Wariant wariant() {
		// A config id matching no variant yields null, and zabojstwo then does nothing.
		String id = TalmelixClient.konfig.zabPrimal;
		for (Wariant w : WARIANTY)
			if (w.id().equals(id))
				return w;
		return null;
	}

	/**
	 * Returns the cached model, null for a variant that failed before, or loads, registers and
	 * caches it now.
	 */
	private static Gotowy gotowy(Wariant w) {
		Gotowy g = MODELE.get(w.id());
		// For a failed id g is null here, so the early return yields null.
		if (g != null || ZLE.contains(w.id()))
			return g;
		Minecraft mc = Minecraft.getInstance();
		// The resource stream is closed by try-with-resources whether parsing succeeds or not.
		try (InputStream in = mc.getResourceManager().open(TalmelixClient.id(w.plik()))) {
			JsonObject j = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			ModelBb model = ModelBb.z(j);
			Map<String, Identifier> tekstury = new HashMap<>();
			JsonArray t = j.getAsJsonArray("textures");
			// Each texture key the model uses is parsed as an index into the "textures" array. A
			// non-numeric key or a missing index throws, and the whole variant is marked failed.
			for (String k : model.klucze()) {
				int i = Integer.parseInt(k);
				String zrodlo = t.get(i).getAsJsonObject().get("source").getAsString();
				// The source is taken after its first comma and Base64-decoded. With no comma,
				// indexOf gives -1, +1 gives 0, and the whole string is decoded.
				byte[] png = Base64.getDecoder().decode(zrodlo.substring(zrodlo.indexOf(',') + 1));
				// One id per variant and texture index, for example "bestie/trex_0" for index 0 of
				// TREX.
				Identifier id = TalmelixClient.id("bestie/" + w.id().toLowerCase() + "_" + i);
				// The image is closed when TeksturaHd.zarejestruj returns.
				try (NativeImage obraz = NativeImage.read(new ByteArrayInputStream(png))) {
					TeksturaHd.zarejestruj(id, obraz, true);
				}
				tekstury.put(k, id);
			}
			// The mouth or club bone is mandatory; every other bone may be missing and becomes -1.
			int pysk = kosc(model, w.koscPyska());
			if (pysk < 0)
				throw new IllegalStateException("brak kości " + w.koscPyska());
			g = new Gotowy(model, tekstury, model.animacja(w.spoczynek()), pysk, kosc(model, w.szczeka()),
					kosc(model, w.glowa()), kosc(model, w.szyja()), kosc(model, w.tulow()), kosc(model, w.reka()),
					model.wKosci(pysk, w.pysk()[0], w.pysk()[1], w.pysk()[2]));
			MODELE.put(w.id(), g);
		} catch (Exception e) {
			ZLE.add(w.id());
			TalmelixClient.LOG.warn("Model bestii {} się nie wczytał: {}", w.id(), e.toString());
			return null;
		}
		return g;
	}

	/**
	 * Matches names case-insensitively. The loop starts at 1, so index 0 is never returned, and a
	 * null name or no match gives -1.
	 */
	private static int kosc(ModelBb m, String nazwa) {
		if (nazwa == null)
			return -1;
		for (int i = 1; i < m.kosci(); i++)
			if (m.nazwy[i].equalsIgnoreCase(nazwa))
				return i;
		return -1;
	}

	/** Kłąb kurzu: rośnie, unosi się i gaśnie. Współrzędne względem środka sceny. */
	private record Klab(long t0, float x, float y, float z, float vx, float vy, float vz,
			float r0, float r1, long zycie, float a) {}

	/**
	 * One running scene. Everything is fixed in the constructor except poza, kosci and zagrane,
	 * which change while it plays.
	 */
	private static final class Pojawienie {
		final Wariant w;
		final Ruch r;
		final Gotowy g;
		final String nick, serwer, wymiar;
		final long kiedy;
		final Vec3 ofiara;
		final float yawOfiary;
		final Vec3 srodek; // położenie modelu na ziemi
		final float obrotModelu;
		final float yawWZebach;
		final Vec3 lezy; // miejsce, gdzie leży ofiara (Sahur)
		final float katLezenia;
		final double ziemia;
		final boolean naZiemi; // false = bez efektów na ziemi
		final BlockState blok;
		final int kolorPylu;
		final float glebokosc;
		/**
		 * In blocks relative to srodek, the horizontal line from the tail end to the mouth point;
		 * the hole, dust, cracks and crumbs are all placed along it.
		 */
		final float[] odcinek; // po ziemi: {x,z ogona, x,z pyska}
		final List<Klab> kleby = new ArrayList<>();
		final List<float[]> rysy = new ArrayList<>(); // szczeliny: łamane {x,z, x,z, ...}
		final Poza poza;
		/**
		 * Bone matrices from the latest pose; null until bestia or pysk first computes them.
		 */
		Matrix4f[] kosci;
		/**
		 * Bitmask of one-shot events already fired. Sounds use bits 0-5 and 10-12; particles use
		 * 8, 13-15 and 16.
		 */
		int zagrane;

		Pojawienie(Minecraft mc, Wariant w, Gotowy g, String nick, Vec3 ofiara, float yaw, Vec3 kamera, String serwer, String wymiar, long kiedy) {
			this.w = w;
			this.r = w.ruch();
			this.g = g;
			this.nick = nick;
			this.serwer = serwer;
			this.wymiar = wymiar;
			this.kiedy = kiedy;
			this.yawOfiary = yaw;
			this.poza = new Poza(g.model().kosci());
			// Seeded from kill time and nick, so the same kill always gives the same dust and
			// crack layout (String.hashCode is fixed by the language).
			Random los = new Random(kiedy ^ nick.hashCode());
			// Blok z kształtem kolizji pod stopami ofiary, najwyżej 6 w dół.
			BlockPos.MutableBlockPos bp = BlockPos.containing(ofiara.x, ofiara.y - 0.01, ofiara.z).mutable();
			// If no solid block is found, the ground height stays at the victim's own y and the
			// block defaults to dirt.
			double y = ofiara.y;
			boolean ok = false;
			BlockState st = Blocks.DIRT.defaultBlockState();
			for (int i = 0; i < 6; i++) {
				BlockState s = mc.level.getBlockState(bp);
				VoxelShape ks = s.getCollisionShape(mc.level, bp);
				if (!ks.isEmpty()) {
					// The top of the collision shape, so slabs and snow layers count at their real
					// height.
					y = bp.getY() + ks.max(Direction.Axis.Y);
					st = s;
					ok = true;
					break;
				}
				bp.move(Direction.DOWN);
			}
			// No solid block within 6, or a variant that comes from the sky, turns off all ground
			// effects and particles.
			this.naZiemi = ok && !w.zNieba();
			this.ziemia = y;
			this.blok = st;
			// Ofiara stoi na powierzchni bloku (górna krawędź kształtu kolizji).
			this.ofiara = new Vec3(ofiara.x, ok ? y : ofiara.y, ofiara.z);
			this.kolorPylu = kolorPylu(mc, st, ok ? bp.immutable() : BlockPos.containing(ofiara));
			// Bestia zwrócona bokiem do kamery, losowo w jedną lub drugą stronę.
			double dx = kamera.x - ofiara.x, dz = kamera.z - ofiara.z;
			double d = Math.sqrt(dx * dx + dz * dz);
			// Heading from the victim toward the camera, plus 180. For example, a camera 5 blocks
			// along +z gives atan2(0, 5) = 0, so 180°. With the camera straight above (horizontal
			// distance under 0.001) the victim's yaw is used instead.
			float doKamery = d < 1e-3 ? 180f - yaw : (float) Math.toDegrees(Math.atan2(dx, dz)) + 180f;
			// A random sign picks which flank faces the camera.
			float obrot = doKamery + (los.nextBoolean() ? 1 : -1) * w.wBok();
			if (w.ruch() == Ruch.TLUCZE) {
				// Sahur: bok wybierany według położenia kamery, nie losowo.
				float o1 = doKamery + w.wBok();
				float o2 = doKamery - w.wBok();
				// Scores each candidate heading by cos(o)·dx − sin(o)·dz and keeps the larger,
				// with ties going to o1. The choice depends only on where the camera stands.
				double s1 = Math.cos(Math.toRadians(o1)) * dx - Math.sin(Math.toRadians(o1)) * dz;
				double s2 = Math.cos(Math.toRadians(o2)) * dx - Math.sin(Math.toRadians(o2)) * dz;
				obrot = s1 >= s2 ? o1 : o2;
			}
			this.obrotModelu = obrot;
			// Forward direction of the turned model. yawWZebach and katLezenia are both derived
			// from it, so the held or fallen victim lines up with the body.
			double fx = -Math.sin(Math.toRadians(obrot)), fz = -Math.cos(Math.toRadians(obrot));
			this.yawWZebach = (float) Math.toDegrees(Math.atan2(fx, -fz));
			this.katLezenia = (float) Math.toDegrees(Math.atan2(-fz, fx));
			// Taken after the ground snap above, so the fallen victim lies on the surface.
			this.lezy = new Vec3(this.ofiara.x, this.ofiara.y, this.ofiara.z);
			// Model ustawiony tak, by w chwili trafienia punkt pyska był nad ofiarą.
			float k = w.skala() / 16f;
			// The pose at the first club hit (1050) or at the bite (1060). At either moment
			// pochylenie and wysokosc are 0 and skala is 1, so this matrix matches the drawn one.
			long trafienie = r == Ruch.TLUCZE ? UDERZENIA[0] : SNAP;
			// Only yaw, scale and the pose at the hit time are applied, with no translation, so p
			// is the mouth point's offset from the model origin in blocks.
			Matrix4f m = new Matrix4f().rotateY((float) Math.toRadians(obrot)).scale(k).mul(macierzeNa(trafienie)[g.pysk()]);
			Vector3f p = m.transformPosition(new Vector3f(g.punktPyska()));
			// Placing the origin at the victim minus that offset puts the mouth or club head
			// straight over the victim at the hit. The origin sits at ground height.
			this.srodek = new Vec3(this.ofiara.x - p.x, ziemia, this.ofiara.z - p.z);
			// How far the model hides below ground, from model.gora in blocks ×1.75 + 0.3, never
			// less than 1.5 blocks.
			this.glebokosc = Math.max(1.5f, g.model().gora * k * 1.75f + 0.3f);
			// Odcinek od ogona do pyska na ziemi: wzdłuż niego dziura, kłęby i szczeliny.
			float tyl = r == Ruch.TLUCZE ? 8f : g.model().gora * 1.2f;
			Vector3f ogon = new Matrix4f().rotateY((float) Math.toRadians(obrot)).scale(k)
					.transformPosition(new Vector3f(0, 0, tyl));
			this.odcinek = new float[] {ogon.x, ogon.z, p.x, p.z};
			// Both calls need odcinek and naZiemi set first. They draw from los in this order, so
			// reordering them changes every layout.
			kleby(los);
			rysy(los);
		}

		private Matrix4f[] macierzeNa(long ms) {
			// Overwrites the shared poza.
			pozaNa(ms);
			return g.model().macierze(poza, null, null);
		}

		long wiek(long teraz) {
			// Negative when kiedy lies ahead of teraz; rysuj skips such scenes.
			return teraz - kiedy;
		}

		/** Punkt na odcinku w ułamku u, przesunięty w bok o wBok. */
		private float[] naOdcinku(float u, float wBok) {
			// Linear point at fraction u, then pushed sideways along the left normal (−lz, lx)/l.
			// With a segment shorter than 0.001 there is no normal, so no sideways shift is made.
			float x = odcinek[0] + (odcinek[2] - odcinek[0]) * u;
			float z = odcinek[1] + (odcinek[3] - odcinek[1]) * u;
			float lx = odcinek[2] - odcinek[0], lz = odcinek[3] - odcinek[1];
			float l = (float) Math.sqrt(lx * lx + lz * lz);
			if (l > 1e-3f) {
				x += -lz / l * wBok;
				z += lx / l * wBok;
			}
			return new float[] {x, z};
		}

		/** Kłęby kurzu z chwilami startu zależnymi od ruchu. */
		private void kleby(Random los) {
			if (!naZiemi)
				return;
			// Beating: 8 puffs over 0..200 ms, 10 at emergence, 5 per hit around the club end (u
			// 0.85..1.05, slightly past the mouth point) and 12 at sinking, 45 in all.
			if (r == Ruch.TLUCZE) {
				// Sahur: wynurzenie, kurz przy każdym uderzeniu i zapadanie.
				for (int i = 0; i < 8; i++)
					klab(los, (long) (los.nextFloat() * 200), 0.25f, 0.40f, 1.1f, 900, 0.45f, 0f, 0.60f);
				for (int i = 0; i < 10; i++)
					klab(los, r.wynOd + (long) (los.nextFloat() * 350), 0.50f, 0.50f, 1.5f, 1100, 0.45f, 0f, 0.45f);
				for (long u : UDERZENIA)
					for (int i = 0; i < 5; i++)
						klab(los, u + (long) (los.nextFloat() * 60), 0.35f, 0.35f, 1.2f, 800, 0.50f, 0.85f, 1.05f);
				for (int i = 0; i < 12; i++)
					klab(los, r.zapOd + (long) (los.nextFloat() * 450), 0.45f, 0.55f, 1.7f, 1100, 0.50f, 0f, 0.50f);
				return;
			}
			// Zjadanie: pęknięcie ziemi, wynurzenie i zapadanie.
			for (int i = 0; i < 12; i++)
				klab(los, (long) (los.nextFloat() * 260), 0.30f + 0.30f * los.nextFloat(), 0.50f, 1.4f, 1000, 0.50f, 0.10f, 1.05f);
			for (int i = 0; i < 18; i++)
				klab(los, 250 + (long) (los.nextFloat() * 600), 0.50f + 0.60f * los.nextFloat(), 0.60f, 2.0f, 1400, 0.48f, 0.10f, 1.05f);
			for (int i = 0; i < 22; i++)
				klab(los, ZAP_OD + (long) (los.nextFloat() * 650), 0.40f + 0.70f * los.nextFloat(), 0.70f, 2.3f, 1250, 0.55f, 0.10f, 1.05f);
		}

		/** Kłąb w losowym miejscu odcinka między u0 a u1, z losowym rozrzutem. */
		private void klab(Random los, long t0, float vy, float r0, float r1, long zycie, float a, float u0, float u1) {
			// Sideways scatter is ±0.7 blocks for beating and ±1.1 otherwise. Horizontal drift is
			// up to ±0.6 blocks per second on each axis.
			float[] p = naOdcinku(u0 + (u1 - u0) * los.nextFloat(), (los.nextFloat() - 0.5f) * (r == Ruch.TLUCZE ? 1.4f : 2.2f));
			float vx = (los.nextFloat() - 0.5f) * 1.2f, vz = (los.nextFloat() - 0.5f) * 1.2f;
			// Starting height is 0.7·r0 plus up to 0.3; both radii get ±20% jitter.
			klab(t0, p[0], r0 * 0.7f + 0.3f * los.nextFloat(), p[1], vx, vy, vz,
					r0 * (0.8f + 0.4f * los.nextFloat()), r1 * (0.8f + 0.4f * los.nextFloat()), zycie, a);
		}

		private void klab(long t0, float x, float y, float z, float vx, float vy, float vz, float r0, float r1,
				long zycie, float a) {
			kleby.add(new Klab(t0, x, y, z, vx, vy, vz, r0, r1, zycie, a));
		}

		/** Szczeliny na przemian po obu stronach odcinka: łamane z 6 punktów. */
		private void rysy(Random los) {
			if (!naZiemi)
				return;
			// Left normal of the segment, falling back to +x when the segment has no length.
			float lx = odcinek[2] - odcinek[0], lz = odcinek[3] - odcinek[1];
			float l = (float) Math.sqrt(lx * lx + lz * lz);
			float nx = l > 1e-3f ? -lz / l : 1f, nz = l > 1e-3f ? lx / l : 0f;
			// Nine cracks, even ones on the left and odd ones on the right, starting at u
			// 0.08..0.98 and 0.35..0.65 blocks out. Inside this loop r is the point array, not the
			// Ruch field.
			for (int i = 0; i < 9; i++) {
				float u = 0.08f + 0.90f * los.nextFloat();
				float strona = i % 2 == 0 ? 1 : -1; // szczeliny raz z jednej, raz z drugiej strony
				float[] p = naOdcinku(u, strona * (0.35f + 0.30f * los.nextFloat()));
				// Kierunek w poprzek odcinka, na zewnątrz, z losowym odchyleniem.
				double kat = Math.atan2(nz * strona, nx * strona) + (los.nextFloat() - 0.5f) * 1.6f;
				float dl = 0.9f + 1.5f * los.nextFloat();
				float[] r = new float[12];
				float x = p[0], z = p[1];
				// Five steps of dl/5 each, turning up to ±0.55 rad per step, so a crack is
				// 0.9..2.4 blocks long along its path.
				for (int j = 0; j < 6; j++) {
					r[j * 2] = x;
					r[j * 2 + 1] = z;
					kat += (los.nextFloat() - 0.5f) * 1.1f;
					x += (float) Math.cos(kat) * dl / 5;
					z += (float) Math.sin(kat) * dl / 5;
				}
				rysy.add(r);
			}
		}

		/** Przesunięcie modelu w pionie: pod ziemią przed wynurzeniem i po zapadnięciu. */
		float wysokosc(long ms) {
			// pod is how far below the surface the model is: the full depth at 0 ms, 0 once
			// emerged and the full depth again after sinking. easeOutBack peaks near 1.05, so the
			// model briefly pokes about 5% of the depth above ground.
			float wyn = easeOutBack(cz(ms, r.wynOd, r.wynDo));
			float zap = easeIn3(cz(ms, r.zapOd, r.zapDo));
			float pod = glebokosc * (1 - wyn) + glebokosc * zap;
			if (r == Ruch.TLUCZE) {
				// Sahur: lekkie uniesienie przy zamachu po ostatnim uderzeniu.
				pod -= 0.35f * (float) Math.sin(Math.PI * cz(ms, 2300, 2600));
			}
			// Z nieba: nad ziemią zamiast pod nią.
			return w.zNieba() ? pod * 1.6f : -pod;
		}

		/** Pochylenie modelu: do przodu przy wynurzeniu, w tył przy zapadaniu, drgnięcie przy ryku. */
		float pochylenie(long ms) {
			if (r == Ruch.TLUCZE) {
				// Sahur stoi prosto.
				return 0f;
			}
			// Pitched 38° forward until 200, upright by 950, upright until 2150, then −24° by
			// 2900. The key times are written out and do not follow Ruch.
			float p = krzywa(ms, new long[] {0, 200, 950, 2150, 2900}, new float[] {38f, 38f, 0f, 0f, -24f});
			p += 7f * ryk(ms);
			// Z nieba: odwrotnie i słabiej.
			return w.zNieba() ? -p * 0.6f : p;
		}

		/** Skala: bez ziemi pod ofiarą model rośnie przy wynurzeniu i maleje przy zapadaniu. */
		float skala(long ms) {
			if (naZiemi || w.zNieba())
				return 1;
			// 0 before emerging and after sinking, so a scene without ground grows out of and
			// shrinks into the victim's spot instead of hiding underground.
			return easeOutBack(cz(ms, r.wynOd, r.wynDo)) * (1 - easeIn3(cz(ms, r.zapOd, r.zapDo)));
		}

		/** Poza modelu dla chwili ms od startu: baza spoczynku + ruchy sceny. */
		void pozaNa(long ms) {
			// Cleared every call, because the idle sample and the scripted keys below are added
			// onto it.
			poza.zeruj();
			float s = ms / 1000f;
			if (g.spoczynek() != null)
				g.spoczynek().probka(g.spoczynek().czas(s), poza, s);
			if (r == Ruch.TLUCZE) {
				pozaTlucze(ms);
				return;
			}
			// From here r shadows the Ruch field and holds roar strength 0..1; the beating branch
			// has already returned above.
			float r = ryk(ms);
			// Szczęka: otwarcie przed chwytem, zamknięcie, otwarcie przy ryku.
			if (g.szczeka() >= 0) {
				// Jaw x angle in degrees: opens to 48 just before the bite at 1060, snaps shut,
				// then opens to 47 from 1450 to 1950 for the roar. It is assigned, not added, so
				// the idle animation has no effect on jaw x.
				float j = krzywa(ms, new long[] {0, 450, 880, SNAP - 70, SNAP, SNAP + 90, RYK_OD, RYK_OD + 200, 1950, 2250}, new float[] {6, 6, 42, 48, 0, 3, 0, 47, 47, 6});
				if (ms > SNAP && ms < RYK_OD)
					j += 4 * (float) Math.abs(Math.sin((ms - SNAP) * 0.04)); // drżenie po zamknięciu
				j += 3.5f * r * (float) Math.sin(ms * 0.09);
				poza.obrot[g.szczeka() * 3] = j;
			}
			// Szyja i głowa: wychylenie do chwytu, uniesienie przy ryku.
			long[] t = {0, 840, 1010, 1150, 1420, 1980, 2350};
			if (g.szyja() >= 0) {
				int o = g.szyja() * 3;
				poza.obrot[o] += krzywa(ms, t, new float[] {-6, -6, 38, 34, -24, -24, 0});
				// Side sway only while roaring.
				poza.obrot[o + 1] += 9 * r * (float) Math.sin(ms * 0.011);
			}
			if (g.glowa() >= 0) {
				int o = g.glowa() * 3;
				poza.obrot[o] += krzywa(ms, t, new float[] {-12, -12, 16, 12, -26, -26, 0});
				poza.obrot[o + 2] += 5 * r * (float) Math.sin(ms * 0.017 + 1);
			}
			// Tułów kołysze się przy ryku.
			if (g.tulow() >= 0)
				poza.obrot[g.tulow() * 3 + 2] += 2.5f * r * (float) Math.sin(ms * 0.013);
		}

		/**
		 * Poza Sahura: zamachy ręką z pałką przy każdym uderzeniu, tułów idzie
		 * za ręką. Klucze dokładane na wierzch spoczynku.
		 */
		private void pozaTlucze(long ms) {
			// Two rest keys, four per hit and three closing keys, so 3 hits give 17. krzywa needs
			// ascending times, which holds while hits are at least 330 ms apart and after wynDo.
			// For the hit at 1050 the keys are 720, 930, 1050 and 1140.
			long[] t = new long[UDERZENIA.length * 4 + 5];
			float[] reka = new float[t.length];
			float[] tul = new float[t.length];
			float[] kij = new float[t.length];
			int n = 0;
			t[n] = 0;
			reka[n] = 0;
			tul[n] = 0;
			kij[n++] = 0; // spoczynek
			t[n] = r.wynDo;
			reka[n] = 0;
			tul[n] = 0;
			kij[n++] = 0; // wyszedł
			for (long u : UDERZENIA) {
				// The first swing starts from rest; later swings start from the post-hit angle
				// (arm 55, club −100) so the arm does not snap back to rest between hits.
				boolean pierwsze = u == UDERZENIA[0];
				// Początek zamachu; przy pierwszym z pozy spoczynkowej.
				t[n] = u - 330;
				reka[n] = pierwsze ? 0 : 55f;
				tul[n] = -8f;
				kij[n++] = pierwsze ? 0 : -100f;
				t[n] = u - 120;
				reka[n] = 168f;
				tul[n] = 8f;
				kij[n++] = 35f; // ręka w górze
				t[n] = u;
				reka[n] = 50f;
				tul[n] = -12f;
				kij[n++] = -110f; // trafił
				t[n] = u + 90;
				reka[n] = 54f;
				tul[n] = -10f;
				kij[n++] = -104f; // po trafieniu
			}
			// Zamach po ostatnim uderzeniu, przed zapadnięciem.
			t[n] = 2300;
			reka[n] = 150f;
			tul[n] = 4f;
			kij[n++] = 20f;
			t[n] = 2560;
			reka[n] = 165f;
			tul[n] = 6f;
			kij[n++] = 40f;
			// 2800 for TLUCZE; must stay after 2560.
			t[n] = r.zapOd + 150;
			reka[n] = 10f;
			tul[n] = 0f;
			kij[n++] = 0f; // ręka opuszczona przy zapadaniu
			if (g.reka() >= 0) {
				poza.obrot[g.reka() * 3] += krzywa(ms, t, reka);
				poza.obrot[g.reka() * 3 + 2] += 6 * (float) Math.sin(ms * 0.006);
			}
			// Pałka ma własną kość tylko wtedy, gdy nie jest kością ręki.
			if (g.pysk() >= 0 && g.pysk() != g.reka())
				poza.obrot[g.pysk() * 3] += krzywa(ms, t, kij);
			if (g.tulow() >= 0) {
				poza.obrot[g.tulow() * 3] += krzywa(ms, t, tul);
				poza.obrot[g.tulow() * 3 + 1] += 4 * (float) Math.sin(ms * 0.004);
			}
		}

		/** Spłaszczenie ofiary (pionowy rozmiar): maleje skokowo przy każdym uderzeniu. */
		float splaszczenie(long ms) {
			// Wysokości po kolejnych uderzeniach: 1.0, 0.68, 0.44, 0.22.
			float s = 1f;
			float[] poziomy = {0.68f, 0.44f, 0.22f};
			// Each hit drops the height over 50 ms, from u−10 to u+40. At 1600, for example, the
			// first two terms are complete and the third is 0, giving 1 − 0.32 − 0.24 = 0.44.
			for (int i = 0; i < UDERZENIA.length; i++)
				s += (poziomy[i] - (i == 0 ? 1f : poziomy[i - 1])) * cz(ms, UDERZENIA[i] - 10, UDERZENIA[i] + 40);
			return s;
		}

		/** Natężenie ryku 0..1. */
		static float ryk(long ms) {
			// Rises over 1370..1520, holds at 1 until 1850, and falls to 0 by 2200. RYK_OD is
			// fixed, so every variant that calls this uses the same window.
			return cz(ms, RYK_OD + 120, RYK_OD + 270) * (1 - cz(ms, RYK_OD + 600, RYK_OD + 950));
		}

		/** Macierz modelu względem kamery: położenie, wysokość, obrót, pochylenie i skala. */
		Matrix4f macierzModelu(long ms, Vec3 kamera) {
			// Translation is relative to the given camera. czastki passes Vec3.ZERO to get world
			// coordinates.
			float k = w.skala() / 16f * skala(ms);
			return new Matrix4f().translate((float) (srodek.x - kamera.x), (float) (srodek.y + wysokosc(ms) - kamera.y), (float) (srodek.z - kamera.z))
					.rotateY((float) Math.toRadians(obrotModelu))
					.rotateX((float) Math.toRadians(pochylenie(ms)))
					.scale(k);
		}
	}

	// ---------------------------------------------------------------- życie

	/** Start sceny po zabójstwie; naraz najwyżej 4 sceny, najstarsza wypada. */
	static void zabojstwo(Minecraft mc, String nick, Vec3 poz, float yaw, String serwer, String wymiar, long teraz) {
		Wariant w = wariant();
		// Nothing starts without a selected variant, a loaded level and a loadable model.
		if (w == null || mc.level == null)
			return;
		Gotowy g = gotowy(w);
		if (g == null)
			return;
		// The camera position at the kill fixes which flank faces the viewer for the whole scene.
		Vec3 kamera = mc.gameRenderer.mainCamera().position();
		AKTYWNE.add(new Pojawienie(mc, w, g, nick, poz, yaw, kamera, serwer, wymiar, teraz));
		// add appends, so index 0 is the oldest scene.
		if (AKTYWNE.size() > 4)
			AKTYWNE.remove(0);
	}

	/** Usuwa wszystkie sceny. */
	static void wyczysc() {
		AKTYWNE.clear();
	}

	static void tick(Minecraft mc, String serwer, String wymiar) {
		long teraz = Zabojstwa.teraz();
		Iterator<Pojawienie> it = AKTYWNE.iterator();
		while (it.hasNext()) {
			Pojawienie p = it.next();
			long ms = p.wiek(teraz);
			// Expired scenes are removed even when they belong to another server or dimension.
			if (ms > p.r.zycie) {
				it.remove();
				continue;
			}
			// Dźwięki i cząstki tylko na tym samym serwerze i w tym samym wymiarze.
			if (!p.serwer.equals(serwer) || !p.wymiar.equals(wymiar))
				continue;
			// Each event is tested with ms ≥ its time, so a late tick still fires it, and several
			// overdue events fire together.
			dzwieki(mc, p, ms);
			czastki(mc, p, ms);
		}
	}

	private static void dzwieki(Minecraft mc, Pojawienie p, long ms) {
		Dzwieki d = p.w.dzwieki();
		Vec3 o = p.ofiara;
		// The bit numbers are shared with czastki in the same mask, so a new event needs an unused
		// bit.
		if (p.r == Ruch.TLUCZE) {
			// Wynurzenie: pękanie i osuwanie się ziemi.
			if (zagraj(p, 0, ms >= 0))
				graj(mc, d.pekniecie(), o, 0.8f, 0.80f);
			if (zagraj(p, 1, ms >= p.r.wynOd))
				graj(mc, d.zapadanie(), o, 0.9f, 0.80f);
			// Trzy uderzenia, każde nieco wyżej, żeby nie brzmiały jedną próbką.
			for (int i = 0; i < UDERZENIA.length; i++) {
				if (zagraj(p, 10 + i, ms >= UDERZENIA[i])) {
					// Hit pitches are 0.95, 1.03 and 1.11 for the slap and 0.70, 0.76 and 0.82 for
					// the crunch.
					graj(mc, d.klap(), o, 1.0f, 0.95f + 0.08f * i);
					graj(mc, d.chrup(), o, 1f, 0.70f + 0.06f * i);
				}
			}
			// Zapadanie.
			if (zagraj(p, 5, ms >= p.r.zapOd)) {
				graj(mc, d.zapadanie(), o, 1.0f, 0.70f);
				graj(mc, d.pekniecie(), o, 0.8f, 0.70f);
			}
			return;
		}
		// Zjadanie: pęknięcie ziemi, kłapnięcie, chrupanie, ryk i zapadanie.
		if (zagraj(p, 0, ms >= 0)) {
			graj(mc, d.pekniecie(), o, 1.0f, 0.70f);
			graj(mc, d.dudnienie(), o, 1.0f, 0.50f);
		}
		// Ground collapse sound at 320 ms, shortly after emerging starts.
		if (zagraj(p, 1, ms >= WYN_OD + 120))
			graj(mc, d.zapadanie(), o, 0.9f, 0.70f);
		if (zagraj(p, 2, ms >= SNAP - 30)) // kłapnięcie tuż przed chwytem
			graj(mc, d.klap(), o, 1.0f, 0.80f);
		if (zagraj(p, 3, ms >= SNAP + 40)) { // chrupanie
			graj(mc, d.chrup(), o, 1.0f, 0.75f);
			graj(mc, d.chrup(), o, 0.8f, 0.60f);
		}
		// RAVAGER_ROAR at pitch 0.82 for TREX.
		if (zagraj(p, 4, ms >= RYK_OD))
			graj(mc, d.ryk(), o, 1.3f, d.wysokoscRyku());
		// Zapadanie.
		if (zagraj(p, 5, ms >= p.r.zapOd)) {
			graj(mc, d.zapadanie(), o, 1.0f, 0.60f);
			graj(mc, d.pekniecie(), o, 0.9f, 0.55f);
			graj(mc, d.dudnienie(), o, 0.8f, 0.50f);
		}
	}

	private static boolean zagraj(Pojawienie p, int bit, boolean pora) {
		// True only the first time pora holds for this bit. An int mask allows bits 0..31.
		if (pora && (p.zagrane & (1 << bit)) == 0) {
			p.zagrane |= 1 << bit;
			return true;
		}
		return false;
	}

	private static void graj(Minecraft mc, SoundEvent ev, Vec3 o, float glosnosc, float wysokosc) {
		// Scaled by the configured volume. A null event (such as Sahur's dudnienie and ryk) or a
		// volume of 0 or below plays nothing.
		float g = glosnosc * TalmelixClient.konfig.zabGlosnosc;
		if (ev == null || g <= 0)
			return;
		// Played as a player sound one block above the victim's feet.
		mc.getSoundManager().play(new SimpleSoundInstance(ev, SoundSource.PLAYERS, g, wysokosc, RandomSource.create(), o.x, o.y + 1.0, o.z));
	}

	private static void czastki(Minecraft mc, Pojawienie p, long ms) {
		if (!p.naZiemi)
			return; // bez ziemi nie ma czego podrzucić
		// Crumbs use the block found under the victim (dirt if none was found).
		BlockParticleOption okruch = new BlockParticleOption(ParticleTypes.BLOCK, p.blok);
		RandomSource los = mc.level.getRandom();
		if (p.r == Ruch.TLUCZE) {
			// Każde uderzenie podrzuca okruchy bloku spod ofiary.
			for (int i = 0; i < UDERZENIA.length; i++) {
				if (zagraj(p, 13 + i, ms >= UDERZENIA[i]))
					for (int j = 0; j < 12; j++)
						mc.level.addParticle(okruch, p.lezy.x + (los.nextDouble() - 0.5) * 1.2, p.ziemia + 0.1, p.lezy.z + (los.nextDouble() - 0.5) * 1.2, 0, 0.25, 0);
			}
			// Obłok, gdy ofiara znika.
			if (zagraj(p, 16, ms >= p.r.koniecOfiary - 120)) {
				for (int j = 0; j < 14; j++)
					mc.level.addParticle(ParticleTypes.POOF, p.lezy.x + (los.nextDouble() - 0.5), p.ziemia + 0.2, p.lezy.z + (los.nextDouble() - 0.5),
							(los.nextDouble() - 0.5) * 0.08, 0.05, (los.nextDouble() - 0.5) * 0.08);
			}
		}
		// Okruchy wzdłuż odcinka przy wynurzeniu i zapadaniu.
		int ile = ms < 380 ? 6 : (ms < p.r.wynDo ? 4 : (ms >= p.r.zapOd && ms < p.r.zapDo ? 5 : 0));
		for (int i = 0; i < ile; i++) {
			float[] q = p.naOdcinku(los.nextFloat(), (los.nextFloat() - 0.5f) * 1.8f);
			mc.level.addParticle(okruch, p.srodek.x + q[0], p.ziemia + 0.1, p.srodek.z + q[1], 0, 0.20 + los.nextDouble() * 0.25, 0);
		}
		// Okruchy kości z pyska w chwili chwytu.
		if (p.r == Ruch.ZJADA && zagraj(p, 8, ms >= SNAP) && p.kosci != null) {
			BlockParticleOption kosc = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BONE_BLOCK.defaultBlockState());
			// Vec3.ZERO as the camera gives the mouth in world coordinates.
			Vec3 u = pysk(p, ms, Vec3.ZERO);
			for (int i = 0; i < 10; i++)
				mc.level.addParticle(kosc, u.x, u.y, u.z, 0, 0.15, 0);
		}
	}

	/** Pozycja punktu pyska względem podanej kamery. */
	private static Vec3 pysk(Pojawienie p, long ms, Vec3 kamera) {
		// Builds the pose only if none exists yet; otherwise it reuses the bone matrices from the
		// last draw while the model matrix uses ms.
		if (p.kosci == null) {
			p.pozaNa(ms);
			p.kosci = p.g.model().macierze(p.poza, null, p.kosci);
		}
		Vector3f v = p.macierzModelu(ms, kamera).mul(p.kosci[p.g.pysk()]).transformPosition(new Vector3f(p.g.punktPyska()));
		return new Vec3(v.x, v.y, v.z);
	}

	/**
	 * Czy ukryć gracza: jest ofiarą trwającej sceny i stoi w promieniu 5 bloków
	 * od jej miejsca. Własny gracz nigdy.
	 */
	public static boolean ukryj(Player gracz) {
		// The local player is never hidden, so the viewer can still see themselves.
		if (AKTYWNE.isEmpty() || gracz == Minecraft.getInstance().player)
			return false;
		long teraz = Zabojstwa.teraz();
		String nick = gracz.getGameProfile().name();
		for (Pojawienie p : AKTYWNE)
			if (p.nick.equalsIgnoreCase(nick) && p.wiek(teraz) < p.r.zycie
					&& gracz.position().distanceToSqr(p.ofiara) < 25)
				return true;
		return false;
	}

	/**
	 * Wstrząs kamery przy uderzeniach Sahura i ryku T-Reksa; null, gdy nic się
	 * nie trzęsie.
	 */
	public static float[] wstrzasKamery() {
		if (AKTYWNE.isEmpty() || !TalmelixClient.konfig.zabPrimalWstrzas)
			return null;
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null)
			return null;
		long teraz = Zabojstwa.teraz();
		float sila = 0;
		for (Pojawienie p : AKTYWNE) {
			long ms = p.wiek(teraz);
			float env = 0;
			if (p.r == Ruch.TLUCZE) {
				// Krótki wstrząs po każdym uderzeniu.
				for (long u : UDERZENIA)
					if (ms >= u && ms < u + 200)
						env = Math.max(env, 0.60f * (float) Math.pow(1f - (ms - u) / 200f, 2));
			} else if (ms >= RYK_OD && ms <= RYK_DO) {
				// Ramps up within 90 ms of RYK_OD, then decays with (1 − progress)^1.5 until
				// RYK_DO at 2050.
				env = cz(ms, RYK_OD, RYK_OD + 90) * (float) Math.pow(1f - cz(ms, RYK_OD, RYK_DO), 1.5);
			} else {
				continue;
			}
			// Słabnie z odległością od 10 do 40 bloków.
			float blisko = 1f - cz((long) mc.player.position().distanceTo(p.ofiara), 10, 40);
			// The strongest scene wins; strengths are not summed.
			sila = Math.max(sila, env * blisko);
		}
		if (sila <= 0.001f)
			return null;
		// Two offsets from sines of the absolute clock at different frequencies, so they do not
		// repeat in step; amplitude 1.1 × strength.
		double t = teraz;
		float a = 1.1f * sila;
		return new float[] {a * (float) (0.6 * Math.sin(t * 0.071) + 0.4 * Math.sin(t * 0.133 + 1)),
			a * (float) (0.6 * Math.sin(t * 0.093 + 2) + 0.4 * Math.sin(t * 0.157))};
	}

	static void rysuj(PoseStack ps, Bufory bufory, Vec3 kamera, Quaternionf orientacja, String serwer, String wymiar) {
		if (AKTYWNE.isEmpty())
			return;
		Minecraft mc = Minecraft.getInstance();
		long teraz = Zabojstwa.teraz();
		// Osie kamery, żeby koła pyłu były zwrócone do widza.
		Vector3f prawo = orientacja.transform(new Vector3f(1, 0, 0));
		Vector3f gora = orientacja.transform(new Vector3f(0, 1, 0));
		for (Pojawienie p : AKTYWNE) {
			if (!p.serwer.equals(serwer) || !p.wymiar.equals(wymiar))
				continue;
			long ms = p.wiek(teraz);
			if (ms < 0 || ms > p.r.zycie)
				continue;
			// Light is sampled one block above the ground at the victim and used for beast and
			// victim alike.
			int s = LightCoordsUtil.getLightCoords(mc.level, BlockPos.containing(p.ofiara.x, p.ziemia + 1, p.ofiara.z));
			// The beast is drawn until 80 ms after it has fully sunk.
			if (ms < p.r.zapDo + 80)
				bestia(ps, bufory, kamera, p, ms, s);
			if (ms < p.r.koniecOfiary) {
				if (p.r == Ruch.TLUCZE)
					ofiaraLezy(mc, ps, bufory, kamera, p, ms, s);
				else
					ofiara(mc, ps, bufory, kamera, p, ms, s);
			}
			if (!p.naZiemi)
				continue; // bez efektów na ziemi
			EfektySwiat.Pedzel vc = EfektySwiat.szklo(bufory);
			ps.pushPose();
			// Ground effects are drawn with srodek at ground height as origin, which is the frame
			// in which odcinek, kleby and rysy are stored.
			ps.translate(p.srodek.x - kamera.x, p.ziemia - kamera.y, p.srodek.z - kamera.z);
			Matrix4f m = ps.last().pose();
			dziura(vc, m, p, ms);
			rysy(vc, m, p, ms);
			pyl(vc, m, p, ms, prawo, gora);
			ps.popPose();
		}
	}

	private static void bestia(PoseStack ps, Bufory bufory, Vec3 kamera, Pojawienie p, long ms, int swiatlo) {
		// The pose is rebuilt every frame and the result kept in p.kosci for czastki and pysk.
		p.pozaNa(ms);
		p.kosci = p.g.model().macierze(p.poza, null, p.kosci);
		ps.pushPose();
		ps.last().pose().mul(p.macierzModelu(ms, kamera));
		// Normalne obracane tak samo jak model.
		ps.last().normal().rotateY((float) Math.toRadians(p.obrotModelu)).rotateX((float) Math.toRadians(p.pochylenie(ms)));
		Matrix4f[] kosci = p.kosci;
		// One pass per texture; the key's equals is passed so each pass draws with that texture.
		for (Map.Entry<String, Identifier> e : p.g.tekstury().entrySet()) {
			String klucz = e.getKey();
			VertexConsumer vc = bufory.getBuffer(RenderTypes.entityCutout(e.getValue()));
			p.g.model().rysuj(ps.last(), vc, kosci, klucz::equals, 0, 1, swiatlo, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
		}
		ps.popPose();
	}

	/** Ofiara T-Reksa: stoi w panice, zostaje chwycona w pysk i połknięta. */
	private static void ofiara(Minecraft mc, PoseStack ps, Bufory bufory, Vec3 kamera, Pojawienie p, long ms, int swiatlo) {
		PlayerSkin skin = EfektySwiat.skin(mc, p.nick);
		PlayerModel m = EfektySwiat.model(mc, skin.model() == PlayerModelType.SLIM);
		for (ModelPart c : m.allParts())
			c.resetPose();
		// 0 until 970, 1 at the bite (1060).
		float chwyt = easeIn3(cz(ms, SNAP - 90, SNAP));
		float panika = (float) Math.sin(ms * 0.03) * 0.25f;
		// Arms raised about −2.7 rad with a panic wobble, dropping to 0.3 rad once held.
		m.rightArm.xRot = (-2.7f + panika) * (1 - chwyt) + 0.3f * chwyt;
		m.leftArm.xRot = (-2.7f - panika) * (1 - chwyt) + 0.3f * chwyt;
		m.rightArm.zRot = 0.55f + 0.1f * chwyt;
		m.leftArm.zRot = -0.55f - 0.1f * chwyt;
		m.rightLeg.xRot = 0.3f * chwyt * (float) Math.sin(ms * 0.04);
		m.leftLeg.xRot = -0.3f * chwyt * (float) Math.sin(ms * 0.04);
		m.head.xRot = -0.6f * (1 - chwyt);
		Vec3 stoi = new Vec3(p.ofiara.x - kamera.x, p.ofiara.y + 0.9 - kamera.y, p.ofiara.z - kamera.z);
		// Moves from the standing centre, 0.9 above the feet, to the mouth point in camera space
		// as the grab completes.
		Vec3 c = chwyt <= 0 ? stoi : stoi.lerp(pysk(p, ms, kamera), chwyt);
		// katowo makes the turn to the mouth's heading take the short way round.
		float yaw = p.yawOfiary + chwyt * katowo(p.yawWZebach - p.yawOfiary);
		// Shrinks to 70% when held, then to nothing over 1110..1460. Below 0.01 nothing is drawn.
		float skala = (1 - 0.3f * chwyt) * (1 - easeIn3(cz(ms, POLYK_OD, POLYK_DO))); // maleje przy połykaniu
		if (skala <= 0.01f)
			return;
		ps.pushPose();
		ps.translate(c.x, c.y, c.z);
		ps.mulPose(Axis.YP.rotationDegrees(180 - yaw)); // w pysku obraca się w kierunku zębów
		ps.mulPose(Axis.ZP.rotationDegrees(90 * chwyt + 8 * chwyt * (float) Math.sin(ms * 0.05))); // w pysku poziomo, szarpie się
		ps.scale(skala, skala, skala);
		// Recentres on the body middle, then applies the usual living-entity flip (scale −1, −1, 1
		// and a 1.501 drop) so the player model stands upright.
		ps.translate(0, -0.9f, 0);
		ps.scale(-1, -1, 1);
		ps.translate(0, -1.501f, 0);
		VertexConsumer vc = bufory.getBuffer(RenderTypes.entityCutout(skin.body().texturePath()));
		m.renderToBuffer(ps, vc, swiatlo, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
		ps.popPose();
	}

	/**
	 * Ofiara Sahura: pada na plecy, drga przy każdym uderzeniu, spłaszcza się
	 * i na końcu znika.
	 */
	private static void ofiaraLezy(Minecraft mc, PoseStack ps, Bufory bufory, Vec3 kamera, Pojawienie p, long ms, int swiatlo) {
		PlayerSkin skin = EfektySwiat.skin(mc, p.nick);
		PlayerModel m = EfektySwiat.model(mc, skin.model() == PlayerModelType.SLIM);
		for (ModelPart c : m.allParts())
			c.resetPose();
		float drg = 0;
		// Twitch strength falls from 1 to 0 over 250 ms after each hit.
		for (long u : UDERZENIA)
			if (ms >= u && ms < u + 250)
				drg = Math.max(drg, 1f - (ms - u) / 250f);
		// Ręce i nogi rozłożone, ręce drgają po uderzeniu.
		m.rightArm.zRot = 1.10f + 0.3f * drg;
		m.leftArm.zRot = -1.10f - 0.3f * drg;
		m.rightLeg.zRot = 0.25f;
		m.leftLeg.zRot = -0.25f;
		float pada = easeIn3(cz(ms, 0, 300));
		float sp = p.splaszczenie(ms);
		// Each hit squashes up to 18% more on top of the stepwise flattening.
		sp *= 1 - 0.18f * drg * drg;
		// Znika tuż przed końcem swojej części sceny.
		float znika = 1 - easeIn3(cz(ms, p.r.koniecOfiary - 200, p.r.koniecOfiary));
		if (znika <= 0.01f)
			return;
		// Body centre goes from 0.9 above the ground, standing, down to 0.15 × flattening as the
		// victim lies down over 300 ms.
		double cy = p.ziemia + 0.9 * (1 - pada) + 0.15 * sp * pada;
		ps.pushPose();
		ps.translate(p.lezy.x - kamera.x, cy - kamera.y, p.lezy.z - kamera.z);
		// Scaled before the rotations, so the squash is along world vertical even after the body
		// is laid on its back.
		ps.scale(1, 1 - (1 - sp) * pada, 1);
		ps.mulPose(Axis.YP.rotationDegrees(p.katLezenia));
		ps.mulPose(Axis.XP.rotationDegrees(-90 * pada)); // na plecach
		ps.scale(znika, znika, znika);
		ps.translate(0, -0.9f, 0);
		ps.scale(-1, -1, 1);
		ps.translate(0, -1.501f, 0);
		VertexConsumer vc = bufory.getBuffer(RenderTypes.entityCutout(skin.body().texturePath()));
		m.renderToBuffer(ps, vc, swiatlo, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
		ps.popPose();
	}

	/** Eliptyczna ciemna plama dziury wzdłuż odcinka, z miękkim brzegiem. */
	private static void dziura(EfektySwiat.Pedzel vc, Matrix4f m, Pojawienie p, long ms) {
		// Otwiera się na początku i zanika pod koniec sceny.
		float otw = easeOut3(cz(ms, 60, 420)) * (1 - cz(ms, p.r.zapDo - 100, p.r.zycie));
		if (otw <= 0.01f)
			return;
		float cx = (p.odcinek[0] + p.odcinek[2]) / 2, cz = (p.odcinek[1] + p.odcinek[3]) / 2;
		float lx = p.odcinek[2] - p.odcinek[0], lz = p.odcinek[3] - p.odcinek[1];
		float l = (float) Math.sqrt(lx * lx + lz * lz);
		float ux = l > 1e-3f ? lx / l : 1, uz = l > 1e-3f ? lz / l : 0;
		// Dłuższa oś wzdłuż odcinka, krótsza w poprzek; przy tłuczeniu węższa.
		float a = Math.max(0.7f, l / 2 * 0.95f) * (0.6f + 0.4f * otw);
		float b = (p.r == Ruch.TLUCZE ? 0.8f : 1.15f) * otw;
		int n = 40;
		// Three rings from centre to edge with alpha 0.62, 0.50, 0.22 and 0 give the soft rim. The
		// fixed 0.02 height keeps it just above the ground.
		float[] pr = {0, 0.45f, 0.75f, 1};
		float[] al = {0.62f, 0.50f, 0.22f, 0};
		for (int r = 0; r < pr.length - 1; r++) {
			for (int i = 0; i < n; i++) {
				double k0 = 2 * Math.PI * i / n, k1 = 2 * Math.PI * (i + 1) / n;
				float[] p00 = elipsa(cx, cz, ux, uz, a * pr[r], b * pr[r], k0);
				float[] p01 = elipsa(cx, cz, ux, uz, a * pr[r], b * pr[r], k1);
				float[] p10 = elipsa(cx, cz, ux, uz, a * pr[r + 1], b * pr[r + 1], k1);
				float[] p11 = elipsa(cx, cz, ux, uz, a * pr[r + 1], b * pr[r + 1], k0);
				int c0 = EfektySwiat.argb(al[r] * otw, 0x140C06);
				int c1 = EfektySwiat.argb(al[r + 1] * otw, 0x140C06);
				EfektySwiat.czworokat(vc, m, p00[0], 0.02f, p00[1], c0, p01[0], 0.02f, p01[1], c0,
						p10[0], 0.02f, p10[1], c1, p11[0], 0.02f, p11[1], c1);
			}
		}
	}

	private static float[] elipsa(float cx, float cz, float ux, float uz, float a, float b, double k) {
		// Ellipse point in its own axes, rotated so the long axis runs along (ux, uz).
		float c = (float) Math.cos(k) * a, s = (float) Math.sin(k) * b;
		return new float[] {cx + ux * c - uz * s, cz + uz * c + ux * s};
	}

	/**
	 * Szczeliny w ziemi: łamane rosnące od odcinka na zewnątrz, z ciemnym
	 * środkiem i przezroczystym brzegiem. Gasną razem z dziurą.
	 */
	private static void rysy(EfektySwiat.Pedzel vc, Matrix4f m, Pojawienie p, long ms) {
		// Wszystkie rosną jednocześnie, odcinek po odcinku.
		float rosnie = easeOut3(cz(ms, 0, 360));
		float a = 0.75f * (1 - cz(ms, p.r.zapDo - 100, p.r.zycie));
		if (a <= 0.01f || rosnie <= 0)
			return;
		for (float[] r : p.rysy) {
			int ile = r.length / 2 - 1;
			// How many of the five segments are shown. For example, growth 0.5 gives 2.5: two full
			// segments and half of the third.
			float dokad = rosnie * ile;
			for (int j = 0; j < ile && j < dokad; j++) {
				// Ostatni odcinek rysowany częściowo.
				float f = Math.min(1, dokad - j);
				float x0 = r[j * 2], z0 = r[j * 2 + 1];
				float x1 = x0 + (r[j * 2 + 2] - x0) * f, z1 = z0 + (r[j * 2 + 3] - z0) * f;
				float dx = x1 - x0, dz = z1 - z0;
				float d = (float) Math.sqrt(dx * dx + dz * dz);
				if (d < 1e-4f)
					continue;
				// Szerokość maleje ku końcowi szczeliny.
				float s0 = 0.07f * (1 - (float) j / ile) + 0.015f;
				float s1 = 0.07f * (1 - (j + f) / ile) + 0.015f;
				float nx = -dz / d, nz = dx / d;
				int cs = EfektySwiat.argb(a, 0x120A05); // ciemna gleba
				int cb = EfektySwiat.argb(0, 0x120A05);
				float y = 0.025f;
				// Dwa paski od ciemnego środka do przezroczystych brzegów.
				EfektySwiat.czworokat(vc, m, x0 - nx * s0 * 2, y, z0 - nz * s0 * 2, cb,
						x1 - nx * s1 * 2, y, z1 - nz * s1 * 2, cb,
						x1, y, z1, cs,
						x0, y, z0, cs);
				EfektySwiat.czworokat(vc, m, x0, y, z0, cs,
						x1, y, z1, cs,
						x1 + nx * s1 * 2, y, z1 + nz * s1 * 2, cb,
						x0 + nx * s0 * 2, y, z0 + nz * s0 * 2, cb);
			}
		}
	}

	/**
	 * Pył: kłęby rysowane jako koła zwrócone do kamery, unoszące się, rosnące
	 * i gasnące.
	 */
	private static void pyl(EfektySwiat.Pedzel vc, Matrix4f poz, Pojawienie p, long ms, Vector3f prawo, Vector3f gora) {
		for (Klab k : p.kleby) {
			long w = ms - k.t0();
			if (w < 0 || w > k.zycie())
				continue;
			float t = (float) w / k.zycie();
			// Ruch zwalnia z wiekiem kłębu; krycie narasta przez pierwsze 140 ms.
			float s = w / 1000f * (1 - t / 2);
			// Fades in over 140 ms, then falls as (1 − t)^1.6; at t = 0.5 that is about a third of
			// the peak.
			float a = k.a() * Math.min(1f, w / 140f) * (float) Math.pow(1 - t, 1.6);
			if (a <= 0.004f)
				continue;
			float r = k.r0() + (k.r1() - k.r0()) * easeOut3(t);
			kolo(vc, poz, k.x() + k.vx() * s, k.y() + k.vy() * s, k.z() + k.vz() * s, r, a, p.kolorPylu, prawo, gora);
		}
	}

	// Profil koła: promienie pierścieni i krycie malejące od środka ku brzegowi.
	private static final float[] KOLO_R = {0f, 0.30f, 0.60f, 0.85f, 1f};
	/**
	 * Must have the same length as KOLO_R; entry j is the alpha at ring radius j.
	 */
	private static final float[] KOLO_A = {1f, 0.82f, 0.45f, 0.15f, 0f};

	/**
	 * Disc in the plane of the camera's right and up axes, built from 4 rings of 24 quads. The
	 * innermost ring has radius 0, so its quads close to the centre point.
	 */
	private static void kolo(EfektySwiat.Pedzel vc, Matrix4f poz, float x, float y, float z, float r, float a, int rgb, Vector3f prawo, Vector3f gora) {
		int n = 24;
		for (int j = 0; j < KOLO_R.length - 1; j++) {
			float r0 = KOLO_R[j] * r, r1 = KOLO_R[j + 1] * r;
			int c0 = EfektySwiat.argb(a * KOLO_A[j], rgb);
			int c1 = EfektySwiat.argb(a * KOLO_A[j + 1], rgb);
			for (int i = 0; i < n; i++) {
				double k0 = 2 * Math.PI * i / n;
				double k1 = 2 * Math.PI * (i + 1) / n;
				float a0 = (float) Math.cos(k0), b0 = (float) Math.sin(k0);
				float a1 = (float) Math.cos(k1), b1 = (float) Math.sin(k1);
				EfektySwiat.czworokat(vc, poz,
						x + (prawo.x * a0 + gora.x * b0) * r0, y + (prawo.y * a0 + gora.y * b0) * r0, z + (prawo.z * a0 + gora.z * b0) * r0, c0,
						x + (prawo.x * a1 + gora.x * b1) * r0, y + (prawo.y * a1 + gora.y * b1) * r0, z + (prawo.z * a1 + gora.z * b1) * r0, c0,
						x + (prawo.x * a1 + gora.x * b1) * r1, y + (prawo.y * a1 + gora.y * b1) * r1, z + (prawo.z * a1 + gora.z * b1) * r1, c1,
						x + (prawo.x * a0 + gora.x * b0) * r1, y + (prawo.y * a0 + gora.y * b0) * r1, z + (prawo.z * a0 + gora.z * b0) * r1, c1);
			}
		}
	}

	/** Kolor pyłu: kolor mapy bloku, dla ziemi i powietrza stały brąz; rozjaśniony i przyciemniony wg światła. */
	private static int kolorPylu(Minecraft mc, BlockState st, BlockPos blok) {
		// Dirt-tagged blocks and air use a fixed brown; other blocks use their map colour.
		int c = st.is(BlockTags.DIRT) || st.isAir() ? 0x8C7356
				: st.getMapColor(mc.level, blok).col;
		BlockPos nad = blok.above();
		c = EfektySwiat.jasniej(c, 0.45f); // pył jaśniejszy od bloku
		// Light 0 above the block gives 30% brightness and light 15 gives 100%. The result has no
		// alpha byte.
		float j = 0.30f + 0.70f * mc.level.getMaxLocalRawBrightness(nad) / 15f;
		int r = Math.round(((c >> 16) & 0xff) * j), gg = Math.round(((c >> 8) & 0xff) * j), b = Math.round((c & 0xff) * j);
		return (r << 16) | (gg << 8) | b;
	}

	/** Postęp 0..1 między dwoma punktami czasu. */
	static float cz(long t, long od, long koniec) {
		// A zero or reversed range acts as a step at koniec.
		if (koniec <= od)
			return t >= koniec ? 1 : 0;
		// Clamped; for example cz(1500, 1370, 1520) = 130/150 ≈ 0.87.
		return Math.max(0f, Math.min(1f, (float) (t - od) / (koniec - od)));
	}

	/** Gładka krzywa: wartości pośrednie między kluczami, a nie schody. */
	static float krzywa(long t, long[] czasy, float[] wartosci) {
		if (t <= czasy[0])
			return wartosci[0];
		for (int i = 0; i < czasy.length - 1; i++) {
			if (t < czasy[i + 1]) {
				float u = cz(t, czasy[i], czasy[i + 1]);
				u = u * u * (3 - 2 * u); // smoothstep
				return wartosci[i] + (wartosci[i + 1] - wartosci[i]) * u;
			}
		}
		return wartosci[wartosci.length - 1];
	}

	/** Kąt sprowadzony do przedziału -180..180. */
	private static float katowo(float d) {
		// For example, 270 gives (810 % 360) − 180 = −90, and −270 gives (270 % 360) − 180 = 90.
		d = ((d % 360) + 540) % 360 - 180;
		return d;
	}

	/** Szybki start, miękki koniec. */
	static float easeOut3(float t) {
		float u = 1 - t;
		return 1 - u * u * u;
	}

	/** Wolny start, szybki koniec. */
	static float easeIn3(float t) {
		return t * t * t;
	}

	/** Szybki start z lekkim przestrzeleniem przed końcem. */
	static float easeOutBack(float t) {
		if (t <= 0)
			return 0;
		if (t >= 1)
			return 1;
		// Peaks near 1.05 at t ≈ 0.64 before settling to 1.
		float c1 = 1.2f, c3 = c1 + 1;
		float u = t - 1;
		return 1 + c3 * u * u * u + c1 * u * u;
	}

	// ---------------------------------------------------------------- sonda

	/**
	 * Stan modelu wariantu: {liczba kości, liczba tekstur, aktywne sceny,
	 * 1 gdy kości potrzebne do ruchu są obecne}.
	 */
	public static int[] test() {
		// Falls back to TREX when no variant is configured. This loads and registers the model as
		// a side effect.
		Wariant w = wariant() != null ? wariant() : TREX;
		return test(w);
	}

	public static int[] test(Wariant w) {
		Gotowy g = gotowy(w);
		if (g == null)
			return new int[] {0, 0, AKTYWNE.size(), 0};
		// Tłuczenie potrzebuje ręki i tułowia, zjadanie szczęki i szyi.
		boolean ruchome = w.ruch() == Ruch.TLUCZE
				? g.reka() >= 0 && g.tulow() >= 0
				: g.szczeka() >= 0 && g.szyja() >= 0;
		return new int[] {g.model().kosci(), g.tekstury().size(), AKTYWNE.size(),
			g.pysk() >= 0 && ruchome ? 1 : 0};
	}
}
