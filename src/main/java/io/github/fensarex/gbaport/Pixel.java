/*
 * Draws a pixel-art launcher look using only filled rectangles on a Canvas: every primitive ends
 * in rect, which recolours one shared Paint with anti-aliasing and filtering off so edges stay
 * hard. text lays out a 5x7 bitmap font, plate stacks nested cut fills into a beveled frame, and
 * hat renders a character-grid sprite with a generated outline. Each nested View derives a pixel
 * unit u from the screen size through pixelScale and sizes every measurement and drawing step in
 * multiples of it, so the whole UI scales together.
 */
package io.github.fensarex.gbaport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Shared pixel-art drawing primitives for the launcher: a 5x7 bitmap font,
 * beveled plates, the green cap sprite, and the custom views built on them.
 */
final class Pixel {
  static final int GOLD = 0xfff0c840, GOLD_HI = 0xfffff0a0, GOLD_LO = 0xffb07818;
  static final int GOLD_DK = 0xff684010, STONE = 0xff1e4a30, STONE_HI = 0xff2f6e46;
  static final int TEXT = 0xfffff8d8, OUTLINE = 0xff14240c, SHADOW = 0xff0c2014;
  static final int PRESS = 0xff58b868;

  // 5x7 pixel font: bit 4 = leftmost column.
  private static final String ORDER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  /**
   * Each row is a 5-bit mask read from bit 4 (value 16) at the left down to bit 0, and a glyph's
   * index matches its letter's position in ORDER, so the two must stay in step.
   */
  private static final int[][] FONT = {
    {14,17,17,31,17,17,17}, {30,17,17,30,17,17,30}, {14,17,16,16,16,17,14},
    {30,17,17,17,17,17,30}, {31,16,16,30,16,16,31}, {31,16,16,30,16,16,16},
    {14,17,16,23,17,17,15}, {17,17,17,31,17,17,17}, {14,4,4,4,4,4,14},
    {7,2,2,2,2,18,12}, {17,18,20,24,20,18,17}, {16,16,16,16,16,16,31},
    {17,27,21,21,17,17,17}, {17,17,25,21,19,17,17}, {14,17,17,17,17,17,14},
    {30,17,17,30,16,16,16}, {14,17,17,17,21,18,13}, {30,17,17,30,20,18,17},
    {15,16,16,14,1,1,30}, {31,4,4,4,4,4,4}, {17,17,17,17,17,17,14},
    {17,17,17,17,17,10,4}, {17,17,17,21,21,27,17}, {17,17,10,4,10,17,17},
    {17,17,10,4,4,4,4}, {31,1,2,4,8,16,31}
  };

  /**
   * Each string is one row of a 13-column grid, and hat hard-codes that width of 13; '.' is empty
   * and every other character picks a colour in hat's second pass.
   */
  private static final String[] HAT = {
    "......gg.....", ".....gGgg....", "....gGgggg...", "...gGggggg...",
    "..gGgggggg...", ".gGggggggg...", ".gGgggggggg..",
    "gGgggggggggg.", "bBBBBBBBBBBb.", "bbbbbbbbbbbb.", ".bbbbbbbbbb.."
  };

  /**
   * rect is the only user of this Paint and sets the colour before each draw, so no colour carries
   * over between calls.
   */
  private static final Paint PAINT = new Paint();
  static {
    PAINT.setAntiAlias(false);
    PAINT.setFilterBitmap(false);
  }

  static void rect(Canvas cv, float l, float t, float r, float b, int c) {
    PAINT.setColor(c);
    cv.drawRect(l, t, r, b, PAINT);
  }

  static int textWidth(String s, int u) {
    // Each glyph takes 5 units plus a 1-unit gap, minus the trailing gap: "AB" at u = 3 gives (12
    // - 1) * 3 = 33.
    return (s.length() * 6 - 1) * u;
  }

