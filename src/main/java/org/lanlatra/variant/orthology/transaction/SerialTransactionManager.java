package org.lanlatra.variant.orthology.transaction;

import org.lanlatra.io.TimeInfo;
import org.neo4j.ogm.session.Session;
import org.neo4j.ogm.transaction.Transaction;

/**
 * Process one transaction at a time
 *
 * @param <T> the type of entity to persist
 */
public class SerialTransactionManager<T> extends AbstractTransactionManager<T> {

    /** The number of saves to perform before committing */
    protected final int transactionCommitInterval;

    /** The total number of entries saved to the graph */
    protected volatile long totalCount = 0;

    /** The neo4j ogm transaction */
    private Transaction transaction;

    /**
     * Saves since the current transaction began; reset by beginTransaction.
     */
    private volatile int transCount;


    /**
     * Constructs a transaction manager that commits the transaction when .close() is called
     *
     * @param session the neo4j ogm session
     */
    public SerialTransactionManager(Session session) {
        // An interval of -1 turns off automatic commits; everything commits on close().
        this(session, -1);
    }

    /**
     * Constructs a transaction manager that commits the transaction when
     * record counter reaches the commit interval
     *
     * @param session the neo4j ogm session
     * @param transactionCommitInterval number of records to process before committing transaction
     */
    public SerialTransactionManager(Session session, int transactionCommitInterval) {
        super(session);
        this.transactionCommitInterval = transactionCommitInterval;
        this.transCount = 0;
        // A transaction is open from construction on, so save() can be called at once.
        beginTransaction();
    }


    /**
     * Begins a new transaction
     *
     * @return the new transaction
     */
    protected synchronized Transaction beginTransaction() {
        transaction = session.beginTransaction(Transaction.Type.READ_WRITE);
        this.transCount = 0;
        return getTransaction();
    }

    /**
     * Returns the current transaction
     *
     * @return the current transaction
     */
    protected synchronized Transaction getTransaction() {
        return transaction;
    }

    /**
     * Removes the current transaction
     *
     * @return the current transaction or null if none
     */
    protected synchronized Transaction removeTransaction() {
        Transaction ret = transaction;
        transaction = null;
        return ret;
    }


    @Override
    public synchronized int save(Object node, TimeInfo info) {
        session.save(node);
        this.transCount += 1;
        // With an interval of 1000, the 1000th save commits and starts a new transaction;
        // intervals of 0 or less never commit here.
        if (transactionCommitInterval > 0 && transCount >= transactionCommitInterval) {
            commit();
        }
        // Counted after commit, so the total that commit returns leaves out the save that caused
        // it.
        totalCount++;
        if (info != null) {
            info.increment();
        }
        return 1;
    }




    @Override
    public synchronized void close() {
        // Commits without starting a new transaction; any save after close() runs without one.
        commit(getTransaction(), false);
        transaction = null;
    }

    /**
     * Commits the current transaction and begins a new one; the argument is ignored
     *
     * @return the total number of records saved
     */
    public long commit(int unused) {
        return commit(getTransaction(), true);
    }

    /**
     * Commits the current transaction and begins a new one
     *
     * @return the total number of records saved
     */
    public long commit() {
        return commit(getTransaction(), true);
    }

    /**
     * Persists a list of nodes processed in the current transaction
     *
     * @param transaction the neo4j ogm transaction
     * @param beginNew flag to determine if a new transaction is begun
     * @return the total count of entities persisted
     */
    protected long commit(Transaction transaction, boolean beginNew) {
        if (transaction == null) {
            // -1 means there was nothing to commit, for example after close().
            return -1L;
        }
        // Transactions that cannot commit are not closed here, but the session is still cleared.
        if (transaction.canCommit()) {
            transaction.commit();
            transaction.close();
        }
        // Clears tracked entities after every commit so memory does not grow over long imports.
        session.clear();
        if (beginNew) {
            beginTransaction();
        }
        return totalCount;
    }

}
