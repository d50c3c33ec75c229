/*
 * This is true only when the key, user id, password, endpoint fields, product id and Akamai key
 * all match, and CloudTvSessionRegistry uses it to decide whether a cached session can be reused.
 */
@file:JvmName("CloudTvSessionRegistryKt")

package com.solrivia.app.data.cloudtv

import com.solrivia.app.data.accounts.CloudTvAccount

fun CloudTvAccount.hasSamePlaybackConfig(other: CloudTvAccount): Boolean =
    key == other.key &&
            userId == other.userId &&
            password == other.password &&
            cdnBase == other.cdnBase &&
            ims == other.ims &&
            cms == other.cms &&
            crm == other.crm &&
            productId == other.productId &&
            akamaiKey == other.akamaiKey
