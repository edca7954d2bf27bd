/*
 * Integration tests that run the support module's DAOs and read-write routing classes against a
 * live MariaDB server. The Hibernate test builds a session factory that creates and drops the book
 * table itself, and inSession wraps each DAO call in its own thread-bound transaction. The JDBC
 * test builds its item table by hand and checks the rows with plain SQL. The routing test creates
 * three databases, each holding one row with its own name, wires them as a master and two slaves,
 * and reads that row inside transactions to see which database each transaction was given.
 */
package com.ixtavan.support;

import com.ixtavan.support.dao.CommonDao;
import com.ixtavan.support.dao.JdbcTemplateCommonDao;
import com.ixtavan.support.dao.hibernate.HibernateCommonDaoImpl;
import com.ixtavan.support.dao.jdbc.AbstractJdbcTemplateCommonDaoImpl;
import com.ixtavan.support.jdbc.DataBaseContext;
import com.ixtavan.support.jdbc.SingleDbReadWriteSeparatedDataSource;
import com.ixtavan.support.jdbc.SingleDbReadWriteSeparatedTransactionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs against MariaDB; db.url, db.user and db.password point the test at it.
 */
public class SupportTest {
	private static final String URL = System.getProperty("db.url", "jdbc:mariadb://localhost:3306/test");
	private static final String USER = System.getProperty("db.user", "root");
	private static final String PASSWORD = System.getProperty("db.password", "");

	private static DriverManagerDataSource dataSource(String database) {
		// Swaps the database at the end of the URL's path.
		return new DriverManagerDataSource(URL.replaceFirst("/\\w*(\\?|$)", "/" + database + "$1"), USER, PASSWORD);
	}

	@Entity
	@Table(name = "support_book")
	public static class Book {
		@Id
		@GeneratedValue(strategy = GenerationType.IDENTITY)
		private Long id;
		private String title;

		public Book() {
		}

		public Book(String title) {
			this.title = title;
		}

