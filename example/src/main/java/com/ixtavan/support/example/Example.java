/*
 * Runs a Spring-configured demo in which a routing data source with one master and one slave feeds
 * a read-write-separating transaction manager and two DAOs. main creates the note table and writes
 * four notes in a read-write transaction, two through DaoTemplate and two through the
 * JdbcTemplate-based writer. It then reads one sorted page back in a read-only transaction. The
 * master and the slave point at the same database, so the read sees everything that was written.
 */
package com.ixtavan.support.example;

import com.ixtavan.support.dao.jdbc.AbstractJdbcTemplateCommonDaoImpl;
import com.ixtavan.support.jdbc.SingleDbReadWriteSeparatedDataSource;
import com.ixtavan.support.jdbc.SingleDbReadWriteSeparatedTransactionManager;
import com.ixtavan.support.web.dao.DaoTemplate;
import com.ixtavan.support.web.dto.PageDto;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Wires both parts in a Spring container, writes notes in a read-write transaction and reads one
 * page of them back in a read-only one. db.url, db.user and db.password point it at MariaDB.
 */
@Configuration
public class Example {

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Note {
        private Long id;
        private String title;
        private Integer stars;
    }

    @Data
    public static class NoteQuery {
        /**
         * A list-valued field is expected to match any of its values, as the age list does in
         * DaoTemplateTest.
         */
        private List<Integer> stars;
    }

    public static class NoteDao extends DaoTemplate<Note> {
        public NoteDao(NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
            // Only the table name is given here, unlike DaoTemplateTest's UserDao, which also
            // names a key field.
            super(namedParameterJdbcTemplate, "example_note");
        }
    }

    public static class NoteWriter extends AbstractJdbcTemplateCommonDaoImpl<Note> {
        @Override
        protected Map<String, String> fieldByColumn() {
            Map<String, String> fieldByColumn = new HashMap<>();
            fieldByColumn.put("title", "");
            fieldByColumn.put("stars", "");
            return fieldByColumn;
        }

        @Override
        protected String tableName() {
            return "example_note";
        }
    }

    private static DataSource database() {
        return new DriverManagerDataSource(System.getProperty("db.url", "jdbc:mariadb://localhost:3306/test"),
                System.getProperty("db.user", "root"), System.getProperty("db.password", ""));
    }

    @Bean
    public SingleDbReadWriteSeparatedDataSource dataSource() {
        SingleDbReadWriteSeparatedDataSource dataSource = new SingleDbReadWriteSeparatedDataSource();
        dataSource.setMasterDataSource(database());
        // The slave is a separate DataSource on the same URL, so read-only transactions still see
        // the rows the write transaction committed.
        dataSource.setSlaveDataSources(Collections.singletonList(database()));
        return dataSource;
    }

    /**
     * The parameter receives the routing data source, the only DataSource bean, so the wrapped
     * DataSourceTransactionManager binds connections from it.
     */
    @Bean
    public SingleDbReadWriteSeparatedTransactionManager transactionManager(DataSource dataSource) {
        SingleDbReadWriteSeparatedTransactionManager transactionManager =
                new SingleDbReadWriteSeparatedTransactionManager();
        transactionManager.setTransactionManager(new DataSourceTransactionManager(dataSource));
        return transactionManager;
    }

    /**
     * This template is built on the routing data source too, so its statements join the connection
     * bound for the current transaction.
     */
    @Bean
    public JdbcTemplate jdbcTemplate(DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    @Bean
    public NamedParameterJdbcTemplate namedParameterJdbcTemplate(JdbcTemplate jdbcTemplate) {
        return new NamedParameterJdbcTemplate(jdbcTemplate);
    }

    @Bean
    public NoteDao noteDao(NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        return new NoteDao(namedParameterJdbcTemplate);
    }

    @Bean
    public NoteWriter noteWriter() {
        return new NoteWriter();
    }

    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Example.class)) {
            TransactionTemplate transaction = new TransactionTemplate(
                    context.getBean(SingleDbReadWriteSeparatedTransactionManager.class));
            NoteDao noteDao = context.getBean(NoteDao.class);
            NoteWriter noteWriter = context.getBean(NoteWriter.class);

            transaction.execute(status -> {
                // create or replace drops the rows from earlier runs, so each run starts with an
                // empty table.
                context.getBean(JdbcTemplate.class).execute("create or replace table example_note "
                        + "(id bigint auto_increment primary key, title varchar(32), stars int)");
                noteDao.insert(Arrays.asList(new Note(null, "first", 3), new Note(null, "second", 5)));
                // addBatch declares a checked exception that the callback lambda cannot throw, so
                // it is rethrown unchecked, which also makes TransactionTemplate roll back.
                try {
                    noteWriter.addBatch(Arrays.asList(new Note(null, "third", 4), new Note(null, "fourth", 1)));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                noteDao.listAll().forEach(note -> System.out.println("wrote " + note));
                return null;
            });

            // Every later execution runs read-only, which the manager is expected to route to the
            // slave.
            transaction.setReadOnly(true);
            NoteQuery query = new NoteQuery();
            query.setStars(Arrays.asList(3, 4, 5));
            PageDto page = new PageDto();
            page.setPageSize(2);
            page.setSort(PageDto.Sort.of("stars", "desc"));
            // Stars 3, 4 and 5 match first, second and third but not fourth (1), so count becomes
            // 3. Sorted by stars descending, page 1 of size 2 holds second (5) and third (4).
            transaction.execute(status -> noteDao.query(query, page))
                    .forEach(note -> System.out.println("read " + note));
            // With the four notes above, this prints "page 1 of 3 matching rows".
            System.out.println("page " + page.getPageNo() + " of " + page.getCount() + " matching rows");
        }
    }
}
