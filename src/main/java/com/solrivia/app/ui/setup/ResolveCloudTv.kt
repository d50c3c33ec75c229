/*
 * Builds a CloudTvAccount by passing the pairing's service, product and credential fields, plus
 * label and cdn, to cloudTvBootstrap.resolve.
 */
package com.solrivia.app.ui.setup

import com.solrivia.app.data.accounts.CloudTvAccount
import com.solrivia.app.data.provider.PairCloudTv

internal suspend fun SetupViewModel.resolveCloudTv(
    ct: PairCloudTv,
    label: String,
    cdn: String,
): CloudTvAccount = graph.cloudTvBootstrap.resolve(
    ct.serviceId,
    ct.productId,
    ct.username,
    ct.password,
    label,
    cdn,
)
