/*
 * Integration tests for DaoTemplate on a MariaDB table that is rebuilt before each test with four
 * users, so ids run from 1 to 4. They check CRUD by id and by key, queries in which each non-null
 * field of an example object becomes a condition, paging and sorting through PageDto, and the long
 * constructor's insert and update maps.
 */
package com.ixtavan.support.web.dao;

import com.ixtavan.support.web.dao.DaoTemplate.QueryFormat;
import com.ixtavan.support.web.dao.DaoTemplate.SqlFormat;
import com.ixtavan.support.web.dto.PageDto;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs against MariaDB; db.url, db.user and db.password point the test at it.
 */
public class DaoTemplateTest {
    /**
     * Makes the query's nameLike field filter the userName column with LIKE instead of equality.
     */
    private static final Map<String, QueryFormat> FORMATS =
            Collections.singletonMap("nameLike", QueryFormat.of("nameLike", "userName", SqlFormat.LIKE));

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class User {
        private Long id;
        private String userName;
        private Integer age;
    }

    @Data
    public static class UserQuery {
        private String userName;
        private String nameLike;
        private List<Integer> age;
    }

    public static class UserDao extends DaoTemplate<User> {
        public UserDao(NamedParameterJdbcTemplate template) {
            // userName is the key that updateByKey matches rows on.
            super(template, "dao_user", Collections.singleton("userName"));
        }
    }

    private NamedParameterJdbcTemplate template;
    private UserDao dao;

    @Before
    public void setUp() {
        template = new NamedParameterJdbcTemplate(new DriverManagerDataSource(
                System.getProperty("db.url", "jdbc:mariadb://localhost:3306/test"),
                System.getProperty("db.user", "root"), System.getProperty("db.password", "")));
        template.getJdbcTemplate().execute("drop table if exists dao_user");
        template.getJdbcTemplate().execute("create table dao_user (id bigint auto_increment primary key, "
                + "user_name varchar(32), age int)");
        dao = new UserDao(template);
        // alice's id of 99 is expected to be ignored, so the four rows get ids 1 to 4, as crud
        // asserts.
        dao.insert(Arrays.asList(new User(99L, "alice", 30), new User(null, "bob", 25),
                new User(null, "carol", 41), new User(null, "alan", 35)));
    }

    private List<String> names(List<User> users) {
        return users.stream().map(User::getUserName).collect(Collectors.toList());
    }

    @Test
    public void crud() {
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L),
                dao.listAll().stream().map(User::getId).collect(Collectors.toList()));
        assertEquals(new User(2L, "bob", 25), dao.get(2L));
        assertNull(dao.get(99L));
        assertEquals(Arrays.asList("alice", "carol"), names(dao.list(Arrays.asList(1L, 3L))));

        dao.updateById(Collections.singletonList(new User(1L, "alicia", 31)));
        assertEquals(new User(1L, "alicia", 31), dao.get(1L));

        // The row is found by userName "bob", so the id 77 is ignored and row 2 gets age 26.
        dao.updateByKey(Collections.singletonList(new User(77L, "bob", 26)));
        assertEquals(new User(2L, "bob", 26), dao.get(2L));

        assertEquals(1, dao.deleteById(Collections.singletonList(3L)));
        assertNull(dao.get(3L));
        assertEquals(3, dao.listAll().size());
    }

    @Test
    public void queryByExampleWithPage() {
        UserQuery query = new UserQuery();
        query.setNameLike("al%");
        query.setAge(Arrays.asList(30, 35, 41));
        PageDto page = new PageDto();
        page.setPageSize(1);
        page.setPageNo(2);
        page.setSort(PageDto.Sort.of("age", "desc"));
        // al% with ages 30, 35 and 41 matches alice (30) and alan (35), so count is 2. Sorted by
        // age descending they come as alan then alice, and page 2 of size 1 holds alice.
        assertEquals(Collections.singletonList("alice"), names(dao.query(query, page, FORMATS)));
        assertEquals(2, page.getCount());

        // Without a wildcard, "al" still matches both names, so the LIKE format is expected to
        // widen the pattern itself.
        query.setNameLike("al");
        assertEquals(2, dao.query(query, null, FORMATS).size());

        // The equality condition on userName joins the others and narrows the result to alan.
        query.setUserName("alan");
        assertEquals(Collections.singletonList("alan"), names(dao.query(query, null, FORMATS)));
    }

    @Test
    public void rulesTheQueriesRestOn() {
        assertTrue(dao.list(Collections.<Long>emptyList()).isEmpty());
        // A query object with every field null adds no condition, so the clause text is empty.
        assertEquals("", dao.procQuery(new UserQuery(), new MapSqlParameterSource(), FORMATS).toString());
        try {
            // A getter that throws is expected to fail the whole query with
            // IllegalArgumentException rather than drop its condition.
            dao.procQuery(new UserQuery() {
                @Override
                public String getUserName() {
                    throw new IllegalStateException("broken getter");
                }
            });
            fail("a getter that threw left its condition out");
        } catch (IllegalArgumentException expected) {
        }

        PageDto page = new PageDto();
        page.setPageSize(3);
        page.setPageNo(9);
        page.setSort(PageDto.Sort.of("unknown", "desc"));
        // Four rows at page size 3 make two pages, so page 9 is clamped to 2, offset 3, which
        // holds only alan; the unknown sort field is expected to leave the rows in id order.
        assertEquals(Collections.singletonList("alan"), names(dao.query(new UserQuery(), page, FORMATS)));
        assertEquals(2, page.getPageNo());
    }

    @Test
    public void longConstructorMapsAndIgnoreSets() {
        // As the assertions below show, the first map makes insert store age 18 whatever the bean
        // holds. The second map makes update set age to age+:age, and the userName set keeps
        // updates from writing the name.
        DaoTemplate<User> dao = new DaoTemplate<User>(template, "dao_user",
                Collections.singletonMap("age", "18"), Collections.singleton("id"),
                Collections.singletonMap("age", "age+:age"), Collections.singleton("userName"), null) {
        };
        dao.insert(Collections.singletonList(new User(null, "dave", 70)));
        // Index 4 is the fifth row in id order, after the four rows from setUp.
        User dave = dao.listAll().get(4);
        assertEquals(new User(dave.getId(), "dave", 18), dave);
        dao.updateById(Collections.singletonList(new User(dave.getId(), "ignored", 2)));
        // Age goes from 18 to 18 + 2 = 20 while the name stays dave.
        assertEquals(new User(dave.getId(), "dave", 20), dao.get(dave.getId()));
    }
}
