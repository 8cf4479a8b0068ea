/*
 * Declares a preferences DataStore on Context that holds the saved connection fields.
 */
package com.milevo.admin.data.auth

import android.content.Context

import androidx.datastore.preferences.preferencesDataStore

internal val Context.connectionDataStore by preferencesDataStore(name = "aster_admin_connection")
