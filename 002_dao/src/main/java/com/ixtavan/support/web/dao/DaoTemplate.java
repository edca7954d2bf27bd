/*
 * Generic JDBC data access built on NamedParameterJdbcTemplate, where a subclass fixes the row
 * type T. The constructor stores the column options and then calls init, which reads T's bean
 * fields through BeanUtils and prebuilds select, count, insert, update and delete SQL that uses
 * named parameters. The CRUD methods run those fixed strings and map rows with
 * BeanPropertyRowMapper. Query objects become where clauses: their getters are reflected into
 * QueryUnits, cached per query class in queryCache, and query(Q, PageDto) adds counting, sorting
 * and a limit on top of that clause.
 */
package com.ixtavan.support.web.dao;

import com.ixtavan.commons.lang.utils.bean.BeanUtils;
import com.ixtavan.support.web.dto.PageDto;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.util.CollectionUtils;

/**
 * Must be subclassed with a concrete type argument, because init finds the row class from the
 * runtime subclass's generic superclass. All SQL strings are fixed at construction, so the field
 * options cannot change later.
 */
public abstract class DaoTemplate<T> {
    private static final Logger log = LoggerFactory.getLogger(DaoTemplate.class);
    /**
     * Passed to toArray so the list is copied into a correctly typed SqlParameterSource array.
     */
    public static final SqlParameterSource[] EMPTY_PARAM_SOURCES = new SqlParameterSource[0];

    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private Class<T> poClass;
    private String table;

    /**
     * Maps a bean field to a raw SQL expression that replaces its default ":field" placeholder in
     * the insert values list.
     */
    private Map<String, String> insertBeanFieldMap;
    private Set<String> insertIgnoreBeanFieldSet;
    /**
     * Same kind of replacement as insertBeanFieldMap, applied to the "column=:field" pairs of both
     * update statements, key conditions included.
     */
    private Map<String, String> updateBeanFieldMap;
    private Set<String> updateIgnoreBeanFieldSet;
    /**
     * Bean fields that form the where clause of updateByKey. When null, updateByKey runs the same
     * SQL as updateById.
     */
    private Set<String> updateKeyBeanFieldSet;
    private Set<String> insertIgnoreTableFieldSet;

    /**
     * beanFields and tableFields are parallel lists in the same order. The insert column list and
     * values list depend on that order to line up.
     */
    private List<String> beanFields;
    private List<String> tableFields;

    /**
     * Built with Guava uniqueIndex, so two columns that convert back to one bean field make init
     * throw. The resulting immutable map keeps the order of tableFields.
     */
    private Map<String, String> tableFieldMapByBeanField;

    private String selectFromSql;
    private String querySql;

    private String listSql;
    private String countSql;
    private String insertSql;
    private String updateByIdSql;
    private String updateByKeySql;
    private String deleteByIdSql;

    private RowMapper<T> rowMapper;

    /**
     * Parsed query conditions keyed only by query class. The format map given on the first parse
     * of a class is the one kept for it.
     */
    private ConcurrentMap<Class<?>,List<QueryUnit>> queryCache = Maps.newConcurrentMap();

    public DaoTemplate(NamedParameterJdbcTemplate namedParameterJdbcTemplate, String table) {
        // Null options fall back to defaults in the full constructor: no replacements, "id"
        // ignored on insert and update, and no key set.
        this(namedParameterJdbcTemplate, table, null, null, null, null, null);
    }

    public DaoTemplate(NamedParameterJdbcTemplate namedParameterJdbcTemplate, String table,
                       Set<String> updateKeyBeanFieldSet) {
        this(namedParameterJdbcTemplate, table, null, null, null, null, updateKeyBeanFieldSet);
    }

    public DaoTemplate(NamedParameterJdbcTemplate namedParameterJdbcTemplate, String table,
                       Map<String, String> insertBeanFieldMap, Set<String> insertIgnoreBeanFieldSet,
                       Map<String, String> updateBeanFieldMap, Set<String> updateIgnoreBeanFieldSet,
                       Set<String> updateKeyBeanFieldSet) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.table = table;

        if (insertBeanFieldMap == null) {
            insertBeanFieldMap = Collections.emptyMap();
        }
        this.insertBeanFieldMap = insertBeanFieldMap;

