#version 150

// Wyglad swiata (efekt talmelix:wyglad, atmosfera/Shadery.java), jedno przejscie po MAIN_TARGETS:
// mgla przy ziemi, kaluze w deszczu, bloom, nasycenie, kontrast, barwa motywu, winieta.
// Blok WygladConfig ma kolejnosc z Shadery.wgraj (std140: 4 floaty i 9 vec4, 160 bajtow).
// Glebia jest odwrocona (testy glebi w grze ida GREATER_THAN_OR_EQUAL): 1 blisko, 0 daleko.

uniform sampler2D InSampler;
uniform sampler2D MainDepthSampler;

in vec2 texCoord;

layout(std140) uniform SamplerInfo {
    vec2 OutSize;
    vec2 InSize;
};

layout(std140) uniform WygladConfig {
    float Bloom;        // 0..2
    float Nasycenie;    // 0.5..1.8, 1 = bez zmian
    float Kontrast;     // 0..1
    float Winieta;      // 0..1
    vec4 Cienie;        // rgb: barwa cieni motywu (0.5 = obojetna)
    vec4 Swiatla;       // rgb: barwa swiatel motywu (0.5 = obojetna), a: sila barwy
    vec4 Mgla;          // rgb: kolor mgly, a: sila mgly przy ziemi
    vec4 MglaWarstwa;   // x: kamera nad dnem mgly, y: grubosc warstwy, z: gestosc, w: daleka plaszczyzna
    vec4 Prawo;         // xyz: w prawo, w: tangens polowy kata w poziomie
    vec4 Gora;          // xyz: w gore, w: tangens polowy kata w pionie
    vec4 Przod;         // xyz: przod, w: bliska plaszczyzna; ujemna, gdy glebia ma zakres 0..1
    vec4 Pozycja;       // xyz: kamera (x i z modulo 4096), w: mokro 0..1
    vec4 Niebo;         // rgb: kolor nieba, a: czas w sekundach (zawijany co 1000 s)
};

out vec4 fragColor;

const vec3 LUMA = vec3(0.2126, 0.7152, 0.0722);

// Odleglosc wzdluz osi patrzenia dla wartosci z bufora glebi.
float odleglosc(float d) {
    float n = abs(Przod.w);
    float f = MglaWarstwa.w;
    if (Przod.w < 0.0) {
        // zakres 0..1: d = n (f - z) / (z (f - n))
        return n * f / (d * (f - n) + n);
    }
    // zakres -1..1, odwrocony: z_ndc = 2d - 1 to 1 przy bliskiej i -1 przy dalekiej plaszczyznie
    float z = d * 2.0 - 1.0;
    return 2.0 * f * n / ((f + n) + (f - n) * z);
}

float skrot(vec2 p) {
    p = fract(p * vec2(0.1031, 0.1030));
    p += dot(p, p.yx + 33.33);
    return fract((p.x + p.y) * p.x);
}

// Szum wartosci na siatce co 1 blok, wygladzony.
float szum(vec2 p) {
    vec2 i = floor(p);
    vec2 f = fract(p);
    f = f * f * (3.0 - 2.0 * f);
    float a = skrot(i);
    float b = skrot(i + vec2(1.0, 0.0));
    float c = skrot(i + vec2(0.0, 1.0));
    float e = skrot(i + vec2(1.0, 1.0));
    return mix(mix(a, b, f.x), mix(c, e, f.x), f.y);
}

// Miekkie swiatlo: barwa 0.5 nie zmienia podstawy.
vec3 miekkie(vec3 a, vec3 b) {
    return (1.0 - 2.0 * b) * a * a + 2.0 * b * a;
}

// Grubosc optyczna mgly na odcinku dlugosci dl od wysokosci h0 do h1 nad dnem mgly;
// gestosc maleje wykladniczo z wysokoscia (skala H).
float gruboscMgly(float h0, float h1, float dl) {
    float H = max(MglaWarstwa.y, 0.01);
    float g = MglaWarstwa.z;
    float a = max(h0, 0.0);
    float b = max(h1, 0.0);
    if (abs(b - a) < 0.001) {
        return g * dl * exp(-a / H);
    }
    return g * dl * H * (exp(-a / H) - exp(-b / H)) / (b - a);
}

