/*
 * Builds baked ear geometry in two shapes chosen by the variant string, where any value other than
 * "B" yields shape A. Each instance bakes two separate roots, one for the outer fur and one for
 * the inner part, so a renderer can tint them differently; each root holds a left child "l" and a
 * right child "p". Ears are stacks of one-unit-high boxes whose width shrinks toward the tip, and
 * the right ear reuses the left ear's numbers mirrored through kostka.
 */
package pl.talmelix.kosmetyki;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Model uszu w dwóch wariantach (A i B), złożony z warstw kostek zwężających się ku czubkowi.
 * {@link #futro} i {@link #srodek} to osobne modele z lewym ("l") i prawym ("p") uchem;
 * prawe ucho jest lustrzanym odbiciem lewego. Tekstura 32×32.
 */
public final class UszyModel {
    /** Przesunięcia V w teksturze uszu. */
    private static final int FUTRO = 0, FUTRO_CIEMNE = 8, ROZ_JASNY = 16, ROZ_CIEMNY = 24;

    /**
     * Kept so renderers can choose per-variant tuning; only "B" changes the geometry.
     */
    public final String wariant;
    /** Zewnętrzna część ucha (futro). */
    public final ModelPart futro;
    /** Wnętrze ucha. */
    public final ModelPart srodek;

    public UszyModel(String wariant) {
        this.wariant = wariant;
        this.futro = zbuduj(wariant, true);
        this.srodek = zbuduj(wariant, false);
    }

    /**
     * These accessors depend on the child names used in zbuduj.
     */
    public ModelPart futroL() { return futro.getChild("l"); }
    public ModelPart futroP() { return futro.getChild("p"); }
    public ModelPart srodekL() { return srodek.getChild("l"); }
    public ModelPart srodekP() { return srodek.getChild("p"); }

    private static ModelPart zbuduj(String wariant, boolean czyFutro) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Variant B sits closer to the centre (pivots at x ±0.5 instead of ±4) and 0.5 lower in z;
        // both variants are pivoted at y -8.
        boolean b = "B".equals(wariant);
        float z = b ? -1.5F : -1.0F;
        float px = b ? 0.5F : 4.0F;
        root.addOrReplaceChild("l", b ? uchoB(czyFutro, false) : uchoA(czyFutro, false),
                PartPose.offset(-px, -8.0F, z));
        root.addOrReplaceChild("p", b ? uchoB(czyFutro, true) : uchoA(czyFutro, true),
                PartPose.offset(px, -8.0F, z));
        // Every box uses texture column 0 and one of the V rows declared above on a 32×32 sheet.
        return LayerDefinition.create(mesh, 32, 32).bakeRoot();
    }

    /** Wariant A: schodkowe ucho z czterech warstw, od podstawy (szer. 4) do czubka (szer. 1). */
    private static CubeListBuilder uchoA(boolean czyFutro, boolean prawe) {
        CubeListBuilder b = CubeListBuilder.create();
        if (czyFutro) {
            kostka(b, FUTRO_CIEMNE, 0.0F, -1.0F, 0.0F, 4.0F, 1.0F, 2.0F, prawe);      // podstawa
            kostka(b, FUTRO, 0.25F, -2.0F, 0.0F, 3.0F, 1.0F, 1.0F, prawe);
            kostka(b, FUTRO, 0.5F, -3.0F, 0.0F, 2.0F, 1.0F, 1.0F, prawe);
            kostka(b, FUTRO_CIEMNE, 0.75F, -4.0F, 0.0F, 1.0F, 1.0F, 1.0F, prawe);     // czubek
        } else {
            // wnętrze lekko wysunięte przed futro
            float wych = -0.30F, dl = 0.5F;
            // The inner boxes start at z -0.30 with depth 0.5, so they reach from -0.30 to 0.20
            // while the fur starts at 0; they are also narrower and shifted inward so fur shows
            // around them.
            kostka(b, ROZ_CIEMNY, 1.0F, -1.0F, wych, 2.0F, 1.0F, dl, prawe);
            kostka(b, ROZ_JASNY, 1.25F, -2.0F, wych, 1.0F, 1.0F, dl, prawe);
        }
        return b;
    }

    /** Wariant B: sześć warstw futra i cztery warstwy wnętrza, zwężające się ku czubkowi. */
    private static CubeListBuilder uchoB(boolean czyFutro, boolean prawe) {
        CubeListBuilder b = CubeListBuilder.create();
        // Shifts every B box left by 3.5, so the widest row spans x -3.5 to 0 on the left ear
        // before pivoting.
        float o = -3.5F;
        if (czyFutro) {
            // każdy rząd: przesunięcie w X, szerokość, głębokość
            float[][] rzedy = { {0f, 3.5f, 2.0f}, {0.2f, 3.1f, 1.75f}, {0.4f, 2.6f, 1.5f}, {0.6f, 2.0f, 1.25f}, {0.8f, 1.4f, 1.0f}, {0.95f, 0.8f, 0.75f} };
            for (int i = 0; i < rzedy.length; i++) {
                // pierwszy i ostatni rząd ciemniejszy
                int v = (i == 0 || i == rzedy.length - 1) ? FUTRO_CIEMNE : FUTRO;
                // Row i sits at y -1 - i, so the six rows stack from -1 to -6, each one unit high.
                kostka(b, v, o + rzedy[i][0], -1 - i, 0.0F, rzedy[i][1], 1.0F, rzedy[i][2], prawe);
            }
        } else {
            kostka(b, ROZ_CIEMNY, o + 0.7F, -1.0F, -0.25F, 2.1F, 1.0F, 0.4F, prawe);
            kostka(b, ROZ_CIEMNY, o + 0.9F, -2.0F, -0.25F, 1.7F, 1.0F, 0.4F, prawe);
            kostka(b, ROZ_JASNY, o + 1.05F, -3.0F, -0.25F, 1.3F, 1.0F, 0.4F, prawe);
            kostka(b, ROZ_JASNY, o + 1.2F, -4.0F, -0.25F, 0.8F, 1.0F, 0.4F, prawe);
        }
        return b;
    }

    private static void kostka(CubeListBuilder b, int v, float x, float y, float z, float w, float h, float d, boolean prawe) {
        // prawe ucho: kostka odbita względem osi X
        float x0 = prawe ? -(x + w) : x;
        // For x 0.25 and width 3 the left box spans 0.25 to 3.25 and the right one -3.25 to -0.25,
        // so the mirrored box keeps its width and its distance from the pivot.
        b.texOffs(0, v).addBox(x0, y, z, w, h, d);
    }
}