  static void text(Canvas cv, String s, float x, float y, int u, int c, int shadow) {
    // Pass 0 draws the shadow colour offset u right and down, and pass 1 draws c on top.
    // Swapping the passes would hide the glyph under its shadow.
    for (int pass = 0; pass < 2; pass++) {
      float cx = x + (pass == 0 ? u : 0), cy = y + (pass == 0 ? u : 0);
      for (int i = 0; i < s.length(); i++) {
        // Lowercase letters draw as capitals; a character not in ORDER, such as a space, gets -1
        // and draws nothing but still advances the pen one cell.
        int idx = ORDER.indexOf(Character.toUpperCase(s.charAt(i)));
        if (idx >= 0) {
          // The mask 16 >> col walks from bit 4 at col 0 to bit 0 at col 4, and each set bit
          // becomes one u-by-u square.
          for (int row = 0; row < 7; row++) for (int col = 0; col < 5; col++)
            if ((FONT[idx][row] & (16 >> col)) != 0)
              rect(cv, cx + col * u, cy + row * u,
                  cx + (col + 1) * u, cy + (row + 1) * u, pass == 0 ? shadow : c);
        }
        cx += 6f * u;
      }
    }
  }

  /** Paints a plus-shaped fill: the rectangle with its u-sized corners left out. */
  static void cut(Canvas cv, float l, float t, float r, float b, float u, int c) {
    // A horizontally inset band overlapping a vertically inset band fills everything except the
    // four u-by-u corners; with u = 0 both bands equal the whole rectangle, which plate uses for
    // plain fills.
    rect(cv, l + u, t, r - u, b, c);
    rect(cv, l, t + u, r, b - u, c);
  }

  /**
   * A beveled pixel plate: dark outline, gold bevel, the given fill, and a
   * highlight strip along the top when not pressed.
   */
  static void plate(Canvas cv, float l, float t, float r, float b, int u, int stone,
      int stoneHi, boolean pressed) {
    // Layers are painted outermost first, each overwriting the inside of the previous one:
    // outline, light bevel, darker bottom and right edges, a top-left corner square, a dark gold
    // ring at 2u, then the fill at 3u; reordering them would let an outer layer cover the inner
    // ones.
    cut(cv, l, t, r, b, u, OUTLINE);
    float l2 = l + u, t2 = t + u, r2 = r - u, b2 = b - u;
    cut(cv, l2, t2, r2, b2, u, pressed ? GOLD_LO : GOLD_HI);
    rect(cv, l2, b - u * 2f, r2, b2, pressed ? GOLD_DK : GOLD_LO);
    rect(cv, r - u * 2f, t2, r2, b2, pressed ? GOLD_DK : GOLD_LO);
    rect(cv, l2, t2, l + u * 2f, t + u * 2f, pressed ? GOLD_LO : GOLD);
    cut(cv, l + u * 2f, t + u * 2f, r - u * 2f, b - u * 2f, 0, GOLD_DK);
    float l3 = l + u * 3f, t3 = t + u * 3f, r3 = r - u * 3f, b3 = b - u * 3f;
    cut(cv, l3, t3, r3, b3, 0, stone);
    // The highlight runs from 3u to 4u below the top, one unit high across the top of the fill.
    if (!pressed) rect(cv, l3, t3, r3, t + u * 4f, stoneHi);
  }

