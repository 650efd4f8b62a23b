/*
 * Stores a chosen language code in default shared preferences and applies it to a Context's
 * resources and the JVM default locale. restoreLocale() reads the code back through getLocale()
 * and reapplies it with setLocale(), which persists it again and picks a configuration update path
 * by API level.
 */
package com.pelretro.common.util

import android.content.Context
import android.os.Build
import androidx.preference.PreferenceManager
import java.util.Locale

class LocaleHelper {
  companion object {
    /**
     * The preference key holds only the language code, not the country or script.
     */
    val SELECTED_LANGUAGE = "Locale.Helper.Selected.Language"

    fun getLocale(context: Context): Locale {
      val language = PreferenceManager.getDefaultSharedPreferences(context).getString(SELECTED_LANGUAGE, "")
      // A missing key yields an empty language, which restoreLocale treats as no choice.
      return Locale(language ?: "")
    }

    fun restoreLocale(context: Context): Context {
      var context = context
      val locale = getLocale(context)
      if (locale.language.isNotEmpty()) {
        context = setLocale(context, locale)
      }
      return context
    }

    fun setLocale(context: Context, locale: Locale): Context {
      val language = locale.language
      persist(context, language)

      return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        updateResources(context, locale)
      } else updateResourcesLegacy(context, locale)

    }

    private fun persist(context: Context, language: String) {
      val preferences = PreferenceManager.getDefaultSharedPreferences(context)
      val editor = preferences.edit()
      editor.putString(SELECTED_LANGUAGE, language)
      editor.apply()
    }

    private fun updateResources(context: Context, language: Locale): Context {
      // Changes the process-wide default locale as well as this context's.
      Locale.setDefault(language)

      val configuration = context.resources.configuration
      configuration.setLocale(language)
      configuration.setLayoutDirection(language)

      context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
      // Updates the existing resources and also returns a context created from the same
      // configuration.
      return context.createConfigurationContext(configuration)
    }

    private fun updateResourcesLegacy(context: Context, language: Locale): Context {
      Locale.setDefault(language)

      val resources = context.resources

      val configuration = resources.configuration
      configuration.locale = language
      configuration.setLayoutDirection(language)

      resources.updateConfiguration(configuration, resources.displayMetrics)
      // The legacy path returns the same context it changed.
      return context
    }
  }
}
