/*
 * Handles the language-list response for SettingsActivity: on success it parses a UniversalPojo,
 * fills the activity's language list with a LanguageAdapter, slides the language panel open and
 * logs an analytics event. Failures are left unhandled here.
 */
package com.obvalin

import androidx.recyclerview.widget.LinearLayoutManager

import com.obvalin.adapter.LanguageAdapter
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

class SettingsActivityAllLanguagesResolver(private val settingsActivity: SettingsActivity) : ResponseResolver<CommonResponse>(settingsActivity, true, true) {
    override fun success(commonResponse: CommonResponse?) {
        // A null response or model makes this cast throw, and a null languages list fails at the
        // !! below.
        val pojo = commonResponse?.toResponseModel<UniversalPojo>(UniversalPojo::class.java) as UniversalPojo
        settingsActivity.rvLanguageList!!.layoutManager = LinearLayoutManager(settingsActivity)
        val languages = pojo.languages!!
        settingsActivity.rvLanguageList!!.adapter = LanguageAdapter(settingsActivity, languages)
        settingsActivity.openLayoutWithAnimation(settingsActivity.layoutLanguageSetting)
        settingsActivity.appManager.logFirebaseEvent("hamburger_settings_language")
    }

    override fun failure(error: APIError<*>) {
    }
}
