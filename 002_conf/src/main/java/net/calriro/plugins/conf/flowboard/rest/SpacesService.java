/*
 * Declares a paged space search that returns one page of matching spaces together with the total
 * count of matches.
 */
package net.calriro.plugins.conf.flowboard.rest;

import com.atlassian.confluence.spaces.Space;

public interface SpacesService
{

    SpacesSearchResult searchSpaces(int offset, int limit, String searchTerm);

    class SpacesSearchResult {
        public final Iterable<Space> results;
        public final int total;

        public SpacesSearchResult(Iterable<Space> results, int total)
        {
            this.results = results;
            this.total = total;
        }
    }
}
