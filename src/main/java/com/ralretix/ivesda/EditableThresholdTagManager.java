/*
 * Draws a set of threshold tags and lets the user drag one up or down to adjust it, reporting each
 * step of the drag to an owner view. A touch down inside a tag's draw rect selects that tag and
 * calls notifyStartEditing. Each move turns vertical travel into a fraction of the window height
 * and passes it to notifyTagAdjusted, whose returned string becomes the tag's new label. Up or
 * cancel ends editing, and draw paints the selected tag in its moving state.
 */
package com.ralretix.ivesda;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

class EditableThresholdTagManager extends ThresholdTagManager {
    /**
     * Callbacks for the view that hosts the tags; the constructor casts the implementer to
     * android.view.View.
     */
    public interface Owner {
        int getWindowHeight();
        String notifyTagAdjusted(int whichTag, float PercentMove, boolean MicroAdjust);
        void notifyStartEditing();
        void notifyEndEditing(boolean cancelled);
    }

    /**
     * Sentinel for m_EditingTag; any other value is an index into m_Tags.
     */
    protected static final int NOT_EDITING = -1;
    protected int m_EditingTag = NOT_EDITING;
    protected float m_LastX;
    protected float m_LastY;
    protected float m_DownX;
    protected float m_DownY;
    protected boolean m_EditFineTuning = false;
    /**
     * True until the pointer first leaves the tag rect vertically during a drag; while it is true,
     * moves inside the rect leave the value unchanged.
     */
    protected boolean m_EditAllowFreePlay = true;
    protected Owner m_Owner;

    public EditableThresholdTagManager(int NumTags, Owner owner) {
        // The owner is cast to View to get a Context, so an owner that is not a View throws
        // ClassCastException here.
        super(((android.view.View) owner).getContext(), NumTags);
        this.m_Owner = owner;
    }

    @Override
    public void draw(Canvas canvas, Paint linepaint, Paint textpaint) {
        // Draw the non-active labels first, then the active one
        for (int c = 0; c < m_Tags.length; c++) {
            // The tag being edited is skipped here and drawn after the loop so that it appears on
            // top.
            if (c != m_EditingTag)
                m_Tags[c].draw(canvas, linepaint, textpaint,
                        ThresholdTag.TagState.STATIC);
        }

        if (m_EditingTag != NOT_EDITING) {
            ThresholdTag.TagState state;
            if (m_EditFineTuning)
                state = ThresholdTag.TagState.MOVING_MICRO_ADJUST;
            else
                state = ThresholdTag.TagState.MOVING_NORMAL_ADJUST;
            
            // Paint the current tag
            m_Tags[m_EditingTag].draw(canvas, linepaint, textpaint, state);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        float x = event.getX();
        float y = event.getY();

        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Drag start
                for (int c = 0; c < m_Tags.length; c++) {
                    // The loop does not stop at a hit, so when rects overlap, the highest-index
                    // tag that contains the point is the one edited.
                    if (m_Tags[c].getTagDrawRect().contains((int) x, (int) y)) {
                        // Clicked on this one!
                        m_EditingTag = c;
                        m_EditAllowFreePlay = true;
                        m_EditFineTuning = false;
                        m_DownX = m_LastX = x;
                        m_DownY = m_LastY = y;
                        m_Owner.notifyStartEditing();
                        handled = true;
                    }
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (m_EditingTag != NOT_EDITING) {
                    // Editing threshold, check for micro-adjust
                    Rect TagRect = m_Tags[m_EditingTag].getTagDrawRect();

                    // The comparisons are strict, so a pointer exactly on the left or right edge
                    // counts as outside and switches to micro-adjust.
                    if (x > TagRect.left && x < TagRect.right) {
                        // Within the rect horizontally, not micro-adjust anymore
                        m_EditFineTuning = false;
                    } else {
                        // Outside the tag horizontally, so micro adjust now
                        m_EditFineTuning = true;
                    }

                    // Once free play is off it stays off for the rest of the drag, so every later
                    // move adjusts the value even if the pointer comes back into the rect.
                    if (!m_EditAllowFreePlay || y < TagRect.top || y > TagRect.bottom) {
                        // Move is allowed

                        // Allow free play until *finger/mouse* leaves tag rect
                        m_EditAllowFreePlay = false;

                        // Drag, as a fraction of the window height
                        float diff = (m_LastY - y)
                                / m_Owner.getWindowHeight();

                        String label = m_Owner.notifyTagAdjusted(m_EditingTag, diff, m_EditFineTuning);
                        assert (label != null);
                        m_Tags[m_EditingTag].setLabel(label);
                    }

                    // This is updated even when no adjustment was made, so travel inside the rect
                    // during free play is dropped rather than applied later.
                    m_LastX = x;
                    m_LastY = y;

                    handled = true;
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (m_EditingTag != NOT_EDITING) {
                    m_EditingTag = NOT_EDITING;
                    m_Owner.notifyEndEditing(action == MotionEvent.ACTION_CANCEL);
                }

                // Up and cancel are reported as handled even when no tag was being edited.
                handled = true;
                break;
        }

        return handled;
    }
}
