/*
 * Fixed set of card theme names, with lookup from stored strings that falls back to DEFAULT for
 * null, empty or unknown values.
 */
package net.calriro.plugins.conf.flowboard.db;

import org.apache.commons.lang3.StringUtils;

public enum CardTheme {
    R500_D, R400_D, R300_D, R200_D, R100_L, R75_L, R50_L,
    Y500_D, Y400_D, Y300_D, Y200_L, Y100_L, Y75_L, Y50_L,
    G500_D, G400_D, G300_D, G200_L, G100_L, G75_L, G50_L,
    T500_D, T400_D, T300_L, T200_L, T100_L, T75_L, T50_L,
    B500_D, B400_D, B300_D, B200_D, B100_L, B75_L, B50_L,
    P500_D, P400_D, P300_D, P200_D, P100_L, P75_L, P50_L,
    N900_D, N800_D, N700_D, N600_D, N500_D, N400_D, N300_D, N200_D,
    N100_D, N90_D, N80_D,
    N70_L, N60_L, N50_L, N40_L, N30_L, N20_L, N10_L;

    /**
     * Not final, so assigning it changes the fallback for every later resolve call.
     */
    public static CardTheme DEFAULT = N20_L;

    /**
     * Matching ignores case by upper-casing the candidate, so n20_l matches N20_L. A null
     * candidate returns false.
     */
    public static boolean contains(String candidate) {
        if (candidate == null) {
            return false;
        }
        candidate = candidate.toUpperCase();
        for (CardTheme theme : CardTheme.values()) {
            if (theme.name().equals(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example g75_l resolves to G75_L, while an empty or unknown string such as purple
     * resolves to DEFAULT. The contains check keeps valueOf from throwing
     * IllegalArgumentException.
     */
    public static CardTheme resolve(String candidate) {
        if (StringUtils.isEmpty(candidate) || !contains(candidate)) {
            return DEFAULT;
        }
        return CardTheme.valueOf(candidate.toUpperCase());
    }

    /**
     * Uses the card's stored theme string, and the card itself must not be null.
     */
    public static CardTheme resolve(Card card) {
        return resolve(card.getTheme());
    }

}
