/*
 * Implements the neo4j OGM Session interface with methods that do nothing, so code written against
 * Session can run without touching a database. In this package ParallelImportManager picks it when
 * isDryRun() is true and hands it to a ChunkedTransactionManager, whose save path calls
 * beginTransaction, save, commit and close; each of those returns at once here, so the path runs
 * through with no data written. Reads return null, counts return 0 and boolean queries return
 * false, while transaction methods return a fresh DummyTransaction per call. The class has no
 * fields, so instances share no state.
 */
package org.lanlatra.variant.orthology.transaction;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.neo4j.ogm.cypher.Filter;
import org.neo4j.ogm.cypher.Filters;
import org.neo4j.ogm.cypher.query.Pagination;
import org.neo4j.ogm.cypher.query.SortOrder;
import org.neo4j.ogm.model.Result;
import org.neo4j.ogm.session.LoadStrategy;
import org.neo4j.ogm.session.Session;
import org.neo4j.ogm.session.event.Event;
import org.neo4j.ogm.session.event.EventListener;
import org.neo4j.ogm.transaction.Transaction;

public class DummySession implements Session {

    /**
     * Every loadAll overload returns null rather than an empty collection, so a caller that
     * iterates the result must check for null first or it throws NullPointerException.
     */
    @Override
    public <T, ID extends Serializable> Collection<T> loadAll(Class<T> type, Collection<ID> ids) {
        return null;
    }

    @Override
    public <T, ID extends Serializable> Collection<T> loadAll(Class<T> type, Collection<ID> ids, int depth) {
        return null;
    }

    @Override
    public <T, ID extends Serializable> Collection<T> loadAll(Class<T> type, Collection<ID> ids, SortOrder sortOrder) {
        return null;
    }

    @Override
    public <T, ID extends Serializable> Collection<T> loadAll(Class<T> type, Collection<ID> ids, SortOrder sortOrder, int depth) {
        return null;
    }

    @Override
    public <T, ID extends Serializable> Collection<T> loadAll(Class<T> type, Collection<ID> ids, Pagination pagination) {
        return null;
    }

    @Override
    public <T, ID extends Serializable> Collection<T> loadAll(Class<T> type, Collection<ID> ids, Pagination pagination, int depth) {
        return null;
    }

    @Override
    public <T, ID extends Serializable> Collection<T> loadAll(Class<T> type, Collection<ID> ids, SortOrder sortOrder, Pagination pagination) {
        return null;
    }

    @Override
    public <T, ID extends Serializable> Collection<T> loadAll(Class<T> type, Collection<ID> ids, SortOrder sortOrder, Pagination pagination, int depth) {
        return null;
    }

