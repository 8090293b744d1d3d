/*
 * Turns a select statement into a query with the result type the caller chooses; failures are
 * reported as PersistenceException.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Query;

public interface QueryFactory {

    <T> Query<T> createQuery(SelectStatement select) throws PersistenceException;
}
