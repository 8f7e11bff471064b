import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TextRenderer {
    private static Image fontImage;

    private static short[] charOffsets = new short[]{
            5, 4, 7, 7, 5, 4, 7, 4, 5, 3, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3, 4, 5, 4, 5, 5, 7, 7,
            7, 7, 7, 7, 7, 7, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6, 7, 7, 7, 7, 7, 7, 5, 5, 5, 5, 5, 5, 5, 5, 3, 4, 5, 5,
            7, 5, 5, 5, 5, 5, 5, 5, 5, 5, 7, 5, 5, 5, 7, 7, 9, 9, 10, 5, 2, 5, 10, 10, 9, 7, 9, 5, 7, 7, 7, 7, 10, 7, 6,
            3, 0};
    static Mid app;
    static int row = 0;

    public TextRenderer(Mid app) {
        this.app = app;
        if (null == fontImage) {
            try {
                fontImage = Image.createImage("/txt.png");
                // Turn the glyph widths into starting x offsets within the font strip.
                short currentX = 0;
                for (int i = 0; i < charOffsets.length; i++) {
                    short w = charOffsets[i];
                    charOffsets[i] = currentX;
                    currentX += w;
                }
            } catch (IOException e) {
            }
        }
    }

    public static int drawText(Graphics g, String text, int x, int y, int width, int align, boolean systemFont) {
        int clipX0 = g.getClipX();
        int clipY0 = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        y -= 2;
        int xOffs = 0;
        if (null == text)
            text = "";
        int textX = x;
        if (0 != (8 & align)) {
            textX += width - TextRenderer.textWidth(text);
        } else if (0 != (1 & align)) {
            textX += width - TextRenderer.textWidth(text) >> 1;
        }
        g.translate(textX, y);
        int jitterX = 0;
        int jitterY = 0;
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            int ci = charIndex(ch);
            int cw = glyphWidth(ch);
            // Marker glyphs jitter on alternating frames.
            if (BattleCanvas.frames % 6 < 3) {
                if ('>' == ch || '\u0004' == ch || '\u0001' == ch) {
                    jitterX = 1;
                } else if ('<' == ch || '\u0000' == ch) {
                    jitterX = -1;
                } else if ('\u0002' == ch) {
                    jitterY = -1;
                } else if ('\u0003' == ch) {
                    jitterY = 1;
                }
            }
            g.setClip(clipX0 + tx - g.getTranslateX(), clipY0 + ty - g.getTranslateY(), clipW, clipH);
            g.clipRect(jitterX, jitterY, cw + 1, 11);
            g.drawImage(fontImage, jitterX - charOffsets[ci] + 1, jitterY - (row * 11), Graphics.LEFT | Graphics.TOP);
            jitterY = jitterX = 0;
            g.translate(cw, 0);
            xOffs += cw;
        }
        g.translate(-textX - xOffs, -y);
        g.setClip(clipX0 + tx - g.getTranslateX(), clipY0 + ty - g.getTranslateY(), clipW, clipH);
        return xOffs + 1;
    }

    public static int drawWrappedText(Graphics g, String text, int x, int y, int width, int align, boolean systemFont) {
        Vector v = new Vector();
        int i = 0;
        int i0 = 0;
        char c = 0;
        int len = 0;
        int h = 0;
        while (i < text.length()) {
            c = text.charAt(i);
            if ('\n' == c) {
                v.addElement(text.substring(i0, i));
                i0 = i + 1;
                len = 0;
            } else if (systemFont) {
                len += g.getFont().charWidth(c);
                if (len > width) {
                    int lineStart = i0;
                    while (' ' != c) {
                        c = text.charAt(--i);
                        if (i <= i0) {
                            i0 = lineStart;
                            break;
                        }
                    }
                    v.addElement(text.substring(i0, i));
                    i0 = i + 1;
                    len = 0;
                }
            } else {
                len += glyphWidth(c);
                if (len > width) {
                    int lineStart = i0;
                    while (' ' != c) {
                        c = text.charAt(--i);
                        if (i <= i0) {
                            i0 = lineStart;
                            break;
                        }
                    }
                    v.addElement(text.substring(i0, i));
                    i0 = i + 1;
                    len = 0;
                }
            }
            ++i;
            if (i >= text.length())
                v.addElement(text.substring(i0, i));
        }
        for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
            String s = (String) e.nextElement();
            if (systemFont) {
                g.drawString(s, x, y, align);
            } else {
                TextRenderer.drawText(g, s, x, y, width, align, false);
            }
            y += systemFont ? g.getFont().getHeight() - 2 : 8;
            h += systemFont ? g.getFont().getHeight() - 2 : 8;
        }
        return h;
    }

    public static int textWidth(String str) {
        int width = 0;
        for (int i = 0; i < str.length(); ++i) {
            width += glyphWidth(str.charAt(i));
        }
        return width;
    }

    public static int charIndex(char c) {
        if (c < ' ') {
            return c + 77 + 2;
        } else if ('<' == c) {
            return c - 60 + 77 + 2;
        } else if ('>' == c) {
            return c - 62 + 78 + 2;
        } else if (c >= ',' && c <= '?') {
            return c - 44 + 5 + 2;
        } else if (c >= 'A' && c <= 'Z') {
            return (c - 65 + 25) + 2;
        } else if (c >= 'a' && c <= 'z') {
            return (c - 97 + 51) + 2;
        } else if ('!' == c) {
            return 1;
        } else if ('#' == c) {
            return 2;
        } else if ('$' == c) {
            return 3;
        } else if ('%' == c) {
            return 4;
        } else if ('\'' == c) {
            return 5;
        } else if ('*' == c) {
            return 6;
        } else {
            return 0;
        }
    }

    private static int glyphWidth(char c) {
        switch (c) {
            case ']':
                return 0;
            default:
                int i = charIndex(c);
                return charOffsets[i + 1] - charOffsets[i] - 1;
        }
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h, int color, Image image) {
        g.translate(x, y);
        g.setColor(0xFF000000);
        g.fillRoundRect(-3, -3, w + 6, h + 6, 4, 4);
        g.setColor(0xFFFFFFFF);
        g.fillRoundRect(-2, -2, w + 4, h + 4, 4, 4);
        g.setColor(0xFF808080);
        g.fillRoundRect(-1, -1, w + 2, h + 2, 4, 4);
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        if (null != image) {
            g.drawImage(image, w - image.getWidth(), h - image.getHeight(), Graphics.LEFT | Graphics.TOP);
        }
        g.translate(-x, -y);
    }
}
