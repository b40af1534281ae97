/*
 * Draws prepared Minecraft text in the world through custom render pipelines that share the
 * core/text vertex shader and a core/napis fragment shader. A caller prepares text with znak, sets
 * the shared FARBA paint, then calls rysuj. rysuj walks the glyphs with the single GOSC visitor,
 * which looks up, or builds and caches, a pair of render types for each glyph atlas. It then feeds
 * each glyph through PEDZEL, which replaces every vertex colour with one computed by FARBA from
 * the vertex position. FARBA, PEDZEL and GOSC are static singletons, so a draw uses whatever paint
 * was set last, and draws must not overlap.
 */
package pl.talmelix.muzyka;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

import pl.talmelix.TalmelixClient;
import pl.talmelix.render.Bufory;

/**
 * Rysowanie napisow w swiecie wlasnym potokiem (shader core/napis):
 * JASNOSC dla czcionek TTF, GLEBIA dla wariantu zapisujacego glebie.
 */
public final class NapisSwiat {

	private NapisSwiat() {
	}

	/* Cztery potoki: zwykly/TTF, kazdy bez i z zapisem glebi. */
	private static final RenderPipeline KOLOR = potok("napis", false, false);
	private static final RenderPipeline KOLOR_TTF = potok("napis_ttf", true, false);
	/** Warianty zapisujace glebie. */
	private static final RenderPipeline GLEBIA = potok("napis_glebia", false, true);
	private static final RenderPipeline GLEBIA_TTF = potok("napis_glebia_ttf", true, true);

