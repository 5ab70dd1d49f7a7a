// Stand-in for the boom menu library (not served by any registry here): see README, "Stand-ins".
package com.nightonke.boommenu.Piece;

/**
 * How many buttons the menu holds; the layout picks one with app:bmb_piecePlaceEnum.
 */
public enum PiecePlaceEnum {
    /**
     * The library's enum holds many more layouts than these three.
     */
    DOT_1, DOT_2, DOT_3;

    public int pieceNumber() {
        return ordinal() + 1;
    }
}