    /**
     * The overloads that take a collection of objects also return null, not the collection passed
     * in, so their input is never echoed back.
     */
    @Override
    public <T> Collection<T> loadAll(Collection<T> objects) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Collection<T> objects, int depth) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Collection<T> objects, SortOrder sortOrder) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Collection<T> objects, SortOrder sortOrder, int depth) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Collection<T> objects, Pagination pagination) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Collection<T> objects, Pagination pagination, int depth) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Collection<T> objects, SortOrder sortOrder, Pagination pagination) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Collection<T> objects, SortOrder sortOrder, Pagination pagination, int depth) {
        return null;
    }

    /**
     * Type-based loads, with or without sort order, pagination or depth, return null too; none of
     * the arguments is read.
     */
    @Override
    public <T> Collection<T> loadAll(Class<T> type) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Class<T> type, int depth) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Class<T> type, SortOrder sortOrder) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Class<T> type, SortOrder sortOrder, int depth) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Class<T> type, Pagination pagination) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Class<T> type, Pagination pagination, int depth) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Class<T> type, SortOrder sortOrder, Pagination pagination) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Class<T> type, SortOrder sortOrder, Pagination pagination, int depth) {
        return null;
    }

    /**
     * Filter and Filters overloads ignore the filter entirely and return null, so no filter is
     * ever parsed or checked here.
     */
    @Override
    public <T> Collection<T> loadAll(Class<T> type, Filter filter) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Class<T> type, Filter filter, int depth) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Class<T> type, Filter filter, SortOrder sortOrder) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Class<T> type, Filter filter, SortOrder sortOrder, int depth) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Class<T> type, Filter filter, Pagination pagination) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Class<T> type, Filter filter, Pagination pagination, int depth) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Class<T> type, Filter filter, SortOrder sortOrder, Pagination pagination) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Class<T> type, Filter filter, SortOrder sortOrder, Pagination pagination, int depth) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Class<T> type, Filters filters) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Class<T> type, Filters filters, int depth) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Class<T> type, Filters filters, SortOrder sortOrder) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Class<T> type, Filters filters, SortOrder sortOrder, int depth) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Class<T> type, Filters filters, Pagination pagination) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Class<T> type, Filters filters, Pagination pagination, int depth) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Class<T> type, Filters filters, SortOrder sortOrder, Pagination pagination) {
        return null;
    }

    @Override
    public <T> Collection<T> loadAll(Class<T> type, Filters filters, SortOrder sortOrder, Pagination pagination, int depth) {
        return null;
    }

    /**
     * Single-entity loads return null for any type and id, including a null id.
     */
    @Override
    public <T, ID extends Serializable> T load(Class<T> type, ID id) {
        return null;
    }

    @Override
    public <T, ID extends Serializable> T load(Class<T> type, ID id, int depth) {
        return null;
    }

    /**
     * save ignores the object and depth, so ChunkedTransactionManager.save still reports
     * col.size() as saved in a dry run, for example 500 for a 500-entity chunk, and
     * ParallelImportManager adds that 500 to its count even though nothing is persisted.
     */
    @Override
    public <T> void save(T object) {

    }

    @Override
    public <T> void save(T object, int depth) {

    }

    @Override
    public <T> void delete(T object) {

    }

    @Override
    public <T> void deleteAll(Class<T> type) {

    }

    /**
     * The filtered delete returns null whatever listResults is, so no result is available to the
     * caller.
     */
    @Override
    public <T> Object delete(Class<T> type, Iterable<Filter> filters, boolean listResults) {
        return null;
    }

    @Override
    public void purgeDatabase() {

    }

    /**
     * clear does nothing; AbstractTransactionManager.close and SerialTransactionManager.commit
     * both call it, and here there is no cached entity state for it to drop.
     */
    @Override
    public void clear() {

    }

    /**
     * Each transaction method builds a new DummyTransaction, so getTransaction never returns the
     * one made by an earlier beginTransaction; the type and bookmarks arguments are ignored.
     */
    @Override
    public Transaction getTransaction() {
        return new DummyTransaction();
    }

    @Override
    public Transaction beginTransaction() {
        return new DummyTransaction();
    }

    @Override
    public Transaction beginTransaction(Transaction.Type type) {
        return new DummyTransaction();
    }

    @Override
    public Transaction beginTransaction(Transaction.Type type, Iterable<String> bookmarks) {
        return new DummyTransaction();
    }

    /**
     * Cypher queries are not parsed or run; each query method returns null, so a caller reading a
     * Result or iterating the Iterable must null-check.
     */
    @Override
    public <T> T queryForObject(Class<T> objectType, String cypher, Map<String, ?> parameters) {
        return null;
    }

    @Override
    public <T> Iterable<T> query(Class<T> objectType, String cypher, Map<String, ?> parameters) {
        return null;
    }

    @Override
    public Result query(String cypher, Map<String, ?> parameters) {
        return null;
    }

    @Override
    public Result query(String cypher, Map<String, ?> parameters, boolean readOnly) {
        return null;
    }

    /**
     * Counts are always 0 regardless of the class or filters.
     */
    @Override
    public long countEntitiesOfType(Class<?> entity) {
        return 0;
    }

    @Override
    public long count(Class<?> clazz, Iterable<Filter> filters) {
        return 0;
    }

    /**
     * resolveGraphIdFor returns null for any object, so every entity looks as if it has no graph
     * id.
     */
    @Override
    public Long resolveGraphIdFor(Object possibleEntity) {
        return null;
    }

    /**
     * Both detach methods return false for any id, reporting that nothing was detached.
     */
    @Override
    public boolean detachNodeEntity(Long id) {
        return false;
    }

    @Override
    public boolean detachRelationshipEntity(Long id) {
        return false;
    }

    /**
     * register keeps no listener and returns null; dispose returns false, notifyListeners drops
     * the event, and eventsEnabled reports false to match.
     */
    @Override
    public EventListener register(EventListener eventListener) {
        return null;
    }

    @Override
    public boolean dispose(EventListener eventListener) {
        return false;
    }

    @Override
    public void notifyListeners(Event event) {

    }

    @Override
    public boolean eventsEnabled() {
        return false;
    }

    /**
     * Bookmarks are not stored: withBookmark discards its argument and getLastBookmark returns
     * null.
     */
    @Override
    public String getLastBookmark() {
        return null;
    }

    @Override
    public void withBookmark(String bookmark) {

    }

    /**
     * getLoadStrategy returns null even after setLoadStrategy is called, since the setter keeps
     * nothing.
     */
    @Override
    public LoadStrategy getLoadStrategy() {
        return null;
    }

    @Override
    public void setLoadStrategy(LoadStrategy loadStrategy) {

    }
}
