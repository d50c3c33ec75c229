package com.solrivia.app.data.cloudtv

/**
 * The account / deployment-specific values CloudTV needs to build its CDN, EPG and logo URLs.
 */
data class CloudTvConfig(
    val cdnBase: String,
    val ims: String,        // per-deployment org slug
    val cms: String,        // per-deployment logo/CMS slug
    val crm: String,        // per-deployment CRM slug
    val productId: Int,
    val akamaiKey: String,
) {
    /**
     * Every data URL shares this prefix; with productId 7, channelsUrl() ends in
     * "/7_product_channels_v2.json".
     */
    private fun jsons() = "$cdnBase/$ims/jsons/$crm"
    fun channelsUrl() = "${jsons()}/${productId}_product_channels_v2.json"
    fun productUrl() = "${jsons()}/${productId}_product_v2.json"
    /**
     * dateDMY goes in exactly as passed, ahead of productId.
     */
    fun epgUrl(dateDMY: String) = "${jsons()}/${dateDMY}_${productId}_product_epg_v4.json"
    fun catchupMapUrl(dateDMY: String) = "${jsons()}/${dateDMY}_${productId}_product_catchup.json"

    // A blank icon has no logo.
    fun logoUrl(icon: String): String =
        if (icon.isBlank()) "" else "https://cloudtv.akamaized.net/$ims/images/$cms/$icon"
}
