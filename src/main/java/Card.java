/*
 * Represents one card on a play grid: its face (suit and rank derived from an index), its grid
 * cell and the cell it is sliding toward, a cover state, and a per-type countdown timer. Static
 * fields hold the sprites and sizes shared by every card. Two static timestamps drive the slide
 * and flash animations for all cards at once. The size fields must be set before reset or setIndex
 * runs, because layout and the sprite offsets are computed from them. The timer keeps banked
 * elapsed time apart from the current running stretch, so a frozen card (state 2) stops counting.
 */
import javax.microedition.lcdui.Graphics;

public final class Card {
    
    public static int cardWidth;
    
    public static int cardHeight;
    
    public static int digitWidth;
    
    public static int symbolWidth;
    
    public static int verticalMargin;
    
    /**
     * Indexed [variant][part]: draw uses part 0 for the card face, parts 1 and 2 as rank-digit
     * strips chosen by suit, part 3 as the suit-symbol strip and part 4 for a joker.
     */
    public static Sprite[][] cardImages = new Sprite[3][5];
    
    /**
     * Indexed by type: types 7 and 8 are 4-frame animated strips drawn over the card, and the
     * other types are indicators drawn by drawTimer.
     */
    public static Sprite[] specialImages = new Sprite[21];
    
    /**
     * Used instead of specialImages for the indicator when variant is 1.
     */
    public static Sprite[] tintedImages;
    
    public static BitmapFont numberFont;
    
    public static Sprite overlayImage;
    
    public static Sprite markImage;
    
    public static Sprite glowImage;
    
    /**
     * Start of the current slide, shared by all cards; draw interpolates for 250 ms after it.
     */
    public static long lastMoveTime;
    
    /**
     * Start of the flash; for 600 ms after it, draw shows a 3-frame mark in place of any variant-2
     * card.
     */
    public static long lastFlashTime;

    public int column;
    
    public int row;
    
    /**
     * Cell the card slides toward; column and row keep the cell it slides from until draw snaps
     * them after 250 ms.
     */
    private int targetColumn;
    
    private int targetRow;
    
    public int screenX = 0;
    
    public int screenY = 0;
    
    public int index;
    
    public int suit;
    
    public int rank;
    
    /**
     * Pixel offsets into the digit and symbol strips: digitWidth times rank, and symbolWidth times
     * suit.
     */
    private int digitOffset;
    
    private int symbolOffset;
    
    public int variant;
    
    public int type;
    
    /**
     * Countdown length in ms, 0 for types without a timer.
     */
    private int timeLimit;
    
    /**
     * Start of the current running stretch; 0 means the timer has not started, and drawTimer then
     * shows the full limit.
     */
    private long stateStartTime;
    
    /**
     * Time banked from stretches that have already closed.
     */
    private long elapsedTime;
    
    public int state;
    
    /**
     * True while the time is banked and the clock is not running, so accumulateTime adds only
     * once.
     */
    private boolean paused = false;
    
    public Card(int column, int row, int index, int type) {
        reset(column, row, index, type);
    }
    
    /**
     * Starts the card at row -1, one row above row 0, with its target at the given row, so draw
     * slides it down into place.
     */
    public final void reset(int column, int row, int index, int type) {
        setGridPosition(column, -1);
        setTarget(column, row);
        setIndex(index);
        setType(type);
        variant = 0;
        state = 0;
        elapsedTime = 0;
    }
    
    /**
     * Only types for which LevelData.typeOf returns 0 get a limit, read at type - 6, so those
     * types must be at least 6. The start time goes back to 0, meaning not started.
     */
    public final void setType(int type) {
        this.type = type;
        timeLimit = (LevelData.typeOf(this.type) == 0
                ? LevelData.timeLimits[this.type - 6]
                : 0);
        stateStartTime = 0;
    }
    
    public final void setTypeAt(int type, long time) {
        setType(type);
        setStartTime(time);
    }
    
    public final void setTarget(int col, int row) {
        targetColumn = col;
        targetRow = row;
        layout();
    }
    
    public final void setGridPosition(int col, int row) {
        column = col;
        this.row = row;
    }

    /**
     * Example: a height of 240 gives a 4 px margin; heights under 160 get none.
     */
    public static void updateMargin() {
        verticalMargin = (Canvas2.height < 160 ? 0 : Canvas2.height / 60);
    }
    