	/**
	 * Builds and registers one pipeline. ttf adds the JASNOSC define. glebia adds GLEBIA and turns
	 * on depth writes through the second DepthStencilState argument, while the depth test is the
	 * same for all four pipelines. Culling is off, so quads are drawn whichever way they face.
	 */
	private static RenderPipeline potok(String nazwa, boolean ttf, boolean glebia) {
		RenderPipeline.Builder b = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
			.withLocation(TalmelixClient.id("pipeline/" + nazwa))
			.withVertexShader("core/text")
			.withFragmentShader(TalmelixClient.id("core/napis"))
			.withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
			.withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withColorTargetState(glebia
				? new ColorTargetState(Optional.of(BlendFunction.TRANSLUCENT), ColorTargetState.DEFAULT.format(), 0)
				: new ColorTargetState(BlendFunction.TRANSLUCENT))
			.withCull(false)
			.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, glebia));
		if (ttf)
			b.withShaderDefine("JASNOSC");
		if (glebia)
			b.withShaderDefine("GLEBIA");
		return RenderPipelines.register(b.build());
	}

	/* Render type'y dla kazdego atlasu glifow: [0] bez glebi, [1] z glebia.
	 * Po przekroczeniu limitu pamiec podreczna jest czyszczona, a tekstury zwalniane. */
	private static final Map<GpuTextureView, RenderType[]> TYPY = new IdentityHashMap<>();
	/**
	 * Identifiers registered with the texture manager for the cached atlases, kept so that all of
	 * them can be released when the cache is cleared.
	 */
	private static final List<Identifier> ZAREJESTROWANE = new ArrayList<>();
	/**
	 * Only ever increases, so each registration gets a fresh identifier even after the cache has
	 * been cleared.
	 */
	private static int licznik;

	/**
	 * Returns the cached pair for this atlas view, matched by object identity, or builds a new
	 * pair. Once 17 or more entries are cached, the whole cache is dropped rather than a single
	 * entry. For example, with 17 views cached, an unseen 18th view releases all 17 ids and the
	 * cache starts over with just that one.
	 */
	private static RenderType[] typy(GpuTextureView atlas) {
		RenderType[] t = TYPY.get(atlas);
		if (t != null)
			return t;
		if (TYPY.size() > 16) {
			for (Identifier id : ZAREJESTROWANE)
				Minecraft.getInstance().getTextureManager().release(id);
			ZAREJESTROWANE.clear();
			TYPY.clear();
		}
		// A single-channel R8_UNORM atlas is treated as TTF: it gets linear filtering and the
		// JASNOSC pipelines. Any other format gets nearest filtering and the plain pipelines.
		boolean ttf = atlas.texture().getFormat() == GpuFormat.R8_UNORM;
		GpuSampler probnik = RenderSystem.getSamplerCache().getClampToEdge(ttf ? FilterMode.LINEAR : FilterMode.NEAREST);
		Identifier id = TalmelixClient.id("napis/atlas_" + (licznik++));
		// RenderSetup takes its texture by identifier, so the existing view is wrapped in Atlas
		// and registered under a new id.
		Minecraft.getInstance().getTextureManager().register(id, new Atlas(atlas, probnik));
		ZAREJESTROWANE.add(id);
		// Index 0 uses the pipeline without depth writes and index 1 the one with them; Gosc
		// chooses between them by that index.
		t = new RenderType[] {
			RenderType.create("talmelix_napis",
				RenderSetup.builder(ttf ? KOLOR_TTF : KOLOR)
					.withTexture("Sampler0", id, () -> probnik).useLightmap().createRenderSetup()),
			RenderType.create("talmelix_napis_glebia",
				RenderSetup.builder(ttf ? GLEBIA_TTF : GLEBIA)
					.withTexture("Sampler0", id, () -> probnik).useLightmap().createRenderSetup()),
		};
		TYPY.put(atlas, t);
		return t;
	}

	/** Opakowanie istniejacego widoku atlasu jako tekstury; niczego nie zwalnia. */
	private static final class Atlas extends AbstractTexture {
		Atlas(GpuTextureView widok, GpuSampler probnik) {
			this.texture = widok.texture();
			this.textureView = widok;
			this.sampler = probnik;
		}

		/**
		 * Empty, so closing or releasing this wrapper never closes the wrapped atlas texture.
		 */
		public void close() {
		}
	}

	/* === Farba ===
	 *
	 * Kolor liczony dla kazdego wierzcholka: staly albo gradient z motywu
	 * wzdluz osi X, z modyfikatorami tonu. */

	/** Kolor wierzcholka: staly albo gradient z modyfikatorami. */
	public static final class Farba {
		private boolean gradient;
		private int staly;
		private Motyw motyw;
		/**
		 * odX shifts the gradient along X, and szer is the width that maps to one unit of gradient
		 * position. faza is passed to Motyw.kolor unchanged.
		 */
		private float odX, szer, faza;
		private float ciemniej, jasniej, pion, biel, alfa;

		/** Staly kolor ARGB. */
		public Farba staly(int argb) {
			this.gradient = false;
			this.staly = argb;
			return this;
		}

		/**
		 * Switches to gradient mode and resets the tone modifiers to neutral with alfa 1, so ton
		 * must be called after gradient and not before it. szer is clamped to at least 1, so the
		 * division in kolor never divides by zero or by a tiny width.
		 */
		Farba gradient(Motyw m, float odX, float szer, float faza) {
			this.gradient = true;
			this.motyw = m;
			this.odX = odX;
			this.szer = Math.max(1, szer);
			this.faza = faza;
			return ton(0, 0, 0, 0, 1);
		}

		/** Modyfikatory: zaciemnienie, rozjasnienie, rozjasnienie gory, zbielenie, przezroczystosc. */
		Farba ton(float ciemniej, float jasniej, float pion, float biel, float alfa) {
			this.ciemniej = ciemniej;
			this.jasniej = jasniej;
			this.pion = pion;
			this.biel = biel;
			this.alfa = alfa;
			return this;
		}

		/**
		 * In constant mode the ARGB value is returned as it is, alpha included; the modifiers
		 * apply only to gradients. For a gradient, the base colour comes from Motyw.kolor at (odX
		 * + x) / szer. For example, odX 10, x 20 and szer 60 give 0.5.
		 */
		int kolor(float x, float y) {
			if (!gradient)
				return staly;
			int k = motyw.kolor((odX + x) / szer, faza);
			if (ciemniej > 0)
				k = Motyw.miesz(k, 0xFF000000, ciemniej);
			// u is 1 at y 0 and falls to 0 at y 9, so pion lightens the top of a glyph the most.
			// For example, jasniej 0.2, pion 0.3 and y 4.5 give u 0.5 and j 0.35; j is capped at
			// 1.
			float u = 1 - Math.max(0, Math.min(1, y / 9f));
			float j = jasniej + pion * u;
			if (j > 0)
				k = Motyw.miesz(k, 0xFFFFFFFF, Math.min(1, j));
			if (biel > 0)
				k = Motyw.miesz(k, 0xFFFFFFFF, biel);
			// The gradient colour's own alpha is discarded and replaced by alfa clamped to [0,1].
			// For example, alfa 0.5 gives round(127.5) = 128, which is 0x80.
			return Math.round(Math.max(0, Math.min(1, alfa)) * 255) << 24 | (k & 0xFFFFFF);
		}
	}

	/**
	 * Shared paint read by PEDZEL; it must be set before each call to rysuj.
	 */
	public static final Farba FARBA = new Farba();

	/** Kazdy wierzcholek dostaje kolor z FARBA wedlug swojej pozycji. */
	private static final class Pedzel implements VertexConsumer {
		/**
		 * Gosc sets this to the buffer for the current glyph before that glyph is rendered.
		 */
		VertexConsumer cel;
		/**
		 * Last position passed to addVertex. setColor relies on addVertex being called first for
		 * each vertex.
		 */
		private float x, y;

		@Override
		public VertexConsumer addVertex(Matrix4fc m, float x, float y, float z) {
			this.x = x;
			this.y = y;
			cel.addVertex(m, x, y, z);
			return this;
		}

		@Override
		public VertexConsumer addVertex(float x, float y, float z) {
			this.x = x;
			this.y = y;
			cel.addVertex(x, y, z);
			return this;
		}

		/**
		 * The incoming components are ignored, and so is the packed value in the other overload.
		 * The colour always comes from FARBA at the last vertex position.
		 */
		public VertexConsumer setColor(int r, int g, int b, int a) {
			cel.setColor(FARBA.kolor(x, y));
			return this;
		}

		@Override
		public VertexConsumer setColor(int argb) {
			cel.setColor(FARBA.kolor(x, y));
			return this;
		}

		@Override
		public VertexConsumer setUv(float u, float v) {
			cel.setUv(u, v);
			return this;
		}

		@Override
		public VertexConsumer setUv1(int u, int v) {
			cel.setUv1(u, v);
			return this;
		}

		@Override
		public VertexConsumer setUv2(int u, int v) {
			cel.setUv2(u, v);
			return this;
		}

		@Override
		public VertexConsumer setNormal(float x, float y, float z) {
			cel.setNormal(x, y, z);
			return this;
		}

		@Override
		public VertexConsumer setLineWidth(float w) {
			cel.setLineWidth(w);
			return this;
		}
	}

	private static final Pedzel PEDZEL = new Pedzel();

	/* === Rysowanie ===
	 *
	 * Glify przygotowanego tekstu trafiaja przez Font.GlyphVisitor do bufora
	 * wlasnego render type'u dla ich atlasu, a kolor nadaje pedzel. */

	/** Przygotowuje tekst znaku, opcjonalnie w podanej czcionce. */
	public static Font.PreparedText znak(Font font, String znak, FontDescription czcionka, float x) {
		// A null czcionka leaves the style untouched, so the font's default is used.
		MutableComponent k = Component.literal(znak);
		if (czcionka != null)
			k = k.withStyle(st -> st.withFont(czcionka));
		// The colour -1 passed here does not reach vertices drawn through rysuj, because PEDZEL
		// overrides every vertex colour.
		return font.prepareText(k.getVisualOrderText(), x, 0, -1, false, false, 0);
	}

	/** Atlas pierwszego glifu przygotowanego tekstu (null, gdy brak glifow). */
	public static GpuTextureView atlas(Font.PreparedText znak) {
		// The one-element array lets the anonymous visitor store a result. Only the first glyph's
		// view is kept, even if later glyphs use other atlases.
		GpuTextureView[] wynik = { null };
		znak.visit(new Font.GlyphVisitor() {
			public void acceptGlyph(TextRenderable.Styled glif) {
				if (wynik[0] == null)
					wynik[0] = glif.textureView();
			}
		});
		return wynik[0];
	}

	private static final class Gosc implements Font.GlyphVisitor {
		Bufory bufory;
		Matrix4f m;
		boolean glebia;

		public void acceptGlyph(TextRenderable.Styled glif) {
			// The render types are looked up per glyph, so text whose glyphs sit in different
			// atlases is split across several render types and buffers.
			RenderType[] t = typy(glif.textureView());
			PEDZEL.cel = bufory.getBuffer(t[glebia ? 1 : 0]);
			// PEDZEL sits between the glyph and the buffer, so FARBA colours every vertex of the
			// glyph.
			glif.render(m, PEDZEL, 15728880, false);
		}
	}

	private static final Gosc GOSC = new Gosc();

	/** Rysuje przygotowany tekst macierza m; glebia wybiera potok zapisujacy glebie. */
	public static void rysuj(Bufory bufory, Font.PreparedText znak, Matrix4f m, boolean glebia) {
		// Fills the shared visitor and then visits. The fields stay set after the call, so a call
		// made during a visit would overwrite them for the rest of it.
		GOSC.bufory = bufory;
		GOSC.m = m;
		GOSC.glebia = glebia;
		znak.visit(GOSC);
	}
}
