package com.evsatec.client.translate;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

// Decoradores tipográficos: textos escritos con caracteres que no son
// letras normales —pequeñas mayúsculas, anchura completa, estilo
// matemático—. Esta clase detecta ese disfraz, lo pasa a letras normales
// para poder traducirlo y después vuelve a aplicar el mismo estilo al
// texto traducido.
final class FancyLetters {

   private FancyLetters() { }

   private static final String SMALL =
         "";

   // El rango de letras matemáticas tiene huecos: algunas letras están en
   // «Letterlike Symbols» (ℎ, ℬ, ℭ…) y se registran en HOLES.
   private static final int MATH_LETTERS = 0x1D400;
   private static final int MATH_LETTERS_END = 0x1D6A4;
   private static final int MATH_DIGITS = 0x1D7CE;
   private static final int MATH_DIGITS_END = 0x1D800;

   // Qué fuente se ha usado: deciden cómo volver a maquillar el texto.
   enum Kind {
      SMALL_CAPS, FULLWIDTH, MATH
   }

   record Folded(String plain, Kind kind, int block, boolean keepUpper,
         boolean wideSpace, boolean digits) {

      // Texto ya traducido → mismo disfraz: pequeñas mayúsculas donde
      // había minúsculas, anchura completa donde había ancho, fuente
      // matemática del bloque original donde había matemático.
      String restore(String translated) {
         if (translated == null || translated.isEmpty()) {
            return translated;
         }
         StringBuilder out = new StringBuilder(translated.length() * 2);
         for (int i = 0; i < translated.length(); ) {
            int cp = translated.codePointAt(i);
            i += Character.charCount(cp);
            switch (kind) {
               case SMALL_CAPS -> {
                  // Si el original tenía mayúsculas normales, se
                  // conservan tal cual en lugar de pasarlas a minúscula.
                  int c = keepUpper ? cp : Character.toLowerCase(cp);
                  if (c >= 'a' && c <= 'z') {
                     out.append(SMALL.charAt(c - 'a'));
                  } else {
                     out.appendCodePoint(c);
                  }
               }
               case FULLWIDTH -> {
                  // Reproduce el disfraz tal cual venía: un espacio
                  // ancho antes lo sigue siendo, y los dígitos que en el
                  // original eran normales se dejan normales.
                  if (cp == ' ') {
                     out.appendCodePoint(wideSpace ? 0x3000 : ' ');
                  } else if (cp >= '0' && cp <= '9' && !digits) {
                     out.appendCodePoint(cp);
                  } else if (cp > ' ' && cp < 0x7F) {
                     out.appendCodePoint(cp + 0xFEE0);
                  } else {
                     out.appendCodePoint(cp);
                  }
               }
               case MATH -> {
                  out.appendCodePoint(cp >= '0' && cp <= '9' && !digits
                        ? cp : toMath(cp, block));
               }
            }
         }
         return out.toString();
      }
   }

   // Detecta el disfraz en un fragmento de texto. Null si no hay
   // suficiente o si el resto de letras del texto predomina.
   @Nullable
   static Folded fold(String text) {
      if (text == null || text.length() < 2) {
         return null;
      }
      int small = 0, wide = 0, math = 0, plain = 0, other = 0;
      int mathBlock = -1;
      boolean upper = false;
      boolean wideSpace = false;
      boolean digits = false;
      boolean any = false;
      for (int i = 0; i < text.length(); ) {
         int cp = text.codePointAt(i);
         i += Character.charCount(cp);
         if (cp < 128) {
            if ((cp >= 'a' && cp <= 'z') || (cp >= 'A' && cp <= 'Z')) {
               plain++;
               if (cp <= 'Z') {
                  upper = true;
               }
            }
            continue;
         }
         any = true;
         if (SMALL.indexOf(cp) >= 0) {
            small++;
         } else if ((cp >= 0xFF21 && cp <= 0xFF3A)
               || (cp >= 0xFF41 && cp <= 0xFF5A)) {
            wide++;
         } else if (cp == 0x3000) {
            wideSpace = true;
         } else if ((cp >= 0xFF10 && cp <= 0xFF19)
               || (cp >= MATH_DIGITS && cp < MATH_DIGITS_END)) {
            digits = true;
         } else if (cp >= MATH_LETTERS && cp < MATH_LETTERS_END) {
            math++;
            if (mathBlock < 0) {
               mathBlock = (cp - MATH_LETTERS) / 52;
            }
         } else if (HOLES.containsKey(cp)) {
            math++;
            if (mathBlock < 0) {
               mathBlock = HOLES.get(cp) / 52;
            }
         } else if (Character.isLetter(cp)) {
            other++;
         }
      }
      if (!any) {
         return null;
      }
      // Gana el disfraz que predomine sobre el resto de letras de la
      // frase: si va a medias, mejor dejarlo como está.
      int best = Math.max(small, Math.max(wide, math));
      if (best < 2 || best <= plain + other + (small + wide + math - best)) {
         return null;
      }
      Kind kind = best == small ? Kind.SMALL_CAPS
            : best == wide ? Kind.FULLWIDTH : Kind.MATH;
      StringBuilder out = new StringBuilder(text.length());
      for (int i = 0; i < text.length(); ) {
         int cp = text.codePointAt(i);
         i += Character.charCount(cp);
         out.appendCodePoint(toPlain(cp, kind));
      }
      return new Folded(out.toString(), kind, Math.max(0, mathBlock),
            upper, wideSpace, digits);
   }

