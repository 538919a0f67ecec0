package com.evsatec.client.hub;

/**
 * A matematica da lista rolavel como funcoes puras (offsets e alturas em px).
 */
final class ListMath {

    private ListMath() {
    }

    /** Maior offset util. Nunca negativo: lista menor que a janela rola 0, por definicao. */
    static int max(int content, int view) {
        // A negative view counts as 0. For example, content 300 and view 120 give 180, while
        // content 80 and view 120 give 0.
        return Math.max(0, content - Math.max(0, view));
    }

    /** Encaixa um offset arbitrario no intervalo valido. */
    static float clamp(float offset, int content, int view) {
        // Math.max and Math.min pass NaN through, so without this check the offset would stay NaN.
        if (Float.isNaN(offset)) {
            return 0.0F; // NaN vira 0.
        }
        return Math.max(0.0F, Math.min(max(content, view), offset));
    }

    /** Roda a roda um passo: delta>0 sobe (offset menor). */
    static float wheel(float offset, double delta, int step, int content, int view) {
        return clamp((float) (offset - delta * step), content, view);
    }

    /** Puxa o offset o minimo possivel para a linha aparecer. */
    static float reveal(float offset, int rowTop, int rowH, int content, int view) {
        float o = offset;
        if (rowTop < o) {
            o = rowTop;
        } else if (rowTop + rowH > o + view) {
            o = rowTop + rowH - view;
        }
        return clamp(o, content, view);
    }

    /** Tamanho do knob proporcional a janela (min 10px, no maximo a janela). */
    static int knob(int content, int view) {
        if (content <= 0 || view <= 0) {
            return 0;
        }
        // For example, view 100 and content 400 give 25, and content 10000 gives the 10px floor.
        return Math.min(view, Math.max(10, Math.round(view * ((float) view / content))));
    }

    /** Topo do knob, relativo ao topo da area visivel. */
    static int knobTop(float offset, int content, int view) {
        int max = max(content, view);
        if (max <= 0) {
            return 0;
        }
        // For example, offset 150, content 400 and view 100 give max 300 and knob 25, so 75 * 0.5
        // rounds to 38.
        return Math.round((view - knob(content, view)) * (clamp(offset, content, view) / max));
    }
}