  /** The green cap sprite; the first pass draws its outline, the second its pixels. */
  static void hat(Canvas cv, float x, float y, int u) {
    for (int pass = 0; pass < 2; pass++)
      for (int r = -1; r <= HAT.length; r++) for (int c = -1; c <= 13; c++) {
        char ch = (r < 0 || r >= HAT.length || c < 0 || c >= 13)
            ? '.' : HAT[r].charAt(c);
        // The outline pass paints empty cells that touch a filled cell above, below, left or right
        // (not diagonally), and it runs before the fill pass.
        if (pass == 0) {
          if (ch != '.') continue;
          int[][] d = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
          boolean near = false;
          for (int[] dd : d) {
            int nr = r + dd[0], nc = c + dd[1];
            if (nr >= 0 && nr < HAT.length && nc >= 0 && nc < 13
                && HAT[nr].charAt(nc) != '.') {
              near = true;
              break;
            }
          }
          if (near)
            rect(cv, x + c * u, y + r * u, x + (c + 1) * u, y + (r + 1) * u, OUTLINE);
        } else if (ch != '.') {
          // 'g' and 'G' take literal greens, 'b' takes GOLD_LO, and any other non-dot character
          // takes GOLD_HI.
          int col = ch == 'g' ? 0xff3cc060 : ch == 'G' ? 0xffa0f0a0
              : ch == 'b' ? GOLD_LO : GOLD_HI;
          rect(cv, x + c * u, y + r * u, x + (c + 1) * u, y + (r + 1) * u, col);
        }
      }
  }

  static int pixelScale(Context ctx) {
    // One unit per 150 screen pixels along the shorter side, rounded and never below 2: a 1080 by
    // 2400 display gives round(7.2) = 7.
    return Math.max(2,
        Math.round(Math.min(ctx.getResources().getDisplayMetrics().widthPixels,
            ctx.getResources().getDisplayMetrics().heightPixels) / 150f));
  }

  /** The cap sprite above the two-line title wordmark. */
  static final class Title extends View {
    /**
     * Field initializers run after super(c), so getContext() already returns the constructor's
     * context here.
     */
    private final int u = pixelScale(getContext());

    Title(Context c) {
      super(c);
    }

    @Override
    protected void onMeasure(int w, int h) {
      // With u = 7 the height is 105 + 28 + 42 + 49 + 28 = 252; the width takes whatever size the
      // spec offers.
      int width = MeasureSpec.getSize(w);
      int titleUnit = u / 2 + 1;
      // titleUnit (u/2+1) is never below ws (u/2 rounded up). With the fixed gaps, the measured
      // height always covers what onDraw paints.
      setMeasuredDimension(width, u * 15 + titleUnit * 7 + u * 6 + u * 7 + u * 4);
    }

    @Override
    protected void onDraw(Canvas cv) {
      int w = getWidth();
      // Centres the 13-unit-wide cap 2u from the top; the first title line starts 15u below that.
      float hx = (w - u * 13) / 2f;
      hat(cv, hx, u * 2f, u);
      float y = u * 2f + u * 15;
      // ws is u/2 rounded up and at least 1; u = 7 gives 4.
      int ws = Math.max(1, u / 2 + u % 2);
      text(cv, "THE LEGEND OF ZELDA", (w - textWidth("THE LEGEND OF ZELDA", ws)) / 2f,
          y, ws, GOLD_HI, SHADOW);
      y += ws * 7 + u * 3;
      String sub = "THE MINISH CAP";
      // Largest whole unit fitting the 14 cells of 6 units into the width minus 6u, clamped to
      // 1..u: with u = 7 and w = 1080, (1080 - 42) / 84 = 12, capped to 7.
      int ss = Math.min(u, Math.max(1, (w - u * 6) / (sub.length() * 6)));
      text(cv, sub, (w - textWidth(sub, ss)) / 2f, y, ss, GOLD, OUTLINE);
    }
  }

  /** Banded backdrop with scattered stars, ground tufts and a gold frame. */
  static final class Background extends View {
    private final int u = pixelScale(getContext());

    Background(Context c) {
      super(c);
    }

