/*
 * Callback interface that delivers each received XenoDeeplink to its registered listener.
 */
package com.ralnotec.sdk.interfaces

import com.ralnotec.sdk.model.XenoDeeplink

interface XenoDeepLinkListener {
    fun onDeepLinkReceived(deeplink: XenoDeeplink)
}
