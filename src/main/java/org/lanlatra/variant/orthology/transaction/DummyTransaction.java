/*
 * Implements the OGM Transaction interface with no-op rollback, commit and close, used by
 * DummySession for each transaction it begins.
 */
package org.lanlatra.variant.orthology.transaction;

import org.neo4j.ogm.transaction.Transaction;

public class DummyTransaction implements Transaction {

    @Override
    public void rollback() {

    }

    @Override
    public void commit() {

    }

    /**
     * Returning false makes SerialTransactionManager skip commit and close.
     */
    @Override
    public boolean canCommit() {
        return false;
    }

    @Override
    public Status status() {
        return Status.OPEN;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public Type type() {
        return null;
    }

    @Override
    public void close() {

    }
}
