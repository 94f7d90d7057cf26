/*
 * Marks the given account as having granted age consent.
 */
package com.ixlelor.live.ui.watch

import com.ixlelor.live.BelgiLiveApp

internal suspend fun setAgeConsent(app: BelgiLiveApp, account: String) {
    app.ageConsentStore.setConsent(account, true)
}
