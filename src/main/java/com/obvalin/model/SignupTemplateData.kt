package com.obvalin.model

/**
 * The agent's signup template; only its class name is used, as the key of the template name
 * extra that ProfileActivity hands to VerificationActivity.
 */
class SignupTemplateData
