/*
 * On a successful translation download, stores the strings for the chosen language code through
 * AppManager, shows the language name on the settings screen, closes the language panel and shows
 * a snackbar about the change taking effect after restart. Failures are left unhandled.
 */
package com.obvalin

import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Restring
import com.obvalin.model.Translation
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils

class SettingsActivityTranslationResolver(private val settingsActivity: SettingsActivity, private val languageCode: String, private val languageName: String?) : ResponseResolver<CommonResponse>(settingsActivity, true, true) {
    override fun success(commonResponse: CommonResponse?) {
        // A null response or model makes this cast throw before any language state is stored.
        val translation = commonResponse?.toResponseModel<Translation>(Translation::class.java) as Translation
        // Strings are stored before the UI updates, so the panel closes only after the new
        // language has been saved.
        AppManager.getInstance().setLanguageStrings(settingsActivity, translation, languageCode)
        settingsActivity.tvChangeLanguage.text = languageName
        settingsActivity.closeLayoutWithAnimation(settingsActivity.layoutLanguageSetting)
        Utils.snackBar(settingsActivity, Restring.getString(settingsActivity, R.string.language_affects_after_restart_text))
    }

    override fun failure(error: APIError<*>) {
    }
}
