/*
 * Holds one player's on-screen label and per-game tallies, colored by suit id and placed
 * horizontally between two board sprite slots. Colors are read once from resources in the static
 * block, so setPlayer only maps an id to a color, and layout positions the label from
 * BoardRenderer.spritePositions. Counters such as ownBalls, fouls and lives are public and changed
 * by other code; getRemaining and getTotal derive counts from them, with the rule set taken from
 * App.
 */
package com.fendenix.poool.billliard1.physics;

import android.content.res.Resources;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fendenix.poool.billliard1.R;
import com.fendenix.poool.billliard1.ui.BoardRenderer;
import com.fendenix.poool.billliard1.utils.App;

import java.util.HashMap;
import java.util.Map;

public class PlayerBadge {

    public TextView view;
    public boolean isCpu;

    private static int redColor;
    private static int whiteColor;
    private static int yellowColor;
    private static int blackColor;
    private static Map<Integer, Integer> colorBySuit;

    static {
        Resources resources = App.getContext().getResources();
        redColor = resources.getColor(R.color.player_red);
        whiteColor = resources.getColor(R.color.player_white);
        yellowColor = resources.getColor(R.color.player_yellow);
        blackColor = resources.getColor(R.color.player_black);
        colorBySuit = new HashMap<Integer, Integer>();
        // Id -1 means no suit and shows white. Any id other than -1, 1 or 2 gives a null from
        // the map, and unboxing it in setPlayer throws.
        colorBySuit.put(-1, whiteColor);
        colorBySuit.put(1, redColor);
        colorBySuit.put(2, yellowColor);
    }

    /**
     * Leaves the badge with playerId -1 and white colors through setPlayer(-1); because that call
     * runs after the field initializers, assigned also ends true.
     */
    public PlayerBadge(TextView view, int fromSlot, int toSlot) {
        this.view = view;
        this.fromSlot = fromSlot;
        this.toSlot = toSlot;

        setPlayer(-1);
        strengthRatio = App.strengthRatioSetting;
    }

    /**
     * Only positive ids count, so the no-suit id -1 set at construction gives false.
     */
    public boolean hasPlayer() {
        return playerId > 0;
    }

    /**
     * Changes only the displayed color; color still holds the suit color.
     */
    public void resetColor() {
        this.displayColor = blackColor;
    }

    public void setPlayer(int id) {
        playerId = id;
        color = colorBySuit.get(id);
        displayColor = color;
        assigned = true;
    }

    public boolean isOut() {
    	return lives <= 0;
    }

    /**
     * Under rule set 2 this counts lives lost, so lives 3 gives 7 - 3 = 4; otherwise it is own
     * plus extra balls minus fouls, such as 5 + 1 - 2 = 4. A negative result is clamped to 0.
     */
    public int getRemaining() {
    	int result = 0;
    	if (App.isRule2()) result = 7 - lives;
    	else {
    		result = this.ownBalls + this.extraBalls - this.fouls;
    	}
    	return Math.max(result, 0);
    }
    
    public void layout() {
        placeLabel(view, fromSlot, toSlot);
    }
    
    /**
     * Centers the label between the x positions of the two slots, with measure(0, 0) giving its
     * unconstrained width. For fromX 100, toX 300 and width 240 the margin is 200 - 120 = 80; from
     * slot 2 the right edge 320 passes 300, so the margin moves to 60. From slot 4 the left edge
     * is instead kept at or after fromX.
     */
    private void placeLabel(TextView label, int fromSlot, int toSlot) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) label.getLayoutParams();
        label.measure(0, 0);
        double labelWidth = label.getMeasuredWidth();
        
        double fromX = BoardRenderer.spritePositions[fromSlot][0];
        double toX = BoardRenderer.spritePositions[toSlot][0];
        
        double centerX = (fromX + toX) / 2;
        double marginLeft = centerX - labelWidth * 0.5;
        
        if(fromSlot == 2) {
        	if(marginLeft + labelWidth > toX) marginLeft = toX - labelWidth;
        }
        else if(fromSlot == 4) {
            if(marginLeft < fromX) marginLeft = fromX;
        }
        
        lp.gravity = Gravity.TOP;
        lp.setMargins((int) marginLeft, 0, 0, 0);
        
        label.setLayoutParams(lp);
    }

    public int getTotal() {
        return ownBalls + extraBalls;
    }

    public int playerId = -1;

    private int fromSlot, toSlot;

    public boolean dirty = false;
    
    public int ownBalls;
    public int extraBalls;
    public int fouls;
    public boolean assigned = false;

    public boolean won;
    public boolean tied;
    public boolean pocketed;

    public int color;
    public int displayColor = whiteColor;

    public int lives = 7;

    public String label;
    public int score;
    public int highScore;
    public float strengthRatio;
    public int shots;
}