    @Override
    protected void onDraw(Canvas cv) {
      int w = getWidth(), h = getHeight();
      int[] hues = {0xff0a1e18, 0xff0d261e, 0xff102e24, 0xff14382a, 0xff18422f};
      // The +1 makes five bands reach at least h despite integer division: h = 1000 gives
      // 201-pixel bands covering 1005.
      int bandH = h / 5 + 1;
      for (int b = 0; b < 5; b++) {
        rect(cv, 0, b * bandH, w, (b + 1) * bandH, hues[b]);
        if (b + 1 < 5)
          for (int x = 0; x < w; x += u * 4) {
            int off = (x / (u * 4) % 2 == 0) ? 0 : u * 2;
            rect(cv, x + off, (b + 1) * bandH - u, x + u * 2 + off,
                (b + 1) * bandH, hues[b + 1]);
          }
      }
      // Fixed-seed LCG so the stars land in the same places on every draw.
      long seed = 12345;
      for (int i = 0; i < 40; i++) {
        // Masking to 31 bits keeps the seed non-negative, so the modulo below yields 0 to w/u - 1
        // and each star snaps to the u grid.
        seed = seed * 1103515245L + 12345L & 0x7fffffffL;
        float px = (seed % (w / u)) * u;
        seed = seed * 1103515245L + 12345L & 0x7fffffffL;
        float py = (seed % (h / u)) * u;
        // Stars i = 0, 3, 6 and so on are solid GOLD_HI; the rest use the gold at alpha 0x80.
        int col = i % 3 == 0 ? GOLD_HI : 0x80f0c840;
        rect(cv, px, py, px + u, py + u, col);
      }
      for (int x = 0; x < w; x += u * 8) {
        // Tuft heights cycle 2, 3, 4 units across successive 8u columns, each with a taller,
        // darker blade 3u to the right.
        int th = 2 + (x / (u * 8)) % 3;
        rect(cv, x, h - th * u, x + u * 2, h, 0xff2e9e48);
        rect(cv, x + u * 3, h - (th + 1) * u, x + u * 5, h, 0xff22783a);
      }
      // This strip covers the bottom 2u of every tuft, so it must be drawn after them.
      rect(cv, 0, h - u * 2, w, h, hues[0]);
      float inset = u * 3f;
      // Four 1u GOLD_LO bars sit 3u from the edges; the four GOLD bars after them form an inner
      // ring 2u further in.
      rect(cv, inset, inset, w - inset, inset + u, GOLD_LO);
      rect(cv, inset, h - inset - u, w - inset, h - inset, GOLD_LO);
      rect(cv, inset, inset, inset + u, h - inset, GOLD_LO);
      rect(cv, w - inset - u, inset, w - inset, h - inset, GOLD_LO);
      rect(cv, inset + u * 2f, inset + u * 2f, w - inset - u * 2f, inset + u * 3f,
          GOLD);
      rect(cv, inset + u * 2f, h - inset - u * 3f,
          w - inset - u * 2f, h - inset - u * 2f, GOLD);
      rect(cv, inset + u * 2f, inset + u * 2f, inset + u * 3f, h - inset - u * 2f,
          GOLD);
      rect(cv, w - inset - u * 3f, inset + u * 2f,
          w - inset - u * 2f, h - inset - u * 2f, GOLD);
    }
  }

  /**
   * A labelled plate button; primary buttons are gold and taller, the
   * others use the stone fill. The label shrinks to fit the width.
   */
  static final class Button extends View {
    private final int u = pixelScale(getContext());
    private final boolean primary;
    private String label = "";
    private boolean down;

    Button(Context c, boolean primary) {
      super(c);
      this.primary = primary;
      setClickable(true);
    }

    void setLabel(String s) {
      label = s;
      // The measured width depends on the label.
      requestLayout();
      invalidate();
    }

    @Override
    protected void onMeasure(int w, int h) {
      // Asks for 70u or the label plus 14u, whichever is larger, capped at the spec size; the spec
      // mode is not consulted.
      int width = Math.min(MeasureSpec.getSize(w),
          Math.max(u * 70, textWidth(label, u) + u * 14));
      setMeasuredDimension(width, u * (primary ? 22 : 17));
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
      // Only a change in pressed state triggers a redraw, and move events leave down as it is;
      // calling super keeps the normal click handling of a clickable View.
      boolean was = down;
      if (e.getAction() == MotionEvent.ACTION_DOWN) down = true;
      else if (e.getAction() == MotionEvent.ACTION_UP
          || e.getAction() == MotionEvent.ACTION_CANCEL) down = false;
      if (was != down) invalidate();
      return super.onTouchEvent(e);
    }