    // Places the card on a grid of 6 columns and 5 rows, odd columns shifted down.
    private void layout() {
        // The spacing includes a 1 px gap. Example: cardWidth 20 on a 176 px screen gives spacing
        // 21, a left offset of (176 - 126) / 2 = 25, and x = 67 for column 2.
        int spacing = cardWidth + 1;
        screenX = (column * spacing) + ((Canvas2.width - (spacing * 6)) >> 1);
        // Row 4 sits one cardHeight + 2 step above the bottom margin, and each lower row number is
        // one step higher.
        screenY = (Canvas2.height - ((cardHeight + 2) * (5 - row))) - verticalMargin;
        if ((column % 2) == 0) {
            screenY -= (cardHeight / 3);
        }
    }
    
    /**
     * Offsets the current y by whole card heights, without the 2 px gap, toward the target row.
     */
    public final int getStackedY() {
        return screenY + ((targetRow - row) * cardHeight);
    }
    
    /**
     * Example: index 27 gives rank 1 and suit 2. Any index of 52 or more is a joker with rank 13
     * and suit 4.
     */
    public final void setIndex(int index) {
        this.index = index;
        if (index >= 52) {
            rank = 13;
            suit = 4;
        } else {
            rank = index % 13;
            suit = index / 13;
        }
        digitOffset = digitWidth * rank;
        symbolOffset = symbolWidth * suit;
    }
    
    public final boolean isJoker() {
        return index >= 52;
    }
    
    public final boolean isFrozen() {
        return state == 2;
    }
    
    public final boolean isCovered() {
        return state != 0;
    }
    
    /**
     * The old state is checked before it is overwritten: leaving state 2 restarts the running
     * stretch at time, and entering state 2 banks the elapsed time and pauses.
     */
    public final void setState(int newState, long time) {
        if (state == 2) {
            stateStartTime = time;
            paused = false;
        }
        state = newState;
        
        if (newState == 2) {
            accumulateTime(time);
        }
    }
    
    /**
     * Untimed types keep their start time, but the pause flag is still cleared.
     */
    public final void setStartTime(long time) {
        if (LevelData.typeOf(type) == 0) {
            stateStartTime = time;
        }
        paused = false;
    }
    
    public final void accumulateTime(long time) {
        if (!paused) {
            elapsedTime += (time - stateStartTime);
        }
        paused = true;
    }
    
    /**
     * Ignored while frozen, so the frozen card stays paused.
     */
    public final void startTimer(long time) {
        if (!isFrozen()) {
            stateStartTime = time;
            paused = false;
        }
    }
    
    public final void resetTimer(long time) {
        stateStartTime = time;
        elapsedTime = 0;
        paused = false;
    }
    
    /**
     * While frozen, only banked time counts. Example: limit 5000, 3000 banked, running for 2500
     * gives 5500 > 5000, so time is up. A limit of 0 never expires.
     */
    public final boolean isTimeUp(long now) {
        long elapsed = elapsedTime + (state == 2 ? 0 : now - stateStartTime);
        return (timeLimit > 0 && elapsed > timeLimit);
    }
    
    public final int getElapsed(long now) {
        return (int)(elapsedTime + (now - stateStartTime));
    }

