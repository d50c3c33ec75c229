package com.solrivia.app.data.accounts

/** Orders Xtream accounts by their key. */
class XtIdentityComparator : Comparator<XtreamAccount> {
    /**
     * Equal keys compare as 0, so a sorted set keeps one such account.
     */
    override fun compare(a: XtreamAccount, b: XtreamAccount): Int =
        compareValuesBy(a, b, XtreamAccount::key)
}
