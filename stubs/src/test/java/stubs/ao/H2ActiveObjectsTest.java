/* Tests of the stand-in for the Confluence host API's entity layer: the rules the plug-ins rest on. */
package stubs.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.TransactionalAnnotationProcessor;
import com.atlassian.activeobjects.tx.Transactional;
import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Query;
import net.java.ao.schema.Default;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;
import org.junit.jupiter.api.Test;

import javax.sql.DataSource;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class H2ActiveObjectsTest {
    @Indexes(@Index(name = "updated", methodNames = "getUpdated"))
    public interface Shelf extends Entity {
        String getName();
        void setName(String name);
        long getUpdated();
        void setUpdated(long updated);
        @Default("false") boolean isArchived();
        void setArchived(boolean archived);
        @Default("none") String getLabel();
        int getPosition();
        void setPosition(int position);
        @OneToMany(reverse = "getShelf") Book[] getBooks();
        @OneToMany Note[] getNotes();
    }

    @Indexes(@Index(name = "updated", methodNames = {"getShelf", "getUpdated"}))
    public interface Book extends Entity {
        Shelf getShelf();
        void setShelf(Shelf shelf);
        String getBookTitle();
        void setBookTitle(String title);
        @StringLength(StringLength.UNLIMITED) String getText();
        @StringLength(StringLength.UNLIMITED) void setText(String text);
        long getUpdated();
        void setUpdated(long updated);
    }

    public interface Note extends Entity {
        Shelf getHolder();
        void setHolder(Shelf shelf);
    }

    public interface V1 { interface Item extends Entity { String getName(); void setName(String name); } }
    public interface V2 { interface Item extends Entity { String getName(); String getColor(); void setColor(String color); } }

    @Transactional
    public interface Service { Shelf make(boolean fail) throws Exception; }

    private final DataSource dataSource = H2ActiveObjects.dataSource("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
    private final H2ActiveObjects ao = new H2ActiveObjects(dataSource, "AO_T_");

    private Object sql(String query) throws Exception {
        try (Connection c = dataSource.getConnection(); ResultSet rs = c.createStatement().executeQuery(query)) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    private Shelf shelf(String name, long updated) {
        Shelf shelf = ao.create(Shelf.class, new DBParam("NAME", name), new DBParam("UPDATED", updated));
        return shelf;
    }

    @Test
    void namesRelationshipsDefaultsAndPrimitiveNulls() throws Exception {
        ao.migrate(Shelf.class, Book.class, Note.class);
        new H2ActiveObjects(dataSource, "AO_U_").migrate(Shelf.class); // same entity and index names, other prefix
        Shelf shelf = ao.create(Shelf.class);
        assertEquals("AO_T_SHELF", ao.tableName(Shelf.class));
        assertFalse(shelf.isArchived());
        assertEquals("none", shelf.getLabel());
        assertEquals(0, shelf.getPosition());
        assertNull(shelf.getName());

        Book book = ao.create(Book.class, new DBParam("BOOK_TITLE", "b1"), new DBParam("SHELF_ID", shelf.getID()));
        Book other = ao.create(Book.class, new DBParam("BOOK_TITLE", "b2"));
        other.setShelf(shelf);
        other.setText("x".repeat(5000));
        other.save();
        assertEquals(1L, sql("SELECT COUNT(*) FROM AO_T_BOOK WHERE SHELF_ID = " + shelf.getID() + " AND BOOK_TITLE = 'b2'"));
        assertEquals(shelf, book.getShelf());
        assertEquals(shelf.hashCode(), ao.find(Book.class, "BOOK_TITLE = ?", "b2")[0].getShelf().hashCode());
        assertEquals(5000, ao.find(Book.class, "ID = ?", other.getID())[0].getText().length());
        assertNull(ao.create(Book.class).getShelf());
        assertArrayEquals(new Book[] {book, other}, shelf.getBooks());
        ao.create(Note.class).setHolder(shelf);
        Note note = ao.create(Note.class);
        note.setHolder(shelf);
        note.save();
        assertArrayEquals(new Note[] {note}, shelf.getNotes());
        ao.delete(book);
        assertEquals("b1", book.getBookTitle());
        assertEquals(1, shelf.getBooks().length);
    }

    @Test
    void queriesPassAliasJoinOrderLimitAndOffsetThrough() {
        Shelf a = shelf("a", 3), b = shelf("b", 1), c = shelf("c", 2);
        for (Shelf shelf : new Shelf[] {a, b, c}) {
            Book book = ao.create(Book.class, new DBParam("UPDATED", 10 - shelf.getUpdated()), new DBParam("BOOK_TITLE", "t"));
            book.setShelf(shelf);
            book.save();
        }
        Query joined = Query.select().alias(Shelf.class, "s").alias(Book.class, "bk")
                .join(Book.class, "s.ID = bk.SHELF_ID").where("bk.BOOK_TITLE = ? AND s.NAME <> ?", "t", "b");
        assertEquals(2, ao.count(Shelf.class, joined));
        assertArrayEquals(new Shelf[] {a, c}, ao.find(Shelf.class, joined.order("UPDATED DESC")));
        assertArrayEquals(new Shelf[] {c, a}, ao.find(Shelf.class, joined.order("bk.\"UPDATED\" DESC").distinct()));
        assertEquals(2, ao.count(Shelf.class, joined));
        Query paged = Query.select().order("NAME DESC").offset(1).limit(1);
        assertArrayEquals(new Shelf[] {b}, ao.find(Shelf.class, paged));
        assertArrayEquals(new Shelf[] {b, a}, ao.find(Shelf.class, paged.limit(-1)));
        assertArrayEquals(new Shelf[] {c}, ao.find(Shelf.class, paged.where("NAME = ?", "c").offset(0)));
        int[] streamed = {0};
        ao.stream(Shelf.class, Query.select(), shelf -> streamed[0]++);
        assertEquals(3, streamed[0]);
        assertEquals(2, ao.deleteWithSQL(Shelf.class, "NAME <> ?", "a"));
        assertEquals(1, ao.count(Shelf.class));
    }

    @Test
    void setterValuesAreWrittenOnlyBySaveNullsIncluded() {
        Shelf shelf = shelf("old", 1);
        shelf.setName("new");
        shelf.setPosition(4);
        assertEquals("new", shelf.getName());
        assertEquals("old", ao.find(Shelf.class)[0].getName());
        shelf.save();
        assertEquals(4, ao.find(Shelf.class)[0].getPosition());
        shelf.setName(null);
        shelf.save();
        assertNull(ao.find(Shelf.class)[0].getName());
        assertEquals(1, ao.count(Shelf.class, "NAME IS NULL AND POSITION = ?", 4));
    }

    @Test
    void transactionsRollBackOnExceptionAndNest() throws Exception {
        RuntimeException failure = new IllegalStateException("boom");
        RuntimeException thrown = assertThrows(RuntimeException.class, () -> ao.executeInTransaction(() -> {
            shelf("a", 1);
            ao.executeInTransaction(() -> shelf("b", 2));
            throw failure;
        }));
        assertSame(failure, thrown);
        assertEquals(0, ao.count(Shelf.class));
        ao.executeInTransaction(() -> {
            ao.executeInTransaction(() -> shelf("c", 3));
            try {
                assertEquals(0L, sql("SELECT COUNT(*) FROM AO_T_SHELF"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return null;
        });
        assertEquals(1, ao.count(Shelf.class, "NAME = ?", "c"));

        Service service = fail -> {
            Shelf shelf = shelf("e", 5);
            if (fail) {
                throw new java.io.IOException("checked");
            }
            return shelf;
        };
        Service proxied = (Service) new TransactionalAnnotationProcessor(ao).postProcessAfterInitialization(service, "s");
        assertThrows(java.io.IOException.class, () -> proxied.make(true));
        assertEquals(0, ao.count(Shelf.class, "NAME = ?", "e"));
        assertEquals("e", proxied.make(false).getName());
    }

    @Test
    void migrateKeepsRowsAndAddsColumns() {
        ActiveObjects first = ao;
        first.create(V1.Item.class).setName("kept");
        V1.Item item = first.create(V1.Item.class);
        item.setName("kept");
        item.save();
        H2ActiveObjects second = new H2ActiveObjects(dataSource, "AO_T_");
        second.migrate(V2.Item.class);
        V2.Item[] items = second.find(V2.Item.class, "NAME = ?", "kept");
        assertEquals(1, items.length);
        assertNull(items[0].getColor());
        items[0].setColor("red");
        items[0].save();
        assertEquals(1, second.count(V2.Item.class, "COLOR = ? AND ID = ?", "red", item.getID()));
        assertEquals(2, Arrays.stream(second.find(V2.Item.class)).count());
    }
}
