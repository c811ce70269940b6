package com.elvinor.wyscoutsocial.database.schema;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Fields sort by column index, which orders the columns of the cache table. */
public class DbFieldTest {

    private static DbField field(String name, int columnIndex) {
        DbField field = new DbField();
        field.setName(name);
        field.setColumnIndex(columnIndex);
        return field;
    }

    @Test
    public void fieldsSortByColumnIndex() {
        List<DbField> fields = Arrays.asList(field("saved_at", 3), field("url", 0), field("json", 2), field("token", 1));
        Collections.sort(fields);
        List<String> names = new ArrayList<>();
        for (DbField f : fields) {
            names.add(f.getName());
        }
        assertEquals(Arrays.asList("url", "token", "json", "saved_at"), names);
        assertEquals(0, field("a", 4).compareTo(field("b", 4)));
    }
}