    @Override
    protected void onDraw(Canvas cv) {
      int w = getWidth(), h = getHeight();
      // Pressing moves the plate top and label down by u while the bottom stays at h, so the plate
      // looks sunk.
      int dy = down ? u : 0;
      int stone = primary ? (down ? GOLD_LO : GOLD) : (down ? PRESS : STONE);
      plate(cv, 0, dy, w, h, u, stone, primary ? GOLD_HI : STONE_HI, down);
      if (primary) rect(cv, u * 3f, dy + h - u * 5f, w - u * 3f,
          dy + h - u * 4f, down ? GOLD_DK : GOLD_LO);
      int l = u;
      while (l > 1 && textWidth(label, l) > w - u * 8) l--;
      text(cv, label, (w - textWidth(label, l)) / 2f, dy + (h - l * 7) / 2f, l,
          primary ? OUTLINE : GOLD_HI, primary ? GOLD_HI : SHADOW);
    }
  }

  /** A vertical layout drawn on a translucent plate. */
  static final class Panel extends LinearLayout {
    private final int u = pixelScale(getContext());

    Panel(Context c) {
      super(c);
      init();
    }

    Panel(Context c, AttributeSet a) {
      super(c, a);
      init();
    }

    private void init() {
      // LinearLayout skips onDraw unless this is cleared, so the plate would not appear.
      setWillNotDraw(false);
      setOrientation(VERTICAL);
      // The 5u padding keeps children clear of the plate's bevel, which here uses a half-size
      // unit.
      setPadding(u * 5, u * 5, u * 5, u * 5);
    }

    @Override
    protected void onDraw(Canvas cv) {
      // Fill and highlight share one translucent colour (alpha 0xe0), so the highlight strip does
      // not show.
      plate(cv, 0, 0, getWidth(), getHeight(), Math.max(1, u / 2), 0xe00c2014,
          0xe00c2014, false);
    }
  }

  /** Language button: a globe icon and the language code on a plate. */
  static final class LangButton extends View {
    private final int u = pixelScale(getContext());
    private final String code;
    private boolean down;

    LangButton(Context c, String code) {
      super(c);
      this.code = code.toUpperCase();
      setClickable(true);
      setContentDescription("Language");
    }

    @Override
    protected void onMeasure(int w, int h) {
      // Fixed at 38 by 16 units whatever the parent offers.
      setMeasuredDimension(u * 38, u * 16);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
      boolean was = down;
      if (e.getAction() == MotionEvent.ACTION_DOWN) down = true;
      else if (e.getAction() == MotionEvent.ACTION_UP
          || e.getAction() == MotionEvent.ACTION_CANCEL) down = false;
      if (was != down) invalidate();
      return super.onTouchEvent(e);
    }

    @Override
    protected void onDraw(Canvas cv) {
      int w = getWidth(), h = getHeight();
      int dy = down ? u : 0;
      plate(cv, 0, dy, w, h, u, down ? PRESS : STONE, STONE_HI, down);
      String[] globe = {
        "..ggggg.." , ".g..g..g.", "g...g...g", "g...g...g", "ggggggggg",
        "g...g...g", "g...g...g", ".g..g..g.", "..ggggg..",
      };
      // The 9-unit globe spans 5u to 14u, leaving a 3u gap before the code text at 17u; both are
      // centred vertically and shifted by dy when pressed.
      float gx = u * 5f, gy = dy + (h - u * 9) / 2f;
      for (int r = 0; r < 9; r++) for (int c = 0; c < 9; c++)
        if (globe[r].charAt(c) == 'g')
          rect(cv, gx + c * u, gy + r * u, gx + (c + 1) * u, gy + (r + 1) * u, GOLD_HI);
      text(cv, code, u * 17f, dy + (h - u * 7) / 2f, u, GOLD_HI, SHADOW);
    }
  }
}
