package com.calnenor.toolbox.core

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The one Preferences DataStore of the app, behind [Prefs]. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "calnenor")
