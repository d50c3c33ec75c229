/*
 * Orders CloudTvAccount values by ascending key; compareValues puts a null key first.
 */
package com.solrivia.app.data.accounts

class AccountKeyComparator : Comparator<CloudTvAccount> {
    override fun compare(a: CloudTvAccount, b: CloudTvAccount) = compareValues(a.key, b.key)
}
