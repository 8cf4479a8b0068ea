/*
 * Suspending load, save and clear of a single optional StoredConnection.
 */
package com.milevo.admin.data.auth

interface CredentialStore {

    suspend fun load(): StoredConnection?

    suspend fun save(connection: StoredConnection)

    suspend fun clear()
}