   // Decodifica un carácter disfrazado a su letra o dígito normal.
   private static int toPlain(int cp, Kind kind) {
      if (cp < 128) {
         return cp;
      }
      if (kind == Kind.SMALL_CAPS) {
         int at = SMALL.indexOf(cp);
         if (at >= 0) {
            return 'a' + at;
         }
         return cp == 'ғ' ? 'f' : cp;   // ғ se lee como f
      }
      if (cp >= 0xFF01 && cp <= 0xFF5E) {
         return cp - 0xFEE0;
      }
      if (cp == 0x3000) {
         return ' ';
      }
      if (cp >= MATH_LETTERS && cp < MATH_LETTERS_END) {
         return letter((cp - MATH_LETTERS) % 52);
      }
      Integer hole = HOLES.get(cp);
      if (hole != null) {
         return letter(hole % 52);
      }
      if (cp >= MATH_DIGITS && cp < MATH_DIGITS_END) {
         return '0' + (cp - MATH_DIGITS) % 10;
      }
      return cp;
   }

   private static int letter(int index) {
      return index < 26 ? 'A' + index : 'a' + index - 26;
   }

   private static int toMath(int cp, int block) {
      int index;
      if (cp >= 'A' && cp <= 'Z') {
         index = cp - 'A';
      } else if (cp >= 'a' && cp <= 'z') {
         index = 26 + cp - 'a';
      } else if (cp >= '0' && cp <= '9') {
         int digits = block >= 0 && block < DIGIT_BLOCK.length
               ? DIGIT_BLOCK[block] : -1;
         return digits < 0 ? cp : MATH_DIGITS + digits * 10 + (cp - '0');
      } else {
         return cp;
      }
      int at = block * 52 + index;
      Integer hole = HOLES_BACK.get(at);
      return hole != null ? hole : MATH_LETTERS + at;
   }

   private static final int[] DIGIT_BLOCK = {};

   private static final Map<Integer, Integer> HOLES = new HashMap<>();
   private static final Map<Integer, Integer> HOLES_BACK = new HashMap<>();

   private static void hole(int cp, int block, char letter) {
      int index = block * 52 + (letter <= 'Z' ? letter - 'A'
            : 26 + letter - 'a');
      HOLES.put(cp, index);
      HOLES_BACK.put(index, cp);
   }

   static {
      // La cursiva matemática no tiene h propia.
      hole(0x210E, 1, 'h');                       // ℎ
      // Letterlike Symbols: cada una sustituye a una letra de un bloque.
      hole(0x212C, 3, 'B');  hole(0x2130, 3, 'E');  hole(0x2131, 3, 'F');
      hole(0x210B, 3, 'H');  hole(0x2110, 3, 'I');  hole(0x2112, 3, 'L');
      hole(0x2133, 3, 'M');  hole(0x211B, 3, 'R');  hole(0x212F, 3, 'e');
      hole(0x210A, 3, 'g');  hole(0x2134, 3, 'o');
      hole(0x212D, 5, 'C');  hole(0x210C, 5, 'H');  hole(0x2111, 5, 'I');
      hole(0x211C, 5, 'R');  hole(0x2128, 5, 'Z');
      hole(0x2102, 6, 'C');  hole(0x210D, 6, 'H');  hole(0x2115, 6, 'N');
      hole(0x2119, 6, 'P');  hole(0x211A, 6, 'Q');  hole(0x211D, 6, 'R');
      hole(0x2124, 6, 'Z');
   }
}
