package net.calriro.plugins.conf.users;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;

import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ArtemisUserTest {

    private record TestUser(String key, String name) implements ConfluenceUser {
        @Override
        public UserKey getKey() {
            return new UserKey(key);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getFullName() {
            return name.toUpperCase();
        }

        @Override
        public String getEmail() {
            return name + "@example.com";
        }
    }

    // the unique id comes from the user's key alone, so no host service is needed
    private final UsersService usersService = new UsersServiceImpl(null, null, null, null);

    private ArtemisUser user(String key, String name) {
        return new ArtemisUser(new TestUser(key, name), usersService);
    }

    @Test
    void equalityFollowsTheUniqueUserId() {
        ArtemisUser alice = user("k1", "alice");
        ArtemisUser aliceRenamed = user("k1", "alice2");
        ArtemisUser bob = user("k2", "bob");

        assertEquals(alice, aliceRenamed);
        assertEquals(alice.hashCode(), aliceRenamed.hashCode());
        assertNotEquals(alice, bob);
        assertNotEquals(alice, "k1");
        assertEquals(2, Stream.of(alice, bob, aliceRenamed).distinct().count());
    }
}