    public final void draw(Graphics g, long time) {
        int clipWidth;
        int clipHeight;
        int clipX;
        int clipY;
        
        // Frame = elapsed / 200, so frames 0, 1 and 2 each show for 200 ms. The image holds 3
        // frames side by side and is centred on the card. The normal card is not drawn.
        if ((time - lastFlashTime) < 600 && variant == 2) {
            Sprite image = (Campaign.hasBonus() ? glowImage : markImage);
            int imgWidth = image.width / 3;
            int imgHeight = image.height;
            int imgX = screenX - ((imgWidth - cardWidth) >> 1);
            int imgY = screenY - ((imgHeight - cardHeight) >> 1);
            g.setClip(imgX, imgY, imgWidth, imgHeight);
            image.draw(g, imgX - ((int)(time - lastFlashTime) / 200 * imgWidth), imgY);
            return;
        }
        
        // After 250 ms the card snaps to its target and is relaid out. Before that it moves
        // linearly from its laid-out place by the layout's steps, halfway at 125 ms.
        if ((time - lastMoveTime) >= 250) {
            // Relays out only while still off target; after that, screenX and screenY keep their
            // last layout.
            if ((column != targetColumn) || (row != targetRow)) {
                column = targetColumn;
                row = targetRow;
                layout();
            }
        } else {
            layout();
            // Example: cardWidth 20, moving one column right, 125 ms in: 21 * 125 / 250 = 10 px.
            if (column != targetColumn) {
                screenX += ((targetColumn - column) * (cardWidth + 1)
                        * (int)(time - lastMoveTime)) / 250;
                // even columns sit a third of a card higher
                screenY += ((targetColumn % 2 - column % 2) * (cardHeight / 3)
                        * (int)(time - lastMoveTime)) / 250;
            }
            if (row != targetRow) {
                screenY += ((targetRow - row) * (cardHeight + 2)
                        * (int)(time - lastMoveTime)) / 250;
            }
        }

        // Type 8 gets 6 px of headroom above the card for its sprite; other types get 2 px.
        if (type == 8) {
            clipX = screenX;
            clipY = screenY - 6;
            clipWidth = cardWidth;
            clipHeight = cardHeight + 6;
        } else {
            clipX = screenX;
            clipY = screenY - 2;
            clipWidth = cardWidth;
            clipHeight = cardHeight + 2;
        }
        
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        cardImages[variant][0].draw(g, screenX, screenY);
        
        // Any covered card gets the overlay.
        if (state != 0) {
            overlayImage.draw(g, screenX, screenY);
        }

        // A 4-frame strip at 250 ms per frame. While paused it uses only banked time, so the
        // animation freezes. Example: 1300 ms gives frame 5 % 4 = 1.
        if (type == 7 || type == 8) {
            if (paused) {
                specialImages[type].draw(g,
                                         screenX - (int)(elapsedTime / 250L) % 4 * cardWidth,
                                         screenY - 6);
            } else {
                long elapsed = elapsedTime + (time - stateStartTime);
                specialImages[type].draw(g,
                                         screenX - (int)(elapsed / 250L) % 4 * cardWidth,
                                         screenY - 5);
            }
        }
        
        if (index >= 52) {
            cardImages[variant][4].draw(g, screenX + 3, screenY + 1);
        } else {
            // The clip shows a single symbolWidth cell of the strip, shifted by symbolOffset.
            g.setClip(screenX - 1, screenY - 1, symbolWidth, cardImages[variant][3].height);
            cardImages[variant][3].draw(g, screenX - symbolOffset - 1, screenY - 1);

            g.setClip(screenX + 1, screenY + 4, digitWidth, cardImages[variant][2].height);
            // Suits 0 and 2 take digit strip 2, and suits 1 and 3 take strip 1.
            int suitImageIndex = (suit == 0 || suit == 2) ? 2 : 1;
            cardImages[variant][suitImageIndex].draw(g, screenX - digitOffset + 1, screenY + 4);
        }
    }
    
    public final void drawTimer(Graphics g, long now) {
        // -1 means no timer. Example: limit 10000 ms, 3500 ms elapsed gives 6 whole seconds.
        // Time past the limit shows 0.
        long timeLeft = -1L;
        // Example: limit 10000 with 3500 elapsed gives 6; any overrun shows 0.
        if (LevelData.typeOf(type) == 0 && LevelData.timeLimits[type - 6] > 0) {
            if (stateStartTime == 0L) {
                timeLeft = timeLimit / 1000L;
            } else {
                long elapsed = (paused ? elapsedTime : elapsedTime + (now - stateStartTime));
                timeLeft = Math.max(0L, (timeLimit - elapsed) / 1000L);
            }
        }
        
        int offsetX = 0;
        int indX = screenX + cardWidth + 2;
        int indY = screenY - 5;
        
        if (type != -1
                && type != 8
                && type != 7) {
            // The indicator is right-aligned against indX, which moves left by its width before
            // drawing.
            Sprite ind = (variant == 1 ? tintedImages : specialImages)[type];
            int indW = ind.width;

            // Type 6 has a two-frame indicator that alternates every second.
            if (type == 6) {
                indW = ind.width / 2;
                g.setClip(indX - indW, indY, indW, ind.height);
                // When there is no timer (-1), -1 % 2 is -1, so the second frame shows.
                offsetX = (timeLeft % 2) == 0 ? 0 : indW;
            }
            
            indX -= indW;
            ind.draw(g, indX - offsetX, indY);
        }
        
        if (timeLeft != -1) {
            // Drawn 6 px right of the indicator's left edge; the clip is restored only when a
            // number is shown.
            numberFont.drawText(g, String.valueOf(Math.max(0L, timeLeft)),
                                indX + 6, indY + 3, 17);
            Overlay.restoreClip(g);
        }
    }

    /**
     * Types 7 and 8 are never playable, and neither is any covered card.
     */
    public final boolean isPlayable() {
        return (type != 7)
                && (type != 8)
                && (state == 0);
    }

    /**
     * True for an empty (type -1) uncovered cell that is not flashing as variant 2.
     */
    public final boolean isEmptyFree() {
        return ((type == -1) && (variant != 2) && (state == 0));
    }

    public final boolean isSettled() {
        return ((type == -1) && !isCovered()
                && (column == targetColumn) && (row == targetRow));
    }
}
