/*
 * Fixed set of board colour themes with lenient parsing: null or unknown input falls back to teal,
 * and getName gives a capitalised display form.
 */
package net.calriro.plugins.conf.flowboard.db;

public enum BoardTheme
{
    gray, red, orange, green, teal, blue, purple;

    public static BoardTheme DEFAULT = teal;

    public static boolean contains(String candidate)
    {
        if (candidate == null)
        {
            return false;
        }
        // Matching ignores case, so "BLUE" matches blue.
        candidate = candidate.toLowerCase();

        for (BoardTheme theme : BoardTheme.values())
        {
            if (theme.name().equals(candidate))
            {
                return true;
            }
        }

        return false;
    }

    public static BoardTheme resolve(String candidate)
    {
        if (!contains(candidate))
        {
            // Example: "pink" or null both resolve to teal.
            return DEFAULT;
        }

        return BoardTheme.valueOf(candidate.toLowerCase());
    }

    /**
     * Resolve a board instance to a theme
     */
    public static BoardTheme resolve(Board board)
    {
        return BoardTheme.resolve(board.getTheme());
    }

    public String getName()
    {
        // Example: teal becomes "Teal", the form written into the board's page macro.
        return toString().substring(0, 1).toUpperCase() + toString().substring(1);
    }
}
