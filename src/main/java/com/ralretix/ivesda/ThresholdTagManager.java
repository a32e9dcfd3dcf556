package com.ralretix.ivesda;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Manages all the tags and fixes collisions
 *
 * Tag size is NOT the size of the surrounding rectangle that is specified in the setup call.
 */

class ThresholdTagManager {
	// Collisions are resolved between tags on the same side: c and c - 2

	protected ThresholdTag[] m_Tags;

    /**
     * Every slot gets a tag, so draw and calcRects never meet a null entry.
     */
    public ThresholdTagManager(int NumTags) {
        m_Tags = new ThresholdTag[NumTags];
        for (int c = 0; c < m_Tags.length; c++) {
            m_Tags[c] = new ThresholdTag();
        }
    }

    public ThresholdTagManager(Context context, int NumTags) {
        m_Tags = new ThresholdTag[NumTags];
        for (int c = 0; c < m_Tags.length; c++) {
            m_Tags[c] = new ThresholdTag(context);
        }
    }

    public ThresholdTag[] getTags() {
        return m_Tags;
    }

    /**
     * Any failure, including an index outside 0..length-1, is swallowed and the label stays
     * unchanged.
     */
    public void setThresholdLabel(int which, String value) {
        try {
            m_Tags[which].setLabel(value);
        } catch (Exception e) {
            // Nothing we can do about it
        }
    }

    public void draw(Canvas canvas, Paint paint, Paint textpaint) {
        for (ThresholdTag m_Tag : m_Tags) {
            m_Tag.draw(canvas, paint, textpaint, ThresholdTag.TagState.STATIC);
        }
    }

	/**
	 *
	 * @param Height - the full height of the screen (ymax/bottom Y position)
	 * @param Width - the full width of the panel
	 * @return - height of the first tag with a non-zero height if every tag has an icon, otherwise TagYSize
	 */
	public int calcRects(int Height, int Width, int LeftAreaW, int RightAreaW, int TagYGap, int TagXGap, int TagYSize,
	                     int[] YValues) {
        // Only checked when assertions are enabled; otherwise a shorter YValues throws
        // ArrayIndexOutOfBoundsException inside the loop.
        assert m_Tags.length == YValues.length;

        Rect[] Rects = new Rect[m_Tags.length];
        Rect[] BmpRects = new Rect[m_Tags.length];

        int TagSize = TagYSize;
        boolean hasBitmap = true;

        for (int c = 0; c < m_Tags.length; c++) {
            Rects[c] = new Rect();
            BmpRects[c] = new Rect();

            // Place at current tank position
            int Pos = YValues[c] - TagSize;
            int NextPos = Pos + TagSize;

            // Tags 0 and 1 hang below their Y value and are pushed up to fit: Height 480, Y 470,
            // size 20 gives 460 to 480.
            if (c < 2) {
                Pos = YValues[c];
                NextPos = Pos + TagSize;

                // Check if we're off the bottom of the screen and move up accordingly
                if (NextPos > Height) {
                    int diff = NextPos - Height;
                    Pos -= diff;

                    NextPos -= diff;
                }
            } else {
                boolean WasAtTop = false;

                // Later tags sit above their Y value and are clamped at the top of the screen.
                if (Pos < 0) {
                    Pos = 0;
                    NextPos = TagSize;
                    WasAtTop = true;
                }

                // Tag c-2 is on the same side. This tag moves up, but not past the top: a clamped
                // tag cannot move up, so the earlier one is pushed down instead. Example: c-2 top
                // 100, gap 5, bottom 102 gives diff 7, so the bottom becomes 95.
                if (Rects[c-2].top - TagYGap < NextPos) {
                    if (!WasAtTop) {
                        int diff = (NextPos - Rects[c-2].top) + TagYGap;
                        Pos -= diff;

                        NextPos -= diff;
                        if (Pos < 0) {
                            Pos = 0;
                            NextPos = TagSize;
                            WasAtTop = true;
                        }
                    }
                    if (WasAtTop) {
                        Rects[c-2].top = NextPos + TagYGap;
                        Rects[c-2].bottom = Rects[c-2].top + TagSize;
                        // The tag holds this text rect itself, so it has moved already; its icon
                        // rect and touch area are handed over again so that they move with it.
                        if (m_Tags[c-2].getIcon() != null) {
                            BmpRects[c-2].set(BmpRects[c-2].left, Rects[c-2].top, BmpRects[c-2].right, Rects[c-2].bottom);
                            m_Tags[c-2].setTagPosition(YValues[c-2], LeftAreaW, Width - RightAreaW, Rects[c-2], BmpRects[c-2]);
                        }
                    }
                }
            }

            // Odd tags take the left area from x 0, even tags the right area up to Width; an icon
            // sits on the outer edge and the text rect fills the rest.
            if (c % 2 != 0) {
                // Place text to the right
                Bitmap bmp = m_Tags[c].getIcon();
                if (null == bmp) {
                    Rects[c].set(0, Pos, LeftAreaW - TagXGap, NextPos);
                    m_Tags[c].setTagPosition(YValues[c], LeftAreaW, Width - RightAreaW, Rects[c]);
                    hasBitmap = false;
                } else {
                    int BmpWidth = bmp.getWidth();
                    BmpRects[c].set(0, Pos, BmpWidth, NextPos);
                    Rects[c].set(BmpRects[c].right, Pos, LeftAreaW - TagXGap, NextPos);
                    m_Tags[c].setTagPosition(YValues[c], LeftAreaW, Width - RightAreaW, Rects[c], BmpRects[c]);
                }
            } else {
                // Place text to the left
                Bitmap bmp = m_Tags[c].getIcon();
                if (null == bmp) {
                    Rects[c].set(Width - RightAreaW + TagXGap, Pos, Width, NextPos);
                    m_Tags[c].setTagPosition(YValues[c], LeftAreaW, Width - RightAreaW, Rects[c]);
                    hasBitmap = false;
                } else {
                    int BmpWidth = bmp.getWidth();
                    BmpRects[c].set(Width - BmpWidth, Pos, Width, NextPos);
                    Rects[c].set(Width - RightAreaW + TagXGap, Pos, BmpRects[c].left, NextPos);
                    m_Tags[c].setTagPosition(YValues[c], LeftAreaW, Width - RightAreaW, Rects[c], BmpRects[c]);
                }
            }
        }

	    // Only when every tag has an icon: the first non-zero tag height is returned, or 0 if
	    // there are no tags or all are flat.
	    if (hasBitmap) {
		    int Size = 0;
			for (ThresholdTag m_Temp : m_Tags) {
				Size = Math.max(Size, m_Temp.getTagRect().bottom - m_Temp.getTagRect().top);
				if (Size > 0) {
					break;
				}
			}

		    TagSize = Size;
	    }

        return TagSize;
    }
}
