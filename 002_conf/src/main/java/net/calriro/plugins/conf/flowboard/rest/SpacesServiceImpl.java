/*
 * Lists the spaces visible to the current user sorted by name, keeps those whose display title
 * starts with the search term ignoring case, and returns one page of them with the count of all
 * matches. Every space is fetched in batches before filtering, so the total reflects all matches,
 * not just the returned page.
 */
package net.calriro.plugins.conf.flowboard.rest;

import com.atlassian.confluence.core.ListBuilder;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.calriro.plugins.conf.users.UsersService;

public class SpacesServiceImpl implements SpacesService
{
    private final SpaceManager spaceManager;
    private final UsersService usersService;

    public SpacesServiceImpl(SpaceManager spaceManager, UsersService usersService)
    {
        this.spaceManager = spaceManager;
        this.usersService = usersService;
    }

    @Override
    public SpacesSearchResult searchSpaces(int offset, int limit, String searchTerm)
    {
        User user = usersService.getUser();

        SpacesQuery spacesQuery = SpacesQuery.newQuery()
                                             .forUser( user )
                                             .sortBy( "name" )
                                             .build();

        ListBuilder<Space> spacesBuilder = spaceManager.getSpaces( spacesQuery );
        // Offset is raised to zero when negative and limit is capped at 25; the limit has no lower
        // clamp.
        if( offset < 0 )
        {
            offset = 0;
        }
        if( limit > 25 )
        {
            limit = 25;
        }

        List<Space> spaces = new ArrayList<>();
        int availableEntries = spacesBuilder.getAvailableSize();
        int batchSize = 100;
        // Batch count rounds up, e.g. 250 available spaces give ceil(2.5) = 3 batches starting at
        // 0, 100 and 200.
        int pages = (int) Math.ceil( availableEntries / (float) batchSize );

        String queryLow = searchTerm.toLowerCase();
        for( int i = 0; i < pages; i++ )
        {
            List<Space> newSpaces = spacesBuilder.getPage( i * batchSize, batchSize );
            // An empty search term skips the filter, so every visible space is kept.
            if( !"".equals( searchTerm ) )
            {
                newSpaces = newSpaces.stream()
                                     .filter( x -> x.getDisplayTitle().toLowerCase().startsWith( queryLow ) )
                                     .collect( Collectors.toList() );
            }
            spaces.addAll( newSpaces );
        }

        // Paging happens after filtering, e.g. 40 matches with offset 30 and limit 25 return 10
        // spaces.
        List<Space> paginatedSpaces = spaces.stream()
                                            .skip( offset )
                                            .limit( limit )
                                            .collect( Collectors.toList() );

        // Total counts all filtered matches, so callers can page through them with further
        // offsets.
        int total = spaces.size();

        return new SpacesSearchResult( paginatedSpaces, total );
    }
}