		public Long getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}
	}

	/**
	 * With the "thread" session context, getCurrentSession binds a session to the calling thread
	 * and commit closes it. Each call therefore runs in a fresh session, so later reads go to the
	 * database rather than to an earlier session's cache.
	 */
	private static <R> R inSession(SessionFactory factory, Supplier<R> work) {
		factory.getCurrentSession().beginTransaction();
		R result = work.get();
		factory.getCurrentSession().getTransaction().commit();
		return result;
	}

	private static List<String> titles(List<Book> books) {
		return books.stream().map(Book::getTitle).sorted().collect(Collectors.toList());
	}

	@Test
	public void hibernateCommonDao() {
		// create-drop makes Hibernate create support_book from the Book mapping when the factory
		// is built and drop it when the factory closes, which is why close sits in finally.
		SessionFactory factory = new Configuration().addAnnotatedClass(Book.class)
				.setProperty("hibernate.connection.url", URL).setProperty("hibernate.connection.username", USER)
				.setProperty("hibernate.connection.password", PASSWORD)
				.setProperty("hibernate.dialect", "org.hibernate.dialect.MariaDB103Dialect")
				.setProperty("hibernate.hbm2ddl.auto", "create-drop")
				.setProperty("hibernate.current_session_context_class", "thread").buildSessionFactory();
		try {
			HibernateCommonDaoImpl<Book, Long> impl = new HibernateCommonDaoImpl<Book, Long>(Book.class);
			impl.setSessionFactory(factory);
			CommonDao<Book, Long> dao = impl;
			Book first = new Book("first");
			Book second = new Book("second");
			Book third = new Book("third");
			inSession(factory, () -> {
				dao.saveOrUpdate(first);
				dao.saveAll(Arrays.asList(second, third));
				return null;
			});
			assertEquals("first", inSession(factory, () -> dao.getById(first.getId())).getTitle());
			assertEquals(Arrays.asList("first", "third"),
					titles(inSession(factory, () -> dao.getByIds(Arrays.asList(first.getId(), third.getId())))));
			// An empty id list is expected to give an empty result rather than an error.
			assertTrue(inSession(factory, () -> dao.getByIds(Collections.<Long>emptyList())).isEmpty());

			// first is detached because its session closed at commit; passing it to saveOrUpdate
			// in a new transaction is expected to write the new title.
			first.setTitle("renamed");
			inSession(factory, () -> {
				dao.saveOrUpdate(first);
				return null;
			});
			inSession(factory, () -> {
				// The entity is loaded and deleted in the same session, so del receives a
				// persistent instance.
				dao.del(dao.getById(second.getId()));
				return null;
			});
			assertEquals(Arrays.asList("renamed", "third"), titles(inSession(factory, dao::getAll)));
		} finally {
			factory.close();
		}
	}

	public static class Item {
		private Long id;
		private String name;
		private Integer qty;

		public Item(Long id, String name, Integer qty) {
			this.id = id;
			this.name = name;
			this.qty = qty;
		}

		public Long getItemId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public Integer getQty() {
			return qty;
		}
	}

	/**
	 * id maps to the itemId property because the getter is getItemId. qty maps to null, yet the
	 * update assertion below reads the qty values back, so the test expects that column to be
	 * written anyway.
	 */
	public static class ItemDao extends AbstractJdbcTemplateCommonDaoImpl<Item> {
		@Override
		protected Map<String, String> fieldByColumn() {
			Map<String, String> fieldByColumn = new HashMap<String, String>();
			fieldByColumn.put("id", "itemId");
			fieldByColumn.put("item_name", "name");
			fieldByColumn.put("qty", null);
			return fieldByColumn;
		}

		@Override
		protected String tableName() {
			return "support_item";
		}
	}

	@Test
	public void jdbcTemplateCommonDao() throws Exception {
		JdbcTemplate jdbc = new JdbcTemplate(dataSource("test"));
		// Dropping and recreating the table resets auto_increment, so every run starts empty with
		// fresh ids.
		jdbc.execute("drop table if exists support_item");
		jdbc.execute("create table support_item (id bigint auto_increment primary key, item_name varchar(32), qty int)");
		ItemDao itemDao = new ItemDao();
		itemDao.setNamedParameterJdbcTemplate(new NamedParameterJdbcTemplate(jdbc));
		JdbcTemplateCommonDao<Item> dao = itemDao;

		// The test expects add to leave out the explicit id 50 and let the auto-increment column
		// choose the id, as the assertion below checks.
		dao.add(new Item(50L, "a", 1));
		dao.addBatch(Arrays.asList(new Item(null, "b", 2), new Item(null, "c", 3)));
		List<Long> ids = jdbc.queryForList("select id from support_item order by id", Long.class);
		assertEquals(3, ids.size());
		assertTrue(!ids.contains(50L));

		dao.update(new Item(ids.get(0), "a2", 10));
		dao.updateBatch(Arrays.asList(new Item(ids.get(1), "b2", 20), new Item(ids.get(2), "c2", 30)));
		assertEquals(Arrays.asList("a2:10", "b2:20", "c2:30"), jdbc.queryForList(
				"select concat(item_name, ':', qty) from support_item order by id", String.class));

		dao.deleteById(ids.get(0));
		dao.deleteByIds(Arrays.asList(ids.get(1)));
		assertEquals(Collections.singletonList(ids.get(2)), jdbc.queryForList("select id from support_item", Long.class));
	}

	/**
	 * Opens a transaction with the given read-only flag, reads the single whoami row through the
	 * routing data source, then ends the transaction; the returned name tells which database
	 * served it.
	 */
	private static String whoAmI(SingleDbReadWriteSeparatedTransactionManager manager, DataSource dataSource,
			boolean readOnly, boolean commit) {
		DefaultTransactionDefinition definition = new DefaultTransactionDefinition();
		definition.setReadOnly(readOnly);
		TransactionStatus status = manager.getTransaction(definition);
		// JdbcTemplate takes the connection that the DataSourceTransactionManager bound for this
		// same data source, so the query runs on whichever database was chosen when the
		// transaction began.
		String name = new JdbcTemplate(dataSource).queryForObject("select name from whoami", String.class);
		if (commit) {
			manager.commit(status);
		} else {
			manager.rollback(status);
		}
		// After commit or rollback the chosen key is expected to be cleared, so no choice leaks
		// into the next transaction on this thread.
		assertNull(DataBaseContext.getCurrentChoosedKey());
		return name;
	}

	@Test
	public void readWriteSeparation() throws Exception {
		JdbcTemplate jdbc = new JdbcTemplate(dataSource("test"));
		List<DataSource> dataSources = new ArrayList<DataSource>();
		// create or replace means a rerun still leaves exactly one name row in each database.
		for (String database : Arrays.asList("rw_master", "rw_slave1", "rw_slave2")) {
			jdbc.execute("create database if not exists " + database);
			jdbc.execute("create or replace table " + database + ".whoami (name varchar(16))");
			jdbc.update("insert into " + database + ".whoami values (?)", database);
			dataSources.add(dataSource(database));
		}
		SingleDbReadWriteSeparatedDataSource dataSource = new SingleDbReadWriteSeparatedDataSource();
		dataSource.setMasterDataSource(dataSources.get(0));
		dataSource.setSlaveDataSources(dataSources.subList(1, 3));
		// Outside a Spring container, afterPropertiesSet has to be called by hand; the manager
		// below is started the same way.
		dataSource.afterPropertiesSet();
		SingleDbReadWriteSeparatedTransactionManager manager = new SingleDbReadWriteSeparatedTransactionManager();
		manager.setTransactionManager(new DataSourceTransactionManager(dataSource));
		manager.afterPropertiesSet();

		// A writable transaction is expected to go to the master, and read-only ones to take the
		// slaves in turn: slave1, slave2, then slave1 again, whether the previous transaction
		// committed or rolled back.
		assertEquals("rw_master", whoAmI(manager, dataSource, false, true));
		assertEquals("rw_slave1", whoAmI(manager, dataSource, true, true));
		assertEquals("rw_slave2", whoAmI(manager, dataSource, true, false));
		assertEquals("rw_slave1", whoAmI(manager, dataSource, true, true));
		assertEquals("rw_master", whoAmI(manager, dataSource, false, false));
	}

	@Test
	public void readWriteSeparationNeedsItsParts() {
		SingleDbReadWriteSeparatedDataSource dataSource = new SingleDbReadWriteSeparatedDataSource();
		dataSource.setMasterDataSource(dataSource("test"));
		// An empty slave list is expected to make afterPropertiesSet throw, as is a manager
		// started without the wrapped transaction manager.
		dataSource.setSlaveDataSources(Collections.<DataSource>emptyList());
		try {
			dataSource.afterPropertiesSet();
			fail("a data source without slaves started");
		} catch (Exception expected) {
		}
		try {
			new SingleDbReadWriteSeparatedTransactionManager().afterPropertiesSet();
			fail("a transaction manager without the wrapped manager started");
		} catch (Exception expected) {
		}
	}
}
