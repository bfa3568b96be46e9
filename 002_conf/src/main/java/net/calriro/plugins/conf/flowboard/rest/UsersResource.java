/*
 * Exposes REST endpoints that return the current user, or a user looked up by unique id, as JSON.
 * Each handler builds the request context, asks UsersService for the user, answers 404 when none
 * is found and otherwise marshals the user to JSON.
 */
package net.calriro.plugins.conf.flowboard.rest;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.atlassian.confluence.plugins.rest.resources.AbstractResource;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.io.IOException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import net.calriro.plugins.conf.users.ArtemisUser;
import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.util.Responses;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AnonymousAllowed
@Path( "/" )
public class UsersResource extends AbstractResource
{
    private final Logger log = LoggerFactory.getLogger( getClass() );

    private final UsersService usersService;
    private final MarshallerService marshallerService;

    public UsersResource
    (
        UserAccessor userAccessor,
        SpacePermissionManager spacePermissionManager,
        UsersService usersService,
        MarshallerService marshallerService
    )
    {
        // The base resource receives the UserAccessor and SpacePermissionManager; this class
        // itself only uses the two services it keeps.
        super( userAccessor, spacePermissionManager );

        this.usersService = usersService;
        this.marshallerService = marshallerService;
    }

    @GET
    @Produces( APPLICATION_JSON )
    @Path( "/current-user" )
    public Response getCurrUser() throws IOException {
        createRequestContext();

        // No current user gives 404 rather than an empty body.
        ArtemisUser user = usersService.getArtemisUser();
        if( user == null )
        {
            return Responses.notFound();
        }

        return Responses.okJson( marshallerService.toArtemisUserJson( user ) );
    }

    @GET
    @Produces( APPLICATION_JSON )
    @Path( "/users/{id}" )
    public Response getUserById( @PathParam("id") String uniqueUserId ) throws IOException
    {
        createRequestContext();

        // The path segment is used as the unique user id; an id with no matching user gives 404.
        ArtemisUser user = usersService.getArtemisUser( uniqueUserId );
        if( user == null )
        {
            return Responses.notFound();
        }

        // Builds the 200 response directly instead of through Responses.okJson; the JSON media
        // type comes from @Produces.
        return Response.ok( marshallerService.toArtemisUserJson( user ) ).build();
    }
}
