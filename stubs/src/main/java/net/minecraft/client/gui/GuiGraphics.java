// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;

/**
 * Paints onto a BufferedImage of the window's size: every call works in GUI coordinates, goes
 * through the pose (translation, scale, rotation in the screen plane) and then the GUI scale.
 * Texture blits paint a flat box standing for the texture; items paint a small box.
 */
public class GuiGraphics {
    private static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 8);
    private final Minecraft minecraft;
    private final BufferedImage image;
    private final Graphics2D g;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource(new BufferBuilder(256));
    private final Deque<Rectangle2D> scissorStack = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft, BufferedImage image) {
        this.minecraft = minecraft;
        this.image = image;
        this.g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setComposite(AlphaComposite.SrcOver);
        g.setFont(AWT_FONT);
    }

    /** The frame painted so far. */
    public BufferedImage image() {
        return image;
    }

    private double guiScale() {
        return minecraft.m_91268_().m_85449_();
    }

    public int m_280182_() {
        return minecraft.m_91268_().m_85445_();
    }

    public int m_280206_() {
        return minecraft.m_91268_().m_85446_();
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource m_280091_() {
        return bufferSource;
    }

    public void m_280262_() {
        bufferSource.m_109911_();
    }

    public void m_286007_(Runnable drawer) {
        drawer.run();
        m_280262_();
    }

    public void m_280246_(float r, float g, float b, float a) {
        RenderSystem.setShaderColor(r, g, b, a);
    }

    // ---- painting -------------------------------------------------------------------------

    private void begin() {
        Matrix4f m = pose.m_85850_().m_252922_();
        AffineTransform t = AffineTransform.getScaleInstance(guiScale(), guiScale());
        // Only the screen-plane part of the pose is kept, so a z translation such as the tooltip's
        // 400 does not decide what covers what; paint order alone does, while the game's GUI uses
        // depth.
        t.concatenate(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        g.setTransform(new AffineTransform());
        Rectangle2D clip = scissorStack.peek();
        g.setClip(clip == null ? null : (Shape) clip);
        g.setTransform(t);
    }

    /** The colour modulated by the shader colour (RenderSystem.setShaderColor), as the game's shaders do. */
    private static Color color(int argb) {
        float[] m = RenderSystem.getShaderColor();
        int a = clamp((argb >>> 24) * m[3]);
        int r = clamp((argb >> 16 & 255) * m[0]);
        int g = clamp((argb >> 8 & 255) * m[1]);
        int b = clamp((argb & 255) * m[2]);
        return new Color(r, g, b, a);
    }

    private static int clamp(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }

    private void paintRect(float x1, float y1, float x2, float y2, int argb) {
        if ((argb >>> 24) == 0) {
            return;
        }
        begin();
        g.setColor(color(argb));
        g.fill(new Rectangle2D.Float(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)));
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
        paintRect(x1, y1, x2, y2, argb);
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        m_280509_(x1, y1, x2, y2, argb);
    }

    /** A vertical gradient, painted a row at a time. */
    public void m_280024_(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        int h = Math.max(1, y2 - y1);
        for (int i = 0; i < h; i++) {
            float t = h == 1 ? 0.0F : (float) i / (h - 1);
            paintRect(x1, y1 + i, x2, y1 + i + 1, lerpColor(colorTop, colorBottom, t));
        }
    }

    private static int lerpColor(int a, int b, float t) {
        int out = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int ca = a >>> shift & 255;
            int cb = b >>> shift & 255;
            out |= Math.round(ca + (cb - ca) * t) << shift;
        }
        return out;
    }

    public void m_280637_(int x, int y, int width, int height, int argb) {
        paintRect(x, y, x + width, y + 1, argb);
        paintRect(x, y + height - 1, x + width, y + height, argb);
        paintRect(x, y + 1, x + 1, y + height - 1, argb);
        paintRect(x + width - 1, y + 1, x + width, y + height - 1, argb);
    }

    public void m_280588_(int x1, int y1, int x2, int y2) {
        double s = guiScale();
        Rectangle2D r = new Rectangle2D.Double(x1 * s, y1 * s, Math.max(0, x2 - x1) * s, Math.max(0, y2 - y1) * s);
        Rectangle2D top = scissorStack.peek();
        scissorStack.push(top == null ? r : top.createIntersection(r));
    }

    public void m_280618_() {
        if (scissorStack.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissorStack.pop();
    }

    // ---- textures (a flat box stands for the texture) -------------------------------------

    /** A steady colour for the texture (or item): the same name always paints the same box. */
    private static int placeholderColor(Object what) {
        int h = String.valueOf(what).hashCode();
        return 0xFF000000 | (h & 0x7F7F7F) + 0x303030;
    }

    private void placeholder(ResourceLocation texture, float x, float y, float w, float h) {
        paintRect(x, y, x + w, y + h, placeholderColor(texture));
    }

    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        placeholder(texture, x, y, width, height);
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                          int textureWidth, int textureHeight) {
        placeholder(texture, x, y, width, height);
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int textureWidth, int textureHeight) {
        placeholder(texture, x, y, width, height);
    }

    // ---- items (a 16x16 box, the count in the corner) -------------------------------------

    public void m_280480_(ItemStack stack, int x, int y) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        // A 14 by 14 box, inset one pixel in the 16 by 16 slot and coloured from the item, is
        // painted where the game renders the item's model.
        paintRect(x + 1, y + 1, x + 15, y + 15, placeholderColor(stack.m_41720_()));
    }

    public void m_280370_(Font font, ItemStack stack, int x, int y) {
        m_280302_(font, stack, x, y, null);
    }

    public void m_280302_(Font font, ItemStack stack, int x, int y, String text) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        // Only the count or the given text is drawn; the game's version also draws the durability
        // bar and the cooldown overlay.
        if (stack.m_41613_() != 1 || text != null) {
            String s = text == null ? String.valueOf(stack.m_41613_()) : text;
            m_280056_(font, s, x + 19 - 2 - font.m_92895_(s), y + 6 + 3, 0xFFFFFF, true);
        }
    }

    // ---- text -----------------------------------------------------------------------------

    private static int textColor(int color) {
        return (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
    }

    private int paintText(Font font, FormattedCharSequence text, float x, float y, int color, boolean shadow) {
        int argb = textColor(color);
        if (shadow) {
            int shadowColor = (argb & 0xFCFCFC) >> 2 | argb & 0xFF000000;
            paintChars(font, text, x + 1, y + 1, shadowColor, true);
        }
        paintChars(font, text, x, y, argb, false);
        return (int) x + font.m_92724_(text) + (shadow ? 1 : 0);
    }

    private void paintChars(Font font, FormattedCharSequence text, float x, float y, int argb, boolean isShadow) {
        begin();
        float[] pen = new float[] {x};
        boolean[] skipNext = new boolean[1];
        text.m_13731_((index, style, codePoint) -> {
            if (skipNext[0]) {
                skipNext[0] = false;
                return true;
            }
            if (codePoint == '\u00a7') {
                skipNext[0] = true;
                return true;
            }
            int c = argb;
            TextColor tc = style == null ? null : style.m_131135_();
            if (tc != null) {
                int rgb = tc.m_131265_();
                if (isShadow) {
                    rgb = (rgb & 0xFCFCFC) >> 2;
                }
                c = argb & 0xFF000000 | rgb & 0xFFFFFF;
            }
            if (codePoint != ' ') {
                g.setColor(color(c));
                // Each glyph comes from an 8 point monospaced desktop font with its baseline 7
                // below y, not from the game's bitmap font, so the shapes differ even though the
                // cells match the widths Font reports.
                g.drawString(new String(Character.toChars(codePoint)), pen[0], y + 7.0F);
            }
            pen[0] += font.charWidth(codePoint);
            return true;
        });
    }

    private static FormattedCharSequence seq(FormattedText text) {
        return text == null ? FormattedCharSequence.f_13691_ : FormattedCharSequence.m_13715_(text);
    }

    private static FormattedCharSequence seq(String text) {
        return Font.sequenceOf(text == null ? "" : text);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return paintText(font, seq(text), x, y, color, shadow);
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return paintText(font, seq(text), x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280614_(font, text, x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return m_280430_(font, text, x, y, color);
    }

    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return m_280614_(font, text, x, y, color, true);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return paintText(font, text, x, y, color, shadow);
    }

    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return m_280649_(font, text, x, y, color, true);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        m_280488_(font, text, centerX - font.m_92895_(text) / 2, y, color);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        m_280430_(font, text, centerX - font.m_92852_(text) / 2, y, color);
    }

    public void m_280364_(Font font, FormattedCharSequence text, int centerX, int y, int color) {
        m_280648_(font, text, centerX - font.m_92724_(text) / 2, y, color);
    }

    // ---- tooltips -------------------------------------------------------------------------

    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
        m_280245_(font, List.of(seq(text)), mouseX, mouseY);
    }

    public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) {
        List<FormattedCharSequence> seqs = new ArrayList<>();
        for (Component c : lines) {
            seqs.add(seq(c));
        }
        m_280245_(font, seqs, mouseX, mouseY);
    }

    public void m_280153_(Font font, ItemStack stack, int mouseX, int mouseY) {
        if (stack != null && !stack.m_41619_()) {
            // Only the item's name is shown; the game lists the item's full tooltip lines.
            m_280557_(font, stack.m_41786_(), mouseX, mouseY);
        }
    }

    /** A dark box with the lines, right of and above the mouse, kept on screen. */
    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) {
            return;
        }
        int w = 0;
        for (FormattedCharSequence l : lines) {
            w = Math.max(w, font.m_92724_(l));
        }
        int h = lines.size() == 1 ? 8 : 10 + (lines.size() - 1) * 10;
        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + w > m_280182_()) {
            x = Math.max(4, mouseX - 16 - w);
        }
        if (y + h + 6 > m_280206_()) {
            y = m_280206_() - h - 6;
        }
        pose.m_85836_();
        pose.m_252880_(0.0F, 0.0F, 400.0F);
        paintRect(x - 3, y - 4, x + w + 3, y + h + 4, 0xF0100010);
        // The frame is one colour; the game's tooltip frame fades toward a darker purple at the
        // bottom.
        m_280637_(x - 3, y - 3, w + 6, h + 6, 0x505000FF);
        int ty = y;
        for (int i = 0; i < lines.size(); i++) {
            paintText(font, lines.get(i), x, ty, 0xFFFFFFFF, true);
            ty += i == 0 ? 12 : 10;
        }
        pose.m_85849_();
    }
}
