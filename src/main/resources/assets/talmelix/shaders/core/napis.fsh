#version 150

#moj_import <minecraft:fog.glsl>
#moj_import <minecraft:dynamictransforms.glsl>

// Napisy w swiecie (muzyka/NapisSwiat): wierzcholki z core/text, kolor wierzcholka liczy FARBA.
// JASNOSC: atlas czcionki TTF ma jeden kanal (R8), ksztalt litery jest w kanale czerwonym.
// GLEBIA: wariant zapisujacy glebie; polprzezroczyste brzegi odpadaja wczesniej, zeby nie
// zaslanialy tego, co za litera.

uniform sampler2D Sampler0;

in float sphericalVertexDistance;
in float cylindricalVertexDistance;
in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 probka = texture(Sampler0, texCoord0);
#ifdef JASNOSC
    vec4 kolor = vec4(1.0, 1.0, 1.0, probka.r) * vertexColor * ColorModulator;
#else
    vec4 kolor = probka * vertexColor * ColorModulator;
#endif
#ifdef GLEBIA
    if (kolor.a < 0.5) {
        discard;
    }
#else
    if (kolor.a < 0.1) {
        discard;
    }
#endif
    fragColor = apply_fog(kolor, sphericalVertexDistance, cylindricalVertexDistance,
            FogEnvironmentalStart, FogEnvironmentalEnd, FogRenderDistanceStart, FogRenderDistanceEnd, FogColor);
}