void main() {
    vec3 kolor = texture(InSampler, texCoord).rgb;
    float d = texture(MainDepthSampler, texCoord).r;
    bool niebo = d <= 0.0;
    float z = niebo ? MglaWarstwa.w : odleglosc(d);

    // promien z kamery przez ten piksel, skladowa "przod" rowna 1
    vec2 ndc = texCoord * 2.0 - 1.0;
    vec3 kierunek = Przod.xyz + Prawo.xyz * (ndc.x * Prawo.w) + Gora.xyz * (ndc.y * Gora.w);
    vec3 wzgl = kierunek * z;
    float dl = length(wzgl);

    // kaluze: plaskie, zwrocone do gory powierzchnie ponizej kamery, plamami w swiecie;
    // pochodne liczone poza warunkiem, bo w rozgalezieniu zaleznym od piksela sa nieokreslone
    vec3 normalna = normalize(cross(dFdx(wzgl), dFdy(wzgl)) + vec3(0.0, 1e-6, 0.0));
    if (Pozycja.w > 0.001 && !niebo) {
        float plasko = smoothstep(0.85, 0.97, abs(normalna.y)) * step(wzgl.y, -0.2);
        vec2 swiat = Pozycja.xz + wzgl.xz;
        float plama = szum(swiat * 0.35) * 0.65 + szum(swiat * 1.3) * 0.35;
        float kaluza = smoothstep(1.0 - 0.75 * Pozycja.w, 1.08 - 0.75 * Pozycja.w, plama)
                * plasko * (1.0 - smoothstep(24.0, 64.0, dl));
        if (kaluza > 0.0) {
            float kat = 1.0 - abs(normalize(kierunek).y);
            float odbicie = 0.15 + 0.55 * kat * kat * kat;
            vec2 kolo = fract(swiat * 1.7) - 0.5;
            float fala = sin(length(kolo) * 38.0 - Niebo.a * 7.0 + skrot(floor(swiat * 1.7)) * 6.28);
            vec3 mokre = mix(kolor * 0.72, Niebo.rgb, odbicie) + 0.025 * fala * Pozycja.w;
            kolor = mix(kolor, mokre, kaluza * Pozycja.w);
        }
    }

    // mgla przy ziemi
    if (Mgla.a > 0.001) {
        float h0 = MglaWarstwa.x;
        float tau = gruboscMgly(h0, h0 + wzgl.y, dl);
        float mgla = (1.0 - exp(-tau)) * Mgla.a;
        kolor = mix(kolor, Mgla.rgb, clamp(mgla, 0.0, 1.0));
    }

    // bloom: jasne okolice na dwoch pierscieniach probek
    if (Bloom > 0.001) {
        vec2 texel = 1.0 / max(InSize, vec2(1.0));
        vec3 blask = vec3(0.0);
        for (int i = 0; i < 12; i++) {
            float a = float(i) * 0.5236;
            float r = (i % 2 == 0) ? 3.0 : 7.0;
            vec3 s = texture(InSampler, texCoord + vec2(cos(a), sin(a)) * r * texel).rgb;
            blask += max(s - vec3(0.7), vec3(0.0));
        }
        kolor += blask / 12.0 * Bloom * 1.6;
    }

    // nasycenie i kontrast
    float jasnosc = dot(kolor, LUMA);
    kolor = mix(vec3(jasnosc), kolor, Nasycenie);
    kolor = (kolor - 0.5) * (1.0 + Kontrast) + 0.5;
    kolor = clamp(kolor, 0.0, 1.0);

    // barwa motywu: cienie i swiatla osobno
    if (Swiatla.a > 0.001) {
        jasnosc = dot(kolor, LUMA);
        vec3 barwione = mix(miekkie(kolor, Cienie.rgb), miekkie(kolor, Swiatla.rgb), smoothstep(0.1, 0.9, jasnosc));
        kolor = mix(kolor, barwione, Swiatla.a);
    }

    // winieta
    vec2 odSrodka = (texCoord - 0.5) * vec2(OutSize.x / max(OutSize.y, 1.0), 1.0);
    kolor *= 1.0 - Winieta * smoothstep(0.3, 0.95, length(odSrodka) * 1.2);

    fragColor = vec4(clamp(kolor, 0.0, 1.0), 1.0);
}