        if (insertIgnoreBeanFieldSet == null) {
            insertIgnoreBeanFieldSet = Collections.singleton("id");
        }
        this.insertIgnoreBeanFieldSet = insertIgnoreBeanFieldSet;

        if (updateBeanFieldMap == null) {
            updateBeanFieldMap = Collections.emptyMap();
        }
        this.updateBeanFieldMap = updateBeanFieldMap;

        if (updateIgnoreBeanFieldSet == null) {
            updateIgnoreBeanFieldSet = Collections.singleton("id");
        }
        this.updateIgnoreBeanFieldSet = updateIgnoreBeanFieldSet;

        this.updateKeyBeanFieldSet = updateKeyBeanFieldSet;

        // Runs last because the SQL builders read every field assigned above.
        init();
    }

    private void init() {
        // The ignore set is converted to column names so the column list can be filtered the same
        // way the bean field list is.
        this.insertIgnoreTableFieldSet =
                this.insertIgnoreBeanFieldSet.stream().map(BeanUtils::convertBeanField2TableField).collect(Collectors
                        .toSet());

        Joiner joiner = Joiner.on(",");

        // Takes the first class that BeanUtils resolves for the runtime subclass as T's class.
        this.poClass = BeanUtils.getActualTypeClass(getClass())[0];
        this.beanFields = BeanUtils.getBeanFieldsFromBean(poClass);
        this.tableFields = BeanUtils.getTableFieldsFromBeanFields(beanFields);

        this.tableFieldMapByBeanField =
                Maps.uniqueIndex(tableFields, tableField -> BeanUtils.convertTableField2BeanField(tableField));

        this.selectFromSql = new StringBuilder().append("select ").append(joiner.join(tableFields)).append(" from ")
                .append(getTable()).toString();
        // " where true" lets each condition from procQuery start with " and " without a special
        // case for the first one.
        this.querySql = new StringBuilder().append(selectFromSql).append(" where true").toString();
        this.listSql = new StringBuilder().append(selectFromSql).append(" where id in (:ids)").toString();
        this.countSql = new StringBuilder().append("select count(*) from ").append(getTable()).append(" where true").toString();
        // Example: beanFields [id, name, created] with insertBeanFieldMap {created: "now()"} and
        // the default ignore set {id} give the values list ":name,now()".
        List<String> insertFieds = beanFields.stream().filter(f -> !insertIgnoreBeanFieldSet.contains(f))
                .map(f -> {
                    String replace = this.insertBeanFieldMap.get(f);
                    if (replace == null) {
                        return new StringBuilder().append(":").append(f).toString();
                    } else {
                        return replace;
                    }
                }).collect(Collectors.toList());

        // Filters columns by the converted ignore set, so the column list keeps the same length
        // and order as the values list built just above.
        List<String> insertTableFields = tableFields.stream().filter(field -> !insertIgnoreTableFieldSet.contains
                (field)).collect(Collectors.toList());
        this.insertSql = new StringBuilder().append("insert into ").append(getTable()).append("(")
                .append(joiner.join(insertTableFields)).append(") values (").append(joiner.join(insertFieds))
                .append(")").toString();

        // Every field except the ignored ones is set, and the row is matched by ":id" taken from
        // the bean.
        List<String> updateFieldSql = getUpdateFieldEqualSqls(f -> !updateIgnoreBeanFieldSet.contains(f));

        this.updateByIdSql = new StringBuilder().append("update ").append(getTable()).append(" set ")
                .append(joiner.join(updateFieldSql)).append(" where id=:id").toString();

        if (this.updateKeyBeanFieldSet == null) {
            this.updateByKeySql = this.updateByIdSql;
        } else {
            // Key fields are left out of the set list so they act only as the match condition.
            updateFieldSql = getUpdateFieldEqualSqls(f -> !updateIgnoreBeanFieldSet.contains(f)
                    && !this.updateKeyBeanFieldSet.contains(f));

            // Example: a key set {code} gives "where <code column>=:code", joined with " and "
            // when there are several keys.
            List<String> updateKeyFieldSql =
                    getUpdateFieldEqualSqls(field -> this.updateKeyBeanFieldSet.contains(field));

            this.updateByKeySql = new StringBuilder().append("update ").append(getTable()).append(" set ")
                    .append(joiner.join(updateFieldSql))
                    .append(" where ").append(Joiner.on(" and ").join(updateKeyFieldSql)).toString();
        }

        // The in list lets one statement delete every id in the collection.
        this.deleteByIdSql = new StringBuilder().append("delete from ").append(getTable()).append(" where id in " +
                "(:ids)").toString();

        // Maps result columns onto T's properties by name; it is reused for every query.
        this.rowMapper = new BeanPropertyRowMapper<T>(poClass);
    }

    /**
     * Walks the ordered index and keeps the entries whose bean field (the key) passes the filter.
     * Each kept entry becomes one "column=value" fragment.
     */
    private List<String> getUpdateFieldEqualSqls(Predicate<String> filter) {
        return tableFieldMapByBeanField.entrySet().stream().filter(entry -> filter.test(entry.getKey()))
                .map(this::getUpdateFieldEqualSql).collect(Collectors.toList());
    }

    /**
     * Example: an entry with key name and column value c yields "c=:name", unless
     * updateBeanFieldMap holds an expression for name. In that case the expression replaces
     * ":name".
     */
    private String getUpdateFieldEqualSql(Map.Entry<String, String> entry) {
        return new StringBuilder().append(entry.getValue()).append("=").append(updateBeanFieldMap
                .getOrDefault(entry.getKey(), new StringBuilder().append(":").append(entry.getKey()).toString())).toString();
    }

    /**
     * Runs any named-parameter SQL and maps the rows to T. query(Q, PageDto, Map) ends here too.
     */
    public List<T> query(String sql, SqlParameterSource paramSource) {
        return namedParameterJdbcTemplate.query(sql, paramSource, rowMapper);
    }

    private static final SqlParameterSource BLANK_PARAM = new MapSqlParameterSource();

    public <N extends Number> List<T> list(Collection<N> ids) {
        // Returns early for null or empty input, which would otherwise leave an empty "in ()" list
        // in the SQL.
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }

        // NamedParameterJdbcTemplate expands the collection into one placeholder per id.
        MapSqlParameterSource paramSource = new MapSqlParameterSource("ids", ids);
        return query(listSql, paramSource);
    }

    public List<T> listAll() {
        return query(selectFromSql, BLANK_PARAM);
    }

    /**
     * Reuses the id-list query. When the query returns several rows, only the first is kept.
     */
    public <N extends Number> T get(N id) {
        List<T> list = list(Collections.singletonList(id));
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    /**
     * Runs sql once per bean as a JDBC batch, reading each named parameter from the bean property
     * of the same name. Returns one affected-row count per bean, or an empty array for null or
     * empty input.
     */
    public int[] update(Collection<T> list, String sql) {
        if (CollectionUtils.isEmpty(list)) {
            return new int[0];
        }
        return namedParameterJdbcTemplate.batchUpdate(sql, getBeanPropertySqlParameterSources(list));
    }

    private SqlParameterSource[] getBeanPropertySqlParameterSources(Collection<T> list) {
        List<SqlParameterSource> paramSources =
                list.stream().map(BeanPropertySqlParameterSource::new).collect(Collectors.toList());
        return paramSources.toArray(EMPTY_PARAM_SOURCES);
    }

    public int[] insert(Collection<T> list) {
        return update(list, insertSql);
    }

    /**
     * Returns the total number of rows deleted, and 0 without a database call when ids is null or
     * empty.
     */
    public <N extends Number> int deleteById(Collection<N> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return 0;
        }
        return namedParameterJdbcTemplate.update(deleteByIdSql, new MapSqlParameterSource("ids", ids));
    }

    public int[] updateById(Collection<T> list) {
        return update(list, updateByIdSql);
    }

    public int[] updateByKey(Collection<T> list) {
        return update(list, updateByKeySql);
    }

    @Data
    @AllArgsConstructor(staticName = "of")
    private static class QueryUnit {
        @NonNull
        private Method getter;
        @NonNull
        private String queryField;
        @NonNull
        private String tableField;
        @NonNull
        private SqlFormat sqlFormat;
    }

    /**
     * Each format string takes the column first and the parameter name second, and every one
     * starts with " and " to follow the " where true" prefix.
     */
    public enum SqlFormat {
        EQUAL(1, " and %s=:%s"),
        IN(2, " and %s in (:%s)"),
        LIKE(3, " and %s like :%s"),
        LT(4, " and %s<:%s"),
        GT(5, " and %s>:%s"),
        LE(6, " and %s<=:%s"),
        GE(7, " and %s>=:%s");

        private int id;
        private String format;

        SqlFormat(int id, String format) {
            this.id = id;
            this.format = format;
        }

        public int getId() {
            return id;
        }

        public String getFormat() {
            return format;
        }
    }

    /**
     * These overloads pass null for the missing arguments. Without a paramSource, the caller must
     * bind the named values itself.
     */
    public <Q> StringBuilder procQuery(Q query) {
        return procQuery(query, null, null);
    }

    public <Q> StringBuilder procQuery(Q query, Map<String, QueryFormat> queryFormatMap) {
        return procQuery(query, null, queryFormatMap);
    }

    public <Q> StringBuilder procQuery(Q query, MapSqlParameterSource paramSource) {
        return procQuery(query, paramSource, null);
    }

    /**
     * 构建prepareStatement的查询条件sql，非null字段的值放入paramSource
     *
     * @param query          查询对象
     * @param paramSource    参数，可为null
     * @param queryFormatMap 查询字段的格式，可为null
     * @param <Q>
     * @return 查询条件sql
     */
    public <Q> StringBuilder procQuery(Q query, MapSqlParameterSource paramSource, Map<String, QueryFormat>
            queryFormatMap) {
        // Conditions come from the cache when this query class was parsed before, and
        // queryFormatMap is ignored in that case.
        List<QueryUnit> queryUnits = getQueryField(query.getClass(), queryFormatMap);
        StringBuilder sql = new StringBuilder();

        queryUnits.forEach(q -> {
            try {
                //过滤值为null的字段
                Object field = q.getGetter().invoke(query);

                // A null getter value adds no condition, so unset fields do not filter the
                // results.
                if (field == null) {
                    return;
                }

                //如果为like条件并且不以%结尾，自动补%
                if (q.getSqlFormat() == SqlFormat.LIKE) {
                    String like = field.toString();
                    if (!like.endsWith("%")) {
                        field = new StringBuilder().append(like).append("%").toString();

                        //把新值设置到原query
                        Method setter = BeanUtils.getSetterFromBeanByField(query.getClass(), q.getQueryField());
                        setter.invoke(query, field);
                    }
                }

                //格式处理
                sql.append(String.format(q.getSqlFormat().getFormat(), q.getTableField(), q.getQueryField()));

                // The value is bound under the query field name, which matches the placeholder
                // written just above.
                if (paramSource != null) {
                    paramSource.addValue(q.getQueryField(), field);
                }
            } catch (Exception e) {
                log.error("procQuery error, queryField:{}, exception:{}", q,
                        Throwables.getStackTraceAsString(e));
                // Any reflection failure stops the whole build, so a partial where clause is never
                // returned.
                throw new IllegalArgumentException(e);
            }
        });

        return sql;
    }

    /**
     * Builds one QueryUnit per getter of the query class, in the order BeanUtils returns the
     * getters. An entry in queryFormatMap can redirect a query field to another bean field and
     * operator, for example minAge to age with GE.
     */
    private <Q> List<QueryUnit> parseQuery(Class<Q> clazz, Map<String, QueryFormat> queryFormatMap) {
        List<Method> getters = BeanUtils.getGetterFromBean(clazz);

        List<String> queryFields = BeanUtils.getBeanFieldsFromGetter(getters);
        int size = getters.size();

        List<QueryUnit> queryUnits = Lists.newArrayListWithExpectedSize(size);
        queryFormatMap = MoreObjects.firstNonNull(queryFormatMap, Collections.emptyMap());
        for (int i = 0; i < size; i++) {
            Method getter = getters.get(i);
            String queryField = queryFields.get(i);
            QueryFormat queryFormat = queryFormatMap.get(queryField);
            String beanField;
            SqlFormat sqlFormat;
            if (queryFormat != null) {
                beanField = queryFormat.getBeanField();
                sqlFormat = queryFormat.getSqlFormat();
            } else {
                beanField = queryField;
                // Without an explicit format, a getter whose return type has Collection among its
                // supertypes gets IN, for example a List of ids. Any other getter gets EQUAL.
                if (BeanUtils.getAllSuperClass(getter.getReturnType()).contains(Collection.class)) {
                    sqlFormat = SqlFormat.IN;
                } else {
                    sqlFormat = SqlFormat.EQUAL;
                }
            }

            // LIKE values are padded as strings in procQuery, so a LIKE getter that does not
            // return String is logged and dropped.
            if (sqlFormat == SqlFormat.LIKE && !getter.getReturnType().equals(String.class)) {
                log.error("查询字段{}使用like作为查询条件，值类型必须为String", queryField);
                continue;
            }

            // Query fields that have no matching column on T, such as paging or helper properties,
            // are logged and skipped rather than failing.
            String tableField = tableFieldMapByBeanField.get(beanField);
            if (tableField == null) {
                log.error("queryField:{}对应的beanField:{}在Bean:{}中不存在", queryField,
                        beanField, poClass.getSimpleName());
                continue;
            }
            queryUnits.add(QueryUnit.of(getter, queryField, tableField, sqlFormat));
        }
        return queryUnits;
    }

    /**
     * On a miss the list is parsed and then stored. The get and put are separate steps, so
     * concurrent first calls for one class may each parse, and the last put stays.
     */
    private <Q> List<QueryUnit> getQueryField(Class<Q> clazz, Map<String, QueryFormat> queryFormatMap) {
        List<QueryUnit> queryFields = queryCache.get(clazz);
        if (queryFields != null) {
            return queryFields;
        }

        queryFields = parseQuery(clazz, queryFormatMap);

        queryCache.put(clazz, queryFields);
        return queryFields;
    }

    public <Q> List<T> query(Q query, PageDto page) {
        return query(query, page, null);
    }

    public <Q> List<T> query(Q query, PageDto page, Map<String, QueryFormat> queryFormatMap) {
        MapSqlParameterSource paramSource = new MapSqlParameterSource();
        // The same where clause and parameters serve both the count and the row query.
        StringBuilder whereSql = procQuery(query, paramSource, queryFormatMap);
        StringBuilder sql = new StringBuilder(querySql);
        sql.append(whereSql);

        if (page != null) {
            // Counting runs before start and limit are added, so those two parameters never reach
            // the count SQL.
            int count = namedParameterJdbcTemplate
                    .queryForObject(new StringBuilder().append(countSql).append(whereSql
                            .toString()).toString(), paramSource,
                            (rs, idx) -> rs.getInt(1));

            page.setCount(count);
            // validate runs after setCount, so PageDto can check the page against the real total
            // before firstNum is read below.
            page.validate();

            if (page.getSort() != null && page.getSort().getField() != null) {
                // The sort field is looked up among T's known bean fields, so only a known column
                // name reaches the SQL text. An unknown field adds no ordering.
                String tableField = tableFieldMapByBeanField.get(page.getSort().getField());
                if (tableField != null) {
                    sql.append(" order by ").append(tableField);
                    // Only the exact string "desc" sorts descending; any other order value,
                    // including null, sorts ascending.
                    if (Objects.equals(page.getSort().getOrder(), "desc")) {
                        sql.append(" desc");
                    } else {
                        sql.append(" asc");
                    }
                }
            }

            // Uses the offset,count form of limit, with the offset taken from page.firstNum() and
            // the count from the page size.
            sql.append(" limit :start,:limit");
            paramSource.addValue("start", page.firstNum());
            paramSource.addValue("limit", page.getPageSize());
        }

        return query(sql.toString(), paramSource);
    }

    /**
     * Read by init while it builds every statement.
     */
    public String getTable() {
        return table;
    }

    @Data
    @RequiredArgsConstructor(staticName = "of")
    public static class QueryFormat {
        @NonNull
        private String queryField;
        @NonNull
        private String beanField;
        @NonNull
        private SqlFormat sqlFormat;
    }

    /**
     * Select-all statement ending in " where true", so callers can append procQuery output for
     * custom queries.
     */
    public String getQuerySql() {
        return querySql;
    }
}
